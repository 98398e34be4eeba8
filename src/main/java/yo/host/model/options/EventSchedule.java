package yo.host.model.options;

import rs.lib.time.Time;

/**
 * When the app's recurring offers come next (OptionsManager's file, keys per event id): the next
 * time (0: never scheduled, so due; -1: not to come) and the interval to the one after.
 */
public class EventSchedule {
    public static final String SALE = "sale";
    /**
     * Time.DAY is used when no interval has been stored.
     */
    private static final long DEFAULT_INTERVAL = Time.DAY;

    public static long getNextTime(String id) {
        // Keys are per event. For example, SALE uses "event_sale_next_time".
        return OptionsManager.getPreferences().getLong("event_" + id + "_next_time", 0);
    }

    public static void setNextTime(String id, long time) {
        OptionsManager.getPreferences().edit().putLong("event_" + id + "_next_time", time).apply();
    }

    public static long getInterval(String id) {
        // For example, SALE uses "event_sale_interval". It gives DEFAULT_INTERVAL until an
        // interval is set.
        return OptionsManager.getPreferences().getLong("event_" + id + "_interval", DEFAULT_INTERVAL);
    }

    public static void setInterval(String id, long interval) {
        OptionsManager.getPreferences().edit().putLong("event_" + id + "_interval", interval).apply();
    }
}
