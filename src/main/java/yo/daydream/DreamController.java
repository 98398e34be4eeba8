package yo.daydream;

import yo.app.AppInstance;
import yo.app.ViewOptions;

public class DreamController extends AppInstance {
	/**
	 * Dream-mode app instance named "daydream", with volume taken from the dream settings rather
	 * than the app's own.
	 */
	private YoDreamService service;

	public DreamController(YoDreamService service) {
		super(service, "daydream");
		this.service = service;
	}
	
	@Override
	protected void applyVolume() {
		float volume = DreamSettings.getVolume();
		getSoundController().setVolume(volume);
	}

	@Override
	public void onViewAttached(ViewOptions prevViewOptions) {
		// Attached, the view takes touches; detached, it no longer does.
		prevViewOptions.setEnabled(true);
	}

	@Override
	public void onViewDetached(ViewOptions oldViewOptions) {
		oldViewOptions.setEnabled(false);
	}

	@Override
	protected void onViewReady() {

	}

	@Override
	public void onLayoutChanged(int orientation) {
	}

}
