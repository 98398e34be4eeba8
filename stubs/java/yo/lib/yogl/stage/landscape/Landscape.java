// Stand-in for the renderer's landscape: its info, its parts (the root part first) and the view
// it shows. setView() shows the view in the root part instead of the previous one. On a stage
// (YoStage.setLandscape) the parts are attached, then doAttach() runs.
package yo.lib.yogl.stage.landscape;

import java.util.ArrayList;

import yo.lib.yogl.stage.YoStage;

public class Landscape {
	public YoStage stage;
	public final LandscapeInfo info;

	private final LandscapeRootPart myRootPart = new LandscapeRootPart();
	private final ArrayList<LandscapePart> myParts = new ArrayList<>();
	private LandscapeView myView;

	public Landscape(LandscapeInfo info) {
		this.info = info;
		addPart(myRootPart);
	}

	public void addPart(LandscapePart part) {
		part.myLandscape = this;
		myParts.add(part);
		if (stage != null) part.attach();
	}

	public void attach(YoStage stage) {
		this.stage = stage;
		for (LandscapePart part : new ArrayList<>(myParts)) {
			part.attach();
		}
		doAttach();
	}

	protected void doAttach() {
	}

	public LandscapeRootPart getRootPart() {
		return myRootPart;
	}

	public LandscapeView getView() {
		return myView;
	}

	public void setView(LandscapeView view) {
		LandscapeView old = myView;
		myView = view;
		if (old != null && old != view) myRootPart.remove(old);
		if (view != null && view.getParent() == null) myRootPart.add(view);
	}

	/** Takes the changes of its info (nothing is drawn here to redo). */
	public void apply() {
	}

	public void dispose() {
		for (int i = myParts.size() - 1; i >= 0; i--) {
			myParts.get(i).dispose();
		}
		myRootPart.getContentContainer().dispose();
		stage = null;
	}
}
