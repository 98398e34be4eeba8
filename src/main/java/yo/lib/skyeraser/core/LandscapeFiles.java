package yo.lib.skyeraser.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.Debug;
import rs.lib.util.FileUtils;
import yo.lib.skyeraser.core.photo.PhotoSource;
import yo.lib.utils.IoUtils;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;

/**
 * The files of photo landscapes: the folders by kind (1 the user's landscapes, 3 thumbnails,
 * 5 temporary files), a landscape's archive "<name>.yla" (a ZIP of landscape.ywlj, the manifest;
 * photo.jpg; mask.png), and the editor's way from an intent or a picked photo to a landscape.
 * A new photo's landscape is named "photo_<time>"; an archive's landscape has its file URI for id.
 */
public class LandscapeFiles {
    /** Called once a piece of work is done. */
    public interface DoneCallback {
        void onDone();
    }

    /** A landscape found from an intent: its info, and the URI of a new photo (source). */
    public static class IntentResult {
        public final Uri source;
        private final LandscapeInfo info;
        private final boolean landscape;

        IntentResult(LandscapeInfo info, Uri source, boolean landscape) {
            this.info = info;
            this.source = source;
            this.landscape = landscape;
        }

        public boolean isSuccess() {
            return info != null;
        }

        public LandscapeInfo getInfo() {
            return info;
        }

        /** The landscape comes from its archive (not from a new photo). */
        public boolean isLandscape() {
            return landscape;
        }
    }

    /**
     * One shared failure result. It has no info, so isSuccess() is false.
     */
    private static final IntentResult FAILED = new IntentResult(null, null, false);

    private final Context context;

    public LandscapeFiles(Context context) {
        // The application context is kept so that no activity is held.
        this.context = context.getApplicationContext();
    }

    /** The gallery's photo picker. */
    public Intent createPickIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /** The landscape of the archive the intent's data names (a file URI). */
    public IntentResult resolveIntent(Intent intent) {
        Uri uri = intent.getData();
        // Only file URIs are taken, because ZipFile needs a path. A content URI gives FAILED.
        if (uri == null || !"file".equals(uri.getScheme())) return FAILED;
        ZipFile zip = null;
        try {
            zip = new ZipFile(uri.getPath());
            // The URI itself becomes the landscape's id, and its path the local path.
            LandscapeInfo info = new LandscapeInfo(uri.toString(), readManifest(zip));
            info.setLocalPath(uri.getPath());
            return new IntentResult(info, null, true);
        } catch (IOException | JSONException e) {
            Debug.logException(e);
            return FAILED;
        } finally {
            // The zip is closed on every path. The manifest is already read into memory by then.
            IoUtils.closeSilently(zip);
        }
    }

    /** A photo picked (request 100): a new landscape made of it. */
    public IntentResult processResult(int requestCode, int resultCode, Intent data) {
        // Any other request, a cancel, or a result without a URI gives FAILED.
        if (requestCode != 100 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return FAILED;
        // The current time in ms makes names of successive picks differ.
        String name = "photo_" + System.currentTimeMillis();
        return new IntentResult(new LandscapeInfo(name, createManifest(name)), data.getData(), false);
    }

    /** The manifest of a new photo landscape: one view ("day"), its horizon not set. */
    public static LandscapeManifest createManifest(String name) {
        List<LandscapeViewManifest> views = new ArrayList<>();
        views.add(new LandscapeViewManifest("day", 0));
        return new LandscapeManifest(name, views);
    }

    public static LandscapeManifest readManifest(ZipFile zip) throws IOException, JSONException {
        // The manifest entry is read whole and decoded as UTF-8 JSON.
        InputStream in = zip.getInputStream(zip.getEntry("landscape.ywlj"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.copy(in, out);
        in.close();
        return LandscapeManifest.fromJson(new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
    }

    public File getDir(int kind) {
        // Folders are not created here.
        switch (kind) {
            case 1:
                return new File(context.getFilesDir(), "landscapes");
            case 3:
                return new File(context.getCacheDir(), "landscape_thumbnails");
            // Any kind other than 1 and 3 maps to the temporary folder.
            default:
                return new File(context.getCacheDir(), "landscape_temp");
        }
    }

    /** The folder of the kind, as a path. */
    public String getPath(int kind) {
        return getDir(kind).getAbsolutePath();
    }

    public File getThumbDir() {
        return getDir(3);
    }

    /** The landscape file of the name (without .yla) in the kind's folder. */
    public File getFile(String name, int kind) {
        return new File(getDir(kind), name + ".yla");
    }

    /** The archive of the landscape in the folder of the kind: named after the last part of its id. */
    public File getFile(LandscapeInfo info, int kind) {
        return getFile(Uri.parse(info.getId()).getLastPathSegment().replace(".yla", ""), kind);
    }

    /** Sets the size and CRC of a stored (uncompressed) entry of the photo. */
    public void prepareEntry(PhotoSource source, ZipEntry entry) throws IOException {
        // ZipOutputStream needs size, compressed size and CRC of a STORED entry before it is
        // written. So the photo is read once here and again by writePhoto().
        CRC32 crc = new CRC32();
        long size = 0;
        InputStream in = source.open();
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; size += n) {
                crc.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        entry.setSize(size);
        // Stored data is not compressed, so both sizes are the same.
        entry.setCompressedSize(size);
        entry.setCrc(crc.getValue());
    }

    public void writePhoto(ZipOutputStream out, PhotoSource source) throws IOException {
        InputStream in = source.open();
        try {
            // The bytes must match what prepareEntry() measured. The zip stream is left open so
            // that further entries can follow.
            FileUtils.copy(in, out);
        } finally {
            in.close();
        }
    }
}
