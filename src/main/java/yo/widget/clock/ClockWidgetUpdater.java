/*
 * Builds a SmallClockViewsBuilder describing the small clock widget for one location. It covers
 * the layout chosen by size and font, the background and text colours, time and date, title,
 * temperature, weather icon, wind text and click intents. Before API 17 (legacy), time and date
 * are formatted here and a one-second ClockTicker fires changeEvent so the owner renders again.
 * Newer systems get a time zone and date pattern instead. setStyle and setSize must come before
 * createWidgetData, and it returns null when the location has no info.
 */
package yo.widget.clock;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.List;
import java.util.Locale;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.locale.CalendarNames;
import rs.lib.locale.Localizer;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormatter;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitSymbols;
import rs.lib.unit.UnitSystemManager;
import rs.lib.util.Require;

import yo.app.R;
import yo.host.HostController;
import yo.lib.android.utils.DimensionUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetAction;
import yo.widget.clock.views.SmallClockViewsBuilder;
import yo.widget.forecast.remote.WidgetStyle;

/**
 * Builds the remote views data of the small clock widget.
 */
public class ClockWidgetUpdater {
	private Context context = Platform.getInstance().getContext();
	private final Location location;
	private final Moment moment;
	private final MomentModel momentModel;

	public rs.lib.event.Signal changeEvent = new rs.lib.event.Signal();
	/**
	 * A drawable id greater than 0 replaces the style's background drawable.
	 */
	public int backgroundOverride = 0;
	/**
	 * When set, its background colour and alpha replace both the style's values and the
	 * selected-location highlight.
	 */
	public yo.widget.forecast.remote.color.ForecastColors.Scheme forecastColors;
	private int widgetWidth;
	private int widgetHeight;
	private ClockTicker legacyTicker;
	private LegacyClockUpdater legacyUpdater;
	private final boolean legacy;
	private boolean calendarEnabled;
	private WidgetStyle style;
	private WidgetAction primaryAction;
	private WidgetAction secondaryAction;
	private boolean dimmed;
	private int titleSize;

	public ClockWidgetUpdater(MomentModel momentModel) {
		this.momentModel = momentModel;
		this.moment = momentModel.moment;
		this.location = momentModel.location;
		this.legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
		if (legacy) {
			legacyUpdater = new LegacyClockUpdater();
			legacyTicker = new ClockTicker();
			// each tick asks the widget's owner to render the fixed time again
			legacyTicker.tickEvent.add(new rs.lib.event.EventListener() {
				@Override
				public void onEvent(Object event) {
					changeEvent.dispatch(null);
				}
			});
		}
	}

	/**
	 * The title size is the big-layout minimum height in dp when the big layout fits, else 32;
	 * this reads the style, so setStyle must come first.
	 */
	public void setSize(int width, int height, boolean dimmed) {
		widgetWidth = width;
		widgetHeight = height;
		titleSize = canUseBigLayout(widgetHeight) ? getMinBigHeight() : 32;
	}

