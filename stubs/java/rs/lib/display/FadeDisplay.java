// Stand-in for the renderer's fade display: a container whose content is drawn with one alpha
// (kept, not drawn).
package rs.lib.display;

public class FadeDisplay extends DisplayContainer {
	private final DisplayContainer myContainer = new DisplayContainer();
	private final AlphaObject myAlphaObject = new AlphaObject(myContainer);

	public FadeDisplay(Stage stage) {
		addChild(myContainer);
	}

	public DisplayContainer getContainer() {
		return myContainer;
	}

	public AlphaObject getAlphaObject() {
		return myAlphaObject;
	}
}
