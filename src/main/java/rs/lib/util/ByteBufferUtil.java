package rs.lib.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Direct buffers for pixel data, filled from assets or files.
 */
public class ByteBufferUtil {
	public static ByteBuffer createBuffer(int bytes) {
		// Native order matches the order fill reads with, so copied ints keep their values.
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	/** A direct buffer's memory goes back with its last reference; nothing else to free here. */
	public static void releaseBuffer(Buffer buffer) {
	}

	public static void loadFromAsset(AssetManager assetManager, Buffer buffer, String assetUrl) {
		try {
			// fill closes the stream it is given.
			fill(buffer, assetManager.open(assetUrl));
		} catch (IOException e) {
			// IO failures become unchecked, with the asset name in the message.
			throw new RuntimeException("loadFromAsset(), url=" + assetUrl, e);
		}
	}

	public static void loadFromPath(Buffer buffer, String filePath) {
		try {
			fill(buffer, new FileInputStream(filePath));
		} catch (IOException e) {
			throw new RuntimeException("loadFromPath(), path=" + filePath, e);
		}
	}

	/** Copies the stream's bytes (native order) into the buffer from its start. */
	private static void fill(Buffer buffer, InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[8192];
			// The whole stream is held in memory before the copy starts.
			for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
		} finally {
			in.close();
		}
		ByteBuffer bytes = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.nativeOrder());
		// Writing always starts at index 0, whatever the buffer's position was.
		buffer.rewind();
		// Only IntBuffer and ByteBuffer are handled; asIntBuffer drops 1 to 3 trailing bytes, and
		// more data than capacity throws BufferOverflowException.
		if (buffer instanceof IntBuffer) ((IntBuffer) buffer).put(bytes.asIntBuffer());
		else ((ByteBuffer) buffer).put(bytes);
		// Rewound again so readers start at the first element.
		buffer.rewind();
	}
}
