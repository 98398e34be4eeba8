/*
 * Combines the small clock views built by a ClockWidgetUpdater with an optional embedded forecast
 * into one RemoteViews. layoutForSize decides whether the widget is tall enough to be extended
 * with a forecast. setStyle passes the style to both parts, and buildRemoteViews picks the layout,
 * background and colours from that state. The forecast controller is created without a title or
 * buttons and marked as embedded.
 */
package yo.widget.clock;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import rs.lib.Platform;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.clock.views.ExtendedClockViewsBuilder;
import yo.widget.forecast.ForecastSettings;
import yo.widget.forecast.ForecastWidget;
import yo.widget.forecast.remote.ForecastWidgetController;
import yo.widget.forecast.remote.WidgetStyle;
import yo.widget.forecast.remote.color.ForecastColors;

public class ClockWidgetRenderer {
    private Context context = Platform.getInstance().getContext();
    private final ClockWidgetUpdater clockController;
    private ForecastWidgetController forecastModel;
    private boolean interactive = true;
    private WidgetStyle style;
    private boolean extended;
    private ForecastWidget forecastWidget;
    private ForecastSettings forecastSettings;
    private int appWidgetId;

    public ClockWidgetRenderer(MomentModel momentModel) {
        clockController = new ClockWidgetUpdater(momentModel);
        forecastModel = new ForecastWidgetController(momentModel);
        forecastModel.showTitle = false;
        forecastModel.showButtons = false;
        forecastModel.embedded = true;
    }

    /**
     * Call layoutForSize and setStyle first: the layout choice and colors depend on the
     * extended flag and style they set.
     */
    public RemoteViews buildRemoteViews() {
        // The interactive flag turns click intents on or off in both parts for this build.
        clockController.setCalendarEnabled(isInteractive());
        forecastModel.setInteractive(isInteractive());
        ExtendedClockViewsBuilder builder = new ExtendedClockViewsBuilder();
        builder.backgroundResId = style.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        builder.backgroundColor = style.backgroundColor;
        builder.backgroundAlpha = style.backgroundAlpha;
        // With rounded corners in extended mode, the clock part gets a top-rounded background so
        // it joins the forecast below; 0 means no override.
        clockController.backgroundOverride = style.roundedCorners && extended ? R.drawable.small_widget_top_rounded_background : 0;
        boolean useLargeIcons = extended && forecastModel.isLargeLayout();
        // Reset on every build so that a scheme from an earlier large-layout build does not
        // linger.
        clockController.forecastColors = null;
        if (useLargeIcons) {
            clockController.forecastColors = ForecastColors.resolve(style, true);
        }
        builder.clockViews = clockController.createWidgetData();
        // Used when the widget is not extended: a clock-only layout.
        int layout = R.layout.clock_small_extended_widget_layout;
        if (extended) {
            forecastModel.setAppWidgetId(appWidgetId);
            forecastModel.setForecastWidget(forecastWidget);
            forecastModel.setForecastSettings(forecastSettings);
            builder.forecastViews = forecastModel.createWidgetData();
            layout = useLargeIcons ? R.layout.clock_small_extended_widget_forecast_layout : R.layout.clock_small_extended_widget_small_forecast_layout;
        }
        builder.setLayoutId(layout);
        return builder.build();
    }

    public void setStyle(WidgetStyle style) {
        this.style = style;
        clockController.setStyle(style);
        forecastModel.setStyle(style);
    }

    public ClockWidgetUpdater getClockController() {
        return clockController;
    }

    public void setNightMode(boolean value) {
        clockController.setDimmed(value);
        forecastModel.setDimmed(value);
    }

    /**
     * Three height bands in pixels. Below minBigHeight, the clock gets the real height. Below the
     * forecast minimum plus a double margin plus minBigHeight, the clock is capped at minBigHeight
     * with no forecast. Otherwise the forecast gets the rest. For example, with minBigHeight 100,
     * forecast minimum 150 and margin 20, a height of 260 gives no forecast and 300 gives a 200 px
     * forecast.
     */
    public void layoutForSize(int width, int height, boolean dimmed) {
        int minBigHeight = context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height);
        extended = false;
        if (height < minBigHeight) {
            clockController.setSize(width, height, dimmed);
        }
        else if (height < forecastModel.getMinHeight() + context.getResources().getDimensionPixelSize(R.dimen.double_content_margin) + minBigHeight) {
            clockController.setSize(width, minBigHeight, dimmed);
        }
        else {
            clockController.setSize(width, minBigHeight, dimmed);
            forecastModel.setSize(width, height - minBigHeight, dimmed);
            extended = true;
        }
    }

    public void setForecastWidget(ForecastWidget forecastWidget) {
        this.forecastWidget = forecastWidget;
    }

    public void setForecastSettings(ForecastSettings forecastSettings) {
        this.forecastSettings = forecastSettings;
    }

    /**
     * The forecast part is sized and built only when extended, so intents are dropped otherwise.
     */
    public void handleIntent(Intent intent) {
        if (!extended) {
            return;
        }
        forecastModel.handleIntent(intent);
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    /** An interactive widget (the default) has click intents. */
    public void setInteractive(boolean value) {
        interactive = value;
    }

    public boolean isInteractive() {
        return interactive;
    }
}
