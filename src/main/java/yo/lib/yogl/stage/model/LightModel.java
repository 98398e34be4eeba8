/*
 * Derives the scene's light colours from the sun and moon elevations, using colour interpolators,
 * plus weather state such as clouds, overcast transition, precipitation and thunderstorms. update
 * recomputes the ambient colour on moment changes or a new minimal ambient light, and flags
 * delta.light only when that colour changes. The overcast sheet colour is computed lazily and
 * cached until it is invalidated.
 */
package yo.lib.yogl.stage.model;

import rs.lib.Debug;
import rs.lib.astro.SunMoonState;
import rs.lib.color.ColorMath;
import rs.lib.color.ColorUtil;
import rs.lib.color.Hsl;
import rs.lib.util.ObjectUtil;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.yogl.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.yogl.stage.model.light.MoonLightInterpolator;
import yo.lib.yogl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.yogl.stage.model.light.SunlightColorInterpolator;

public final class LightModel {
	public static final String MATERIAL_LIGHT = "light";
	public static final String MATERIAL_SNOW = "snow";
	public static final String MATERIAL_GROUND = "ground";
	public static final String MATERIAL_AIR_SNOW = "air_snow";
	public static float DEFAULT_SNOW_REFLECTION_RATIO = 1.5F;
	public static float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5F;
	public static float AIR_SNOW_REFLECTION_RATIO = 2.5F;
	public static float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5F;
	public static int NORMAL_OVERCAST_LIGHT_COLOR = 0xE8E8FF;
	public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;
	public static int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xFFFFFF;
	private int mySunLightColor = 0xFFFFFF;
	private int myMoonLightColor = 0xFFFFFF;
	private int myAmbientLightColor = 0xFFFFFF;
	/**
	 * Lower bound on the HSL lightness of the sun colour, applied in update.
	 */
	private float myMinimalAmbientLight = 0;
	/**
	 * Cache flag for myOvercastSheetLightColor; cleared by invalidateOvercastSheetLight and
	 * onThunderChange.
	 */
	private boolean myValidOvercastSheetLight;
	private int myOvercastSheetLightColor = 0xFFFFFF;
	private MomentWeather myWeather;
	private YoStageModel myModel;
	private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
	private MoonLightInterpolator myMoonLightInterpolator = new MoonLightInterpolator();
	private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator = new CloudLightForCleanSkyInterpolator();
	private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator = new OvercastSheetBrightnessInterpolator();
	private Hsl myTempHsl = new Hsl();
	private Hsl myTempHsl2 = new Hsl();
	
	public LightModel(YoStageModel model) {
		myModel = model;
		myWeather = myModel.momentModel.weather;
	}
	
	void onMomentModelChange() {
		update();
	}
	
	private void update() {
		SunMoonState astro = myModel.getAstro().sunMoonState;
		// Without sun or moon positions nothing is recomputed and the previous ambient colour
		// stays.
		if(astro.sunPosition==null) {
			Debug.warn("LightModel, myModel.astro.sunPosition missing");
			return;
		}
		if(astro.moonPosition==null) {
			Debug.warn("LightModel, moonPosition missing");
			return;
		}
		
		float sunElevation = (float)astro.sunPosition.elevation;
		int sunColor = mySunlightColorInterpolator.get(sunElevation);
		
		ColorUtil.rgbToHsl(sunColor, myTempHsl);
		float brightness = myTempHsl.getLightness();
		// Only the lightness is raised, so the hue and saturation of the sun colour are kept.
		if(brightness < myMinimalAmbientLight) {
			myTempHsl.setLightness(myMinimalAmbientLight);
			sunColor = ColorUtil.hslToRgb(myTempHsl);
		}
		mySunLightColor = sunColor;
		
		
		
		double moonElevation = astro.moonPosition.elevation;
		myMoonLightColor = myMoonLightInterpolator.get((float)moonElevation);

		
		int light = mySunLightColor;
		String clouds = myWeather.sky.clouds.getValue();
		// With the moon up under clouds other than clear or fair, moonlight replaces sunlight only
		// when it is brighter.
		if(moonElevation > 0) {
			if(ObjectUtil.notEqual(clouds, "clear") && ObjectUtil.notEqual(clouds, "fair")) {
				float brNormal = ColorMath.luminance(mySunLightColor);
				float brMoon = ColorMath.luminance(myMoonLightColor);
				if(brMoon > brNormal) {
					light = myMoonLightColor;
				}
			}
		}
		
		float transitionPhase = myWeather.sky.getOvercastTransitionPhase();
		// A phase of 0 skips the overcast mix; a phase of 0.5 gives an even blend of the current
		// light and the overcast colour.
		if(transitionPhase != 0) {
			int overcastColor = computeOvercastLightColor();
			light = ColorMath.mix(light, overcastColor, transitionPhase);
		}
		// Listeners get a light delta only when the colour actually changes.
		if(myAmbientLightColor == light) {
			return;
		}
		myAmbientLightColor = light;
		myModel.requestDelta().light = true;
	}
	
