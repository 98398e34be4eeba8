/*
 * Application entry point that installs MultiDex and creates the HostController in every process
 * except the metrics one, whose name contains ":Metrica". It initializes the metrics library in
 * all processes, passes configuration changes to the host controller when one exists, and supplies
 * the WorkManager configuration.
 */
package yo.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import java.util.Iterator;
import java.util.List;

import yo.app.view.ads.YandexMetricaInitializer;
import yo.host.worker.WorkerConfiguration;

/**
 * Top of Application hierarchy. Application is instantiated by the Android system automatically before all other app components
 */
public class YoWindowApplication extends Application implements androidx.work.Configuration.Provider {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed in attachBaseContext, before code from secondary dex files
        // is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String processName = getCurrentProcessName();
        // A null name, meaning the process was not found, counts as non-metrics, so the host is
        // still created.
        boolean isMetricsProcess = processName != null && processName.contains(":Metrica");
        if (!isMetricsProcess) {
            HostController.create(this);
        }

        new YandexMetricaInitializer().init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The metrics process never creates a HostController, so configuration changes are dropped
        // there.
        if (!HostController.hasInstance()) return;
        HostController.getInstance().onConfigurationChanged(newConfig);
    }

    private String getCurrentProcessName() {
        int myPid = android.os.Process.myPid();

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The system may return null here; the current process is found by matching its pid.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
                if (processInfo.pid == myPid) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // WorkManager calls this through Configuration.Provider when it initializes on demand.
        return WorkerConfiguration.getConfiguration();
    }
}
