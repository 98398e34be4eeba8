/*
 * Loads a texture from the appdata server in two stages inside one SequenceTask. A BuildTask on
 * the worker thread assembles a queue task and a download task. When the build succeeds,
 * afterMainFinish appends a BitmapLoadTask that decodes the file recorded in myBitmapPath into the
 * texture's pixel buffer. The outer sequence's finish callback decides whether the whole texture
 * task ends with an error or done(). Cancel and retry share myLoadTask; a retry simply builds a
 * fresh sequence.
 */
package yo.lib.yogl.stage.util;

import android.content.Context;

import java.io.File;

import rs.lib.Debug;
import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.EventListener;
import rs.lib.gl.BaseTexture;
import rs.lib.gl.TextureTask;
import rs.lib.net.DownloadManager;
import rs.lib.net.DownloadTask;
import rs.lib.task.BuildTask;
import rs.lib.task.SequenceTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskFactory;
import rs.lib.util.ContextUtils;
import rs.lib.util.PathUtils;

import yo.lib.model.server.LandscapeServer;

public class AppdataTextureDownloadTask extends TextureTask {
	private String myServerPath;
	private SequenceTask myLoadTask;
	private String myBitmapPath;

	/**
	 * Gives the base texture a way to create a new download task each time it needs one, binding
	 * the texture and server path.
	 */
	public static class Builder extends TaskBuilder {

		private final BaseTexture myTexture;
		private final String myServerPath;

		public Builder (BaseTexture texture, String serverPath) {
			myTexture = texture;
			myServerPath = serverPath;
		}

		@Override
		public TextureTask create() {
			return new AppdataTextureDownloadTask(myTexture, myServerPath);
		}

	}
	
	protected AppdataTextureDownloadTask(BaseTexture texture, String serverPath) {
		super(texture);
		myServerPath = serverPath;
	}

	@Override
	protected void doStart() {
		load();
	}
	
	@Override
	protected void doCancel() {
		// The sequence is cancelled only if still running, and the field is cleared so a late
		// finish callback sees no stale task.
		if (myLoadTask != null) {
			if (myLoadTask.isRunning()) myLoadTask.cancel();
			myLoadTask = null;
		}
	}

	@Override
	protected void doRetry(boolean isError) {
		load();
	}
	
	private void load () {
		myLoadTask = new SequenceTask();
		myLoadTask.setName("AppdataTextureDownloadTask.myLoadTask");
		myLoadTask.onFinishCallback = new Task.FinishListener() {
			
			@Override
			public void onFinish(TaskEvent e) {
				// The task is captured locally before the field is nulled, so a retry started from
				// errorFinish or done can install its own sequence without being clobbered.
				SequenceTask loadTask = myLoadTask;
				myLoadTask = null;
				
				LoadError error = loadTask.getError();
				
				// A cancelled load ends silently: doCancel already handled the cancellation, so no
				// error or done is reported.
				if (loadTask.isCancelled()) return;
				if (error != null) {
					errorFinish(error);
					return;
				}	
				done();
			}
		};
		
		// The queue and download tasks are constructed on the worker thread, since building the
		// download task touches the file system through the Android context.
		BuildTask buildTask = new BuildTask(Platform.getInstance().workerThread, new TaskFactory() {
			
			@Override
			public Task build() {
				SequenceTask taskSequence = new SequenceTask();
				taskSequence.setName("AppdataTextureDownloadTask.c");
				// The download manager's queue task runs first, so this download waits its turn
				// before the download task starts.
				taskSequence.add(DownloadManager.geti().createQueueTask(), false, "successive");
				taskSequence.add(createDownloadTask(), false, "successive");
				return taskSequence;
			}
		});
		
		buildTask.onFinishCallback = new Task.FinishListener() {
			
			@Override
			public void onFinish(TaskEvent e) {
				// If the build failed, nothing is appended and the outer sequence finishes with
				// the build's result.
				if (!buildTask.isSuccess()) return;
				afterMainFinish();
			}
		};
		
		// The bitmap step is appended to this same sequence from afterMainFinish, so its failure
		// or cancellation is reported through the outer finish callback.
		myLoadTask.add(buildTask);
		myLoadTask.start();
	}
	
	private void afterMainFinish() {
		// here we have a copy of our bitmap on disk, we are starting to load it into pixel buffer
		BitmapLoadTask task = new BitmapLoadTask(myBitmapPath, false, myBaseTexture.getTextureManager().getRenderer().maxTextureSize);

		task.onFinishCallback = new Task.FinishListener() {
			
			@Override
			public void onFinish(TaskEvent e) {
				PixelBuffer pixelBuffer = task.getPixelBuffer();
				if (task.isCancelled()) return;
				// A failed decode does not touch the texture; the error reaches the outer sequence
				// instead.
				if (!task.isSuccess()) return;
				myBaseTexture.setPixelBuffer(pixelBuffer, myBitmapPath, false);
			}
		};
		// adding to task sequence
		myLoadTask.add(task);
	}
	
	private DownloadTask createDownloadTask() {
		String url = LandscapeServer.appdataServerUrl + myServerPath;
		// For example, server path "landscape/sky.jpg" becomes the relative path
		// "appdata/landscape/sky.jpg" under both storage roots.
		String relativePath = PathUtils.normalize("appdata/" + myServerPath);

		Context context = Platform.getInstance().getContext();
		File internalFile = new File(context.getFilesDir(), relativePath);
		File externalFile = new File(ContextUtils.getExternalDir(context), relativePath);
		final DownloadTask downloadTask = new DownloadTask(url, internalFile);
		// The internal files directory is the primary target, and the external directory is given
		// as the secondary file.
		downloadTask.setSecondaryFile(externalFile);
		
		// Registration with the download manager happens once, at the moment the download actually
		// starts, not when it is created.
		downloadTask.onStartSignal.addOnce(new EventListener() {
			@Override
			public void onEvent(Object event) {
				DownloadManager.geti().register(downloadTask);
			}
		});
		
		downloadTask.onFinishCallback = new Task.FinishListener() {

			@Override
			public void onFinish(TaskEvent e) {
				Debug.log("downloadTask="+downloadTask);
				if (downloadTask.isCancelled()) return;
				LoadError error = downloadTask.getError();
				// On cancel or error myBitmapPath is left unchanged; the error is left to the
				// enclosing sequence.
				if (error != null) return;
				bitmapReadyOnDisk(downloadTask);
			}
		};
		return downloadTask;
	}
	
	/**
	 * Bitmap downloaded and saved on disk, remembers the path of the file.
	 */
	private void bitmapReadyOnDisk(DownloadTask downloadTask) {
		// The path is taken from downloadTask.file, which afterMainFinish then reads when it
		// creates the BitmapLoadTask.
		myBitmapPath = downloadTask.file.getPath();
	}

}
