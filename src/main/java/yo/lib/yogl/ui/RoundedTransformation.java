/*
 * Gives Picasso a copy of each image with rounded corners. transform() draws the source through a
 * clamped bitmap shader into a new ARGB_8888 bitmap of the same size, shaped as a rounded
 * rectangle. key() names the radius and margin, so Picasso caches each pair of values apart.
 */
package yo.lib.yogl.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation that rounds an image's corners (radius, px), inset by margin px.
 */
public class RoundedTransformation implements Transformation {
	private final int radius;
	private final int margin;

	public RoundedTransformation(int radius, int margin) {
		this.radius = radius;
		this.margin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		// The shader maps the source unscaled, so the margin crops the edges rather than shrinking
		// the picture, and pixels outside the rounded rectangle stay transparent; a 100×80 source
		// with margin 4 is drawn from (4,4) to (96,76).
		new Canvas(output).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);
		// Picasso's Transformation contract asks for the input to be recycled when a different
		// bitmap is returned.
		if (source != output) source.recycle();
		return output;
	}

	@Override
	public String key() {
		return "rounded(radius=" + radius + ", margin=" + margin + ")";
	}
}
