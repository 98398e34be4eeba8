/*
 * Reads the named column from the cursor's current row as a string, returning null when the column
 * is absent.
 */
package yo.lib.android.utils;

import android.database.Cursor;

public class CursorUtils {
    public static String getString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1) return null;
        return cursor.getString(index);
    }
}
