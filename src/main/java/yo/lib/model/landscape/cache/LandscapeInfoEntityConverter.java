/*
 * Converts landscape orientation transforms and string-to-timestamp maps to and from JSON text for
 * storage in database columns.
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.json.JsonUtil;
import rs.lib.geom.Vector2d;

import yo.lib.utils.GsonUtils;
import yo.lib.yogl.stage.landscape.LandscapeTransform;
import yo.lib.yogl.stage.landscape.LandscapeViewInfo;

public class LandscapeInfoEntityConverter {
    /**
     * Expects text like {"scale":1.5,"pan":{"x":10,"y":-4}}, which yields a transform with pan
     * (10,-4) and scale 1.5. A null or empty string gives a plain OrientationInfo, and a
     * JSONException is logged rather than thrown.
     */
    public static LandscapeViewInfo.OrientationInfo orientationInfoFromString(String string) {
        LandscapeViewInfo.OrientationInfo result = new LandscapeViewInfo.OrientationInfo();
        if (TextUtils.isEmpty(string)) return result;

        try{
            JSONObject json = new JSONObject(string);
            LandscapeTransform transform = new LandscapeTransform();
            result.transform = transform;
            JSONObject panJson = JsonUtil.getObject(json, "pan");
            result = new LandscapeViewInfo.OrientationInfo();
            transform.pan = new Vector2d(JsonUtil.getInt(panJson, "x"), JsonUtil.getInt(panJson, "y"));
            transform.scale = JsonUtil.getFloat(json, "scale");
            result.transform = transform;
        } catch (JSONException e) {
            Debug.logException(e);
        }

        return result;
    }

    /**
     * Returns null when there is no transform, which the DAO stores as SQL NULL. Pan coordinates
     * are rounded to whole numbers, so pan (10.6, -4.4) is written as x 11, y -4 and reads back as
     * (11,-4).
     */
    public static String stringFromOrientationInfo(LandscapeViewInfo.OrientationInfo info) {
        LandscapeTransform transform = info.transform;
        JSONObject json = new JSONObject();
        if (transform == null) return null;
        JsonUtil.setDouble(json, "scale", transform.scale);
        JSONObject panJson = JsonUtil.getOrCreateJson(json, "pan");
        JsonUtil.setInt(panJson, "x", Math.round(transform.pan.x));
        JsonUtil.setInt(panJson, "y", Math.round(transform.pan.y));
        return json.toString();
    }

    /**
     * Never returns null: empty input and a null parse result both give an empty HashMap.
     */
    public static Map<String, Long> timestampMapFromString(String string) {
        HashMap<String, Long> result = new HashMap<>();
        if (TextUtils.isEmpty(string)) return result;

        Map<String, Long> timestampMap = GsonUtils.fromJson(string, new TypeToken<HashMap<String, Long>>(){});
        if (timestampMap == null) return result;
        return timestampMap;
    }

    /**
     * Inverse of timestampMapFromString, e.g. a map from "a" to 5 becomes {"a":5}.
     */
    public static String stringFromTimestampMap(Map<String, Long> map) {
        Gson gson = new Gson();
        return gson.toJson(map, new TypeToken<HashMap<String,Long>>(){}.getType());
    }

}
