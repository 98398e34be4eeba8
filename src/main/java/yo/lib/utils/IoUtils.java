package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
	/** Closes the stream (null allowed); a failure to close is ignored. */
	public static void closeSilently(Closeable closeable) {
		if (closeable == null) return;
		try {
			// Only an IOException is swallowed. A runtime exception from close() still reaches the
			// caller.
			closeable.close();
		} catch (IOException e) {
			// nothing to do: the stream is done with
		}
	}
}
