// Stand-in for the editor's GL view, which draws the sky of a stage behind the photo. No GL here:
// the view keeps its stage renderer (a Stage whose root container takes the view's size), reports
// its surface as created once it is attached (surfaceEvent, through its thread controller, as the
// GL thread would), runs what is posted to its thread controller on the main thread, and draws
// nothing.
package yo.lib.skyeraser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import rs.lib.display.Container;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.Renderer;
import rs.lib.thread.ThreadController;
import rs.lib.yogl.ui.UiManager;

public class SkyEraserGlView extends View {
	public static class StageRenderer extends Stage {
		public final Container rootContainer = new Container();

		StageRenderer(float dpiScale) {
			super(new Renderer(2048), new UiManager(dpiScale));
			addChild(rootContainer);
		}
	}

	public final EventDispatcher<Event> surfaceEvent = new EventDispatcher<>();
	public final StageRenderer stageRenderer;

	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private final ThreadController myThreadController = new ThreadController() {
		@Override
		public void queueEvent(Runnable task) {
			myHandler.post(task);
		}

		@Override
		public void stop(boolean finish) {
			super.stop(finish);
			myHandler.removeCallbacksAndMessages(null);
		}
	};

	public SkyEraserGlView(Context context) {
		super(context);
		stageRenderer = new StageRenderer(context.getResources().getDisplayMetrics().density);
	}

	public ThreadController getThreadController() {
		return myThreadController;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		myThreadController.post(() -> surfaceEvent.dispatch(new Event("surfaceCreated")));
	}

	@Override
	protected void onSizeChanged(final int width, final int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		myThreadController.post(() -> stageRenderer.rootContainer.setSize(width, height));
	}

	public void dispose() {
		myThreadController.stop(true);
		stageRenderer.dispose();
	}
}
