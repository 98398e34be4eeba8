package rs.lib.task;

/**
 * A background task (doRun() off the caller's thread) whose work yields a value of type T.
 */
public class BackgroundTask<T> extends AsyncTask {
}
