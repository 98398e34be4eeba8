package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.task.TaskEvent;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitSystemManager;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.weather.WeatherManager;

/**
 * The user's options, kept in one SharedPreferences file that every options store (GeneralOptions,
 * AppPrefs, NotificationSettings, LocationStore...) reads and writes under its own keys, so a value
 * survives a restart. The root also holds the unit system (the current one and the custom
 * system's units), the default weather provider and the settings profile (getJson()).
 * invalidate() marks the options changed; apply() then saves those, dispatches onChange and
 * launches a save task (the write to disk, on the IO thread), announced through onTaskLaunch.
 * Main thread.
 */
public class OptionsManager {
    private static final String FILE_NAME = "options";
    private static final String KEY_UNIT_SYSTEM = "unit_system";
    private static final String KEY_CUSTOM_UNITS = "custom_units";
    private static final String KEY_WEATHER_PROVIDER = "weather_provider";
    private static final String KEY_PROFILE = "profile";
    /**
     * Created lazily under the class lock.
     */
    private static OptionsManager instance;

    public EventDispatcher<Event> onChange = new EventDispatcher<>();
    public EventDispatcher<TaskEvent> onTaskLaunch = new EventDispatcher<>();

    private boolean invalid;
    private JSONObject myProfile = new JSONObject();

    public static synchronized OptionsManager geti() {
        if (instance == null) instance = new OptionsManager();
        return instance;
    }

    public static SharedPreferences getPreferences() {
        // Every call opens the same file, so all the stores see each other's writes.
        return Platform.getInstance().getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Restores what the root holds beyond the stores' own keys: the unit system. */
    public void load() {
        // Read outside the try, so a broken profile does not hide this value.
        String custom = getPreferences().getString(KEY_CUSTOM_UNITS, null);
        try {
            // A malformed profile throws here, keeps the previous profile ({} at first) and also
            // skips loading the custom units.
            myProfile = new JSONObject(getPreferences().getString(KEY_PROFILE, "{}"));
            if (custom != null) UnitSystemManager.getInstance().getSystem("custom").load(new JSONObject(custom));
        } catch (JSONException e) {
            Debug.logException(e);
        }
        String systemId = getPreferences().getString(KEY_UNIT_SYSTEM, null);
        // No stored id leaves the current unit system as it is.
        if (systemId != null) UnitSystemManager.getInstance().setCurrentSystem(systemId);
        WeatherManager.geti().setDefaultProviderId(getPreferences().getString(KEY_WEATHER_PROVIDER, null));
    }

    /** The settings profile: a JSON tree of settings (the daydream's under "dream"). */
    public JSONObject getJson() {
        return myProfile;
    }

    public void invalidate() {
        invalid = true;
    }

    public void apply() {
        if (!invalid) return;
        // Cleared before dispatching, so an onChange listener that calls invalidate marks its
        // change for the next apply.
        invalid = false;
        UnitSystem system = UnitSystemManager.getInstance().getCurrentSystem();
        // Without a current unit system, the stored id stays as it is.
        if (system != null) getPreferences().edit().putString(KEY_UNIT_SYSTEM, system.getId()).apply();
        JSONObject custom = new JSONObject();
        try {
            // On an exception, whatever was written to custom so far is still stored below.
            UnitSystemManager.getInstance().getSystem("custom").save(custom);
        } catch (JSONException e) {
            Debug.logException(e);
        }
        // One edit. apply() updates memory at once and writes to disk later.
        getPreferences().edit().putString(KEY_CUSTOM_UNITS, custom.toString())
                .putString(KEY_WEATHER_PROVIDER, WeatherManager.geti().getDefaultProviderId())
                .putString(KEY_PROFILE, myProfile.toString()).apply();
        // Dispatched after the in-memory write, so listeners read the new values.
        onChange.dispatch(new Event("change"));
        IOExecutorTask task = new IOExecutorTask() {
            @Override
            protected void doRun() {
                // commit() returns once this and every earlier write of the file is on disk
                getPreferences().edit().commit();
            }
        };
        task.setName("OptionsManager.save");
        task.start();
        // Announced after start, so the task may already be running or finished.
        onTaskLaunch.dispatch(new TaskEvent("launch", task));
    }
}
