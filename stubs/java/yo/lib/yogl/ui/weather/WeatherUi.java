// Stand-in for the renderer's weather UI resources of a session (the weather icon textures).
// Nothing is loaded here.
package yo.lib.yogl.ui.weather;

public class WeatherUi {
	public void dispose() {
	}
}
