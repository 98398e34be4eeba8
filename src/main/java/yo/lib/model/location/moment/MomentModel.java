package yo.lib.model.location.moment;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.Time;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * A location at a moment: the moment (in the location's time zone), the weather then (the current
 * weather within MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS of now, else the forecast),
 * and the sun and moon there, and the day (sunrise). weather is one object, updated in place.
 * apply() recomputes and dispatches onChange; a change of the location or of the moment
 * (Moment.update()) does the same.
 */
public class MomentModel {
	public final String name;
	public final Location location;
	public final Moment moment = new Moment();
	public final MomentWeather weather = new MomentWeather();
	public final AstroModel astro = new AstroModel();
	public final DayModel day = new DayModel(this);
	public final EventDispatcher<Event> onChange = new EventDispatcher<>();

	private final EventListener<DataEvent> onLocationChange = new EventListener<DataEvent>() {
		@Override
		public void onEvent(DataEvent event) {
			apply();
		}
	};

	private final EventListener<Event> onMomentChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			apply();
		}
	};

	public MomentModel(Location location, String name) {
		this.location = location;
		this.name = name;
		location.onChange.add(onLocationChange);
		moment.onChange.add(onMomentChange);
		// First computation without a dispatch.
		update();
	}

	public void dispose() {
		// After this, changes of the location or moment no longer call apply.
		location.onChange.remove(onLocationChange);
		moment.onChange.remove(onMomentChange);
	}

	public void apply() {
		update();
		onChange.dispatch(new Event("change"));
	}

	/** The sun is below the horizon (false while the location's place is not known). */
	public boolean isNight() {
		return astro.sunMoonState.sunPosition != null && astro.sunMoonState.sunPosition.elevation < -0.833;
	}

	private long getGmt() {
		return Time.toGmt(moment.getLocalTime(), moment.getTimeZone());
	}

	private void update() {
		LocationInfo info = location.getInfo();
		// The time zone must be set before getGmt uses it.
		if (info != null) moment.setTimeZone(info.getTimeZone());
		long gmt = getGmt();
		// Without coordinates the sun and moon keep their previous state.
		if (info != null && !Float.isNaN(info.getServerInfo().getLatitude())) {
			astro.sunMoonState.update(info.getServerInfo().getLatitude(), info.getServerInfo().getLongitude(), gmt);
		}
		LocationWeather locationWeather = location.weather;
		MomentWeather source = null;
		// Near now the current weather is preferred over the forecast.
		if (Math.abs(gmt - Time.getCurrentGmt()) < MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS * Time.HOUR) {
			source = locationWeather.current.weather;
		}
		// expired follows whichever source is used: the forecast's when it falls back.
		boolean expired = locationWeather.current.isExpired();
		// Current weather without data (have false) also falls back to the forecast.
		if (source == null || !source.have) {
			source = locationWeather.forecast.findWeatherForGmt(gmt);
			expired = locationWeather.forecast.isExpired();
		}
		// With no weather at all, an empty MomentWeather is copied, clearing old values; weather
		// stays the same object for those holding it.
		copy(source != null ? source : new MomentWeather(), weather);
		weather.expired = expired;
	}

	/**
	 * Copied field by field into the existing objects; a field not listed here keeps its old
	 * value.
	 */
	private static void copy(MomentWeather from, MomentWeather to) {
		to.have = from.have;
		to.temperature.value = from.temperature.value;
		to.sky.clouds.value = from.sky.clouds.value;
		Precipitation p = to.sky.precipitation;
		p.mode = from.sky.precipitation.mode;
		p.intensity = from.sky.precipitation.intensity;
		p.probability = from.sky.precipitation.probability;
		to.sky.thunderstorm.value = from.sky.thunderstorm.value;
		to.wind.speed.value = from.wind.speed.value;
		to.wind.gustsSpeed.value = from.wind.gustsSpeed.value;
		to.wind.direction.value = from.wind.direction.value;
		to.pressure.value = from.pressure.value;
		to.humidity.value = from.humidity.value;
	}
}
