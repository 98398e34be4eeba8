package yo.host.worker;

import android.util.Log;

import androidx.work.Configuration;

import rs.lib.Debug2;

/**
 * The WorkManager configuration the application provides (WorkManager starts on first use).
 */
public class WorkerConfiguration {
    public static Configuration getConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Debug2.isDebug ? Log.DEBUG : Log.INFO)
                .build();
    }
}
