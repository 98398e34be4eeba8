package yo.lib.skyeraser.ui.preview;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import yo.lib.R;
import yo.lib.skyeraser.core.LandscapeSource;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;

/**
 * The landscape screen: the preview fragment in the mode of its arguments ("mode": 1 preview,
 * 2 horizon level, 3 pan and crop). The preview's horizon is the manifest's (argument
 * "horizonLevel"), and its Next goes on to the properties (accept code 10).
 */
public class LandscapeScreen extends PreviewFragment {
    public LandscapeScreen() {
        super("Landscape");
    }

    private int getMode() {
        return getArguments().getInt("mode");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate(), so the mode is in place while the parent is created.
        setMode(getMode());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPhotoDataLoaded(LandscapeSource source) {
        LandscapeViewManifest view = source.info.getManifest().getDefaultView();
        // Put in the arguments before super reads the source. With no level set, none is passed.
        if (view.isHorizonLevelSet()) getArguments().putInt("horizonLevel", view.getHorizonLevel());
        super.onPhotoDataLoaded(source);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Next appears only in preview mode.
        if (getMode() == 1) inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getMode() == 1 && item.getItemId() == R.id.forward) {
            // 10 makes the host go on to the properties.
            getToolbarListener().onAccept(10);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
