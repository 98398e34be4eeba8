package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import rs.lib.event.EventDispatcher;

/**
 * Follows the app's activities: state is STATE_READY while at least one of them is started (the
 * app is in front), and scheduleSignal is dispatched each time that changes.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public static final int STATE_READY = 1;

    public int state = 0;
    public EventDispatcher<Object> scheduleSignal = new EventDispatcher<>();

    private int startedCount = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        // Started activities are counted, not resumed ones: A started (1), B started (2), A
        // stopped (1) keeps the state ready.
        startedCount++;
        updateState();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        updateState();
    }

    private void updateState() {
        int value = startedCount > 0 ? STATE_READY : 0;
        // Dispatched only when the state flips, not on every start or stop.
        if (state == value) return;
        state = value;
        // No payload; listeners read state.
        scheduleSignal.dispatch(null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
