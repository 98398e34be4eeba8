package yo.lib.model.location.moment;

import rs.lib.astro.SunMoonState;

/**
 * The sky of a moment model: where the sun and the moon stand.
 */
public class AstroModel {
	/**
	 * One state object that MomentModel updates in place, so references to it stay current.
	 */
	public final SunMoonState sunMoonState = new SunMoonState();
}
