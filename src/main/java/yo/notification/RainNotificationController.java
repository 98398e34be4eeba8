/*
 * Runs the umbrella reminder. While the setting is on and a fixed home exists, it queues
 * RainCheckWorker runs for 09:00 local and on screen-on, loads current and forecast weather for a
 * private warningLocation, and scans the rest of today for rain, hail or thunder. It then shows or
 * cancels one notification. Settings, location and forecast listeners feed updateControllerState,
 * scheduleRainCheck and checkForecastChanged; loadWeatherAndCheckForRain performs a check, and
 * onRainCheckFinished reports its outcome, also when a check is refused. Shared state is
 * screenOnReceiver (non-null means active), weatherTasks (non-null means a check is in flight),
 * forceCheck for debug test runs, and the last_rain_check_gmt preference that gates checks per
 * day. start has to run first, since every scan and schedule reads the warningLocation it creates.
 */
package yo.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.List;

import rs.lib.Debug;
import rs.lib.ErrorInfo;
import rs.lib.Platform;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.Localizer;
import rs.lib.task.Task;
import rs.lib.task.TaskGroup;
import rs.lib.time.Time;
import rs.lib.util.IconIndex;
import rs.lib.util.Require;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.prefs.AppPrefs;
import yo.host.model.prefs.AppSettings;
import yo.host.model.prefs.NotificationSettings;
import yo.host.settings.app.theme.ColorScheme;
import yo.host.worker.RainCheckWorker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.notification.rain.CancelRainNotificationReceiver;
import yo.widget.util.WidgetUtils;

