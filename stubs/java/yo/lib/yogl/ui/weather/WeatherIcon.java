// Stand-in for the renderer's weather icon: a movie clip of weather pictures showing the frame that
// the session's WeatherIconPicker picks for a weather (frameIndex), and its precipitation chance.
// getImportanceIndex ranks the pictures for the time bar: thunderstorm, then precipitation, then
// heavy clouds, then the rest (0).
package yo.lib.yogl.ui.weather;

import rs.lib.display.DisplayContainer;
import rs.lib.display.MovieClip;
import yo.lib.AppSession;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherIcon extends DisplayContainer {
	public int frameIndex = -1;

	private final MovieClip myMc;
	private float myPrecipitationChance = Float.NaN;

	public WeatherIcon(MovieClip mc) {
		myMc = mc;
		addChild(mc);
	}

	public void selectWeather(MomentWeather weather, boolean isNight) {
		frameIndex = AppSession.getCurrent().getIconPicker().pickForDayTime(weather, isNight);
		myPrecipitationChance = weather.sky.precipitation.have() ? weather.sky.precipitation.probability : Float.NaN;
	}

	public static int getImportanceIndex(int frameIndex) {
		if (frameIndex == WeatherIconPicker.THUNDERSTORM) return 3;
		if (frameIndex >= WeatherIconPicker.LIGHT_RAIN) return 2;
		if (frameIndex >= WeatherIconPicker.MOSTLY_CLOUDY) return 1;
		return 0;
	}

	public float getPrecipitationChance() {
		return myPrecipitationChance;
	}

	public void setPrecipitationChance(float value) {
		myPrecipitationChance = value;
	}

	@Override
	public float getWidth() {
		return myMc.getWidth();
	}

	@Override
	public float getHeight() {
		return myMc.getHeight();
	}
}
