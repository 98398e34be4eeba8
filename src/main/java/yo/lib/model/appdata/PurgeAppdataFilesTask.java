/*
 * Runs as a background task. It reads the rows that expire before the current GMT time, in the
 * same text form, and deletes each file from internal storage and from external storage when that
 * exists. It then removes all of those rows in one call.
 */
package yo.lib.model.appdata;

import android.content.Context;

import java.io.File;
import java.util.List;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.task.AsyncTask;
import rs.lib.time.Time;
import rs.lib.util.ContextUtils;
import rs.lib.util.PathUtils;

import yo.lib.model.database.OptionsDatabase;

/**
 * Deletes the downloaded appdata files whose expiration time has passed, from both folders
 * AppdataTextureDownloadTask saves to, and forgets them.
 */
public class PurgeAppdataFilesTask extends AsyncTask {
	@Override
	protected void doRun() {
		AppdataDao dao = OptionsDatabase.geti().appdataDao();
		List<AppdataFileEntity> expired = dao.findExpired(Time.formatTime(Time.getCurrentGmt()));
		Context context = Platform.getInstance().getContext();
		File externalDir = ContextUtils.getExternalDir(context);
		for (int i = 0; i < expired.size(); i++) {
			// Stored paths are relative to the appdata folder, so the prefix is joined and the
			// result normalized.
			String relativePath = PathUtils.normalize("appdata/" + expired.get(i).filePath);
			Debug.log("PurgeAppdataFilesTask", "removing %s", relativePath);
			// The result of delete is ignored, so a file that is already gone still has its row
			// removed at the end.
			new File(context.getFilesDir(), relativePath).delete();
			// getExternalDir can return null, and then only the internal copy is deleted.
			if (externalDir != null) new File(externalDir, relativePath).delete();
		}
		// The rows are removed only after the loop; an empty list gives an empty array and deletes
		// nothing.
		dao.delete(expired.toArray(new AppdataFileEntity[0]));
	}
}
