package yo.widget;

import android.content.Context;

/**
 * The app's home-screen widgets. (The clock widget and its updates come with the widget issue;
 * until a widget provider is declared there is nothing to start.)
 */
public class WidgetManager {
    private final Context myContext;

    public WidgetManager(Context context) {
        myContext = context;
    }

    public void start() {
    }
}
