package yo.widget.forecast.remote;

import android.content.Context;
import android.widget.RemoteViews;

import rs.lib.Platform;
import yo.app.R;

/**
 * Builds the RemoteViews of a widget, or of a part of one, from its layout. A background drawable
 * is shown by the layout's ImageView "background", tinted with the colour at the alpha (0..1).
 */
public abstract class WidgetViewsBuilder {
	public int backgroundResId;
	public int backgroundColor;
	public float backgroundAlpha = 1;
	protected int layoutId;

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public abstract RemoteViews build();

	protected RemoteViews createViews() {
		Context context = Platform.getInstance().getContext();
		return new RemoteViews(context.getPackageName(), layoutId);
	}

	protected void setBackground(RemoteViews views) {
		// With no drawable, the layout's background stays as it is, and the colour and alpha are
		// not applied.
		if (backgroundResId == 0) return;
		views.setImageViewResource(R.id.background, backgroundResId);
		// a colour may come without its alpha byte: the alpha is backgroundAlpha
		views.setInt(R.id.background, "setColorFilter", backgroundColor | 0xff000000);
		// Alpha 0.4 gives round(102.0) = 102. Values outside 0..1 are not clamped here.
		views.setInt(R.id.background, "setImageAlpha", Math.round(backgroundAlpha * 255));
	}
}
