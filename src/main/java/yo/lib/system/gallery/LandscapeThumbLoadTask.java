package yo.lib.system.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.Debug;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * Makes the thumbnail of a landscape file (.yla, a zip with its photo.jpg) off the main thread:
 * execute(path, width, height) writes <thumb dir>/<file name>.thumb_new2, a JPEG of the photo
 * cropped to that size, then tells the listener on the main thread (not when it failed).
 */
public class LandscapeThumbLoadTask extends AsyncTask<String, Void, File> {
    public interface OnThumbResultListener {
        void onThumbFileReady(File thumbFile);
    }

    private LandscapeInfo landscapeInfo;
    private OnThumbResultListener listener;
    private File thumbDir;

    public void setLandscapeInfo(LandscapeInfo landscapeInfo) {
        this.landscapeInfo = landscapeInfo;
    }

    public void setThumbResultListener(OnThumbResultListener listener) {
        this.listener = listener;
    }

    public void setThumbDir(File thumbDir) {
        this.thumbDir = thumbDir;
    }

    @Override
    protected File doInBackground(String... params) {
        File source = new File(params[0]);
        int width = Integer.parseInt(params[1]);
        int height = Integer.parseInt(params[2]);
        try (ZipFile zip = new ZipFile(source)) {
            ZipEntry entry = zip.getEntry("photo.jpg");
            Bitmap photo;
            try (InputStream in = zip.getInputStream(entry)) {
                // decodeStream gives null for data it can't decode. The failure that follows is
                // caught below.
                photo = BitmapFactory.decodeStream(in);
            }
            // the middle of the photo at the thumbnail's aspect, scaled to its size
            float scale = Math.max(width / (float) photo.getWidth(), height / (float) photo.getHeight());
            // min keeps rounding from taking the crop past the photo's edge.
            int cropWidth = Math.min(photo.getWidth(), Math.round(width / scale));
            int cropHeight = Math.min(photo.getHeight(), Math.round(height / scale));
            Bitmap crop = Bitmap.createBitmap(photo, (photo.getWidth() - cropWidth) / 2, (photo.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
            // Filtered, for a smoother downscale.
            Bitmap thumb = Bitmap.createScaledBitmap(crop, width, height, true);
            // No thumbnail when the folder can't be made, and the listener is not told.
            if (!thumbDir.exists() && !thumbDir.mkdirs()) return null;
            // An existing thumbnail of the same name is overwritten.
            File file = new File(thumbDir, source.getName() + ".thumb_new2");
            try (OutputStream out = new FileOutputStream(file)) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file;
        } catch (Exception e) {
            // Named by the landscape's id when one is set, else by the file.
            Debug.log("LandscapeThumbLoadTask", "thumbnail of %s failed: %s", landscapeInfo == null ? source : landscapeInfo.getId(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // Runs on the main thread, and only when a file was written.
        if (file != null && listener != null) listener.onThumbFileReady(file);
    }
}
