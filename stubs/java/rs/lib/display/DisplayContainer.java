// Stand-in for the renderer's display container: keeps its children in drawing order; a child
// added to a container on a stage is on that stage too.
package rs.lib.display;

import java.util.ArrayList;
import java.util.List;

public class DisplayContainer extends DisplayObject {
	public List<DisplayObject> children = new ArrayList<>();

	public void addChild(DisplayObject child) {
		if (child.parent != null) child.parent.removeChild(child);
		children.add(child);
		child.parent = this;
		child.setStage(stage);
	}

	public void removeChild(DisplayObject child) {
		if (!children.remove(child)) return;
		child.parent = null;
		child.setStage(null);
	}

	public void removeChildren() {
		for (DisplayObject child : new ArrayList<>(children)) {
			removeChild(child);
		}
	}

	public DisplayObject getChildByName(String name) {
		for (DisplayObject child : children) {
			if (name.equals(child.name)) return child;
		}
		return null;
	}

	@Override
	void setStage(Stage value) {
		super.setStage(value);
		for (DisplayObject child : new ArrayList<>(children)) {
			child.setStage(value);
		}
	}

	@Override
	public void dispose() {
		for (DisplayObject child : new ArrayList<>(children)) {
			child.dispose();
		}
		super.dispose();
	}
}
