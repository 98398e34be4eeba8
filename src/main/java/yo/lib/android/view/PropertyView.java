/*
 * Builds the row in code rather than from a layout: a vertical, clickable LinearLayout with two
 * TextViews. The title is larger and darker than the summary below it.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable row of a settings screen: a title and, under it, a summary of the value.
 */
public class PropertyView extends LinearLayout {
    private final TextView titleView;
    private final TextView summaryView;

    public PropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        // Turns 16 dp into pixels; at density 2.0 this gives 32 px on each side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(0xFF202020);
        addView(titleView);
        summaryView = new TextView(context);
        summaryView.setTextColor(0xFF606060);
        addView(summaryView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    /**
     * Replaces only the top and bottom padding and keeps left and right; the value is in pixels,
     * not dp.
     */
    public void setTopBottomPadding(int padding) {
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
    }
}
