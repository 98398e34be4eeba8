/*
 * Writes bitmaps as lossless PNG files named by key into the cache subfolder photo_store; errors
 * are logged, not thrown.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import rs.lib.Debug;
import yo.lib.utils.IoUtils;

/**
 * The editor's pictures kept aside while it is away: PNG files by key in the cache folder
 * "photo_store".
 */
public class PhotoStore {
    private final File dir;

    private PhotoStore(File dir) {
        this.dir = dir;
    }

    public static PhotoStore from(Context context) {
        return new PhotoStore(new File(context.getCacheDir(), "photo_store"));
    }

    public void save(String key, Bitmap bitmap) {
        OutputStream out = null;
        try {
            // Creates the folder on the first save; a file saved earlier under the same key is
            // overwritten.
            dir.mkdirs();
            out = new FileOutputStream(new File(dir, key + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Debug.logException(e);
        } finally {
            // Closes the stream even when opening or compressing fails.
            IoUtils.closeSilently(out);
        }
    }
}
