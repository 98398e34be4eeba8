/*
 * Classifies a picked file Uri as a landscape package (.yla) or an image by the display name the
 * content resolver reports for it. getInfo wraps the query and turns a SecurityException into a
 * logged null, so callers get null both for denied access and for an unsupported extension.
 */
package yo.host.ui.landscape.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import rs.lib.Debug;
import yo.lib.android.utils.CursorUtils;

public class LandscapeFileChecker {
    public static class FileInfo {
        public boolean isYla;
        public boolean isImage;
    }

    public static FileInfo getInfo(Context context, Uri uri) {
        try {
            return queryInfo(context, uri);
        } catch (SecurityException e) {
            Debug.trace("getInfoSafe " + uri);
            Debug.logException(e);
        }
        return null;
    }

    // Returns null when the file name has an unsupported extension
    private static FileInfo queryInfo(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // Starts true, so a null cursor, an empty cursor or a blank name is accepted and reported
        // as an image.
        boolean validName = true;
        boolean isYla = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String name = CursorUtils.getString(cursor, OpenableColumns.DISPLAY_NAME);
                if (!TextUtils.isEmpty(name)) {
                    name = name.toLowerCase();
                    if (name.endsWith(".yla")) {
                        validName = true;
                        // A .yla name counts as a package only for a content scheme Uri; any other
                        // scheme leaves isYla false, so the file is reported as an image.
                        isYla = uri.getScheme().startsWith("content");
                    } else if (name.endsWith(".jpeg")
                            || name.endsWith(".jpg")
                            || name.endsWith(".png")
                    ) {
                        validName = true;
                    } else {
                        validName = false;
                    }
                }
            }
            cursor.close();
        }
        if (!validName) {
            return null;
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.isYla = isYla;
        fileInfo.isImage = !isYla;
        return fileInfo;
    }
}
