package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;

import rs.lib.event.Event;
import rs.lib.json.JsonUtil;
import rs.lib.event.EventListener;
import rs.lib.util.Require;
import yo.host.HostController;
import yo.host.model.options.OptionsManager;
import yo.lib.android.utils.ContextUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.clock.ClockWidgetRenderer;
import yo.widget.forecast.remote.WidgetStyle;

/**
 * The app's home-screen widgets: the clock widgets (ClockWidgetProvider) show the selected
 * location, its time and weather, in the colours of the theme settings. They are rendered when
 * the host starts, when Android asks the provider, when the location changes (its info, its
 * weather) and each minute, which also moves them to a location selected since. The theme is kept
 * in the settings profile under "widgetTheme". Main thread.
 */
public class WidgetManager {
    private final Context myContext;
    private final WidgetThemeSettings myThemeSettings = new WidgetThemeSettings();
    /**
     * Renderers are keyed by widget id, made on a widget's first render and reused afterwards.
     */
    private final SparseArray<ClockWidgetRenderer> myRenderers = new SparseArray<>();
    private Location myLocation;
    private MomentModel myMomentModel;

    /**
     * Moment model changes and clock changes both rerender every clock widget.
     */
    private final EventListener<Event> onChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            renderClockWidgets();
        }
    };

    /**
     * ACTION_TIME_TICK reaches only receivers registered in code, so the minute updates depend on
     * this field staying registered.
     */
    private final BroadcastReceiver myTimeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public WidgetManager(Context context) {
        myContext = context;
    }

    /** Called once the options are loaded: the saved theme is read. */
    public void start() {
        myThemeSettings.readJson(JsonUtil.getObject(OptionsManager.geti().getJson(), "widgetTheme"));
        update();
    }

    /**
     * Renders the clock widgets on the location selected now. With the first widget the location
     * is made, its weather kept fresh, and the minute ticks are followed.
     */
    public void update() {
        // With no clock widget nothing is made or registered, so no location is loaded and no
        // ticks are followed.
        if (getClockWidgetIds().length == 0) return;
        LocationManager manager = HostController.getInstance().getModel().getLocationManager();
        // The location, the moment model and the receiver are made together, once. A null
        // myLocation is the only guard against registering twice.
        if (myLocation == null) {
            myLocation = new Location(manager, "clockWidget");
            myMomentModel = new MomentModel(myLocation, "clockWidget");
            myMomentModel.onChange.add(onChange);
            myContext.registerReceiver(myTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
        // either way the moment model changes, and the widgets are rendered
        if (!Require.equal(manager.getSelectedId(), myLocation.getId())) {
            myLocation.setId(manager.getSelectedId());
            myLocation.weather.reload(false);
        } else {
            // If the location is unchanged, apply() alone leads to the render through onChange.
            myMomentModel.apply();
        }
        // once the location has its id
        myLocation.weather.current.setAutoUpdate(true);
        myLocation.weather.forecast.setAutoUpdate(true);
    }

    /** The theme the widgets are drawn in; a change shows at their next render. */
    public WidgetThemeSettings getThemeSettings() {
        return myThemeSettings;
    }

    /** Saves the theme in the options and renders the widgets in it. */
    public void saveThemeSettings() {
        // Unlike start(), which reads, this passes true when getting the "widgetTheme" object, to
        // write into it.
        myThemeSettings.writeJson(JsonUtil.getObject(OptionsManager.geti().getJson(), "widgetTheme", true));
        OptionsManager.geti().invalidate();
        OptionsManager.geti().apply();
        // createStyle() reads the theme on every render, so this update shows the new theme.
        update();
    }

    private int[] getClockWidgetIds() {
        // Only widgets of ClockWidgetProvider count here.
        return ContextUtils.getAppWidgetManager(myContext).getAppWidgetIds(new ComponentName(myContext, ClockWidgetProvider.class));
    }

    /** Each widget's size (dp) comes from its options: the portrait width and height. */
    private void renderClockWidgets() {
        AppWidgetManager manager = ContextUtils.getAppWidgetManager(myContext);
        // Widget options are in dp and density converts them to px, e.g. 110 dp at density 2.0 is
        // 220 px.
        float density = myContext.getResources().getDisplayMetrics().density;
        for (int id : getClockWidgetIds()) {
            ClockWidgetRenderer renderer = myRenderers.get(id);
            if (renderer == null) {
                // All renderers share the one moment model, so every clock widget shows the same
                // location.
                renderer = new ClockWidgetRenderer(myMomentModel);
                renderer.setAppWidgetId(id);
                // before API 17 the clock's ticks ask for a render of the fixed time
                renderer.getClockController().changeEvent.add(onChange);
                myRenderers.put(id, renderer);
            }
            Bundle options = manager.getAppWidgetOptions(id);
            // The style is rebuilt on every render, so a theme change needs no new renderer.
            renderer.setStyle(createStyle(id));
            // The portrait size is the minimum width and the maximum height.
            renderer.layoutForSize(Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density),
                    Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * density), false);
            // Every widget is pushed on each render, including those whose content did not change.
            manager.updateAppWidget(id, renderer.buildRemoteViews());
        }
    }

    private WidgetStyle createStyle(int widgetId) {
        WidgetStyle style = new WidgetStyle();
        style.widgetId = widgetId;
        style.backgroundColor = myThemeSettings.backgroundColor;
        style.backgroundAlpha = myThemeSettings.getBackgroundAlpha();
        style.textColor = myThemeSettings.textColor;
        style.iconSet = myThemeSettings.getIconTheme();
        return style;
    }
}
