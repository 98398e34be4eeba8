package yo.host.worker;

import android.util.Log;

import androidx.work.Configuration;

import rs.lib.Debug;

/**
 * The WorkManager configuration the application provides (WorkManager starts on first use). Its
 * jobs take ids from 1000 on: JobRunner's jobs use the ids below.
 */
public class WorkerConfiguration {
    public static Configuration getConfiguration() {
        // Job ids run from 1000 to Integer.MAX_VALUE, so JobRunner's ids must stay below 1000 to
        // avoid clashing.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Debug.isDebug ? Log.DEBUG : Log.INFO)
                .setJobSchedulerJobIdRange(1000, Integer.MAX_VALUE)
                .build();
    }
}
