package yo.lib.model.location.moment;

import rs.lib.astro.SunMoonState;
import rs.lib.time.Time;
import yo.lib.model.location.LocationInfo;

/**
 * The local day of a moment model's moment at its location: when the sun rises.
 */
public class DayModel {
	/** Sunrise, as the time since the start of the local day (Time.NaN: no sunrise that day). */
	public static class RiseSetTime {
		private final long myRiseTime;

		RiseSetTime(long riseTime) {
			myRiseTime = riseTime;
		}

		public long getRiseTime() {
			return myRiseTime;
		}
	}

	/**
	 * One-minute steps: 1440 sun positions per call, and the rise time is exact to the minute.
	 */
	private static final long STEP = 60000L;

	private final MomentModel myModel;

	DayModel(MomentModel model) {
		myModel = model;
	}

	/**
	 * The first minute of the day the sun's upper edge is above the horizon (elevation over
	 * -0.833°) after being below it; NaN when the place is not known or the sun does not rise.
	 */
	public RiseSetTime getSunRiseSetTime() {
		LocationInfo info = myModel.location.getInfo();
		if (info == null || Float.isNaN(info.getServerInfo().getLatitude())) return new RiseSetTime(Time.NaN);
		float latitude = info.getServerInfo().getLatitude();
		float longitude = info.getServerInfo().getLongitude();
		float timeZone = myModel.moment.getTimeZone();
		// The local day's start converted to GMT, the time SunMoonState.update takes.
		long dayStart = Time.toGmt(myModel.moment.getLocalDay(), timeZone);
		SunMoonState state = new SunMoonState();
		// Starting false, a sun already up at the first minute is no rise; with the sun up all day
		// the result is NaN.
		boolean wasDown = false;
		for (long t = 0; t < Time.DAY; t += STEP) {
			state.update(latitude, longitude, dayStart + t);
			// Same threshold as MomentModel.isNight.
			boolean down = state.sunPosition.elevation < -0.833;
			if (wasDown && !down) return new RiseSetTime(t);
			wasDown = down;
		}
		return new RiseSetTime(Time.NaN);
	}
}
