/*
 * Whether a thunderstorm is reported; Sky sets it, false by default.
 */
package yo.lib.model.weather.model.part;

public class Thunderstorm {
	public boolean value;

	public boolean have() {
		return value;
	}
}
