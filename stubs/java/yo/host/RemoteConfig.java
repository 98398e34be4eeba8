// Stand-in for the remote-config service (Firebase Remote Config wrapper): nothing is fetched,
// every value is its default; the one flag on by default is "purge_appdata" (the daily appdata
// purge).
package yo.host;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfig {
    public static boolean fetchEnabled = true;

    private static final Map<String, Double> DEFAULT_NUMBERS = new HashMap<>();

    static {
        DEFAULT_NUMBERS.put("transient_weather_radius_meters", 10000.0);
    }

    public void start() {
    }

    /** The number of the key; 0 when it has no default. */
    public double getNumber(String key) {
        Double value = DEFAULT_NUMBERS.get(key);
        return value != null ? value : 0;
    }

    /** Flags default to false, but "purge_appdata", which is on. */
    public boolean getBoolean(String key) {
        return "purge_appdata".equals(key);
    }

    public boolean isLogDisabled() {
        return false;
    }

    /** HttpConfig's parameters: none, so its defaults apply. */
    public JSONObject getHttpParams() {
        return new JSONObject();
    }
}
