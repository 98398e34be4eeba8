package yo.lib.yogl.stage.landscape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A landscape's manifest: its name and its views, the first being the default one. A photo
 * landscape's archive holds it as JSON (saveJson, fromJson).
 */
public class LandscapeManifest {
	private String myName;
	private final List<LandscapeViewManifest> myViews;

	public LandscapeManifest(String name, List<LandscapeViewManifest> views) {
		myName = name;
		// The list is kept as given, not copied, so later changes to it show in the manifest.
		myViews = views;
	}

	public String getName() {
		return myName;
	}

	public void setName(String value) {
		myName = value;
	}

	public List<LandscapeViewManifest> getViews() {
		return myViews;
	}

	public LandscapeViewManifest getDefaultView() {
		// This fails on a manifest that has no views.
		return myViews.get(0);
	}

	public JSONObject toJson() throws JSONException {
		JSONArray views = new JSONArray();
		for (LandscapeViewManifest view : myViews) {
			views.put(view.toJson());
		}
		return new JSONObject().put("name", myName).put("views", views);
	}

	/** Writes the JSON text to the stream, which stays open. */
	public void saveJson(OutputStream out) throws IOException, JSONException {
		// The text is UTF-8 with no trailing newline. The caller flushes and closes the stream.
		out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
	}

	public static LandscapeManifest fromJson(JSONObject json) throws JSONException {
		// "views" is required and throws when missing. "name" is optional and may end up null.
		JSONArray array = json.getJSONArray("views");
		List<LandscapeViewManifest> views = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			views.add(LandscapeViewManifest.fromJson(array.getJSONObject(i)));
		}
		return new LandscapeManifest(json.optString("name", null), views);
	}
}
