package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

/**
 * What the editor works on: the landscape's info (manifest, local path), the URI of a new photo
 * (null when the photo is in the landscape's archive), and once loaded the photo, its mask (opaque
 * where the sky is) and scale (the height of the turned photo, in photo pixels). A parcel carries
 * the info, the URI and the modified flag; the pictures are loaded again.
 */
public class LandscapeSource implements Parcelable {
    public final LandscapeInfo info;
    public final Uri photoUri;
    public Bitmap photo;
    public Bitmap mask;
    public float scale;
    /** The mask was edited and is worth keeping. */
    public boolean modified;

    public LandscapeSource(LandscapeInfo info, Uri photoUri) {
        this.info = info;
        this.photoUri = photoUri;
    }

    /** A landscape of the user's own (not one of a server). */
    public boolean isCustom() {
        // Whether the landscape is remote is decided from the id alone.
        return !LandscapeInfo.isRemote(info.getId());
    }

    public boolean isNewPhoto() {
        return photoUri != null;
    }

    /** The sky of the photo is marked (there is a mask). */
    public boolean hasSky() {
        return mask != null;
    }

    /** Where the photo comes from: the new photo's URI, or the landscape's archive. */
    public Uri getSourceUri() {
        // When there is no new photo, the archive's local path must be set.
        return photoUri != null ? photoUri : Uri.fromFile(new File(info.getLocalPath()));
    }

    /** Takes the pictures loaded into the other source. */
    public void merge(LandscapeSource other) {
        if (other == this) return;
        // Only loaded pictures and a non-zero scale are taken, so nothing this source has is
        // dropped. The bitmaps are shared, not copied, so releasing either source recycles them
        // for both.
        if (other.photo != null) photo = other.photo;
        if (other.mask != null) mask = other.mask;
        if (other.scale != 0) scale = other.scale;
    }

    public void clearMask() {
        if (mask != null) mask.recycle();
    }

    public void release() {
        if (photo != null) photo.recycle();
        clearMask();
        // The fields are nulled after recycling so that hasSky() and the photo checks see them
        // gone.
        photo = null;
        mask = null;
    }

    @Override
    public String toString() {
        return "LandscapeSource{id=" + info.getId() + ", localPath=" + info.getLocalPath() + ", photoUri=" + photoUri
                + ", photo=" + (photo != null) + ", mask=" + (mask != null) + ", modified=" + modified + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (id, local path, manifest JSON, URI, modified) must match
        // createFromParcel().
        out.writeString(info.getId());
        out.writeString(info.getLocalPath());
        try {
            out.writeString(info.getManifest().toJson().toString());
        } catch (JSONException e) {
            // writeToParcel() cannot throw checked exceptions, so a manifest that fails to
            // serialise becomes an unchecked one.
            throw new IllegalStateException(e);
        }
        out.writeParcelable(photoUri, flags);
        out.writeInt(modified ? 1 : 0);
    }

    public static final Creator<LandscapeSource> CREATOR = new Creator<LandscapeSource>() {
        @Override
        public LandscapeSource createFromParcel(Parcel in) {
            LandscapeInfo info = new LandscapeInfo(in.readString());
            info.setLocalPath(in.readString());
            try {
                info.setManifest(LandscapeManifest.fromJson(new JSONObject(in.readString())));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // Pictures are not parcelled. Photo, mask and scale stay empty until loaded again.
            LandscapeSource source = new LandscapeSource(info, in.readParcelable(Uri.class.getClassLoader()));
            source.modified = in.readInt() == 1;
            return source;
        }

        @Override
        public LandscapeSource[] newArray(int size) {
            return new LandscapeSource[size];
        }
    };
}
