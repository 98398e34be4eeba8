/*
 * Application-wide singleton that runs startup for the host app in two stages. The constructor
 * runs a self test, sets static build and debug flags, initializes Platform, registers lifecycle
 * tracking and the alarm hooks, and checks that essential resources load. Heavier setup waits in
 * onLoadingFinished, which runs once the LoadingTask that runWhenLoaded starts on first use has
 * finished; that stage brings up remote config, analytics, the location manager, jobs, billing and
 * notifications. Listeners send option changes to the ongoing notification service and add option
 * and cache-save tasks to a watcher queue, which drives delayed cache cleaning and
 * runWhenWorkFinished. getInstance throws until create has run, and loading calls must be made on
 * the main thread.
 */
package yo.host;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.AnalyticsLogger;
import com.android.deskclock.DebugConfig;
import com.android.deskclock.Runner;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import rs.lib.AppFlags;
import rs.lib.BackgroundExecutor;
import rs.lib.Platform;
import rs.lib.Debug;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapSettings;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.http.HttpClientFactory;
import rs.lib.http.HttpConfig;
import rs.lib.locale.LocaleManager;
import rs.lib.locale.Localizer;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskQueue;
import rs.lib.text.TextUtil;
import rs.lib.time.TimeSettings;
import rs.lib.unit.UnitSystemManager;
import rs.lib.util.AndroidUtil;
import rs.lib.util.DelayTimer;
import rs.lib.util.Require;

import yo.activity.ActivityConfig;
import yo.activity.MainActivity;
import yo.app.AppConfig;
import yo.app.R;
import yo.host.account.AccountManager;
import yo.host.ad.AdController;
import yo.host.billing.BillingManager;
import yo.host.debug.DebugTools;
import yo.host.geo.GeoLocationMonitor;
import yo.host.geo.LocationDetector;
import yo.host.job.JobRunner;
import yo.host.model.HostConfig;
import yo.host.model.HostLocaleProvider;
import yo.host.model.HostModel;
import yo.host.model.LoadingTask;
import yo.host.model.UsedLocationIdsProvider;
import yo.host.model.options.GeneralOptions;
import yo.host.model.options.OptionsManager;
import yo.host.model.prefs.NotificationSettings;
import yo.host.service.OngoingNotificationService;
import yo.lib.YoLibrary;
import yo.lib.android.AndroidConfig;
import yo.lib.android.AndroidSettings;
import yo.lib.model.landscape.CheckShowcaseVersionTask;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.skyeraser.debug.SkyEraserDebug;
import yo.notification.NotificationHelper;
import yo.notification.RainNotificationController;
import yo.wallpaper.WallpaperConfig;
import yo.widget.WidgetManager;

/**
 * Holds the single live instance in ourInstance, which the constructor sets before anything else
 * can fail.
 */
