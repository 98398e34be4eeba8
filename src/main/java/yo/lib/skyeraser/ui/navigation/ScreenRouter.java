package yo.lib.skyeraser.ui.navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import yo.lib.R;
import yo.lib.skyeraser.ui.preview.EditorScreen;
import yo.lib.skyeraser.ui.preview.LandscapeScreen;
import yo.lib.skyeraser.ui.preview.PropertiesScreen;

/**
 * Shows the editor's screens in the activity's screen container, each in place of the current one;
 * with addToBackStack it is put on the back stack (back returns to the screen before; the editor
 * closes when the back stack is empty).
 */
public class ScreenRouter {
    public static void showEditorScreen(FragmentManager fm, boolean addToBackStack) {
        // Not animated, and accepting goes on to the landscape screen.
        showEditorScreen(fm, addToBackStack, false, true);
    }

    public static void showEditorScreen(FragmentManager fm, boolean addToBackStack, boolean animate) {
        showEditorScreen(fm, addToBackStack, animate, true);
    }

    /**
     * The photo with its mask. Accepting it goes on to the landscape screen (landscapeNext: accept
     * code 3) or returns the landscape to the caller (code 5).
     */
    public static void showEditorScreen(FragmentManager fm, boolean addToBackStack, boolean animate, boolean landscapeNext) {
        Bundle args = new Bundle();
        // EditorScreen hands this code to the host when it is accepted.
        args.putInt("acceptCode", landscapeNext ? 3 : 5);
        show(fm, new EditorScreen(), args, addToBackStack, animate);
    }

    public static void showLandscapeScreen(FragmentManager fm, boolean addToBackStack) {
        // The defaults are no sky marking, horizon mode and no crop.
        showLandscapeScreen(fm, addToBackStack, false, true, false);
    }

    public static void showLandscapeScreen(FragmentManager fm, boolean addToBackStack, boolean editSky) {
        showLandscapeScreen(fm, addToBackStack, editSky, true, false);
    }

    public static void showLandscapeScreen(FragmentManager fm, boolean addToBackStack, boolean editSky, boolean horizon) {
        showLandscapeScreen(fm, addToBackStack, editSky, horizon, false);
    }

    /**
     * The landscape screen: pan and crop (crop), else the horizon level (horizon), else the
     * preview. With editSky (and no crop) the sky is marked first: the editor screen is shown,
     * and accepting it brings the landscape screen.
     */
    public static void showLandscapeScreen(FragmentManager fm, boolean addToBackStack, boolean editSky, boolean horizon, boolean crop) {
        // Crop wins over editSky: with crop, the landscape screen opens straight in crop mode.
        if (editSky && !crop) {
            // Animated, and its accept leads on to the landscape screen (landscapeNext).
            showEditorScreen(fm, addToBackStack, true, true);
            return;
        }
        Bundle args = new Bundle();
        // Crop comes before horizon: crop gives 3, else horizon gives 2, else preview gives 1.
        // With horizon and crop both true the mode is 3.
        args.putInt("mode", crop ? 3 : horizon ? 2 : 1);
        show(fm, new LandscapeScreen(), args, addToBackStack, false);
    }

    public static void showPropertiesScreen(FragmentManager fm, boolean addToBackStack) {
        // Not animated, and the name field gets no focus.
        showPropertiesScreen(fm, addToBackStack, false, false);
    }

    public static void showPropertiesScreen(FragmentManager fm, boolean addToBackStack, boolean animate) {
        showPropertiesScreen(fm, addToBackStack, animate, false);
    }

    /** The landscape's name; focusName gives the name field the focus. */
    public static void showPropertiesScreen(FragmentManager fm, boolean addToBackStack, boolean animate, boolean focusName) {
        Bundle args = new Bundle();
        args.putBoolean("focusName", focusName);
        show(fm, new PropertiesScreen(), args, addToBackStack, animate);
    }

    private static void show(FragmentManager fm, Fragment screen, Bundle args, boolean addToBackStack, boolean animate) {
        screen.setArguments(args);
        // replace removes the screen now in the container. The back stack entry, when one is
        // added, brings that screen back on back.
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.screen_container, screen);
        if (animate) transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (addToBackStack) transaction.addToBackStack(null);
        // The commit runs later, not at once. Like any commit, it throws when the activity's state
        // is already saved.
        transaction.commit();
    }
}
