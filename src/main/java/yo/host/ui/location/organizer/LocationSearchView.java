/*
 * The view is usable only after initialize has looked up its children. Before that, every method
 * that touches the views fails on null fields. items is a copy whose indexes match the rows of
 * itemsView. updateItem binds row i to items.get(i), and moveItem and the remove button change
 * both lists so the two stay in line. release detaches the signals' listeners but leaves the view
 * listeners in place.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import yo.app.R;

/**
 * The location search panel (layout location_search_view): the search field with its back, clear
 * and voice buttons, and the suggestions section with the progress, a message (with Retry after
 * an error) and the rows of LocationItems (layout location_search_item). The rows are bound from
 * the items; each user action is dispatched through a signal, which LocationSearchController
 * listens to. setState(1) shows the progress.
 */
public class LocationSearchView extends LinearLayout {
    public Signal<Object> onClose = new Signal<>();
    public Signal<String> onTextChange = new Signal<>();
    public Signal<Object> onCancel = new Signal<>();
    public Signal<String> onFullSearch = new Signal<>();
    public Signal<Object> onVoiceClick = new Signal<>();
    public Signal<LocationItem> onSuggestionSelect = new Signal<>();
    public Signal<LocationItem> onInfoClick = new Signal<>();
    public Signal<Event> onRetry = new Signal<>();
    public Signal<LocationItem> onFavoriteClick = new Signal<>();
    /** The view position of the row removed (the home row is position 0). */
    public Signal<Integer> onRemoveRecent = new Signal<>();
    /** The home row's action button. */
    public Signal<LocationItem> onHomeClick = new Signal<>();

    /**
     * Set by initialize, so a caller can check whether it still has to initialize.
     */
    private boolean initialized;
    /**
     * Only showKeyboard sets this, and nothing here sets it back to false.
     */
    private boolean keyboardVisible;
    private EditText textView;
    private View voiceButton;
    private View progressView;
    private TextView messageView;
    private View retryButton;
    private ViewGroup itemsView;
    /**
     * Held in the same order as the rows of itemsView.
     */
    private List<LocationItem> items = new ArrayList<>();

