package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The editor's "working" cover: a progress spinner over the screen (its layout holds the spinner).
 */
public class ProgressView extends FrameLayout {
    /**
     * Needed for inflation from XML. The spinner comes from the layout.
     */
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
