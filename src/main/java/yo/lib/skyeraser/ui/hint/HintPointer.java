package yo.lib.skyeraser.ui.hint;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import yo.lib.R;

/**
 * A pointer shown beside a view (to its left, at its middle) over the activity's content, to lead
 * the user to it. onHidden tells when it is gone.
 */
public class HintPointer {
    public final Signal<Event> onHidden = new Signal<>();
    private final View target;
    private ImageView pointer;

    public HintPointer(View target) {
        this.target = target;
    }

    public void show() {
        final ViewGroup content = target.getRootView().findViewById(android.R.id.content);
        pointer = new ImageView(target.getContext());
        pointer.setId(R.id.hint_pointer);
        pointer.setImageResource(R.drawable.hint_pointer);
        content.addView(pointer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // placed once both are laid out
        final ImageView view = pointer;
        // Posted so the pointer has its own size: getWidth() and getHeight() are 0 until it is
        // laid out.
        view.post(new Runnable() {
            @Override
            public void run() {
                int[] at = new int[2];
                int[] origin = new int[2];
                target.getLocationInWindow(at);
                content.getLocationInWindow(origin);
                // Window coordinates are made relative to the content view that holds the pointer,
                // and the pointer's right edge meets the target's left edge.
                view.setX(at[0] - origin[0] - view.getWidth());
                // The centres line up: for a target 100 high and a pointer 40 high, the offset is
                // 30.
                view.setY(at[1] - origin[1] + (target.getHeight() - view.getHeight()) / 2f);
            }
        });
    }

    public void hide() {
        // With nothing shown, onHidden is not dispatched.
        if (pointer == null) return;
        ((ViewGroup) pointer.getParent()).removeView(pointer);
        pointer = null;
        onHidden.dispatch(new Event("hidden"));
    }
}
