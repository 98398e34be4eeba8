// Stand-in for the renderer's GL stage: the root of the display tree, with the renderer and UI
// manager it draws through, and the half-day tick its clock gives. Nothing is drawn; validate()
// lays out the tree as a frame would before drawing.
package rs.lib.display;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.Renderer;
import rs.lib.time.Time;
import rs.lib.util.AppTimer;
import rs.lib.yogl.display.LayoutContainer;
import rs.lib.yogl.ui.UiManager;

public class Stage extends DisplayContainer {
	public final Renderer renderer;
	public final Signal<Event> halfDayTick = new Signal<>();

	private final UiManager myUiManager;
	private final AppTimer myHalfDayTimer = new AppTimer(Time.DAY / 2);
	private final EventListener<Event> onHalfDayTimer = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			halfDayTick.dispatch(event);
		}
	};

	public Stage(Renderer renderer, UiManager uiManager) {
		this.renderer = renderer;
		myUiManager = uiManager;
		stage = this;
		myHalfDayTimer.onTick.add(onHalfDayTimer);
		myHalfDayTimer.start();
	}

	public UiManager getUiManager() {
		return myUiManager;
	}

	/** Lays out every invalid layout container of the tree. */
	public void validate() {
		validate(this);
	}

	private static void validate(DisplayContainer container) {
		for (int i = 0; i < container.children.size(); i++) {
			DisplayObject child = container.children.get(i);
			if (child instanceof LayoutContainer) ((LayoutContainer) child).validate();
			else if (child instanceof DisplayContainer) validate((DisplayContainer) child);
		}
	}

	@Override
	protected void doDispose() {
		myHalfDayTimer.stop();
		myHalfDayTimer.onTick.remove(onHalfDayTimer);
	}
}
