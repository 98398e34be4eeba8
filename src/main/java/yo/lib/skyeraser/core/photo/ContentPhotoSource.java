/*
 * Opens the photo through the content resolver, so each open() returns a new stream from the start
 * of the URI's data.
 */
package yo.lib.skyeraser.core.photo;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A photo behind a content or file URI.
 */
public class ContentPhotoSource implements PhotoSource {
    private final Context context;
    private final Uri uri;

    public ContentPhotoSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream open() throws FileNotFoundException {
        // Callers such as LandscapeFiles close the returned stream.
        return context.getContentResolver().openInputStream(uri);
    }
}
