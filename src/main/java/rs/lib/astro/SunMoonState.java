package rs.lib.astro;

/**
 * The sun's and the moon's elevation (degrees above the horizon) seen from a place at a time, from
 * the low-precision formulas of the Astronomical Almanac (sun about 0.01°, moon about 0.3°). The
 * positions stay null until update() has run.
 */
public class SunMoonState {
	public static class Position {
		public double elevation;
	}

	public Position sunPosition;
	public Position moonPosition;

	/** latitude and longitude in degrees (east positive), gmt in ms. */
	public void update(double latitude, double longitude, long gmt) {
		// 10957.5 is the day count from the Unix epoch to J2000.0, so gmt 0 gives d = -10957.5.
		double d = gmt / 86400000.0 - 10957.5; // days from J2000.0
		// Julian centuries: d = 36525 gives t = 1.
		double t = d / 36525;
		double lat = Math.toRadians(latitude);
		// local sidereal time
		double lst = Math.toRadians(280.46061837 + 360.98564736629 * d + longitude);
		double obliquity = Math.toRadians(23.439 - 0.0130 * t);

		// g is the mean anomaly; the sin(g) and sin(2g) terms turn the mean longitude into the
		// true one.
		double g = Math.toRadians(357.529 + 0.98560028 * d);
		double sunLongitude = 280.459 + 0.98564736 * d + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g);
		// Reused on later updates, so a caller holding the Position sees the new value.
		if (sunPosition == null) sunPosition = new Position();
		sunPosition.elevation = elevation(sunLongitude, 0, obliquity, lst, lat);

		// Degrees throughout: sin() here takes degrees, while Math.sin in elevation() takes
		// radians.
		double moonLongitude = 218.32 + 481267.881 * t + 6.29 * sin(135.0 + 477198.87 * t)
				- 1.27 * sin(259.3 - 413335.36 * t) + 0.66 * sin(235.7 + 890534.22 * t)
				+ 0.21 * sin(269.9 + 954397.74 * t) - 0.19 * sin(357.5 + 35999.05 * t)
				- 0.11 * sin(186.5 + 966404.03 * t);
		double moonLatitude = 5.13 * sin(93.3 + 483202.02 * t) + 0.28 * sin(228.2 + 960400.89 * t)
				- 0.28 * sin(318.3 + 6003.15 * t) - 0.17 * sin(217.6 - 407332.21 * t);
		// Horizontal parallax in degrees, from about 0.90 to 1.00.
		double parallax = 0.9508 + 0.0518 * Math.cos(Math.toRadians(135.0 + 477198.87 * t));
		double geocentric = elevation(moonLongitude, moonLatitude, obliquity, lst, lat);
		if (moonPosition == null) moonPosition = new Position();
		// seen from the earth's surface the moon stands lower by its parallax
		moonPosition.elevation = geocentric - parallax * Math.cos(Math.toRadians(geocentric));
	}

	/** Elevation of a body at ecliptic longitude and latitude (degrees). */
	private static double elevation(double longitude, double latitude, double obliquity, double lst, double lat) {
		double l = Math.toRadians(longitude);
		double b = Math.toRadians(latitude);
		// atan2 keeps the right ascension in the same quadrant as l.
		double rightAscension = Math.atan2(Math.sin(l) * Math.cos(obliquity) - Math.tan(b) * Math.sin(obliquity), Math.cos(l));
		double declination = Math.asin(Math.sin(b) * Math.cos(obliquity) + Math.cos(b) * Math.sin(obliquity) * Math.sin(l));
		double hourAngle = lst - rightAscension;
		// The asin result lies in -90..90 degrees, negative below the horizon.
		return Math.toDegrees(Math.asin(Math.sin(lat) * Math.sin(declination) + Math.cos(lat) * Math.cos(declination) * Math.cos(hourAngle)));
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}
}
