package yo.lib.skyeraser.util;

import java.io.File;

/**
 * Deletes files and folders with all they hold.
 */
public class FileEraser {
    /** Deletes the file, or the folder and its content; true when nothing is left of it. */
    public static boolean erase(File file) {
        // null for a plain file, or for a folder that can't be listed.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                erase(child);
            }
        }
        // A file that is already gone counts as erased.
        return file.delete() || !file.exists();
    }
}
