package yo.lib.yogl.stage.landscape;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.yogl.landscape.LandscapeIdValidator;

/**
 * A landscape known to the app: its id, its manifest and the views the manifest names, and its
 * row in the landscape table (is it new, was the user told of it), which apply() saves. A remote
 * landscape's id is its URL (a photo landscape on the appdata server).
 */
public class LandscapeInfo {
	/** The landscape's requests to the app showing it (from the renderer, e.g. to open the app). */
	public final EventDispatcher<Event> callback = new EventDispatcher<>();
	private final String myId;
	private LandscapeManifest myManifest;
	private final List<LandscapeViewInfo> myViews = new ArrayList<>();
	private LandscapeInfoEntity myEntity;
	/**
	 * This path wins over the one derived from a file id. See getLocalPath().
	 */
	private String myLocalPath;

	public LandscapeInfo(String id, LandscapeManifest manifest) {
		myId = id;
		setManifest(manifest);
	}

	/** The info of a landscape whose manifest is set later. */
	public LandscapeInfo(String id) {
		myId = id;
	}

	/** A built-in landscape's info, with its stored row when it has one. */
	LandscapeInfo(String id, LandscapeManifest manifest, LandscapeInfoEntity entity) {
		this(id, manifest);
		myEntity = entity;
	}

	/** The info of a stored row (no manifest read yet). */
	LandscapeInfo(LandscapeInfoEntity entity) {
		// With no manifest the views stay empty, so setManifest() must come before
		// getDefaultView().
		myId = entity.landscapeId;
		myManifest = null;
		myEntity = entity;
	}

	public static boolean isRemote(String id) {
		// A null id is neither remote nor local. The scheme check is case-sensitive.
		return id != null && (id.startsWith("http://") || id.startsWith("https://"));
	}

	public static boolean isNative(String id) {
		return LandscapeIdValidator.isNative(id);
	}

	/** A landscape file on the device: its id is the file's URL. */
	public static boolean isLocal(String id) {
		return id != null && id.startsWith("file://");
	}

	public boolean isNew() {
		// Without a row the landscape is not new, and reading this does not create a row.
		return myEntity != null && myEntity.isNew;
	}

	public void setNew(boolean value) {
		requestEntity().isNew = value;
	}

	public boolean isNotified() {
		// Unlike isNew(), asking creates an empty row, which a later apply() would save.
		return requestEntity().isNotified;
	}

	public void setNotified(boolean value) {
		requestEntity().isNotified = value;
	}

	/** Saves the info's row (on the IO thread). */
	public void apply() {
		// The row object itself is handed to the IO task, so changes made to it before the task
		// runs are saved too.
		final LandscapeInfoEntity entity = requestEntity();
		IOExecutorTask.execute(new Runnable() {
			@Override
			public void run() {
				OptionsDatabase.geti().landscapeDao().insertAll(entity);
			}
		});
	}

	/** When the landscape's row was stored, ms; 0 without a row. */
	public long getTimestamp() {
		return myEntity == null ? 0 : myEntity.timestamp;
	}

	/**
	 * The row is made on first need, keyed by this info's id. The collection uses this to carry a
	 * stored row over to a built-in info.
	 */
	LandscapeInfoEntity requestEntity() {
		if (myEntity == null) {
			myEntity = new LandscapeInfoEntity();
			myEntity.landscapeId = myId;
		}
		return myEntity;
	}

	public String getId() {
		return myId;
	}

	/** The path of a landscape file on the device (the one set, else its file id's), else null. */
	public String getLocalPath() {
		if (myLocalPath != null) return myLocalPath;
		// Uri.getPath() decodes the URL, so escaped characters in the id come back plain.
		return isLocal(myId) ? Uri.parse(myId).getPath() : null;
	}

	public boolean hasManifest() {
		return myManifest != null;
	}

	public LandscapeManifest getManifest() {
		return myManifest;
	}

	public void setManifest(LandscapeManifest manifest) {
		myManifest = manifest;
		// The views are rebuilt from the new manifest, and a null manifest fails here.
		myViews.clear();
		for (LandscapeViewManifest view : manifest.getViews()) {
			myViews.add(new LandscapeViewInfo(view));
		}
	}

	public void setLocalPath(String path) {
		myLocalPath = path;
	}

	/**
	 * Marks the whole info changed. The info keeps no record of its changes (apply() saves all of
	 * it), so there is nothing to mark.
	 */
	public void invalidateAll() {
	}

	public LandscapeViewInfo getDefaultView() {
		// This needs a manifest with at least one view; the first view is the default.
		return myViews.get(0);
	}

	/** The view with the id, or null. */
	public LandscapeViewInfo findViewById(String id) {
		for (LandscapeViewInfo view : myViews) {
			// The id must not be null. A view whose id is null never matches.
			if (id.equals(view.getId())) return view;
		}
		return null;
	}
}
