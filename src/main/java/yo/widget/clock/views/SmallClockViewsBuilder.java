package yo.widget.clock.views;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.remote.WidgetViewsBuilder;

/**
 * The views of the small clock widget: the time (live clocks in a time zone, or fixed texts),
 * the date, the location's title, its weather (icon, temperature, wind) and the click intents.
 * Texts are drawn in textColor at the content alpha (0..255); "shape" icons take the text colour,
 * the colour icon sets keep their own.
 */
public class SmallClockViewsBuilder extends WidgetViewsBuilder {
	private static final int[] TEXT_IDS = {R.id.time, R.id.time_suffix, R.id.date, R.id.location, R.id.temperature, R.id.wind};

	public int textColor;
	public boolean suffixVisible;
	public String title;
	public String iconText;
	public String windText;
	private String myTimeText;
	private String myTimeSuffix;
	private String myDateText;
	private String myTimeZone;
	private String myDatePattern;
	private String myTemperature;
	private boolean myWeatherVisible;
	private String myIconSet;
	private boolean myConfigButtonVisible;
	/**
	 * Opaque until set. It becomes the top byte of the text colour.
	 */
	private int myContentAlpha = 0xff;
	private PendingIntent myLocationClickIntent;
	private PendingIntent myClockClickIntent;
	private PendingIntent myDateClickIntent;
	private PendingIntent myPrimaryActionIntent;
	private PendingIntent mySecondaryActionIntent;

	@Override
	public RemoteViews build() {
		RemoteViews views = createViews();
		setBackground(views);
		// The content alpha replaces the text colour's own alpha byte: textColor 0xffffffff with
		// alpha 0x80 gives 0x80ffffff. Keep the alpha in 0..255, because higher bits are shifted
		// out.
		int color = (textColor & 0xffffff) | (myContentAlpha << 24);
		for (int id : TEXT_IDS) {
			views.setTextColor(id, color);
		}
		// Comparing from the literal treats a null icon set as not "shape".
		if ("shape".equals(myIconSet)) views.setTextColor(R.id.weather_icon, color);
		// A null time or date text leaves the layout's live text in place. The suffix and the
		// other texts are always set, null included.
		if (myTimeText != null) views.setTextViewText(R.id.time, myTimeText);
		if (myDateText != null) views.setTextViewText(R.id.date, myDateText);
		views.setTextViewText(R.id.time_suffix, myTimeSuffix);
		// Whether the suffix shows depends only on suffixVisible, whatever myTimeSuffix holds.
		views.setViewVisibility(R.id.time_suffix, suffixVisible ? View.VISIBLE : View.GONE);
		if (myTimeZone != null) {
			// These methods are called by name when the views are applied, so time and date must
			// be views that have them, such as TextClock, or applying fails.
			views.setString(R.id.time, "setTimeZone", myTimeZone);
			views.setString(R.id.date, "setTimeZone", myTimeZone);
		}
		if (myDatePattern != null) {
			// The same pattern serves both modes, so the date does not follow the device's 24-hour
			// setting.
			views.setCharSequence(R.id.date, "setFormat12Hour", myDatePattern);
			views.setCharSequence(R.id.date, "setFormat24Hour", myDatePattern);
		}
		views.setTextViewText(R.id.location, title);
		views.setTextViewText(R.id.weather_icon, iconText);
		views.setTextViewText(R.id.temperature, myTemperature);
		views.setTextViewText(R.id.wind, windText);
		views.setViewVisibility(R.id.weather, myWeatherVisible ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.config_button, myConfigButtonVisible ? View.VISIBLE : View.GONE);
		setClickIntent(views, R.id.location, myLocationClickIntent);
		setClickIntent(views, R.id.time, myClockClickIntent);
		setClickIntent(views, R.id.date, myDateClickIntent);
		setClickIntent(views, R.id.weather, myPrimaryActionIntent);
		setClickIntent(views, R.id.config_button, mySecondaryActionIntent);
		return views;
	}

	/**
	 * A null intent sets nothing, so any click the views already had stays.
	 */
	private static void setClickIntent(RemoteViews views, int id, PendingIntent intent) {
		if (intent != null) views.setOnClickPendingIntent(id, intent);
	}

	/** The time as a fixed text (instead of the live clock). */
	public void setTimeText(String text) {
		myTimeText = text;
	}

	/** "AM"/"PM" beside a fixed time text. */
	public void setTimeSuffix(String suffix) {
		myTimeSuffix = suffix;
	}

	/** The date as a fixed text (instead of the live date). */
	public void setDateText(String text) {
		myDateText = text;
	}

	/** The time zone of the live time and date, e.g. "GMT+01:00". */
	public void setTimeZone(String timeZone) {
		myTimeZone = timeZone;
	}

	/** The live date's pattern, e.g. "EEE, MMMM dd". */
	public void setDatePattern(String pattern) {
		myDatePattern = pattern;
	}

	public void setTemperature(String temperature) {
		myTemperature = temperature;
	}

	public void setWeatherVisible(boolean visible) {
		myWeatherVisible = visible;
	}

	public void setIconSet(String iconSet) {
		myIconSet = iconSet;
	}

	public void setConfigButtonVisible(boolean visible) {
		myConfigButtonVisible = visible;
	}

	public void setContentAlpha(int alpha) {
		myContentAlpha = alpha;
	}

	public void setLocationClickIntent(PendingIntent intent) {
		myLocationClickIntent = intent;
	}

	public void setClockClickIntent(PendingIntent intent) {
		myClockClickIntent = intent;
	}

	public void setDateClickIntent(PendingIntent intent) {
		myDateClickIntent = intent;
	}

	/** The primary action runs on a click of the weather. */
	public void setPrimaryActionIntent(PendingIntent intent) {
		myPrimaryActionIntent = intent;
	}

	/** The secondary action runs on a click of the config button. */
	public void setSecondaryActionIntent(PendingIntent intent) {
		mySecondaryActionIntent = intent;
	}
}
