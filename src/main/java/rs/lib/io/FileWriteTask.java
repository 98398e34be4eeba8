package rs.lib.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import rs.lib.LoadError;
import rs.lib.task.AsyncTask;

/**
 * Writes a text (the content's string form, e.g. a JSON object) to a file in the background. A
 * failed write ends the task with a LoadError "io".
 */
public class FileWriteTask extends AsyncTask {
	private final String path;
	private final Object content;
	/**
	 * Volatile because it is written on the background thread and read in done().
	 */
	private volatile IOException failure;

	public FileWriteTask(String path, Object content) {
		this.path = path;
		this.content = content;
	}

	@Override
	protected void doRun() {
		File file = new File(path);
		try {
			// Truncates an existing file and writes UTF-8 regardless of the platform default.
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				writer.write(String.valueOf(content));
			} finally {
				// Closed in finally; a failure on close is caught as an IOException too.
				writer.close();
			}
		} catch (IOException e) {
			failure = e;
		}
	}

	@Override
	protected void done() {
		if (failure != null) errorFinish(new LoadError("io", "FileWriteTask, path=" + path, failure));
		else super.done();
	}
}
