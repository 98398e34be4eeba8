package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import yo.notification.NotificationIntents;

/**
 * The intents a widget's clicks send.
 */
public class WidgetIntents {
	/** Opens the main screen on the location ("locationId"); the widget's id comes along. */
	public static PendingIntent createLocationIntent(Context context, int widgetId, String locationId, int requestCode) {
		Intent intent = NotificationIntents.createMainIntent(context);
		intent.putExtra("locationId", locationId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Extras do not tell pending intents apart. Each widget needs its own requestCode, or
		// FLAG_UPDATE_CURRENT overwrites another widget's location.
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
