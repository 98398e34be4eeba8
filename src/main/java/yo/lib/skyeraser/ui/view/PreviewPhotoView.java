/*
 * Draws the photo fitted into the view and, while a horizon listener is set, a yellow line with a
 * round thumb at the level. Touches move the level inside the photo's rect, below the threshold,
 * and report it to the listener. Layout changes are passed on to the resize listener.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The photo, fitted into the view. While a horizon level listener is set, it also shows the horizon
 * line with its thumb, which the user drags up and down (not above the max horizon threshold); the
 * level is a ratio of the photo's height from its top.
 */
public class PreviewPhotoView extends ImageView {
    /**
     * Gets the level, 0 at the photo's top to 1 at its bottom, on moves and on release but not on
     * the first touch.
     */
    public interface HorizonLevelListener {
        void onHorizonLevelChanged(float levelRatio);
    }

    /** Told once the view has been laid out at a new size. */
    public interface ResizeListener {
        void refreshLayout();
    }

    private final Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF myPhotoRect = new RectF();
    private Bitmap myPhoto;
    private float myHorizonLevel;
    /**
     * A y in view pixels above which the thumb cannot go; 0 leaves the photo's top as the limit.
     */
    private int myMaxHorizonThreshold;
    private HorizonLevelListener myHorizonLevelListener;
    private ResizeListener myResizeListener;

    public PreviewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER makes the image matrix map the photo onto its fitted place, which
        // getPhotoRect relies on.
        setScaleType(ScaleType.FIT_CENTER);
        myPaint.setColor(Color.YELLOW);
        myPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setPhoto(Bitmap photo) {
        myPhoto = photo;
        setImageBitmap(photo);
    }

    /**
     * With no photo, onDraw draws no line and onTouchEvent takes no touches.
     */
    public void recycle() {
        setImageDrawable(null);
        myPhoto = null;
    }

    public Matrix getPhotoMatrix() {
        return getImageMatrix();
    }

    /** Where the photo is in the view. */
    public RectF getPhotoRect() {
        // With no photo the rect is empty. The same RectF is returned by every call, so callers
        // must copy it to keep it.
        myPhotoRect.set(0, 0, myPhoto == null ? 0 : myPhoto.getWidth(), myPhoto == null ? 0 : myPhoto.getHeight());
        getImageMatrix().mapRect(myPhotoRect);
        return myPhotoRect;
    }

    public float getHorizonLevel() {
        return myHorizonLevel;
    }

    public void setHorizonLevel(float levelRatio) {
        // Clamped to 0..1: 1.3 gives 1, -0.2 gives 0.
        myHorizonLevel = Math.max(0, Math.min(1, levelRatio));
        invalidate();
    }

    /** The thumb's place in the view. */
    public float getThumbVerticalPosition() {
        RectF rect = getPhotoRect();
        // Example: rect top 100, height 400, level 0.25 gives 200.
        return rect.top + myHorizonLevel * rect.height();
    }

    public void setMaxHorizonThreshold(int y) {
        myMaxHorizonThreshold = y;
    }

    public void setHorizonLevelListener(HorizonLevelListener listener) {
        myHorizonLevelListener = listener;
        // Redraws so the line appears or disappears at once.
        invalidate();
    }

    public void setResizeListener(ResizeListener listener) {
        myResizeListener = listener;
    }

    public boolean isHorizonAdjustable() {
        return myHorizonLevelListener != null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only when the bounds really changed.
        if (changed && myResizeListener != null) myResizeListener.refreshLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isHorizonAdjustable() || myPhoto == null) return;
        RectF rect = getPhotoRect();
        float y = getThumbVerticalPosition();
        canvas.drawLine(rect.left, y, rect.right, y, myPaint);
        canvas.drawCircle(rect.centerX(), y, 12 * getResources().getDisplayMetrics().density, myPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isHorizonAdjustable() || myPhoto == null) return false;
        RectF rect = getPhotoRect();
        // The touch y is held between the threshold (or the rect's top) and the rect's bottom.
        // Example: top 100, bottom 500, threshold 150; a touch at 120 gives 150, level 0.125; a
        // touch at 600 gives 500, level 1.
        float y = Math.max(Math.max(rect.top, myMaxHorizonThreshold), Math.min(rect.bottom, event.getY()));
        setHorizonLevel((y - rect.top) / rect.height());
        // ACTION_DOWN moves the line without telling the listener.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            myHorizonLevelListener.onHorizonLevelChanged(myHorizonLevel);
        }
        // Taking the down event keeps the later moves coming to this view.
        return true;
    }
}
