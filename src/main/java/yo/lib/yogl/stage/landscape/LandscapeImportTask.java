package yo.lib.yogl.stage.landscape;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.task.AsyncTask;
import rs.lib.util.FileUtils;
import yo.lib.android.utils.CursorUtils;
import yo.lib.skyeraser.core.LandscapeFiles;

/**
 * Copies a landscape file (.yla) the user opened into the user's landscapes, off the task's
 * thread, named as the document (its display name, else the URI's last segment). The result is
 * the URL of the copy; an unreadable file finishes with an error.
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
		String name = null;
		// The cursor may be null or empty when the provider has no display name, and then the
		// URI's last segment names the file.
		try (Cursor cursor = context.getContentResolver().query(myUri, null, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) name = CursorUtils.getString(cursor, OpenableColumns.DISPLAY_NAME);
		}
		if (TextUtils.isEmpty(name)) name = myUri.getLastPathSegment();
		// This keeps only the part after the last '/' and drops every ".yla" in it, e.g.
		// "a/Lake.yla" becomes "Lake".
		name = name.substring(name.lastIndexOf('/') + 1).replace(".yla", "");
		File file = new LandscapeFiles(context).getFile(name, 1);
		// The directory must exist before FileOutputStream opens the file in it.
		file.getParentFile().mkdirs();
		try (InputStream in = context.getContentResolver().openInputStream(myUri); OutputStream out = new FileOutputStream(file)) {
			FileUtils.copy(in, out);
			// The result URL is set only once the whole copy has succeeded.
			myResultUri = Uri.parse("file://" + file.getAbsolutePath());
		} catch (Exception e) {
			// Any failure in opening or copying becomes the task's error, and done() reports it.
			myFailure = new LoadError("io", "Landscape not imported: " + e);
		}
	}

	@Override
	protected void done() {
		// The error finish takes the place of the normal one, so callers see the failure rather
		// than a null result.
		if (myFailure != null) errorFinish(myFailure);
		else super.done();
	}

	public Uri getResultUri() {
		return myResultUri;
	}
}
