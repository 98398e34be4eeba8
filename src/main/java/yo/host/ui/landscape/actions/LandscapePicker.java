package yo.host.ui.landscape.actions;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

import rs.lib.locale.Localizer;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.repository.LandscapeCatalog;
import yo.host.ui.landscape.state.data.LandscapeRequest;
import yo.host.ui.landscape.state.data.PermissionRequest;
import yo.host.ui.landscape.state.data.NamedValue;
import yo.host.ui.landscape.state.data.flags.LandscapeSelection;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.LandscapeFiles;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

/**
 * The organizer's ways to make or change a landscape of the user's: camera, gallery and photo into
 * the photo editor, editing, binding and restore. Requests to start other screens go to the
 * request channel (kind = request code, the intent in extras under Intent.EXTRA_INTENT),
 * permission needs and alerts to theirs, and a made or chosen landscape to getResultLive().
 * Discovery: the organizer was opened to show the gallery and camera buttons.
 * Request codes: 2 camera, 3 editor with a new photo, 5 editor picking its photo, 7 editor on a
 * landscape, 9 gallery.
 */
public class LandscapePicker {
    private final Application application;
    private final MutableLiveData<LandscapeSelection> resultLive = new MutableLiveData<>();
    private MutableLiveData<LandscapeRequest> requestLive;
    private MutableLiveData<PermissionRequest> permissionLive;
    private MutableLiveData<NamedValue> alertLive;
    private LandscapeCatalog catalog;
    private LandscapeOrganizerParams params;

    public LandscapePicker(Application application) {
        this.application = application;
    }

    public void setRequestLive(MutableLiveData<LandscapeRequest> requestLive) {
        this.requestLive = requestLive;
    }

    public void setPermissionLive(MutableLiveData<PermissionRequest> permissionLive) {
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

    /**
     * Without params, as before setParams, the organizer is not in discovery.
     */
    public boolean isDiscovery() {
        return params != null && params.galleryAndCameraDiscovery;
    }

    /** Nothing to keep: the camera's photo has a fixed file. */
    public void saveState(Bundle outState) {
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    /** "Edit Landscape": a photo from the gallery, then the editor makes a landscape of it. */
    public void openGallery() {
        // The gallery's answer comes back to onActivityResult under 9 and goes on to the editor.
        request(9, new LandscapeFiles(application).createPickIntent());
    }

    /** Photos: the editor picks the photo itself. */
    public void browseForPhoto() {
        request(5, createEditorIntent("action_open_any", null));
    }

    /** Camera: the camera app writes its photo into the temporary file, then the editor opens it. */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app gets a content URI of the fixed file through the FileProvider.
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(application, "yo.app.fileprovider", getCameraFile()));
        // Without the write grant the camera app could not write its photo into the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        request(2, intent);
    }

    /** A new landscape of the photo; deleteSource: the photo is removed once the landscape is saved. */
    public void openPhoto(Uri uri, boolean fromCamera, boolean deleteSource) {
        Intent intent = createEditorIntent("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", uri);
        intent.putExtra("param_remove_source", deleteSource);
        request(3, intent);
    }

    public void editLandscape(LandscapeItem item) {
        request(7, createEditorIntent("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", Uri.parse(item.id)));
    }

    /** The landscape is bound to the location: it is chosen. */
    public void openBinding(LandscapeItem item) {
        select(item.id, item.title);
    }

    /**
     * The user's landscapes come back from the storage once it may be read: the permission request
     * (3) runs the restore when granted.
     */
    public void startRestore() {
        PermissionRequest request = new PermissionRequest();
        request.permission = "android.permission.READ_EXTERNAL_STORAGE";
        request.rationale = Localizer.localize("A permission required to open files");
        request.requestCode = 3;
        // This 3 is a permission request code, apart from the editor's request kind 3.
        // setPermissionLive must be called first, else the field is null.
        permissionLive.setValue(request);
    }

    /** The camera's or the gallery's photo goes to the editor; the editor's landscape is chosen. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed screen changes nothing.
        if (resultCode != Activity.RESULT_OK) return;
        // The camera result is handled before the data check, because its photo is in the fixed
        // file, not in data. The editor deletes it once the landscape is saved.
        if (requestCode == 2) {
            openPhoto(Uri.fromFile(getCameraFile()), true, true);
            return;
        }
        // The gallery and the editor must return a data URI; without one nothing happens.
        if (data == null || data.getData() == null) return;
        if (requestCode == 9) {
            openPhoto(data.getData(), false, false);
            return;
        }
        // What is left (3, 5, 7) comes from the editor, whose data string is the landscape id. The
        // title is null when the landscape has no known manifest.
        String id = data.getDataString();
        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        select(id, info != null && info.hasManifest() ? info.getManifest().getName() : null);
    }

    private void select(String id, String title) {
        LandscapeSelection selection = new LandscapeSelection();
        selection.landscapeId = id;
        selection.title = title;
        resultLive.setValue(selection);
    }

    private Intent createEditorIntent(String action, Uri data) {
        Intent intent = new Intent(application, SkyEraserActivity.class).setAction(action).setData(data);
        // The editor learns whether the organizer was opened in discovery.
        intent.putExtra("discovery", isDiscovery());
        return intent;
    }

    private void request(int code, Intent intent) {
        LandscapeRequest request = new LandscapeRequest();
        request.kind = code;
        request.extras = new Bundle();
        request.extras.putParcelable(Intent.EXTRA_INTENT, intent);
        // setRequestLive must be called before any request, else the field is null.
        requestLive.setValue(request);
    }

    private File getCameraFile() {
        File dir = new LandscapeFiles(application).getDir(5);
        // The folder may not exist yet, and the camera app needs it to write. Each photo
        // overwrites camera.jpg.
        dir.mkdirs();
        return new File(dir, "camera.jpg");
    }
}
