package yo.host.ui.landscape.actions;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.repository.LandscapeCatalog;
import yo.host.ui.landscape.state.data.LandscapeRequest;
import yo.host.ui.landscape.state.data.LandscapeSettings;
import yo.host.ui.landscape.state.data.NamedValue;
import yo.host.ui.landscape.state.data.flags.LandscapeSelection;

/**
 * The organizer's ways to make or change a landscape of the user's: camera, gallery and photo into
 * the photo editor, editing, binding and restore. Requests to start other screens go to the
 * request channel, permission needs and alerts to theirs, and a made or chosen landscape to
 * getResultLive(). Discovery: the organizer was opened to show the gallery and camera buttons.
 * The flows themselves start nothing yet.
 */
public class LandscapePicker {
    private final Application application;
    private final MutableLiveData<LandscapeSelection> resultLive = new MutableLiveData<>();
    private MutableLiveData<LandscapeRequest> requestLive;
    private MutableLiveData<LandscapeSettings> permissionLive;
    private MutableLiveData<NamedValue> alertLive;
    private LandscapeCatalog catalog;
    private LandscapeOrganizerParams params;

    public LandscapePicker(Application application) {
        this.application = application;
    }

    public void setRequestLive(MutableLiveData<LandscapeRequest> requestLive) {
        this.requestLive = requestLive;
    }

    public void setPermissionLive(MutableLiveData<LandscapeSettings> permissionLive) {
        this.permissionLive = permissionLive;
    }

    public void setAlertLive(MutableLiveData<NamedValue> alertLive) {
        this.alertLive = alertLive;
    }

    public LiveData<LandscapeSelection> getResultLive() {
        return resultLive;
    }

    public void setCatalog(LandscapeCatalog catalog) {
        this.catalog = catalog;
    }

    public void setParams(LandscapeOrganizerParams params) {
        this.params = params;
    }

    public boolean isDiscovery() {
        return params != null && params.galleryAndCameraDiscovery;
    }

    public void saveState(Bundle outState) {
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    public void openGallery() {
    }

    public void browseForPhoto() {
    }

    public void openCamera() {
    }

    public void openPhoto(Uri uri, boolean fromCamera, boolean deleteSource) {
    }

    public void editLandscape(LandscapeItem item) {
    }

    public void openBinding(LandscapeItem item) {
    }

    public void startRestore() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
