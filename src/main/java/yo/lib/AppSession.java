/*
 * Keeps one session per thread in a static map keyed by Thread, along with the app name and the
 * landscape paths on external storage that derive from it. create registers a session for a
 * thread, and only after that does getCurrent on that same thread return it. dispose removes the
 * map entry and releases the UI manager, the weather UI and the icon picker, leaving those fields
 * null.
 */
package yo.lib;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;

import rs.lib.display.AssetLibrary;
import rs.lib.yogl.ui.UiManager;

import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.lib.yogl.ui.weather.WeatherUi;

public class AppSession {

    public static String appName = "YoWindow";
    /**
     * Derived from appName when the class loads; setAppName recomputes it, so a name "Foo" gives
     * "Foo/landscape".
     */
    public static String landscapePath = appName + "/landscape";
    public UiManager ui;
    public AssetLibrary assets = new AssetLibrary();
    public WeatherUi weatherUi = new WeatherUi();
    /**
     * The map is touched only under the class lock: create and getCurrent are static synchronized,
     * and dispose locks AppSession.class explicitly.
     */
    private static HashMap<Thread, AppSession> instances = new HashMap<Thread, AppSession>();
    private Thread thread;
    private WeatherIconPicker iconPicker;

    private AppSession(Thread thread) {
        this.thread = thread;
        iconPicker = new WeatherIconPicker();
    }

    /**
     * The instance lock alone would not guard the static map, so removal takes the class lock;
     * each release is null-checked, so a second call does nothing more.
     */
    public synchronized void dispose() {
        synchronized (AppSession.class) {
            instances.remove(thread);
        }
        thread = null;
        if (ui != null) {
            ui.dispose();
            ui = null;
        }
        if (weatherUi != null) {
            weatherUi.dispose();
            weatherUi = null;
        }
        if (iconPicker != null) {
            iconPicker.dispose();
            iconPicker = null;
        }
    }
    
    /**
     * A second create for the same thread replaces the earlier map entry without disposing it.
     */
    public static synchronized AppSession create(Thread thread) {
        AppSession session = new AppSession(thread);
        instances.put(thread, session);
        return session;
    }

    public WeatherIconPicker getIconPicker() {
        return iconPicker;
    }
    
    /**
     * Null when the calling thread has no session or its session was disposed.
     */
    public static synchronized AppSession getCurrent() {
        return instances.get(Thread.currentThread());
    }

    public static void setAppName(String name) {
        appName = name;
        landscapePath = appName + "/landscape";
    }

    public static final boolean isDefaultApp() {
        return appName.equals("YoWindow");
    }

    /**
     * Takes the root folder from the caller instead of appName: "X" gives external storage, then
     * "X/landscape".
     */
    public static String getLandscapeDir(String rootDir) {
        return Environment.getExternalStorageDirectory() + File.separator + rootDir + File.separator + "landscape";
    }

    public static String getLandscapeRoot() {
        return Environment.getExternalStorageDirectory() + File.separator + landscapePath;
    }
}