public class HostController {
    /**
     * Set in the constructor and used only to log how many milliseconds startup took.
     */
    public static long startTime;
    /**
     * Assigned before the self test, so getInstance returns the instance even when initError is
     * set.
     */
    private static HostController ourInstance;
    private AccountManager accountManager;
    private CacheCleaner cacheCleaner;
    private WidgetManager widgetManager;
    private BillingManager billingManager;
    private NotificationHelper notificationHelper;
    private RainNotificationController rainNotificationController;
    private DelayTimer delayTimer;
    public Exception lastException;
    public String statusText;
    /**
     * Filled only in debug builds, by initDebugData during loading.
     */
    public MomentWeather momentWeather;
    public AppEventsLogger facebookLogger;
    /**
     * Null until the first runWhenLoaded call, so isLoadingFinished reports false until then.
     */
    private LoadingTask loadingTask;
    /**
     * Assigned once through setModel; onLoadingFinished throws if it is still null when loading
     * ends.
     */
    private HostModel model;
    /**
     * Created in onLoadingFinished, so runWhenWorkFinished and the task listeners need loading to
     * have finished first.
     */
    private TaskQueue workWatcher;
    private RemoteConfig remoteConfig;
    private JobRunner jobRunner;
    private AppMaintenance maintenance;
    private SessionTracker sessionTracker;
    private AdController adController;
    /**
     * Registered on OptionsManager.onChange, so every option change re-checks whether the ongoing
     * notification service should run.
     */
    private EventListener notificationServiceUpdater = new EventListener() {
        @Override
        public void onEvent(Object obj) {
            handleEvent((Event) obj);
        }

        public void handleEvent(Event event) {
            HostController.this.updateNotificationService();
        }
    };
    /**
     * Adds each weather cache save task to workWatcher, so runWhenWorkFinished also waits for
     * pending cache writes; unlike option tasks, these do not arm the cleaning timer.
     */
    private EventListener cacheSaveListener = new EventListener() {
        @Override
        public void onEvent(Object obj) {
            handleEvent((Event) obj);
        }

        public void handleEvent(Event event) {
            Task task = ((TaskEvent) event).getTask();
            HostController.this.workWatcher.add(task);
        }
    };
    /**
     * Option tasks are tracked by workWatcher too, and addOnce arms the cleaning timer a single
     * time when each task finishes.
     */
    private EventListener taskStartListener = new EventListener() {
        @Override
        public void onEvent(Object obj) {
            handleEvent((Event) obj);
        }

        public void handleEvent(Event event) {
            Task task = ((TaskEvent) event).getTask();
            HostController.this.workWatcher.add(task);
            task.onFinishSignal.addOnce(HostController.this.timerListener);
        }
    };
    /**
     * Runs when an option task finishes; the timer is built on first use, and stop followed by
     * start restarts it, so a run of finishing tasks leads to one cleanup after the last of them.
     */
    private EventListener timerListener = new EventListener() {
        @Override
        public void onEvent(Object obj) {
            handleEvent((Event) obj);
        }

        public void handleEvent(Event event) {
            if (HostController.this.delayTimer == null) {
                HostController.this.delayTimer = new DelayTimer(20000L, 1);
                HostController.this.delayTimer.onTick.add(new EventListener() {
                    @Override
                    public void onEvent(Object obj) {
                        handleEvent((Event) obj);
                    }

                    public void handleEvent(Event event) {
                        // cacheCleaner exists here because it is created in onLoadingFinished
                        // before taskStartListener is registered.
                        HostController.this.cacheCleaner.clean();
                    }
                });
            }
            HostController.this.delayTimer.stop();
            HostController.this.delayTimer.start();
        }
    };
    /**
     * Added to the Debug signal; its handler does nothing with the events.
     */
    private EventListener noopListener = new EventListener() {
        @Override
        public void onEvent(Object obj) {
            handleEvent((Event) obj);
        }

        public void handleEvent(Event event) {}
    };
    /**
     * Defers background work until loading is done: execute goes through runWhenLoaded, so it must
     * be called on the main thread, and isReady mirrors isLoadingFinished.
     */
    public BackgroundExecutor backgroundExecutor = new BackgroundExecutor() {
        @Override
        public void execute(Runnable runnable) {
            HostController.getInstance().runWhenLoaded(runnable);
        }

        @Override
        public boolean isReady() {
            return HostController.getInstance().isLoadingFinished();
        }
    };
    /**
     * Dispatched with a null payload only when updateNotificationService changes the shown state.
     */
    public EventDispatcher notificationSignal = new EventDispatcher<>();
    /**
     * Dispatched with a null payload when onStart or onStop changes visibility.
     */
    public EventDispatcher stateSignal = new EventDispatcher<>();
    private boolean visible;
    private boolean paused;
    /**
     * Starts false, so an early update that decides not to show the notification does nothing.
     */
    private boolean ongoingNotificationShown;
    /**
     * A HashSet, so adding the same listener twice registers it only once.
     */
    private Set<OrientationListener> orientationListeners;
    private boolean traceStartup;
    private boolean traceInit;
    private final YoWindowApplication application;
    public Exception initError;
    /**
     * Last orientation seen; onConfigurationChanged notifies listeners only when a new value
     * differs from it.
     */
    private int orientation;
    /**
     * Only its language is compared on a configuration change, not its country or variant.
     */
    private Locale currentLocale;
    private ActivityTracker activityTracker;
    private HostSubscriptions hostSubscriptions;

    /**
     * The constructor stores itself in ourInstance, so a second call replaces the instance that
     * getInstance returns.
     */
    public static void create(YoWindowApplication application) {
        new HostController(application);
    }

