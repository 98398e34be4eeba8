/*
 * Draws the stage in onDraw. It fills the view with a night or day sky from the moment model,
 * paints a ground band over the bottom third while a landscape is set, and then draws the HUD's
 * current message in a rounded box centred near the top. The box's bounds are kept between draws,
 * so touches can be tested against them. Changes to the moment model or to the message queue
 * repaint the view, and dispose() detaches those listeners.
 */
package yo.app.stage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.ViewOptions;
import yo.app.view.Hud;
import yo.app.view.message.MessageTask;
import yo.lib.yogl.stage.YoStage;

/**
 * The view a stage is drawn in. The GL renderer is a stand-in here, so the view paints what the
 * stage holds with a Canvas: the sky of the moment (day or night), the ground when a landscape is
 * shown, and over them the HUD's current message, which a tap clicks while the view is enabled.
 */
public class StageView extends View {
    private static final int DAY_SKY = Color.rgb(0x8C, 0xC8, 0xF0);
    private static final int NIGHT_SKY = Color.rgb(0x1C, 0x24, 0x48);
    private static final int GROUND = Color.rgb(0x4E, 0x7D, 0x3A);

    private final YoStage myStage;
    private final Hud myHud = new Hud();
    private final ViewOptions myOptions = new ViewOptions();
    private final Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set in onDraw and read in onTouchEvent; it is empty while there is no message, so then no
     * touch hits it.
     */
    private final RectF myMessageRect = new RectF();

    private final EventListener<Event> onChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            invalidate();
        }
    };

    public StageView(Context context, YoStage stage) {
        super(context);
        myStage = stage;
        // The listener holds this view, so dispose() must remove it from both sources.
        stage.getStageModel().momentModel.onChange.add(onChange);
        myHud.getMessageQueue().onChange.add(onChange);
    }

    public void dispose() {
        myStage.getStageModel().momentModel.onChange.remove(onChange);
        myHud.getMessageQueue().onChange.remove(onChange);
    }

    public Hud getHud() {
        return myHud;
    }

    public ViewOptions getOptions() {
        return myOptions;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(myStage.getStageModel().momentModel.isNight() ? NIGHT_SKY : DAY_SKY);
        if (myStage.getLandscape() != null) {
            myPaint.setColor(GROUND);
            // The ground starts two thirds down: on a view 900 px tall it covers 600 to 900.
            canvas.drawRect(0, height * 2 / 3f, width, height, myPaint);
        }
        MessageTask message = myHud.getMessageQueue().getCurrent();
        if (message == null) {
            myMessageRect.setEmpty();
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float padding = 12 * density;
        myPaint.setTextSize(16 * density);
        // A message with null text still draws a box, only padding wide.
        String text = message.getText() == null ? "" : message.getText();
        float textWidth = myPaint.measureText(text);
        Paint.FontMetrics metrics = myPaint.getFontMetrics();
        float top = 16 * density;
        // The box is centred horizontally: with width 1080, text 200 and density 3 (padding 36),
        // left is 404 and right is 676; its height is the font's line height plus two paddings.
        myMessageRect.set((width - textWidth) / 2 - padding, top, (width + textWidth) / 2 + padding,
                top + metrics.descent - metrics.ascent + 2 * padding);
        myPaint.setColor(Color.argb(0xE0, 0xFF, 0xFF, 0xFF));
        canvas.drawRoundRect(myMessageRect, padding, padding, myPaint);
        myPaint.setColor(Color.rgb(0x20, 0x20, 0x20));
        // Ascent is negative, so the baseline sits one padding plus the ascent below the box's
        // top, keeping the glyphs inside.
        canvas.drawText(text, myMessageRect.left + padding, myMessageRect.top + padding - metrics.ascent, myPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on the DOWN inside the box keeps the following events coming, so the UP
        // arrives; touches elsewhere are left unconsumed.
        if (!myOptions.isEnabled() || !myMessageRect.contains(event.getX(), event.getY())) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    /** A click on the view is a click on the HUD's message. */
    @Override
    public boolean performClick() {
        // The superclass sends the accessibility click event and runs any click listener first.
        super.performClick();
        MessageTask message = myHud.getMessageQueue().getCurrent();
        // Clicking runs the message's action and closes it, which removes it from the queue and
        // repaints.
        if (message != null) message.click();
        return true;
    }
}