public class RainNotificationController {
    private final Context context;
    /**
     * Any settings change re-evaluates the enabled state. updateControllerState returns early when
     * already active, so repeated events neither register a second receiver nor queue a second
     * check.
     */
    private EventListener settingsListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onSettingsChanged((Event) event);
        }

        public void onSettingsChanged(Event event) {
            updateControllerState();
        }
    };
    /**
     * While forceCheck is set by a test run, forecast changes are ignored. checkForecastChanged
     * cancels the notification when no morning rain is found, so without this guard a forecast
     * change could clear the test warning.
     */
    private EventListener forecastListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            Debug.info("RainNotificationController", "onForecastChanged");
            if (!forceCheck) {
                checkForecastChanged();
            }
        }
    };
    /**
     * Fixed home id captured at start. While it is null, the first home change that brings a fixed
     * home schedules the daily check.
     */
    private String homeId;
    /**
     * Reacts only when a fixed home exists and the delta is flagged as a home change.
     */
    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onLocationChanged((Event) event);
        }

        public void onLocationChanged(Event event) {
            if (!hasHomeLocation()) {
                return;
            }
            DataEvent e = (DataEvent) event;
            LocationManagerDelta delta = (LocationManagerDelta) e.data;
            if (!delta.home) {
                return;
            }
            // Rescans the already loaded forecast, so a notification whose rain has disappeared
            // gets cancelled.
            checkForecastChanged();
            LocationManager locationManager = HostController.getInstance().getModel().getLocationManager();
            // Schedules only on the first transition from no home to a fixed home; later home
            // changes keep the queued run.
            if (homeId == null) {
                if (locationManager.getFixedHomeId() != null) {
                    homeId = locationManager.getFixedHomeId();
                    scheduleAutoCheck();
                }
            }
        }
    };
    /**
     * Created lazily by the first notification on Android O and later, then reused for the life of
     * this controller.
     */
    private NotificationChannel notificationChannel;
    /**
     * Location whose weather this controller loads and scans. Its id is normally ID_HOME;
     * runTestCheck points it at the selected location, and the scan task restores it.
     */
    private Location warningLocation;
    private BroadcastReceiver screenOnReceiver;
    /**
     * Non-null exactly while a load-and-scan group runs; acts as the re-entry guard for
     * loadWeatherAndCheckForRain.
     */
    private TaskGroup weatherTasks;
    /**
     * Carries true when the task group succeeded, and false when it failed or silence hours
     * refused the check.
     */
    public Signal<Boolean> onRainCheckFinished = new Signal<>();
    /**
     * Set by runTestCheck. It lifts the silence-hours window in loadWeatherAndCheckForRain, shows
     * scan errors as a toast, and mutes forecastListener.
     */
    private boolean forceCheck;
    /**
     * When false, checks are refused outside 06:00–11:59 local time of the warning location.
     */
    private boolean allowSilenceHours = false;

    public RainNotificationController(Context androidContext) {
        this.context = androidContext;
    }

    public void start() {
        AppSettings.getCurrent().onChange.add(this.settingsListener);

        LocationManager locationManager = HostController.getInstance().getModel().getLocationManager();
        locationManager.onChange.add(this.locationListener);

        // A separate Location rather than the manager's selected one, so its id can be repointed
        // for test runs and set back to ID_HOME.
        warningLocation = new Location(locationManager, "rainWarning");
        warningLocation.setId(Location.ID_HOME);
        warningLocation.weather.forecast.onChange.add(forecastListener);

        homeId = locationManager.getFixedHomeId();

        // Cancelling leftovers first matters: updateControllerState may queue a fresh run right
        // after, and cancelling later would remove that run.
        RainCheckWorker.cancelAll(context);
        this.updateControllerState();
    }

    /**
     * screenOnReceiver doubles as the active flag. Disabling always cancels the notification, but
     * tears down the worker and receiver only when active. Without a fixed home the receiver is
     * still registered, yet no 09:00 run is queued until locationListener sees a home.
     */
    private void updateControllerState() {
        boolean enabled = NotificationSettings.isUmbrellaReminder();
        Debug.info("RainNotificationController", "updateControllerState: enabled=%b", enabled);
        if (!enabled) {
            cancelNotification();
            if (this.screenOnReceiver == null) {
                return;
            }

            RainCheckWorker.cancel(context);
            this.unregisterScreenReceiver();
            return;
        }
        if (this.screenOnReceiver != null) {
            return;
        }
        if (hasHomeLocation()) {
            this.scheduleRainCheck();
        }
        this.registerScreenReceiver();
    }

    /**
     * The guard keeps a second call from passing an unregistered receiver to unregisterReceiver,
     * which would throw.
     */
    private void unregisterScreenReceiver() {
        if (this.screenOnReceiver == null) {
            return;
        }
        this.context.unregisterReceiver(this.screenOnReceiver);
        this.screenOnReceiver = null;
    }

    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // ACTION_SCREEN_ON is delivered only to receivers registered at runtime, hence
        // registration on the context.
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        this.screenOnReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                RainNotificationController.this.onScreenOn();
            }
        };
        this.context.registerReceiver(this.screenOnReceiver, intentFilter);
    }

    /**
     * Debug builds only. It repoints warningLocation at the selected location, sets forceCheck,
     * and replaces any queued worker with one starting after 1000 ms.
     */
    public void runTestCheck() {
        if (!Debug.isDebug) {
            return;
        }
        if (RainCheckWorker.running) {
            Debug.debug("RainNotificationController", "onScreenOn: already running");
            return;
        }
        String selectedId = HostController.getInstance().getModel().getLocationManager().getSelectedId();
        warningLocation.setId(selectedId);
        forceCheck = true;

        RainCheckWorker.cancel(context);
        RainCheckWorker.enqueue(context, 1000, "test");
    }

    /**
     * Screen-on gates, in order: a fixed home must exist; the first screen-on after install only
     * records a timestamp; at most one check per calendar day; local hour 06–11; and no worker
     * already running.
     */
    private void onScreenOn() {
        Debug.debug("RainNotificationController", "onScreenOn:");
        if (!hasHomeLocation()) {
            return;
        }

        boolean lastCheckedOnAnotherDay = wasLastCheckedOnAnotherDay();
        long lastRainCheckGmt = AppPrefs.getLong("last_rain_check_gmt", 0);
        if (lastRainCheckGmt == 0) {
            //dont run rain check right after first install and activation
            AppPrefs.putLong("last_rain_check_gmt", System.currentTimeMillis());
            return;
        }
        if (!lastCheckedOnAnotherDay) {
            Debug.debug("RainNotificationController", "onScreenOn: rain check already performed today");
            return;
        }

        //silence hours check
        long now = System.currentTimeMillis();
        // Uses the warning location's own time zone, so the window follows the place, not the
        // device clock.
        float timeZone = warningLocation.getInfo().getTimeZone();
        long localMoment = Time.toLocal(now, timeZone);
        long hour = Time.hourOfDay(localMoment);
        // For example, 05:59 local gives hour 5 and is blocked, 11:59 gives 11 and passes, and
        // 12:00 gives 12 and is blocked.
        boolean isSilenceHours = hour <6 || hour >= 12;
        if (isSilenceHours && !allowSilenceHours) {
            Debug.debug("RainNotificationController", "Rain checks NOT allowed during silence hours");
            return;
        }

        if (RainCheckWorker.running) {
            Debug.debug("RainNotificationController", "onScreenOn: already running");
            return;
        }
        // Cancel-then-enqueue keeps at most one queued run.
        RainCheckWorker.cancel(context);
        RainCheckWorker.enqueue(context, 1000, "screenOn");
    }

    /**
     * Called when a check finishes or is refused and when a home first appears. The next 09:00 run
     * is queued only while the reminder is enabled.
     */
    private void scheduleAutoCheck() {
        if (NotificationSettings.isUmbrellaReminder()) {
            scheduleRainCheck();
        }
    }

    private boolean hasHomeLocation() {
        return HostController.getInstance().getModel().getLocationManager().getFixedHomeId() != null;
    }

    public void loadWeatherAndCheckForRain() {
        // Must run on the main thread. A second call while weatherTasks is set returns without
        // dispatching onRainCheckFinished.
        Require.checkMainThread();
        if (weatherTasks != null) {
            Debug.debug("RainNotificationController", "loadWeatherAndCheckForRain: task is already running ...");
            return;
        }
        // the local time now
        long now = Time.getLocalTime(warningLocation.getInfo().getTimeZone());
        Debug.info("RainNotificationController", "loadWeatherAndCheckForRain: time=%s", Time.formatTime(now));

        //silence hours check
        long hour = Time.hourOfDay(now);
        // forceCheck lifts the window. For example, at hour 14 with forceCheck false the check is
        // blocked, the next run is rescheduled and false is dispatched.
        boolean isSilenceHours = !forceCheck && (hour <6 || hour >= 12);
        boolean isBlocked = isSilenceHours && !allowSilenceHours;
        if (isBlocked) {
            if (Debug.traceEnabled) Debug.logException(new IllegalStateException("Rain checks NOT allowed during silence hours"));
            scheduleAutoCheck();
            // the refused check is finished too: the worker waiting for it completes
            onRainCheckFinished.dispatch(false);
            return;
        }

        weatherTasks = new TaskGroup();
        CurrentWeather currentMoment = warningLocation.weather.current;
        ForecastWeather forecastMoment = warningLocation.weather.forecast;
        WeatherRequest wr;
        boolean expired;

        wr = currentMoment.createRequest();
        // ignoreLocalCache follows expiry, so fresh cached weather is reused and stale weather is
        // fetched again.
        wr.ignoreLocalCache = expired = warningLocation.weather.current.isExpired();
        weatherTasks.add(new WeatherLoadTask(wr), expired, "parallel");

        wr = forecastMoment.createRequest();
        wr.ignoreLocalCache = expired = warningLocation.weather.forecast.isExpired();
        weatherTasks.add(new WeatherLoadTask(wr), expired, "parallel");

        // Added as successive after the two parallel loads, so it scans whatever weather they
        // left. finish is posted to the main handler, which ends the task on a later loop turn
        // rather than inside doStart.
        Task scanTask = new Task() {
            private Handler handler = Platform.getInstance().getHandler();

            @Override
            protected void doStart() {
                RainScanResult r = RainNotificationController.this.scanLocation(warningLocation);
                // Stored before either early return, so a check that finds no rain still counts
                // for the once-per-day gate in onScreenOn.
                AppPrefs.putLong("last_rain_check_gmt", System.currentTimeMillis());
                RainNotificationController.this.scheduleAutoCheck();
                if (forceCheck) {
                    if (r.error != null) {
                        Toast.makeText(context, r.error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                // With no morning slot there is nothing to warn about, and the task finishes
                // without showing anything.
                boolean needNotificationCancel = r == null || r.getMorning() == null;
                if (needNotificationCancel) {
                    if (forceCheck) {
                        //restore default warning location
                        warningLocation.setId(Location.ID_HOME);
                        forceCheck = false;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    return;
                }
                RainNotificationController.this.showRainWarning(r);
                //cancel notification at 12:00
                RainNotificationController.this.scheduleNotificationCancel();
                if (forceCheck) {
                    //restore default warning location
                    warningLocation.setId(Location.ID_HOME);
                    // forceCheck stays true for 5 seconds, and forecastListener skips
                    // checkForecastChanged meanwhile. Forecast changes in that window cannot
                    // cancel the test notification just shown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            forceCheck = false;
                        }
                    }, 5000);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };
        weatherTasks.add(scanTask, false, "successive");

        weatherTasks.onFinishSignal.addOnce((e) -> {
            onWeatherLoadFinished(e);
        });

        weatherTasks.start();
    }

    private void onWeatherLoadFinished(Event e) {
        // Success is read before weatherTasks is nulled. Because the field is cleared after
        // dispatch, a listener that calls loadWeatherAndCheckForRain at once would still be turned
        // away.
        boolean isSuccess = this.weatherTasks.isSuccess();
        onRainCheckFinished.dispatch(isSuccess);
        this.weatherTasks = null;
        Debug.info("RainNotificationController", "loadWeatherAndCheckForRain: tasks finished");
    }

    /**
     * Builds the second line as day part, then chance, then location title, joined by ". " and
     * dropping absent parts. For example, a point at 08:00 with probability 0.65 gives the
     * localized morning name, "Chance 65%", then the title.
     */
    private void showRainWarning(RainScanResult r) {
        String shortMessage = this.buildMessage(r);
        StringBuilder sb = new StringBuilder();

        //find the first day part that has rain
        int firstRainPart = -1;
        // Ends with the earliest non-null index; the break only stops the scan sooner.
        for (int pos=0; pos<r.dayTimes.length; pos++) {
            if (r.dayTimes[pos] == null) continue;
            if (firstRainPart == -1) {
                firstRainPart = pos;
            }
            else if (firstRainPart == 0 || firstRainPart == 1) {
                break;
            }
        }
        if (firstRainPart != -1) {
            sb.append(getDayPartName(r.dayTimes[firstRainPart]));
        }

        MomentWeather mw = r.getMorning();
        float probability = mw.sky.precipitation.probability;
        // NaN means no probability is known, so the chance part is left out.
        if (!Float.isNaN(probability)) {
            int prob = Math.round(probability * 100);
            Debug.debug("RainNotificationController", "showNotification: prob=%d", prob);
            if(sb.length() > 0) {
                sb.append(". ");
            }
            sb.append(Localizer.format("Chance {0}%", Integer.toString(prob)));
        }

        if (sb.length() > 0) {
            sb.append(". ");
        }
        sb.append(warningLocation.getInfo().formatTitle());
        String info = sb.toString();
        int iconId = getRainIconId(mw);
        this.showNotification(shortMessage, info, iconId);
    }

    /**
     * This path can only cancel the notification, never show it. It runs on forecast changes when
     * no rain remains in the morning slot of a loaded forecast; a forecast that is not loaded yet
     * is not a forecast without rain.
     */
    public void checkForecastChanged() {
        Debug.info("RainNotificationController", "checkForecastChanged");
        if (!hasHomeLocation() || !warningLocation.weather.forecast.have()) {
            return;
        }
        Require.checkMainThread();
        // Scans only the already loaded weather and makes no request.
        RainScanResult r = this.scanLocation(warningLocation);
        if (r != null) {
            if (r.getMorning() == null) {
                Debug.info("RainNotificationController", "checkForecastChanged: no rain found");
                this.cancelNotification();
            }
        }
    }

    /**
     * Delegated by broadcast with action "cancel" to CancelRainNotificationReceiver. It is sent
     * even when no notification is showing.
     */
    private void cancelNotification() {
        Debug.debug("RainNotificationController", "cancelNotification");
        Intent intent = new Intent(this.context, CancelRainNotificationReceiver.class);
        intent.setAction("cancel");
        this.context.sendBroadcast(intent);
    }

    /**
     * The target is built in local time and converted back to GMT, so the delay from now is in
     * real milliseconds. The next day is used unless wasLastCheckedOnAnotherDay is true and it is
     * before 09 local.
     */
    private void scheduleRainCheck() {
        long now = System.currentTimeMillis();
        float tz = warningLocation.getInfo().getTimeZone();
        long localMoment = Time.toLocal(now, tz);
        long hour = Time.hourOfDay(localMoment);
        // For example, 07:30 local with yesterday's check gives today 09:00, 1.5 h away. 07:30
        // after today's check gives tomorrow 09:00, 25.5 h away. From 09:00 on, it is always
        // tomorrow 09:00.
        long nextRainCheck = (wasLastCheckedOnAnotherDay() && hour < 9) ? localMoment : localMoment + Time.DAY;
        // 09:00 of that day (9 hours were added to the time now)
        nextRainCheck = Time.addHours(Time.trimToDay(nextRainCheck), 9);
        long nextRainCheckGmt = Time.toGmt(nextRainCheck, tz);
        long delay = nextRainCheckGmt - now;
        String durationStr = String.format("%s %s", Time.formatTime(localMoment), Time.formatTime(delay));
        RainCheckWorker.enqueue(context, delay, "auto, " + durationStr);
    }

    /**
     * Returns false when no check was ever stored, so callers treat "never" like "today". Only the
     * day-of-year numbers that Time.dayOfYear gives for the two millisecond values are compared.
     */
    private boolean wasLastCheckedOnAnotherDay() {
        long lastRainCheckGmt = AppPrefs.getLong("last_rain_check_gmt", 0);
        boolean notChecked = lastRainCheckGmt == 0;
        if (notChecked) return false;
        long now = System.currentTimeMillis();
        int earlier = Time.dayOfYear(lastRainCheckGmt);
        int later = Time.dayOfYear(now);
        return earlier != later;
    }

    /**
     * Rainy current weather overrides slot 0 of the forecast result and is also stored at the slot
     * given by its precipitation type. reset then drops the day-part times, so showRainWarning
     * names no day part. Without a loaded forecast, the current-weather result is returned as it
     * is, with no error set.
     */
    private RainScanResult scanLocation(Location l) {
        RainScanResult result = this.scanCurrentWeather(l);
        if (!l.weather.forecast.have()) {
            return result;
        }
        RainScanResult forecastResult = this.scanForecast(l);
        if (result.getMorning() != null) {
            forecastResult.setMorning(result.getMorning());
            int pos = RainScanResult.getPrecipitationType(result.getMorning());
            forecastResult.dayWeather[pos] = result.getMorning();
            forecastResult.reset();
        }
        if (forecastResult.getMorning() == null) {
            forecastResult.error = new ErrorInfo("error", "rain not found");
        }
        return forecastResult;
    }

    private RainScanResult scanCurrentWeather(Location l) {
        RainScanResult result = new RainScanResult();
        MomentWeather currentMw = l.weather.current.weather;
        Precipitation prec = currentMw.sky.precipitation;
        // Rain, hail or thunder counts only when the current weather has data. Probability is not
        // checked here, unlike in scanForecast.
        boolean isRain = currentMw.have && (prec.isRain() || prec.isHail() || currentMw.sky.thunderstorm.have());
        if (isRain) {
            result.setMorning(currentMw);
        }
        return result;
    }

    /**
     * Walks the forecast points from the one covering now up to, but not including, the one
     * covering 23:59 local today.
     */
    private RainScanResult scanForecast(Location l) {
        RainScanResult r = new RainScanResult();
        ForecastWeather forecast = l.weather.forecast;
        List<WeatherPoint> points = forecast.forecastPoints;
        long now = Time.getCurrentGmt();
        float tz = warningLocation.getInfo().getTimeZone();
        //from now to 23:59
        int firstPoint = forecast.findForecastPointIndexForGmt(now);
        if (firstPoint == -1) {
            // If now lies outside the forecast, scanning starts at the first point.
            firstPoint = 0;
        }
        // If the end point is not found, the index is -1 and the loop does not run.
        int lastPoint = forecast.findForecastPointIndexForGmt(Time.toGmt(Time.addHours(Time.startOfDay(tz), 23.99f), tz));
        for (int i = firstPoint; i < lastPoint; i++) {
            WeatherPoint p = points.get(i);
            MomentWeather mw = p.getWeather();
            int rainId = RainScanResult.getPrecipitationType(mw);
            if (rainId == -1) {
                continue;
            }
            float prob = mw.sky.precipitation.probability;
            // An unknown probability is kept. For example, 0.15 is skipped and 0.2 is kept.
            if (!Float.isNaN(prob) && prob < 0.2f) {
                continue;
            }
            //keep most probable rain
            this.keepMostRainy(r, rainId, mw);
            this.keepMostRainy(r, 0, mw);
            long t = Time.toLocal(p.getStart(), l.getInfo().getTimeZone());
            int dayPartIndex = RainScanResult.getDayPartIndex(t);
            // dayTimes is indexed by day part. A later point in the same part overwrites the
            // earlier time, so each slot ends with the last qualifying start.
            r.dayTimes[dayPartIndex] = t;
        }
        return r;
    }

    /**
     * Replacement rules: an empty slot takes mw; a NaN new probability always replaces; a known
     * one replaces only a known, lower stored value. A stored NaN is therefore kept against any
     * known value.
     */
    private void keepMostRainy(RainScanResult r, int position, MomentWeather mw) {
        float prob = mw.sky.precipitation.probability;
        MomentWeather currentBigRain = r.dayWeather[position];
        if (currentBigRain == null) {
            r.dayWeather[position] = mw;
        } else {
            float bigRainProb = currentBigRain.sky.precipitation.probability;
            if (Float.isNaN(prob)) {
                r.dayWeather[position] = mw;
            } else if (!Float.isNaN(bigRainProb)) {
                if (prob > bigRainProb) {
                    r.dayWeather[position] = mw;
                }
            }
        }
    }

    private void scheduleNotificationCancel() {
        long now = Time.getCurrentGmt();
        float timeZone = warningLocation.getInfo().getTimeZone();
        long start = Time.toLocal(now, timeZone);
        long hour = Time.hourOfDay(start);
        //notice about morning rain is shown using notification
        //if notification was shown before 12:00
        //then cancel it at 12:00 with the help of alarm
        if (hour >= 12) return;
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 35 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so
        // repeated warnings leave a single alarm. FLAG_IMMUTABLE: target SDK 31+ refuses it missing.
        PendingIntent pi = PendingIntent.getBroadcast(context, 35, new Intent(context, CancelRainNotificationReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For example, at 08:20:15 local this gives 3 h + 40 min + 45 s, which lands at 12:01:00
        // local.
        long delay = (12 - hour - 1) * Time.HOUR + (60 - Time.minuteOfHour(start)) * 60000L + (60 - Time.secondOfMinute(start)) * 1000L;
        Debug.debug("RainNotificationController", "scheduleNotificationCancel: cancel notification after %s", Time.formatDuration(delay));
        // The local target is converted back to GMT for RTC. RTC does not wake the device, so
        // delivery waits until the device is awake.
        alarmMgr.set(AlarmManager.RTC, Time.toGmt(start + delay, timeZone), pi);
    }

    /**
     * Indices 0–2 map to their own localized keys; index 3, the 22:00–04:59 part, falls through to
     * the last.
     */
    private String getDayPartName(long time) {
        int pos = RainScanResult.getDayPartIndex(time);
        if (pos == 0) {
            return Localizer.localize("Утром");
        } else if (pos == 1) {
            return Localizer.localize("Днем");
        } else if (pos == 2) {
            return Localizer.localize("Вечером");
        }
        return Localizer.localize("Ночью");
    }

    /**
     * Picks a day-time icon and looks up the large color drawable by name. A picker result of -1
     * falls back to the ic_yowindow name, and getIdentifier returns 0 when no drawable has that
     * name.
     */
    private int getRainIconId(MomentWeather mw) {
        int iconId = HostController.getInstance().getModel().getIconPicker().pickForDayTime(mw, false);
        String id = iconId != -1 ? "weather_icons_color_large_" + IconIndex.format(iconId) : "ic_yowindow";
        return this.context.getResources().getIdentifier(id, "drawable", this.context.getPackageName());
    }

    private void showNotification(String title, String info, int iconId) {
        Debug.info("RainNotificationController", "showNotification: %s, %s", title, info);
        Context context = Platform.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warnings");
        builder.setAutoCancel(true);

        // The builder uses channel id "warnings" on every version. The low-importance channel
        // itself is created at most once per controller instance, and only on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                String channelName = Localizer.localize("Umbrella reminder");
                String channelDescription = Localizer.localize("Rain warning in the morning");
                notificationChannel = new NotificationChannel("warnings", channelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(channelDescription);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId("warnings");
        }

        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.rain_notification);

        // Theme colors are applied only where the scheme sets them; otherwise the layout's own
        // colors remain.
        ColorScheme colorScheme = ColorScheme.fromSettings(NotificationSettings.getTheme());
        if (colorScheme.background != null) {
            WidgetUtils.setBackgroundColor(rv, R.id.background, colorScheme.background);
        }

        rv.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        rv.setImageViewResource(R.id.weather_icon, iconId);
        rv.setTextViewText(R.id.top, title + "");
        if (colorScheme.topTextColor != null) {
            rv.setTextColor(R.id.top, colorScheme.topTextColor);
        }

        //on notification tap
        Intent i = NotificationIntents.createMainIntent(context);
        i.addCategory("rain_notification");
        // The home id is resolved when the notification is shown, and a tap opens that location.
        i.putExtra("locationId", HostController.getInstance().getModel().getLocationManager().resolveHomeId());
        // Request code 34 with FLAG_UPDATE_CURRENT reuses one tap intent and refreshes its
        // locationId extra. FLAG_IMMUTABLE: target SDK 31+ refuses it missing.
        PendingIntent pi = PendingIntent.getActivity(context, 34, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);

        // Empty info leaves the bottom text view as the layout defines it.
        if (!TextUtils.isEmpty(info)) {
            rv.setTextViewText(R.id.bottom, info);
            if (colorScheme.bottomTextColor != null) {
                rv.setTextColor(R.id.bottom, colorScheme.bottomTextColor);
            }
        }

        builder.setContent(rv);
        Notification n = builder.build();
        // The fixed id makes each warning replace the previous one instead of stacking.
        notificationManager.notify(CancelRainNotificationReceiver.NOTIFICATION_ID, n);

        // Logged with an empty bundle each time a warning is shown.
        Bundle analyticsData = new Bundle();
        Platform.getInstance().analytics.logEvent("morning_rain_notification", analyticsData);
    }

    /**
     * Headline from slot 0, then the short names of the other filled slots. A slot holding the
     * same object as slot 0 is skipped, and so is slot 1 when slots 0 and 3 hold one object. For
     * example, slot 0 = thunder T, slot 1 = rain R, slot 3 = T gives "Thunderstorm expected.
     * Rain".
     */
    private String buildMessage(RainScanResult r) {
        StringBuilder sb = new StringBuilder();

        MomentWeather morning = r.getMorning();
        sb.append(this.getHeadline(morning));

        for (int pos = 0; pos < r.dayWeather.length; pos++) {
            MomentWeather mw = r.dayWeather[pos];
            if(mw == null) continue;
            if (mw == r.getMorning()) continue;
            if (pos == 1 && r.getMorning() == r.getNight()) continue;
            sb.append(". ").append(this.getShortName(mw));
        }
        return sb.toString();
    }

    /**
     * Thunderstorm outranks hail, and hail outranks rain; getShortName below follows the same
     * order.
     */
    private String getHeadline(MomentWeather mw) {
        if (mw.sky.thunderstorm.have()) {
            return Localizer.localize("Thunderstorm expected");
        } else if (mw.sky.precipitation.isHail()) {
            return Localizer.localize("Hail expected");
        }
        return Localizer.localize("Rain expected");
    }

    private String getShortName(MomentWeather mw) {
        if (mw.sky.thunderstorm.have()) {
            return Localizer.localize("Thunderstorm");
        } else if (mw.sky.precipitation.isHail()) {
            return Localizer.localize("Hail");
        }
        return Localizer.localize("Rain");
    }

}
