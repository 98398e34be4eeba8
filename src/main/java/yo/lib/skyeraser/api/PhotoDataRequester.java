package yo.lib.skyeraser.api;

import yo.lib.skyeraser.core.LandscapeFiles;
import yo.lib.skyeraser.core.LandscapeSource;

/**
 * The editor's host, as its screens see it: the landscape worked on, loaded on request, and saved.
 */
public interface PhotoDataRequester {
    /**
     * Receives the source once its pictures are loaded.
     */
    interface PhotoDataCallback {
        void onPhotoData(LandscapeSource source);
    }

    /**
     * The host's LandscapeFiles, used for folders and archives.
     */
    LandscapeFiles getPhotoIntentHandler();

    /** Loads the photo (turned by rotation degrees), with its mask when required, for the callback. */
    void requestPhotoData(int rotation, boolean requiresMask, PhotoDataCallback callback);

    /**
     * Saves the landscape worked on, then calls back.
     */
    void saveLandscape(LandscapeFiles.DoneCallback callback);

    /**
     * The source currently worked on.
     */
    LandscapeSource getPhotoData();
}
