package yo.widget;

import android.app.PendingIntent;

/**
 * An action a widget's button runs (the clock widget has none set).
 */
public interface WidgetAction {
	PendingIntent createPendingIntent();
}
