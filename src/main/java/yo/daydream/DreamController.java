/*
 * Adapts the shared app instance to run inside the dream service under the "daydream" name. It
 * takes its sound volume from the dream settings and enables the view's input only while the view
 * is attached.
 */
package yo.daydream;

import yo.app.AppInstance;
import yo.app.ViewOptions;

public class DreamController extends AppInstance {
	private YoDreamService service;

	public DreamController(YoDreamService service) {
		super(service, "daydream");
		this.service = service;
	}
	
	@Override
	protected void applyVolume() {
		// The volume comes from the stored dream sound settings, with 0 as the fallback when
		// nothing is stored.
		float volume = DreamSettings.getVolume();
		getSoundController().setVolume(volume);
	}

	@Override
	public void onViewAttached(ViewOptions viewOptions) {
		// Attached, the view takes touches; detached, it no longer does.
		viewOptions.setEnabled(true);
	}

	@Override
	public void onViewDetached(ViewOptions viewOptions) {
		viewOptions.setEnabled(false);
	}

	@Override
	protected void onViewReady() {

	}

	@Override
	public void onLayoutChanged(int orientation) {
	}

}