    public LocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Call once, after the layout's children exist. A second call would add another text watcher,
     * and every edit would then dispatch onTextChange twice.
     */
    public void initialize() {
        initialized = true;
        textView = findViewById(R.id.search_text);
        voiceButton = findViewById(R.id.voice_button);
        progressView = findViewById(R.id.progress);
        messageView = findViewById(R.id.message);
        retryButton = findViewById(R.id.retry_button);
        itemsView = findViewById(R.id.items);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every change, including setText and clear, so text set in code is
                // dispatched too.
                onTextChange.dispatch(s.toString());
            }
        });
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other editor actions leaves them to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                onFullSearch.dispatch(v.getText().toString());
                return true;
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose.dispatch(null);
            }
        });
        findViewById(R.id.clear_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners of onCancel run before the onTextChange("") that setText("") triggers.
                onCancel.dispatch(null);
                textView.setText("");
            }
        });
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onVoiceClick.dispatch(null);
            }
        });
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry.dispatch(null);
            }
        });
    }

    /** Detaches every listener of the signals. */
    public void release() {
        onClose.removeAll();
        onTextChange.removeAll();
        onCancel.removeAll();
        onFullSearch.removeAll();
        onVoiceClick.removeAll();
        onSuggestionSelect.removeAll();
        onInfoClick.removeAll();
        onRetry.removeAll();
        onFavoriteClick.removeAll();
        onRemoveRecent.removeAll();
        onHomeClick.removeAll();
    }

    /** Empties the field and the list. */
    public void clear() {
        textView.setText("");
        // Besides the field, all rows are removed and the message and Retry are hidden.
        showItems(new ArrayList<LocationItem>(), false);
    }

    public void setActive(boolean active) {
        textView.setCursorVisible(active);
        // Inactive only hides the cursor; focus is not cleared.
        if (active) textView.requestFocus();
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textView, 0);
        keyboardVisible = true;
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setVoiceEnabled(boolean enabled) {
        voiceButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    /** 0: normal, 1: in progress. */
    public void setState(int state) {
        // Any state other than 1 hides the progress but leaves the message and Retry as they were.
        progressView.setVisibility(state == 1 ? VISIBLE : GONE);
        if (state != 1) return;
        messageView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
    }

    public void showItems(List<LocationItem> items, boolean animate) {
        setItems(items);
        messageView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        // Every row is rebuilt. Each one is inflated without attaching and then added, so row i
        // lines up with items.get(i) before updateItem(i) binds it.
        itemsView.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            itemsView.addView(LayoutInflater.from(getContext()).inflate(R.layout.location_search_item, itemsView, false));
            updateItem(i);
        }
    }

    /** The items the rows show; the rows follow through updateItem and moveItem. */
    public void setItems(List<LocationItem> items) {
        // Copied, so later changes to the caller's list do not shift the rows out of line with
        // items.
        this.items = new ArrayList<>(items);
    }

    public List<LocationItem> getItems() {
        return items;
    }

    public LocationItem getHomeItem() {
        // The home row counts only at position 0.
        return !items.isEmpty() && items.get(0).isHome ? items.get(0) : null;
    }

    public void clearSuggestions() {
        showItems(new ArrayList<LocationItem>(), false);
    }

    /**
     * Only the rows are moved here, so items must already be in the new order (through setItems).
     * Every position between from and to is then rebound; moving 1 to 4 rebinds rows 1 to 4.
     */
    public void moveItem(int from, int to) {
        View row = itemsView.getChildAt(from);
        itemsView.removeViewAt(from);
        itemsView.addView(row, to);
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            updateItem(i);
        }
    }

    /** Binds the row at the position to its item. */
    public void updateItem(int position) {
        // The position must be valid in both items and the rows.
        final LocationItem item = items.get(position);
        View row = itemsView.getChildAt(position);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSuggestionSelect.dispatch(item);
            }
        });
        ((TextView) row.findViewById(R.id.item_title)).setText(item.title);
        TextView subtitle = row.findViewById(R.id.item_subtitle);
        subtitle.setText(item.subtitle);
        // Only a null subtitle hides the line; an empty one stays visible.
        subtitle.setVisibility(item.subtitle == null ? GONE : VISIBLE);
        ImageView icon = row.findViewById(R.id.item_icon);
        // With iconId 0 the image is not reset but the icon is hidden.
        if (item.iconId != 0) icon.setImageResource(item.iconId);
        // While the item loads, the progress at item_progress shows in place of the icon.
        icon.setVisibility(item.iconId == 0 || item.isLoading ? GONE : VISIBLE);
        icon.setEnabled(item.iconEnabled);
        // A disabled icon gets no listener, so a rebound row does not keep the previous item's
        // listener.
        icon.setOnClickListener(item.iconEnabled ? new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFavoriteClick.dispatch(item);
            }
        } : null);
        icon.setClickable(item.iconEnabled);
        row.findViewById(R.id.item_progress).setVisibility(item.isLoading ? VISIBLE : GONE);
        Button action = row.findViewById(R.id.item_action);
        action.setVisibility(item.actionVisible ? VISIBLE : GONE);
        action.setText(item.actionTitle);
        // actionTextOnly drops the icon; 0 sets no drawable.
        action.setCompoundDrawablesWithIntrinsicBounds(item.actionTextOnly ? 0 : item.actionIconId, 0, 0, 0);
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onHomeClick.dispatch(item);
            }
        });
        View info = row.findViewById(R.id.item_info);
        info.setVisibility(item.infoVisible ? VISIBLE : GONE);
        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfoClick.dispatch(item);
            }
        });
        View remove = row.findViewById(R.id.item_remove);
        remove.setVisibility(item.editable ? VISIBLE : GONE);
        remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time, because removes and moves since binding
                // shift the indexes. It is dispatched before the item and row go, so listeners
                // still see the item in getItems(). With rows home, A, B, removing B dispatches 2.
                int position = items.indexOf(item);
                onRemoveRecent.dispatch(position);
                items.remove(position);
                itemsView.removeViewAt(position);
            }
        });
    }

    public void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(VISIBLE);
        // A plain message hides Retry; showError shows it again afterwards.
        retryButton.setVisibility(GONE);
    }

    /** The error, with Retry. */
    public void showError(String message) {
        // Unlike showMessage, an error also ends the progress.
        progressView.setVisibility(GONE);
        showMessage(message);
        retryButton.setVisibility(VISIBLE);
    }
}
