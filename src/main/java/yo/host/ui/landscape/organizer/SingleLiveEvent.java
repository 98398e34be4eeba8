package yo.host.ui.landscape.organizer;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivers each new value at most once to every observer.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * Keyed by the observer's toString(). A true value means a value was set that this observer
     * has not received yet.
     */
    private Map<String, Boolean> activeFlags = new HashMap<>();

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {

        // The inherited call hasActiveObservers() runs before the observer is registered, and the
        // new observer starts inactive so it doesn't get a value set earlier.
        hasActiveObservers();
        activeFlags.put(observer.toString(), false);

        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {

                String observerId = observer.toString();
                boolean active = activeFlags.containsKey(observerId) && activeFlags.get(observerId);

                if (active) {
                    // Cleared before delivery, so a redelivery of the same value, for example on a
                    // lifecycle restart, is dropped.
                    activeFlags.put(observerId, false);
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(T t) {

        // Arms every registered observer so each gets the new value once.
        for (String key : activeFlags.keySet()) {
            activeFlags.put(key, true);
        }

        super.setValue(t);
    }
}