    private HostController(YoWindowApplication yoWindowApplication) {
        visible = false;
        paused = false;
        ongoingNotificationShown = false;
        orientationListeners = new HashSet<>();
        traceStartup = false;
        traceInit = false;
        HostController.ourInstance = this;
        application = yoWindowApplication;
        // These fixed values decide the debug and beta flags below: with isRelease true and a
        // channel other than BETA, isDebug and beta both come out false, so neither
        // applyDebugSettings nor applyBetaSettings runs.
        HostModel.edition = HostModel.Edition.UNLIMITED;
        HostConfig.isRelease = true;
        HostConfig.channel = HostModel.Channel.PLAY_STORE;
        Debug.profiling = false;
        startTime = System.currentTimeMillis();
        // traceStartup is set false just above, so the tracing calls run only if that assignment
        // is changed.
        if (traceStartup) {
            android.os.Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        // If the self test fails, the constructor stops here. Platform, the lifecycle callbacks
        // and the alarm hooks are then never set up, and callers have to check initError.
        initError = runSelfTest();
        if (initError != null) {
            return;
        }
        orientation = application.getResources().getConfiguration().orientation;
        currentLocale = Locale.getDefault();
        Debug.isDebug = !HostConfig.isRelease;
        // Beta is on for the beta channel or any non-release build.
        Debug.beta = HostConfig.channel == HostModel.Channel.BETA || !HostConfig.isRelease;
        ActivityConfig.appMode = true;
        AndroidConfig.appMode = true;
        AndroidSettings.appMode = true;
        WallpaperConfig.appMode = true;
        if (Debug.isDebug) {
            applyDebugSettings();
        }
        if (Debug.beta) {
            Debug.betaLog = true;
        }
        // Asserts are turned on in every build, whatever the debug and beta flags say.
        Debug.assertsEnabled = true;
        if (Debug.beta) {
            applyBetaSettings();
        }
        Debug.getSignal().add(noopListener);
        CheckShowcaseVersionTask.ourShowcaseIntroductionVersionCode = 644;
        LandscapeShowcaseRepository.sIsEnabled = true;
        // Platform must be initialized before its instance receives the analytics object and
        // before any later Platform.getInstance call.
        Platform.init(application);
        Platform.getInstance().analytics = FirebaseAnalytics.getInstance(application);
        Localizer.provider = new HostLocaleProvider();
        // Dividing by 1048576 (1024 × 1024) turns bytes into megabytes; for example, 268435456
        // bytes is logged as 256MB.
        Debug.log("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: "
                + Build.VERSION.SDK_INT + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576L
                + "MB, memory consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB");
        activityTracker = new ActivityTracker();
        // The tracker receives lifecycle callbacks for every activity of the application from here
        // on.
        application.registerActivityLifecycleCallbacks(activityTracker);
        hostSubscriptions = new HostSubscriptions();
        hostSubscriptions.subscribe();
        // One Runner is shared by the alarm classes, so alarm work that starts before the UI waits
        // for host loading, and triggers it if needed.
        Runner runner = new Runner() {
            @Override
            public void run(Runnable runnable) {
                HostController.this.runWhenLoaded(runnable);
            }
        };
        AlarmService.runner = runner;
        AlarmInitReceiver.runner = runner;
        AlarmStateManager.runner = runner;
        AlarmStateManager.debug = Debug.isDebug;
        // Sends alarm events to the platform analytics with action and label parameters, and
        // returns without logging when analytics is null.
        AlarmStateManager.analytics = new AnalyticsLogger() {
            @Override
            public void logEvent(String eventName, String action, String label) {
                Bundle bundle = new Bundle();
                bundle.putString("action", action);
                bundle.putString("label", label);
                if (Platform.getInstance().analytics == null) {
                    return;
                }
                Platform.getInstance().analytics.logEvent(eventName, bundle);
            }
        };
        com.android.deskclock.alarms.b_2.a(MainActivity.class);
        com.android.deskclock.b.c_2.a("yo.app.deskclock.provider");
        if (traceStartup) {
            android.os.Debug.stopMethodTracing();
        }
        // Runs after Platform.init, and before the resource check, so it does not depend on that
        // check's result.
        YoRepository.init();
        // A missing resource does not stop startup. It is recorded in
        // Platform.criticalResourceError, which later keeps the ongoing notification from being
        // shown.
        String missingResource = findMissingResource();
        if (missingResource != null) {
            Platform.criticalResourceError = missingResource;
            Crashlytics.setString("criticalResourceError", missingResource);
            Crashlytics.logException(new RuntimeException("Resource NOT found error"));
            Debug.log("Host", "init: failedToLoadResources!");
        }
        // Logs the milliseconds elapsed since startTime was taken at the start of the constructor.
        Debug.log("Host.init(), ms=" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Returns the name of the first essential resource that cannot be loaded, or null if all are present.
     */
    private String findMissingResource() {
        // name tracks the check being run, so an exception reports the resource being loaded; for
        // example, an exception while loading t0 returns "temperatureIcon".
        String name = "settings";
        try {
            if (ContextCompat.getDrawable(application, R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings";
            }
            name = "ic_yowindow";
            if (ContextCompat.getDrawable(application, R.drawable.ic_yowindow) == null) {
                return "ic_yowindow";
            }
            name = "weatherIcon";
            if (ContextCompat.getDrawable(application, R.drawable.weather_icons_color_large_01) == null) {
                return "weatherIcon";
            }
            name = "temperatureIcon";
            if (ContextCompat.getDrawable(application, R.drawable.t0) == null) {
                return "temperatureIcon";
            }
        } catch (Exception e) {
            return name;
        }
        // getIdentifier returns 0 when no raw resource of that name exists; this check is outside
        // the try, so any exception it throws reaches the constructor.
        if (getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", getContext().getPackageName()) == 0) {
            return "uiAtlas";
        }
        return null;
    }

    /**
     * Accepts the model only once; a second call throws even when it passes the same model.
     */
    public void setModel(HostModel model) {
        if (this.model != null) {
            throw new IllegalStateException("myModel is already assigned");
        }
        this.model = model;
    }

    /**
     * Runs as the loading task's finish callback, on the main thread. The order matters:
     * remoteConfig is created before its values are read, cacheCleaner before taskStartListener is
     * registered, the client id is stored before it is sent to the server, and firstLaunch is read
     * before a location is selected.
     */
    private void onLoadingFinished() {
        Require.checkMainThread();
        OptionsManager.geti().apply();
        if (model == null) {
            throw new IllegalStateException("myModel is null");
        }
        if (traceInit) {
            android.os.Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        TimeSettings.setFormat(GeneralOptions.getTimeFormat());
        int versionCode = AndroidUtil.getVersionCode(application);
        int lastVersionCode = GeneralOptions.getInt("last_version_code", -1);
        // -1 means the version code could not be read. A known version that differs from the
        // stored one, including the -1 default on a first run, is stored and the update check time
        // reset; for example, stored 700 and installed 701 stores 701 and sets the check time to
        // 0.
        if (versionCode != -1 && versionCode != lastVersionCode) {
            GeneralOptions.setInt("last_version_code", versionCode);
            GeneralOptions.setLastUpdateCheck(0L);
        }
        this.workWatcher = new TaskQueue();
        this.workWatcher.setWatcher(true);
        // The provider reads the client id on each call, so it also sees an id that is created a
        // few lines below.
        LocationServer.init(application.getApplicationContext(), new LocationServer.ParamsProvider() {
            @Override
            public String getClientId() {
                return GeneralOptions.getClientId();
            }
        });
        com.a.a_2.a(application.getApplicationContext(), HttpClientFactory.getClient());
        // In debug builds only, the Firebase instance token is logged, or the failure if the
        // request does not succeed.
        if (Debug.isDebug) {
            DebugTools.init(application);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Debug.log("Firebase.getInstanceId failed", task.getException());
                        return;
                    }
                    Debug.log("Firebase token: " + task.getResult().getToken());
                }
            });
        }
        // A failure to set the subscription property is sent to Crashlytics instead of stopping
        // startup.
        try {
            Platform.getInstance().analytics.setUserProperty("subscription_powered", TextUtil.formatBoolean(model.getLicenseManager().isSubscribed()));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);
        facebookLogger = AppEventsLogger.newLogger(application);
        // Throws if BitmapManager is already initialized, so this method must run only once per
        // process.
        if (BitmapManager.geti() != null) {
            throw new IllegalStateException("BitmapManager already initialized");
        }
        BitmapManager.init(application);
        BitmapSettings.enabled = true;
        remoteConfig = new RemoteConfig();
        remoteConfig.start();
        // Without ads enabled, adController stays null, and so does getAdController.
        if (HostModel.isAdEnabled()) {
            this.adController = new AdController();
            this.adController.start();
        }
        LocationManager manager = model.getLocationManager();
        manager.setTransientWeatherRadiusMeters(remoteConfig.getNumber("transient_weather_radius_meters"));
        HttpConfig.setParams(remoteConfig.getHttpParams());
        maintenance = new AppMaintenance();
        maintenance.start();
        model.getLicenseManager().start();
        WeatherCache cache = WeatherManager.geti().getCache();
        cache.usedLocationIdsProvider = new UsedLocationIdsProvider();
        cache.onSaveTaskLaunch.add(cacheSaveListener);
        cacheCleaner = new CacheCleaner();
        sessionTracker = new SessionTracker();
        sessionTracker.start();
        // EventLogger needs the host state, so it starts once the model is set.
        new EventLogger().start();
        OptionsManager.geti().onChange.add(notificationServiceUpdater);
        OptionsManager.geti().onTaskLaunch.add(taskStartListener);
        manager.setGeoLocationMonitor(new GeoLocationMonitor(manager, application));
        // A first launch is detected by the absence of a selected location; this must be read
        // before selectLocation below sets one.
        boolean firstLaunch = manager.getSelectedId() == null;
        String clientId = GeneralOptions.getClientId();
        if (clientId == null) {
            // A new client id is the current time in milliseconds written in hexadecimal; for
            // example, 255 ms would give "ff".
            clientId = Long.toHexString(System.currentTimeMillis()).toLowerCase();
            GeneralOptions.setClientId(clientId);
        }
        YoServer.geti().getParams().put("cid", clientId);
        if (firstLaunch) {
            // The install version is recorded only on a first launch and only when the version
            // code is known.
            if (versionCode != -1) {
                GeneralOptions.setInstallVersionCode(versionCode);
                CheckShowcaseVersionTask.ourInstallVersionCode = versionCode;
            }
            initUnitSystem();
        }
        if (firstLaunch) {
            Bundle bundle = new Bundle();
            bundle.putString("action", "firstLaunch");
            Platform.getInstance().analytics.logEvent("onboarding", bundle);
        }
        // Reported as displayed only when the ongoing notification and the status bar temperature
        // are both on and the system allows notifications.
        boolean notificationDisplayed = NotificationSettings.isOngoingNotification() && NotificationSettings.isTemperatureInStatusBar()
                && NotificationManagerCompat.from(Platform.getInstance().getContext()).areNotificationsEnabled();
        Bundle bundle = new Bundle();
        bundle.putString("displayed", TextUtil.formatBoolean(notificationDisplayed));
        Platform.getInstance().analytics.logEvent("temperature_notification", bundle);
        // A first launch, with no location selected yet, selects home; a later load keeps the
        // location the user selected.
        if (manager.getSelectedId() == null) {
            manager.selectLocation(Location.ID_HOME, true);
        }
        manager.start();
        // jobRunner stays null where jobs are not supported, and is started only when it has a
        // scheduler.
        if (AndroidUtil.jobsSupported) {
            jobRunner = new JobRunner();
            if (jobRunner.getScheduler() != null) {
                jobRunner.start();
            }
        }
        if (Debug.isDebug) {
            initDebugData();
        }
        billingManager = new BillingManager();
        // Uses the lazy getter, so this creates the widget manager if nothing has created it yet.
        getWidgetManager().start();
        Picasso.Builder builder = new Picasso.Builder(application);
        if (Debug.isDebug) {
            builder.downloader(new com.jakewharton.picasso.OkHttp3Downloader(application, 52428800L));
            builder.indicatorsEnabled(true);
        }
        // Picasso allows its singleton to be set only once, which is another reason this method
        // must not run twice.
        Picasso.setSingletonInstance(builder.build());
        if (HostModel.edition == HostModel.Edition.UNLIMITED) {
            YoLibrary.setDefaultProvider("YoWindowWeather");
        }
        notificationHelper = new NotificationHelper(application);
        notificationHelper.start();
        rainNotificationController = new RainNotificationController(application);
        rainNotificationController.start();
        // The service update is posted to the main thread and skipped entirely when a critical
        // resource failed to load.
        Platform.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (Platform.criticalResourceError != null) {
                    return;
                }
                HostController.this.updateNotificationService();
            }
        });
        if (traceInit) {
            android.os.Debug.stopMethodTracing();
        }
    }

    public boolean isLoadingFinished() {
        return loadingTask != null && loadingTask.isFinished();
    }

    /**
     * Must be called on the main thread. The first call creates and starts the loading task; a
     * runnable runs at once when loading has already finished, and otherwise once on the task's
     * finish signal, in the order the runnables were added.
     */
    public void runWhenLoaded(Runnable runnable) {
        Require.checkMainThread();
        if (loadingTask == null) {
            loadingTask = new LoadingTask();
            loadingTask.onFinishCallback = new Task.FinishCallback() {
                @Override
                public void onFinish(TaskEvent event) {
                    HostController.this.onLoadingFinished();
                }
            };
            loadingTask.start();
        }
        if (loadingTask.isFinished()) {
            runnable.run();
            return;
        }
        loadingTask.onFinishSignal.addOnce(new EventListener() {
            @Override
            public void onEvent(Object obj) {
                handleEvent((Event) obj);
            }

            public void handleEvent(Event event) {
                runnable.run();
            }
        });
        // Starts the task only if it has not been started, so a task started above is never
        // started a second time.
        if (!loadingTask.isStarted()) {
            loadingTask.start();
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        // After a failed self test the locale was never read: there is nothing to compare with.
        if (initError != null) return;
        Locale locale = configuration.locale;
        // Only the language part is compared, so a change between two regions of the same language
        // keeps the current locale.
        if (!Require.equal(locale.getLanguage(), currentLocale.getLanguage())) {
            setLocale(locale);
        }
        if (configuration.orientation != orientation) {
            orientation = configuration.orientation;
            for (OrientationListener listener : orientationListeners) {
                // Every value other than portrait, including undefined, is reported as landscape.
                listener.onOrientationChange(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * A language whose base is not in HostModel.supportedLanguages falls back to "en".
     * currentLocale still takes the new locale, so the same unsupported language does not trigger
     * a reload again.
     */
    private void setLocale(Locale locale) {
        String language = Localizer.toLanguageCode(locale);
        String baseLanguage = Localizer.getBaseLanguage(language);
        if (new ArrayList<>(Arrays.asList(HostModel.supportedLanguages)).indexOf(baseLanguage) == -1) {
            language = "en";
        }
        Localizer.setDefaultLanguage(language);
        Localizer.setLanguage(language);
        // Loads the strings for the chosen language from the raw locale resource before listeners
        // are told about the change.
        Localizer.load(Platform.getInstance().getContext().getResources().openRawResource(R.raw.locale), language);
        currentLocale = locale;
        LocaleManager.dispatchChange();
    }

    /**
     * Checks that floating point NaN handling works on this device.
     */
    private Exception runSelfTest() {
        if (!Float.isNaN(Float.NaN)) {
            return new RuntimeException("NaN test failed");
        }
        return null;
    }

    /**
     * Shows the service only when it is not disabled by AppFlags, the ongoing notification option
     * is on and no critical resource error was recorded; below Lollipop the status bar temperature
     * must also be on. It acts only when the result differs from the current state, so repeated
     * calls are cheap.
     */
    private void updateNotificationService() {
        boolean show = !AppFlags.ongoingNotificationDisabled && NotificationSettings.isOngoingNotification() && Platform.criticalResourceError == null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            show = show && NotificationSettings.isTemperatureInStatusBar();
        }
        if (ongoingNotificationShown == show) {
            return;
        }
        ongoingNotificationShown = show;
        Context context = application;
        Intent intent = new Intent(context, OngoingNotificationService.class);
        if (show) {
            // From Android O on, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            context.stopService(intent);
        }
        notificationSignal.dispatch(null);
    }

    /**
     * Called only on a first launch: detects the unit system for the device, makes it current and
     * invalidates OptionsManager.
     */
    private void initUnitSystem() {
        String systemId = UnitSystemManager.getInstance().detectSystemId();
        UnitSystemManager.getInstance().setCurrentSystem(systemId);
        OptionsManager.geti().invalidate();
    }

    /**
     * The check itself is posted to the main thread, and the runnable is posted again in both
     * branches, so it never runs inside the check or inside the watcher's signal dispatch.
     */
    public void runWhenWorkFinished(Runnable runnable) {
        Platform.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                Debug.log("myWorkWatcher.isFinished()=" + HostController.this.workWatcher.isFinished());
                if (HostController.this.workWatcher.isFinished()) {
                    Platform.getInstance().mainThreadController.post(runnable);
                    return;
                }
                HostController.this.workWatcher.onFinishSignal.addOnce(new EventListener() {
                    @Override
                    public void onEvent(Object obj) {
                        handleEvent((Event) obj);
                    }

                    public void handleEvent(Event event) {
                        Debug.log("myWorkWatcher.onFinishSignal()");
                        Platform.getInstance().mainThreadController.post(runnable);
                    }
                });
            }
        });
    }

    private void initDebugData() {
        createMomentWeather();
    }

    private void createMomentWeather() {
        momentWeather = new MomentWeather();
    }

    /**
     * Only flips the paused flag; unlike onStart and onStop it dispatches no signal.
     */
    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
    }

    public void pause() {
        if (paused) {
            return;
        }
        paused = true;
    }

    /**
     * Dispatches stateSignal only on a change, so repeated onStart calls notify once.
     */
    public void onStart() {
        if (visible) {
            return;
        }
        visible = true;
        stateSignal.dispatch(null);
    }

    public void onStop() {
        if (!visible) {
            return;
        }
        visible = false;
        stateSignal.dispatch(null);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Uses the job runner when jobs are supported and hostSubscriptions allows downloads;
     * otherwise it starts a download task that forces an update, which requires the model to be
     * set.
     */
    public void downloadLocationInfo(String locationId, String clientItem) {
        if (AndroidUtil.jobsSupported && hostSubscriptions.canDownload()) {
            getInstance().getJobRunner().downloadLocationInfo(locationId, clientItem);
            return;
        }
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.setForceUpdate(true);
        request.clientItem = clientItem;
        LocationManager manager = model.getLocationManager();
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, manager);
        task.setName("Host.downloadLocationInfo()");
        task.start();
    }

    public HostModel getModel() {
        return model;
    }

    /**
     * Created on first use, so callers before or after loading share one instance.
     */
    public WidgetManager getWidgetManager() {
        if (widgetManager == null) {
            widgetManager = new WidgetManager(application);
        }
        return widgetManager;
    }

    public boolean isPaused() {
        return paused;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public HostSubscriptions getHostSubscriptions() {
        return hostSubscriptions;
    }

    public JobRunner getJobRunner() {
        return jobRunner;
    }

    public boolean isOngoingNotificationShown() {
        return ongoingNotificationShown;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public void addOrientationListener(OrientationListener listener) {
        orientationListeners.add(listener);
    }

    public void removeOrientationListener(OrientationListener listener) {
        orientationListeners.remove(listener);
    }

    public AdController getAdController() {
        return adController;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    /**
     * Throws until create has run; callers that may run earlier should check hasInstance first.
     */
    public static HostController getInstance() {
        HostController instance = HostController.ourInstance;
        if (instance == null) {
            throw new IllegalStateException("ourInstance is null");
        }
        return instance;
    }

    public static boolean hasInstance() {
        return ourInstance != null;
    }

    /**
     * Debug builds turn off error reports, warnings, analytics and remote config fetching, and
     * turn on the debug tools.
     */
    private void applyDebugSettings() {
        SkyEraserDebug.enabled = true;
        DebugConfig.enabled = true;
        Debug.reportErrors = false;
        Debug.reportWarnings = false;
        Debug.sendAnalytics = false;
        RemoteConfig.fetchEnabled = false;
    }

    /**
     * Beta builds turn off release checks and turn on detailed logging for location, weather,
     * landscape, memory and the ongoing notification service.
     */
    private void applyBetaSettings() {
        AppConfig.releaseChecks = false;
        Debug.logLocation = true;
        Debug.logWeather = true;
        Debug.logLandscape = true;
        LocationDetector.debug = true;
        GeoLocationMonitor.debug = true;
        Debug.logMemory = true;
        OngoingNotificationService.debug = true;
    }

    public Context getContext() {
        return application;
    }

    public RainNotificationController getRainNotificationController() {
        return rainNotificationController;
    }

    /**
     * portrait is true only for ORIENTATION_PORTRAIT; every other orientation value arrives as
     * false.
     */
    public interface OrientationListener {
        void onOrientationChange(boolean portrait);
    }
}
