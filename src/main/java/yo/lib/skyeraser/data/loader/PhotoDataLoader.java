package yo.lib.skyeraser.data.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.Debug;
import yo.lib.skyeraser.core.LandscapeFiles;
import yo.lib.skyeraser.core.LandscapeSource;
import yo.lib.utils.IoUtils;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;

/**
 * Loads a landscape's pictures in the background (raw type: its result is a LandscapeSource, or
 * null when the photo cannot be read).
 * With setPhotoData(): the photo of the source (from its new photo's URI or from its archive),
 * and with setRequiresMask() its mask (from the archive, or a transparent one: no sky marked yet).
 * With setSource(uri): the landscape at the URI (an archive, or a photo) with its horizon: the
 * manifest's, or the middle of the photo when it has none; only the photo's size is read.
 * The scale is the height of the photo turned by the rotation.
 */
public class PhotoDataLoader extends AsyncTaskLoader {
    private LandscapeSource photoData;
    private Uri source;
    private int rotation;
    private boolean requiresMask;

    public PhotoDataLoader(Context context) {
        super(context);
    }

    public void setPhotoData(LandscapeSource photoData) {
        this.photoData = photoData;
    }

    public void setSource(Uri source) {
        this.source = source;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setRequiresMask(boolean requiresMask) {
        this.requiresMask = requiresMask;
    }

    @Override
    protected void onStartLoading() {
        // Each start loads again. No earlier result is delivered instead.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        ZipFile zip = null;
        try {
            if (source != null) {
                // Only the ".yla" ending of the path tells an archive from a photo.
                boolean archive = source.getPath() != null && source.getPath().endsWith(".yla");
                zip = archive ? new ZipFile(source.getPath()) : null;
                LandscapeManifest manifest = archive ? LandscapeFiles.readManifest(zip) : LandscapeFiles.createManifest(null);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded: no pixels are kept, just outWidth and outHeight.
                options.inJustDecodeBounds = true;
                decode(archive ? zip.getInputStream(zip.getEntry("photo.jpg")) : open(source), options);
                // A stream that is not an image leaves no height, so the result is null.
                if (options.outHeight <= 0) return null;
                LandscapeSource result = new LandscapeSource(new LandscapeInfo(source.toString(), manifest), source);
                LandscapeViewManifest view = manifest.getDefaultView();
                // An odd number of quarter turns swaps the sides. A 4000x3000 photo turned 90 gets
                // scale 4000.
                result.scale = (view.getRotation() / 90) % 2 != 0 ? options.outWidth : options.outHeight;
                // With scale 4000, the horizon is put at 1500...
                if (!view.isHorizonLevelSet()) view.setHorizonLevel((int) (result.scale / 2));
                return result;
            }
            // The new source shares the info object and the bitmaps already loaded.
            LandscapeSource result = new LandscapeSource(photoData.info, photoData.photoUri);
            result.photo = photoData.photo;
            result.mask = photoData.mask;
            // The archive is opened even when the photo is already loaded, since the mask may
            // still be read from it.
            zip = photoData.isNewPhoto() ? null : new ZipFile(photoData.info.getLocalPath());
            if (result.photo == null) {
                result.photo = decode(zip == null ? open(photoData.photoUri) : zip.getInputStream(zip.getEntry("photo.jpg")), null);
            }
            if (result.photo == null) return null;
            // A mask is read only when one is required and not already there.
            if (requiresMask && result.mask == null) {
                ZipEntry entry = zip == null ? null : zip.getEntry("mask.png");
                result.mask = entry == null ? null : decode(zip.getInputStream(entry), null);
                if (result.mask == null) {
                    // A transparent mask the size of the photo means no sky is marked yet.
                    result.mask = Bitmap.createBitmap(result.photo.getWidth(), result.photo.getHeight(), Bitmap.Config.ARGB_8888);
                    result.mask.eraseColor(Color.TRANSPARENT);
                }
            }
            // A rotation of -90 also gives an odd quotient, so the width is used.
            result.scale = (rotation / 90) % 2 != 0 ? result.photo.getWidth() : result.photo.getHeight();
            return result;
        } catch (Exception e) {
            Debug.logException(e);
            return null;
        } finally {
            // Bitmaps are fully decoded by now, so the zip can be closed on every path.
            IoUtils.closeSilently(zip);
        }
    }

    private InputStream open(Uri uri) throws IOException {
        return getContext().getContentResolver().openInputStream(uri);
    }

    private static Bitmap decode(InputStream in, BitmapFactory.Options options) throws IOException {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // decode() always closes the stream it is given.
            in.close();
        }
    }
}