	public void invalidateOvercastSheetLight() {
		myValidOvercastSheetLight = false;
	}
	
	void onThunderChange() {
		myValidOvercastSheetLight = false;
		myModel.requestDelta().light = true;
	}
	
	/**
	 * Takes the overcast tint (grey during a thunderstorm) and sets it to the sunlight's
	 * luminance, damped by precipitation.
	 */
	private int computeOvercastLightColor() {
		int color = NORMAL_OVERCAST_LIGHT_COLOR;
		float brightness = ColorMath.luminance(mySunLightColor);
		if(myModel.getWeather().sky.thunderstorm.have()) {
			color = THUNDERSTORM_LIGHT_COLOR;
		}
		brightness = adjustBrightnessWithPrecipitation(brightness);
		return ColorMath.withBrightness(color, brightness);
	}
	
	/**
	 * Overcast clouds take their tint, darker during a thunderstorm, from the brightness of the
	 * sheet light; clouds in a clean sky follow the sun-elevation interpolator.
	 */
	public int getCloudsLightColor() {
		int color;
		if(myWeather.sky.isOvercast()) {
			color = 0xBCD5EB;
			if(this.myModel.getWeather().sky.thunderstorm.have()) {
				color = 0xA3B9CC;
			}
			color = ColorMath.withBrightness(color, ColorMath.luminance(getOvercastSheetLightColor()));
		}
		else {
			float sunElevation = (float)myModel.getAstro().sunMoonState.sunPosition.elevation;
			color = myCloudLightForCleanSkyInterpolator.get(sunElevation);
		}
		return color;
	}
	
	public int getOvercastSheetLightColor() {
		if(myValidOvercastSheetLight) {
			return myOvercastSheetLightColor;
		}
		myValidOvercastSheetLight = true;
		double sunElevation = myModel.getAstro().sunMoonState.sunPosition.elevation;
		float brightness = myOvercastSheetBrightnessInterpolator.get((float)sunElevation);
		brightness = adjustBrightnessWithPrecipitation(brightness);
		int color = NORMAL_OVERCAST_SHEET_LIGHT_COLOR;
		if(myModel.getWeather().sky.thunderstorm.have()) {
			// During a thunderstorm with the sun above 3, the sheet brightness is capped at 0.6.
			if(sunElevation > 3) {
				brightness = Math.min(0.6f, brightness);
			}
			color = ColorMath.withBrightness(color, brightness);
			if(myModel.thunder.isFlash()) {
				// The blend weight toward white is 0.5 plus the flash cover alpha, capped at 1; a
				// cover alpha of 0.3 gives 0.8.
				float flash = Math.min(1, 0.5f + myModel.thunder.findFlashCoverAlpha());
				color = ColorMath.blend(color, flash, 0xFFFFFF);
			}
		}
		else {
			color = ColorMath.withBrightness(color, brightness);
		}
		myOvercastSheetLightColor = color;
		return myOvercastSheetLightColor;
	}
	
	/**
	 * Only brightness from 0.8 to 1 changes.
	 */
	private float adjustBrightnessWithPrecipitation(float brightness) {
		Precipitation precipitation = myWeather.sky.precipitation;
		if(!precipitation.have()) {
			return brightness;
		}
		float threshold = 0.8f;
		float maxBrightness = 0.8f;
		if("snow".equals(precipitation.mode) || "hail".equals(precipitation.mode)) {
			maxBrightness  = 1;
		}
		if(brightness < threshold) {
			return brightness;
		}
		if(brightness > 1) {
			return brightness;
		}
		// Rain maps that range onto 0.8, so 0.9 becomes 0.8 + 0.1 × 0 / 0.2 = 0.8; snow and hail
		// keep the range as it is, so 0.9 stays 0.9.
		float dst = (brightness - threshold) * (maxBrightness - threshold) / (1 - threshold);
		return threshold + dst;
	}
	
	public int getAmbientLightColor() {
		return myAmbientLightColor;
	}
	
	public boolean isDarkForHuman() {
		float luminance = ColorMath.luminance(myAmbientLightColor);
		// Anything with luminance under half counts as dark.
		return luminance < 0.5f;
	}
	
	public float findAmbientLightLuminance() {
		return ColorMath.luminance(getAmbientLightColor());
	}

	/**
	 * Recomputes right away, and only when the value changes.
	 */
	public void setMinimalAmbientLight(float value) {
		if(myMinimalAmbientLight == value) {
			return;
		}
		myMinimalAmbientLight = value;
		update();
	}

	public void dispose() {
		
	}
}
