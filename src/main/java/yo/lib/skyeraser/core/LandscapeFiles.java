package yo.lib.skyeraser.core;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * Where landscape files live in the app's folder, by kind: 1 the user's landscapes (<name>.yla),
 * 3 their thumbnails (<landscape file name>.thumb_new2), 5 temporary files.
 */
public class LandscapeFiles {
    public static final int USER = 1;
    public static final int THUMBNAIL = 3;
    public static final int TEMP = 5;

    /** Called when a landscape file has been written. */
    public interface DoneCallback {
        void onDone();
    }

    /** A photo or landscape file that a pick or an intent gave: its landscape and its source. */
    public static class IntentResult {
        public Uri source;
        private final LandscapeInfo info;
        private final boolean landscape;

        public IntentResult(LandscapeInfo info, Uri source, boolean landscape) {
            this.info = info;
            this.source = source;
            this.landscape = landscape;
        }

        public boolean isSuccess() {
            return source != null;
        }

        public LandscapeInfo getInfo() {
            return info;
        }

        /** A landscape file (.yla) rather than a photo. */
        public boolean isLandscape() {
            return landscape;
        }
    }

    private final Context context;

    public LandscapeFiles(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The folder of the kind. */
    public String getPath(int kind) {
        String name = kind == USER ? "landscape" : kind == THUMBNAIL ? "landscape_thumb" : "landscape_temp";
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public File getThumbDir() {
        return new File(getPath(THUMBNAIL));
    }

    /** The landscape file of the name (without .yla) in the kind's folder. */
    public File getFile(String id, int kind) {
        return new File(getPath(kind), id + ".yla");
    }
}
