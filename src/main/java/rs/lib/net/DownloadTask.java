package rs.lib.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.lib.LoadError;
import rs.lib.task.AsyncTask;

/**
 * Downloads url by HTTP GET into file, on a background executor; the task finishes on the thread
 * that created it. When the file cannot be written, the secondary file is tried, and file then
 * names it. A failed download ends with a LoadError "network" (I/O) or "http" (status not 2xx).
 */
public class DownloadTask extends AsyncTask {
	private static final int TIMEOUT_MS = 30000;

	private final String url;
	public volatile File file;
	private File mySecondaryFile;
	private volatile LoadError myLoadError;

	public DownloadTask(String url, File file) {
		this.url = url;
		this.file = file;
		setName("DownloadTask, url=" + url);
	}

	public void setSecondaryFile(File file) {
		mySecondaryFile = file;
	}

	@Override
	protected void doRun() {
		myLoadError = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int code = connection.getResponseCode();
			// Only 200 to 299 count as success; any other status ends with an "http" error and
			// nothing is written.
			if (code / 100 != 2) {
				myLoadError = new LoadError("http", "HTTP " + code + ", url=" + url);
				return;
			}
			// The whole body is read into memory first, so the file is touched only once the
			// download is complete.
			byte[] data = read(connection.getInputStream());
			try {
				write(file, data);
			} catch (IOException e) {
				if (mySecondaryFile == null) throw e;
				write(mySecondaryFile, data);
				// Volatile: read on the home thread once the download ends, so readers see the
				// file actually written.
				file = mySecondaryFile;
			}
		} catch (IOException e) {
			myLoadError = new LoadError("network", "Download failed, url=" + url, e);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void done() {
		// Called by AsyncTask on the home thread after doRun(); a recorded error turns the end
		// into errorFinish.
		if (myLoadError != null) errorFinish(myLoadError);
		else super.done();
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Writes a temporary file beside the target and renames it, so no half file is left. */
	private static void write(File target, byte[] data) throws IOException {
		File dir = target.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
		// The temporary file sits beside the target, e.g. "a.jpg.part" in the same directory.
		File temp = new File(target.getPath() + ".part");
		OutputStream out = new FileOutputStream(temp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!temp.renameTo(target)) {
			// The written temporary file is removed when it cannot take the target's place.
			temp.delete();
			throw new IOException("Cannot write " + target);
		}
	}
}
