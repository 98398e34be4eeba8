package yo.lib.yogl.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.geom.Vector2d;

/**
 * How a landscape view is described in its landscape's manifest: its id and how it enters
 * (entrance mode 0: after a delay). A photo view also has its horizon level (photo pixels from
 * the top; -1: not set), whether the sky is drawn behind it, its rotation (degrees) and its pan
 * and crop (transform; null: none).
 */
public class LandscapeViewManifest {
	private final String myId;
	private final int myEntranceMode;
	/**
	 * -1 means "not set". isHorizonLevelSet() and fromJson's default both depend on this value.
	 */
	private int myHorizonLevel = -1;
	private boolean myWantSky = true;
	private int myRotation;
	private LandscapeTransform myTransform;

	public LandscapeViewManifest(String id, int entranceMode) {
		myId = id;
		myEntranceMode = entranceMode;
	}

	public String getId() {
		return myId;
	}

	public int getEntranceMode() {
		return myEntranceMode;
	}

	public int getHorizonLevel() {
		return myHorizonLevel;
	}

	public void setHorizonLevel(int value) {
		myHorizonLevel = value;
	}

	public boolean isHorizonLevelSet() {
		return myHorizonLevel != -1;
	}

	public boolean wantSky() {
		return myWantSky;
	}

	public int getRotation() {
		return myRotation;
	}

	public LandscapeTransform getTransform() {
		return myTransform;
	}

	public void setTransform(LandscapeTransform value) {
		myTransform = value;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", myId);
		json.put("entranceMode", myEntranceMode);
		// This is written even when it is -1, so a reader gets the unset mark back.
		json.put("horizonLevel", myHorizonLevel);
		json.put("wantSky", myWantSky);
		json.put("rotation", myRotation);
		// A transform written here must have its pan set, or this throws.
		if (myTransform != null) {
			json.put("transform", new JSONObject().put("scale", myTransform.scale)
					.put("pan", new JSONObject().put("x", myTransform.pan.x).put("y", myTransform.pan.y)));
		}
		return json;
	}

	static LandscapeViewManifest fromJson(JSONObject json) {
		// A missing id reads as null, and a missing entranceMode as 0, the delay mode.
		LandscapeViewManifest view = new LandscapeViewManifest(json.optString("id", null), json.optInt("entranceMode"));
		view.myHorizonLevel = json.optInt("horizonLevel", -1);
		view.myWantSky = json.optBoolean("wantSky", true);
		view.myRotation = json.optInt("rotation");
		JSONObject transform = json.optJSONObject("transform");
		if (transform != null) {
			view.myTransform = new LandscapeTransform();
			// A missing scale reads as 1.
			view.myTransform.scale = (float) transform.optDouble("scale", 1);
			JSONObject pan = transform.optJSONObject("pan");
			// The transform must carry "pan". A missing x or y reads as NaN.
			view.myTransform.pan = new Vector2d((float) pan.optDouble("x"), (float) pan.optDouble("y"));
		}
		return view;
	}
}
