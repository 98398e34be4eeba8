// Stand-in for the renderer's photo landscape: a landscape of photos whose views the
// PhotoViewsController switches. Its manifest is the info's; once on a stage the controller gets
// it (afterManifestLoad) and the default view's preload runs.
package yo.lib.yogl.stage.landscape.photo;

import rs.lib.task.TaskQueue;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

public class PhotoLandscape extends Landscape {
	private final PhotoViewsController myViewsController = new PhotoViewsController();

	public PhotoLandscape(LandscapeInfo info) {
		super(info);
		addPart(myViewsController);
	}

	@Override
	protected void doAttach() {
		TaskQueue parallelTasks = new TaskQueue();
		myViewsController.afterManifestLoad(parallelTasks);
		parallelTasks.start();
	}

	/** The short id of a photo landscape: the last part of its id (URL), e.g. "301". */
	public static String parseShortId(String id) {
		return id.substring(id.lastIndexOf('/') + 1);
	}
}