	/**
	 * Needs API 16 or later, a height in dp of at least the big minimum, and a width of at least
	 * 300 dp. That width drops by the config button's touch width when the button is hidden, e.g.
	 * 300 - 48 = 252 dp.
	 */
	private boolean canUseBigLayout(int height) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return false;
		}

		int heightDp = DimensionUtils.pxToDp(context, height);
		if (heightDp < getMinBigHeight()) {
			return false;
		}

		int minWidth = 300;
		if (!style.configButtonVisible) {
			int touchWidth = DimensionUtils.toDp(context.getResources(), R.dimen.widget_config_button_touch_width);
			minWidth -= touchWidth;
		}

		int widthDp = DimensionUtils.pxToDp(context, widgetWidth);
		return widthDp >= minWidth;
	}

	public int getMinBigHeight() {
		return DimensionUtils.toDp(context.getResources(), R.dimen.small_clock_widget_min_big_height);
	}

	public yo.widget.forecast.remote.WidgetViewsBuilder createWidgetData() {
		SmallClockViewsBuilder builder = new SmallClockViewsBuilder();

		// Starts from the normal or bold layout; the larger 58 layout replaces it when the big
		// layout fits.
		int layoutId = R.layout.clock_small_widget_layout;
		if (style.boldFont) {
			layoutId = R.layout.clock_small_widget_layout_bold;
		}

		if (canUseBigLayout(widgetHeight)) {
			layoutId = R.layout.clock_small_widget_layout_58;
			if (style.boldFont) {
				layoutId = R.layout.clock_small_widget_layout_58_bold;
			}
		}

		builder.setLayoutId(layoutId);

		int backgroundId = style.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;

		builder.backgroundResId = backgroundOverride > 0 ? backgroundOverride : backgroundId;

		String locationId = location.getResolvedId();
		String id = HostController.getInstance().getModel().getLocationManager().getSelectedId();
		String homeId = HostController.getInstance().getModel().getLocationManager().resolveHomeId();
		// Highlights a widget only when its location is the selected one and that location is not
		// the home location.
		boolean isSelected = Require.equal(locationId, id) && !Require.equal(locationId, homeId);

		float opacity = style.backgroundAlpha;
		int backgroundColor = style.backgroundColor;
		// A selected location is highlighted with a fixed blue background at 0.8 alpha, unless
		// forecastColors overrides it below.
		if (isSelected) {
			opacity = 0.8f;
			backgroundColor = 0xff117db1;
		}
		builder.backgroundColor = backgroundColor;
		builder.backgroundAlpha = opacity;
		if (forecastColors != null) {
			builder.backgroundColor = forecastColors.backgroundColor;
			builder.backgroundAlpha = forecastColors.backgroundAlpha;
		}
		builder.textColor = style.textColor;

		if (legacy) {
			TimeFormatter formatter = Platform.getInstance().getTimeFormatter();
			long time = moment.getLocalTime();
			builder.setTimeText(formatter.formatTime(time, false,false));
			String timeSuffix = formatter.formatTimeSuffix(time);
			builder.suffixVisible = !TextUtils.isEmpty(timeSuffix);
			builder.setTimeSuffix(timeSuffix);

			// The weekday value is shifted down by one to index the weekday list, while the month
			// value indexes the month list directly.
			time = moment.getLocalTime();
			int dayOfWeek = rs.lib.time.Time.getDayOfWeek(time);
			String day = rs.lib.time.Time.getDayOfMonth(time) + "";
			List<String> monthNames = CalendarNames.getMonthNames();
			List<String> dayOfWeekNames = CalendarNames.getWeekdayNames();
			int month = rs.lib.time.Time.getMonth(time);
			String date = TimeUtil.formatDate(dayOfWeekNames.get(dayOfWeek - 1), monthNames.get(month), day, Localizer.getLanguage(Localizer.getLocale()));
			builder.setDateText(date);
		}
		else {
			// The offset in hours is the zone plus the shift converted from minutes, e.g. zone 3
			// with a 30 minute shift gives 3.5.
			builder.setTimeZone(TimeUtil.formatTimeZone(moment.getTimeZone() + TimeUtil.getTimeShiftMinutes()/60.0f));
			builder.setDatePattern(getDatePattern());
		}

		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		// Callers must handle null: no builder is produced without location info.
		if (info == null) {
			Debug.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return null;
		}

		builder.title = info.formatTitle();
		MomentWeather weather = momentModel.weather;
		String temperature = WeatherUtil.formatTemperature(weather, false);

		builder.setTemperature(temperature);
		boolean hasWeather = weather.have && !weather.isExpired();

		// 4 marks missing or expired weather; only code 0 shows the weather block and the icon.
		int errorCode = hasWeather ? 0 : 4;
		builder.setWeatherVisible(errorCode == 0);

		builder.setIconSet(style.iconSet);
		if (errorCode == 0) {
			boolean isNight = momentModel.isNight();
			int iconId = pickIcon(weather, isNight);
			String fontIcon = yo.widget.WeatherIconFont.getIconPrefix(style.iconSet) + iconId;
			builder.iconText = fontIcon;
		}

		// Wind is shown under the same condition as hasWeather.
		if (weather.have && !weather.isExpired()) {
			builder.windText = formatWind(weather);
		}

		builder.setConfigButtonVisible(style.configButtonVisible);

		// Dimmed content is drawn at alpha 0x33, about 20 percent, instead of fully opaque.
		int alpha = dimmed ? 0x33 : 0xff;
		builder.setContentAlpha(alpha);

		// Intents are attached only when not dimmed and when interactive. The date intent is
		// attached only if the calendar activity resolves on this device.
		if (!dimmed && isCalendarEnabled()) {
			builder.setLocationClickIntent(yo.widget.WidgetIntents.createLocationIntent(context, style.widgetId, location.getId(), 6));
			builder.setClockClickIntent(PendingIntent.getActivity(context, 0, rs.lib.util.IntentUtil.createClockIntent(), PendingIntent.FLAG_IMMUTABLE));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
			if (rs.lib.util.IntentUtil.isResolvable(context, intent)) {
				builder.setDateClickIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
			}
			if (primaryAction != null) {
				builder.setPrimaryActionIntent(primaryAction.createPendingIntent());
			}
			if (secondaryAction != null) {
				builder.setSecondaryActionIntent(secondaryAction.createPendingIntent());
			}
		}

		return builder;
	}

	/**
	 * Builds speed, then gust after a dash when the two differ by more than 0.01, then the unit
	 * symbol, then "Variable" or the direction in parentheses. For example, 5 and 9 give "5-9"
	 * followed by the unit; it returns null when the speed is NaN.
	 */
	protected String formatWind(MomentWeather weather) {
		Wind wind = weather.wind;
		float speed = wind.speed.getValue();
		if (Float.isNaN(speed)) {
			return null;
		}

		String windSpeedStr = UnitSystemManager.getInstance().format("wind_speed", Math.abs(speed), false);
		float gustSpeed = wind.gustsSpeed.getValue();
		if (!Float.isNaN(gustSpeed)) {
			float speedValue = Math.abs(speed);
			float gustValue = Math.abs(gustSpeed);
			if (Math.abs(speedValue - gustValue) > 0.01) {
				windSpeedStr += "-" + UnitSystemManager.getInstance().format("wind_speed", Math.abs(gustSpeed), false);
			}
		}

		windSpeedStr += " " + UnitSymbols.getSymbol(UnitSystemManager.getInstance().getCurrentSystem().getUnit("wind_speed"));
		String windStr = windSpeedStr;
		if (wind.direction.variable) {
			windStr += " " + Localizer.localize("Variable");
		}
		else {
			float direction = wind.direction.getValue();
			if (!Float.isNaN(direction)) {
				windStr += " (" + WeatherUtil.formatWindDirection(direction, true, false) + ")";
			}
		}
		return windStr;
	}

	private int pickIcon(MomentWeather weather, boolean isNight) {
		WeatherIconPicker picker = new WeatherIconPicker();
		return picker.pickForDayTime(weather, isNight);
	}

	/**
	 * Before API 18 a fixed pattern is used; later systems get the locale's best pattern for
	 * weekday, full month and day.
	 */
	private String getDatePattern() {
		StringBuilder dateFormat = new StringBuilder();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			dateFormat.append("EE dd MMM");
		} else {
			dateFormat.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
		}
		return dateFormat.toString();
	}

	public void setDimmed(boolean dimmed) {
		this.dimmed = dimmed;
	}

	public void setPrimaryAction(WidgetAction action) {
		this.primaryAction = action;
	}

	public void setSecondaryAction(WidgetAction action) {
		this.secondaryAction = action;
	}

	public void setStyle(WidgetStyle style) {
		this.style = style;
	}

	public void setCalendarEnabled(boolean value) {
		calendarEnabled = value;
	}

	public boolean isCalendarEnabled() {
		return calendarEnabled;
	}
}
