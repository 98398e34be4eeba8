/*
 * Shows the new landscapes as a vertical list of text rows, one per landscape, built from the view
 * model's categories and rebuilt from scratch on each change. Tapping a row hands its item to the
 * view model. The view model is looked up when the view is created, the observer is added, and
 * only then is loading asked for. Pause and stop each flush pending work through the view model
 * before the fragment's own steps.
 */
package yo.activity.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeItem;
import yo.lib.android.BaseFragment;

/**
 * The list in the new-landscapes dialog: the new landscapes of NewLandscapeViewModel (scoped to
 * this fragment), a row each under their category's title; a tap selects one. The "notified"
 * flags of what was listed are saved when the list pauses and stops.
 */
public class NewLandscapesFragment extends BaseFragment {
    private NewLandscapeViewModel myViewModel;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // Scoped to this fragment, so a view recreated while the fragment lives gets the same
        // model and the categories it already loaded.
        myViewModel = ViewModelProviders.of(this).get(NewLandscapeViewModel.class);
        // The fragment is the lifecycle owner, so updates stop once it is destroyed.
        myViewModel.getCategories().observe(this, new Observer<List<LandscapeCategory>>() {
            @Override
            public void onChanged(List<LandscapeCategory> categories) {
                // Old rows are dropped first, so each update leaves exactly one row per landscape
                // and no duplicates.
                list.removeAllViews();
                for (LandscapeCategory category : categories) {
                    // A category with no landscapes adds no row, and its title appears only as the
                    // prefix of each of its rows.
                    for (final LandscapeItem item : category.landscapes) {
                        TextView row = new TextView(getContext());
                        row.setText(category.title + ": " + item.title);
                        row.setTextSize(18);
                        // Padding is in pixels, 12 above and below, not scaled by density.
                        row.setPadding(0, 12, 0, 12);
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myViewModel.setSelectedItem(item);
                            }
                        });
                        list.addView(row);
                    }
                }
            }
        });
        // Asked for after observing, so the loaded categories reach the list.
        myViewModel.loadCategories();
        return list;
    }

    @Override
    public void onPause() {
        myViewModel.flushPendingOnPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        myViewModel.flushPendingOnStop();
        super.onStop();
    }
}
