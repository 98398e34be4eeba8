// Stand-in for the renderer's photo landscape view: one view (photo) of a photo landscape. Its
// preload task stands for loading the photo's texture: it finishes on a later pass of the
// thread's loop, and the view is loaded from then on.
package yo.lib.yogl.stage.landscape.photo;

import rs.lib.task.Task;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeView;
import yo.lib.yogl.stage.landscape.LandscapeViewInfo;

public class PhotoLandscapeView extends LandscapeView {
	public final LandscapeViewInfo info;

	private boolean myIsLoaded;
	private Task myPreloadTask;

	public PhotoLandscapeView(Landscape landscape, LandscapeViewInfo info) {
		super(landscape);
		this.info = info;
	}

	@Override
	public Task requestCompositePreloadTask() {
		if (myIsLoaded) return null;
		if (myPreloadTask == null || myPreloadTask.isFinished()) myPreloadTask = new PreloadTask();
		return myPreloadTask;
	}

	private class PreloadTask extends Task {
		@Override
		protected void doStart() {
			getThreadController().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isRunning() || isDisposed()) return;
					myIsLoaded = true;
					done();
				}
			}, 0);
		}
	}
}
