package rs.lib.ui;

import android.app.Activity;
import android.view.View;

import rs.lib.locale.Localizer;

/**
 * Helpers for the views of a screen.
 */
public class ViewUtil {
	/** Lays the screen's root view out in the direction of the current language. */
	public static void setupRootView(Activity activity, View rootView) {
		// Localizer.isRtl is read at call time, so a later language change needs another call.
		rootView.setLayoutDirection(Localizer.isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
	}
}
