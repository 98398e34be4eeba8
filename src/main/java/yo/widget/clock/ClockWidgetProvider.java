package yo.widget.clock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import yo.host.HostController;

/**
 * The clock widget (declared in the manifest with R.xml.clock_widget_info). When Android asks
 * for an update of its widgets, or a widget's size changes, the host's WidgetManager renders
 * them once the host is loaded.
 */
public class ClockWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		update();
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		update();
	}

	/**
	 * The widget ids and options given to the callbacks are not used. The whole update waits in
	 * runWhenLoaded until the host is loaded.
	 */
	private static void update() {
		final HostController host = HostController.getInstance();
		host.runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				host.getWidgetManager().update();
			}
		});
	}
}
