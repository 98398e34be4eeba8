// Stand-in for the renderer's sky-only landscape view, shown while a landscape loads.
package yo.lib.yogl.stage.landscape;

public class SkyLandscapeView extends LandscapeView {
	public SkyLandscapeView(Landscape landscape) {
		super(landscape);
		name = "sky";
	}
}
