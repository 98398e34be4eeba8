/*
 * Keeps a rolling one-hour window of log messages from the log service. Once at least four entries
 * are kept and the debug options ask for it, the whole window is set as the "recentLogs" debug
 * parameter. start() subscribes the listener; messages are recorded only while the device is
 * connected and logging is not disabled by remote config, and pruning runs on every event.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.log.LogService;
import rs.lib.time.Time;
import rs.lib.util.DebugOptions;

public class EventLogger {

    public void start() {
        LogService.getInstance().getDispatcher().add(this.eventListener);
    }

    private EventListener eventListener = new EventListener () {
        @Override
        public void onEvent (Object event) {
            handleEvent((Event)event);
        }

        public void handleEvent (Event event) {
            LogService.LogEvent e = (LogService.LogEvent)event;
            boolean connected = HostController.getInstance().getModel().getHostState().isConnected();
            String message = e.getMessage();
            // Messages that carry the "&background&" marker return before both recording and
            // pruning.
            if (message != null && message.contains("&background&")) {
                return;
            }
            RemoteConfig prefs = HostController.getInstance().getRemoteConfig();
            Date date = new Date();
            if (connected && !prefs.isLogDisabled()) {
                LogEntry log = new LogEntry(
                        date,
                        message);
                log.tag = e.getTag();
                recentEntries.add(log);
            }
            // drop entries older than one hour
            int n = recentEntries.size();
            // For example, with entries aged 90, 70 and 10 minutes, i=0 removes the first one, i
            // steps back to 0, the next check removes the second, and the 10-minute entry stays.
            for(int i = 0; i < n; i++) {
                LogEntry entry = recentEntries.get(i);
                // Entries older than one hour are dropped; the list is in time order, so removing
                // index 0 drops the oldest.
                boolean old = (entry.time.getTime() + Time.HOUR < date.getTime());
                if (old) {
                    recentEntries.remove(0);
                    i--;
                    n--;
                }
            }

            if (recentEntries.size() >= 4 && DebugOptions.collectRecentLogs) {
                String recent = "";
                int entryCount = recentEntries.size();
                for(int i = 0; i < entryCount; i++) {
                    LogEntry entry = recentEntries.get(i);
                    // The parts are not zero-padded and use the local time zone, so 9:05:03
                    // appears as 9:5:3.
                    String time =
                            entry.time.getHours() + ":" +
                            entry.time.getMinutes() + ":" +
                            entry.time.getSeconds()
                    ;
                    recent += entry.message + ", time=" + time;
                    if (entry.tag != null) {
                        recent += ", tag=" + entry.tag;
                    }
                    recent += "\n";
                }
                // the summary goes with the crash reports
                Debug.setParam("recentLogs", recent);
            }
        }
    };

    /**
     * Entries are appended, so the list stays ordered oldest first, which the pruning loop relies
     * on.
     */
    ArrayList<LogEntry> recentEntries = new ArrayList<LogEntry>();

    private static class LogEntry {
        public Date time;
        public String message;
        public String tag;
        public LogEntry(Date time, String message) {
            this.time = time;
            this.message = message;
        }
    }

}
