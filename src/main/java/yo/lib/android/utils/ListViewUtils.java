/*
 * Sets a ListView's layout height to the sum of its padding, every row's measured height and the
 * dividers between rows, so the list shows all rows without scrolling. It does nothing when no
 * adapter is set.
 */
package yo.lib.android.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {
    public static void setHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh, with no view recycled, so every item is inflated once here.
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem instanceof ViewGroup) {
                // ViewGroup rows get WRAP_CONTENT params so measuring them has layout params to
                // read.
                listItem.setLayoutParams(new ViewGroup.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // measure(0, 0) is UNSPECIFIED in both directions, so each row reports its natural
            // height with no width limit.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params=listView.getLayoutParams();
        // Dividers sit between rows, so count - 1: three rows of 40 with divider 2 give 120 + 4
        // plus padding. An empty adapter adds no divider.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
