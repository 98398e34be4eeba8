package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title with a summary (its current value) under it; the row is clicked as a
 * whole.
 */
public class PropertyView extends LinearLayout {
    private final TextView titleView;
    private final TextView summaryView;

    public PropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(0xFF202020);
        summaryView = new TextView(context);
        summaryView.setTextColor(0xFF606060);
        addView(titleView);
        addView(summaryView);
    }

    public void setTopBottomPadding(int padding) {
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }
}
