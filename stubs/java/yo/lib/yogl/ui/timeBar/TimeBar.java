// Stand-in for the renderer's time bar (the strip of hours under the landscape): it shows the
// moment model's local day across its width, between side margins, with the WeatherLayer of
// forecast icons over it. Only the day of the moment is shown (no tomorrow).
package yo.lib.yogl.ui.timeBar;

import rs.lib.time.Moment;
import rs.lib.time.Time;
import rs.lib.yogl.display.LayoutContainer;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class TimeBar extends LayoutContainer {
	public float sideMargin;
	public final WeatherLayer weatherLayer;

	private final MomentModel myMomentModel;

	public TimeBar(MomentModel momentModel) {
		myMomentModel = momentModel;
		weatherLayer = new WeatherLayer(this);
		addChild(weatherLayer);
	}

	@Override
	protected void doLayout() {
		weatherLayer.setWidth(getWidth());
	}

	public Location getLocation() {
		return myMomentModel.location;
	}

	public Moment getMoment() {
		return myMomentModel.moment;
	}

	public boolean isTomorrowVisible() {
		return false;
	}

	/** x of a local time of the moment's day. */
	public float getXForTime(long localTime) {
		long dayStart = getMoment().getLocalDay();
		return sideMargin + (float) (localTime - dayStart) / Time.DAY * (getWidth() - 2 * sideMargin);
	}

	/** The local time at x. */
	public long getTimeForX(float x) {
		long dayStart = getMoment().getLocalDay();
		return dayStart + (long) ((x - sideMargin) / (getWidth() - 2 * sideMargin) * Time.DAY);
	}
}
