package yo.widget.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text with a box of a colour after it: the widget theme's "Background color" and "Text color",
 * which open the colour picker (WidgetThemeController).
 */
public class ColorBoxTextView extends TextView {

	public ColorBoxTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The box, as high as the text and twice as wide, shows the colour. */
	public void setBoxColor(int color) {
		ColorDrawable box = new ColorDrawable(color);
		int height = getLineHeight();
		// setCompoundDrawables does not size the drawable, so the bounds are set here. A 40 px
		// line gives an 80x40 box.
		box.setBounds(0, 0, 2 * height, height);
		setCompoundDrawables(null, null, box, null);
	}
}
