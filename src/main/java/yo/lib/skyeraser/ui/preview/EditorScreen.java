/*
 * Shows the photo under its mask in a plain frame, fills both once the host delivers the photo
 * data, and offers one accept item that passes the host the code chosen when the screen was shown.
 */
package yo.lib.skyeraser.ui.preview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import yo.lib.R;
import yo.lib.skyeraser.core.LandscapeSource;

/**
 * The editor screen: the photo with its mask over it (the marked sky shows through half
 * transparent). Accepting it tells the host the accept code of its arguments ("acceptCode").
 */
public class EditorScreen extends EditorFragment {
    private ImageView photoView;
    private ImageView maskView;

    public EditorScreen() {
        super("Sky");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        photoView = new ImageView(inflater.getContext());
        maskView = new ImageView(inflater.getContext());
        // Added after the photo, the mask is drawn over it at half opacity, so the photo shows
        // through.
        maskView.setAlpha(0.5f);
        view.addView(photoView);
        view.addView(maskView);
        // Sets the activity's title to the localized "Sky" before the view is returned.
        initLayout();
        return view;
    }

    @Override
    public void onPhotoDataLoaded(LandscapeSource source) {
        // The base class calls this only while the view exists, so both image views are set.
        photoView.setImageBitmap(source.photo);
        maskView.setImageBitmap(source.mask);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sky_eraser_accept, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.accept) return false;
        // ScreenRouter puts 3 here to go on to the landscape screen, or 5 to return the landscape;
        // a Bundle without the key gives 0.
        getToolbarListener().onAccept(getArguments().getInt("acceptCode"));
        return true;
    }
}
