package rs.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtils {
	/** Copies the file to target (made or replaced); its folder must exist or be creatable. */
	public static void copy(File source, File target) throws IOException {
		File dir = target.getParentFile();
		// dir is null for a bare file name, and then no folder is made.
		if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("Can not create " + dir);
		// Both streams close even when the copy fails; an existing target is truncated when it is
		// opened.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			copy(in, out);
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Neither stream is closed here; the caller owns them.
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
	}
}
