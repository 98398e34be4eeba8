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
		// Both attach and detach leave the view options enabled.
		prevViewOptions.setEnabled(true);
	}

	@Override
	public void onViewDetached(ViewOptions oldViewOptions) {
		oldViewOptions.setEnabled(true);
	}

	@Override
	protected void onViewReady() {

	}

	@Override
	public void onLayoutChanged(int orientation) {
	}

}
