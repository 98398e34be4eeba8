/*
 * Supplies a texture whose pixels come from a file on the appdata server, identified by a
 * server-relative path. It hands the texture manager a builder for AppdataTextureDownloadTask and
 * keeps the cached file's expiry fresh. It marks the file as used once on construction and again
 * on every half-day tick of the stage, until doDispose detaches that listener.
 */
package yo.lib.yogl.stage.util;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.display.Stage;
import rs.lib.event.EventListener;
import rs.lib.gl.BaseTexture;
import rs.lib.time.Time;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;

public class AppdataBaseTexture extends BaseTexture {
	private final String myServerPath;
	private Stage myStage;
	/**
	 * Each half-day tick re-marks the file, so a long-lived texture keeps extending the file's
	 * expiration.
	 */
	private final EventListener onHalfDayTick = new EventListener() {

		@Override
		public void onEvent (Object event) {
			markFileUsage();
		}
	};

	public AppdataBaseTexture(Stage stage, String serverPath) {
		super(stage.renderer.getTextureManager());
		myStage = stage;
		myServerPath = serverPath;
		// The base texture uses this builder to create the task that downloads the file and
		// decodes it into pixels.
		loadTaskBuilder = new AppdataTextureDownloadTask.Builder(this, serverPath);
		markFileUsage();
		stage.halfDayTick.add(this.onHalfDayTick);
	}
	
	@Override
	protected void doDispose() {
		myStage.halfDayTick.remove(this.onHalfDayTick);
		// The stage reference is dropped only after the listener is removed, because removal needs
		// the stage's halfDayTick.
		myStage = null;
	}


	private void markFileUsage(){
        // The repository update is posted to the worker thread rather than done on the caller's
        // thread; myServerPath is final, so the runnable reads a stable value.
        Platform.getInstance().workerThread.post(new Runnable() {
            public void run() {
                long expirationAge = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS;
                // shorter expiration of one hour in debug mode
                if (Debug.isDebug) expirationAge = Time.HOUR;
                YoRepository.geti().getAppDataRepository().markFileUsage(myServerPath, expirationAge);
            }
        });
	}
	
	public String getServerPath() {
		return myServerPath;
	}

}
