package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.task.TaskEvent;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitSystemManager;
import yo.lib.model.location.database.IOExecutorTask;

/**
 * The user's options, kept in one SharedPreferences file that every options store (GeneralOptions,
 * AppPrefs, NetworkChecker, LocationStore...) reads and writes under its own keys, so a value
 * survives a restart. The root also holds the unit system. invalidate() marks the options
 * changed; apply() then saves the unit system, dispatches onChange and launches a save task
 * (the write to disk, on the IO thread), announced through onTaskLaunch. Main thread.
 */
public class OptionsManager {
    private static final String FILE_NAME = "options";
    private static final String KEY_UNIT_SYSTEM = "unit_system";
    private static OptionsManager instance;

    public EventDispatcher<Event> onChange = new EventDispatcher<>();
    public EventDispatcher<TaskEvent> onTaskLaunch = new EventDispatcher<>();

    private boolean invalid;

    public static synchronized OptionsManager geti() {
        if (instance == null) instance = new OptionsManager();
        return instance;
    }

    /** The root of the options tree. */
    public static OptionsManager getRoot() {
        return geti();
    }

    public static SharedPreferences getPreferences() {
        return Platform.geti().getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Restores what the root holds beyond the stores' own keys: the unit system. */
    public void load() {
        String systemId = getPreferences().getString(KEY_UNIT_SYSTEM, null);
        if (systemId != null) UnitSystemManager.getInstance().setCurrentSystem(systemId);
    }

    public void invalidate() {
        invalid = true;
    }

    public void apply() {
        if (!invalid) return;
        invalid = false;
        UnitSystem system = UnitSystemManager.getInstance().getCurrentSystem();
        if (system != null) getPreferences().edit().putString(KEY_UNIT_SYSTEM, system.getId()).apply();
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
        onTaskLaunch.dispatch(new TaskEvent("launch", task));
    }
}
