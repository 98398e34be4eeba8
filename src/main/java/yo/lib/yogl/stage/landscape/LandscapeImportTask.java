package yo.lib.yogl.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.task.AsyncTask;
import rs.lib.util.FileUtils;
import yo.lib.skyeraser.core.LandscapeFiles;

/**
 * Copies a landscape file (.yla) the user opened into the user's landscapes, off the task's
 * thread. The result is the URL of the copy; an unreadable file finishes with an error.
 */
public class LandscapeImportTask extends AsyncTask {
	private final Uri myUri;
	private Uri myResultUri;
	private LoadError myFailure;

	public LandscapeImportTask(Uri uri) {
		myUri = uri;
	}

	@Override
	protected void doRun() {
		Context context = Platform.getInstance().getContext();
		String name = myUri.getLastPathSegment();
		name = name.substring(name.lastIndexOf('/') + 1).replace(".yla", "");
		File file = new LandscapeFiles(context).getFile(name, 1);
		file.getParentFile().mkdirs();
		try (InputStream in = context.getContentResolver().openInputStream(myUri); OutputStream out = new FileOutputStream(file)) {
			FileUtils.copy(in, out);
			myResultUri = Uri.fromFile(file);
		} catch (Exception e) {
			myFailure = new LoadError("io", "Landscape not imported: " + e);
		}
	}

	@Override
	protected void done() {
		if (myFailure != null) errorFinish(myFailure);
		else super.done();
	}

	public Uri getResultUri() {
		return myResultUri;
	}
}
