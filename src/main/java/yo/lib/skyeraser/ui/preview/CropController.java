package yo.lib.skyeraser.ui.preview;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import rs.lib.geom.Vector2d;
import yo.lib.R;
import yo.lib.skyeraser.core.LandscapeSource;
import yo.lib.yogl.stage.landscape.LandscapeTransform;

/**
 * Pan and crop: the landscape's picture fills the crop frame (R.id.crop_view of the crop
 * container) and the user drags it; the part in the frame is the crop. accept() stores it in the
 * default view's manifest as its transform (pan from the centred place, in view pixels, and scale).
 */
public class CropController {
    private final EditorFragment fragment;
    private ViewGroup container;
    private ImageView cropView;
    private LandscapeSource source;
    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Vector2d pan = new Vector2d(0, 0);
    private float scale = 1;
    private boolean enabled;
    private boolean skyMasked;
    private boolean changed;
    private float lastX;
    private float lastY;

    public CropController(EditorFragment fragment) {
        this.fragment = fragment;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void attachTo(ViewGroup container) {
        this.container = container;
        cropView = container.findViewById(R.id.crop_view);
        cropView.setScaleType(ImageView.ScaleType.MATRIX);
        cropView.setOnTouchListener((view, event) -> onTouch(event));
        cropView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateMatrix());
    }

    private boolean onTouch(MotionEvent event) {
        // Returning false before a picture is set lets the touch pass on. Once a touch is taken,
        // the later events of its gesture come here.
        if (!enabled || bitmap == null) return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            pan.x += event.getX() - lastX;
            pan.y += event.getY() - lastY;
            changed = true;
            updateMatrix();
        }
        // The last point is kept on every event, down too, so the first move adds only the
        // distance from the down point.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** The picture covers the frame, centred, then moved by the pan. */
    private void updateMatrix() {
        // Before the first layout the frame has no size. The layout listener calls this again once
        // it has one.
        if (bitmap == null || cropView.getWidth() == 0) return;
        // max makes the picture cover the frame. A 1000×500 picture in a 400×400 frame gets scale
        // 0.8, so it is drawn 800×400 and the extra 400 of width is cut, 200 on each side.
        scale = Math.max(cropView.getWidth() / (float) bitmap.getWidth(), cropView.getHeight() / (float) bitmap.getHeight());
        matrix.setScale(scale, scale);
        // The pan is added after centring, in view pixels.
        matrix.postTranslate((cropView.getWidth() - bitmap.getWidth() * scale) / 2 + pan.x, (cropView.getHeight() - bitmap.getHeight() * scale) / 2 + pan.y);
        cropView.setImageMatrix(matrix);
    }

    /** The source and its picture to crop; the crop starts from the one stored. */
    public void setSource(LandscapeSource source, Bitmap bitmap) {
        this.source = source;
        this.bitmap = bitmap;
        // Starts from the stored pan. With no stored transform the picture is centred.
        LandscapeTransform transform = source.info.getManifest().getDefaultView().getTransform();
        pan.x = transform == null ? 0 : transform.pan.x;
        pan.y = transform == null ? 0 : transform.pan.y;
        cropView.setImageBitmap(bitmap);
        updateMatrix();
        enabled = true;
        // Tells the screen the frame now shows the picture.
        fragment.setCropReady(true);
    }

    public void setVisible(boolean value) {
        container.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /** No sky is drawn behind the picture: the crop is the last step, accepted (not "next"). */
    public void setSkyMasked(boolean value) {
        skyMasked = value;
    }

    public int getMenuResId() {
        if (bitmap == null) return 0;
        // 0 before a picture is set.
        return skyMasked ? R.menu.sky_eraser_accept : R.menu.sky_eraser_forward;
    }

    public boolean hasChanges() {
        return changed;
    }

    public void accept() {
        if (source == null) return;
        LandscapeTransform transform = new LandscapeTransform();
        transform.pan = new Vector2d(pan.x, pan.y);
        // The stored scale is the one from the last layout, for the frame's size at that time.
        transform.scale = scale;
        source.info.getManifest().getDefaultView().setTransform(transform);
        // After accepting, hasChanges() stays false until the user drags again.
        changed = false;
    }

    /**
     * The frame's size may change with the configuration, so the picture is fitted again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        updateMatrix();
    }

    public void reset() {
        // Touches are ignored until setSource() is called again. The pan is kept.
        source = null;
        bitmap = null;
        changed = false;
        if (cropView != null) cropView.setImageDrawable(null);
    }

    public void release() {
        // Stops touch handling. setSource() turns enabled back on but does not set the listener
        // again.
        if (cropView != null) cropView.setOnTouchListener(null);
        enabled = false;
    }
}
