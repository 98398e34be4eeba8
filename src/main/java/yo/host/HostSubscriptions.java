/*
 * Passes activity tracker schedule changes on through its own eventDispatcher, dispatching a null
 * event each time. It also answers whether downloads may proceed and whether the tracker is ready.
 * subscribe() must be called for the relay to work; notification changes are subscribed to but
 * ignored.
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

public class HostSubscriptions {
    public rs.lib.event.EventDispatcher eventDispatcher = new EventDispatcher();

    public void subscribe() {
        HostController.getInstance().getActivityTracker().scheduleSignal.add(onScheduleChanged);
        HostController.getInstance().notificationSignal.add(onStateChanged);
    }

    public boolean canDownload() {
        RemoteConfig prefs = HostController.getInstance().getRemoteConfig();
        boolean ready = HostController.getInstance().getModel().getHostState().isReady();
        // When ready, an ongoing notification is shown and the remote flag is off, this returns
        // false; otherwise the result equals ready, so being not ready always gives false.
        if (ready && HostController.getInstance().isOngoingNotificationShown() && !prefs.getBoolean("schedule_downloads_when_foreground_service_2")) {
            return false;
        }
        return ready;
    }

    public boolean isStateReady() {
        return HostController.getInstance().getActivityTracker().state == ActivityTracker.STATE_READY;
    }

    private EventListener onScheduleChanged = new EventListener() {
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

        public void handleEvent(Event event) {
            eventDispatcher.dispatch(null);
        }
    };

    private EventListener onStateChanged = new EventListener() {
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

        public void handleEvent(Event event) {
        }
    };


}
