package yo.widget.clock;

/**
 * The clock's updates before API 17, where the time is a fixed text: the widget's ClockTicker
 * re-renders it (ClockWidgetUpdater), so nothing is left to do here.
 */
public class LegacyClockUpdater {
}
