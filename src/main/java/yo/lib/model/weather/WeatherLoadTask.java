package yo.lib.model.weather;

import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * Loads the weather of a request into the cache: unless ignoreLocalCache, weather the cache (memory
 * or file) holds within its max-age is enough; else it is downloaded. A download error ends the
 * task with that error (and is recorded in the cache). WeatherManager announces the task on start.
 * Main thread.
 */
public class WeatherLoadTask extends Task {
	private final WeatherRequest myRequest;
	private WeatherDownloadTask myDownloadTask;

	public WeatherLoadTask(WeatherRequest request) {
		myRequest = request;
		setName("WeatherLoadTask, " + request);
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	@Override
	protected void doStart() {
		// Registered before any load, so isLoading() sees it and WeatherUpdater does not start a
		// second one.
		WeatherManager.geti().onTaskLaunch(this);
		if (myRequest.ignoreLocalCache) {
			download();
			return;
		}
		WeatherManager.geti().getCache().asyncRequestEntity(myRequest, new WeatherCacheEntity.Callback() {
			@Override
			public void run(WeatherCacheEntity entity) {
				// The cache can answer after a cancel, and a task that is no longer running must
				// not finish again.
				if (!isRunning()) return;
				// Weather that is missing or past its max-age falls back to a download.
				if (entity != null && entity.isUpdated()) done();
				else download();
			}
		});
	}

	private void download() {
		final WeatherDownloadTask task = new WeatherDownloadTask(myRequest);
		myDownloadTask = task;
		task.onFinishCallback = new FinishCallback() {
			@Override
			public void onFinish(TaskEvent e) {
				myDownloadTask = null;
				// The cache records the result even when this task was cancelled, so a finished
				// download is not wasted.
				WeatherManager.geti().getCache().afterWeatherDownload(task);
				if (!isRunning()) return;
				// The download's error becomes this task's error.
				if (task.getError() != null) errorFinish(task.getError());
				else done();
			}
		};
		task.start();
	}

	@Override
	protected void doCancel() {
		if (myDownloadTask != null) myDownloadTask.cancel();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		// Removes the task from WeatherManager, so isLoading() turns false for its request.
		WeatherManager.geti().onTaskFinish(this);
	}
}
