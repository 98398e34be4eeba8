/*
 * Checks that ObservableValue defers its validation. setData and invalidate call nothing at once;
 * apply() runs the validation in place, and otherwise the main looper does, with two invalidations
 * giving one run. Also checks that mainThreadController.postDelayed runs its callbacks in the
 * order of their delays.
 */
package rs.lib.value;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rs.lib.Platform;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class ObservableValueTest {
	@Test
	public void changeReachesListenerOnceOnItsThreadAfterApply() {
		final List<Thread> calls = new ArrayList<>();
		final ObservableValue<String> value = new ObservableValue<String>("a") {
			@Override
			protected void doValidate() {
				// A null entry marks doValidate, so it can be told apart from the listener's
				// thread entries.
				calls.add(null);
			}
		};
		final List<String> seen = new ArrayList<>();
		value.onChange.add(new EventListener<Object>() {
			@Override
			public void onEvent(Object e) {
				calls.add(Thread.currentThread());
				seen.add(value.getData());
			}
		});

		value.setData("b");
		value.invalidate();
		value.invalidate();
		assertEquals(0, calls.size());

		value.apply();
		// doValidate's null comes first, then the listener's thread, so index 1 is the listener's
		// call.
		assertEquals(2, calls.size());
		assertSame(Platform.getInstance().mainThreadController.getThread(), calls.get(1));
		assertEquals("b", seen.get(0));

		// the deferred run was taken by apply()
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, calls.size());

		// without apply the deferred run comes from the controller's queue
		value.setData("c");
		value.invalidate();
		shadowOf(Looper.getMainLooper()).idle();
		// One deferred run adds two entries, the validation and the listener, making four.
		assertEquals(4, calls.size());
		assertEquals("c", seen.get(1));
	}

	@Test
	public void delayedCallRunsOnTheMainLooper() {
		final List<String> order = new ArrayList<>();
		Platform.getInstance().mainThreadController.postDelayed(new Runnable() {
			@Override
			public void run() {
				order.add("late");
			}
		}, 2000);
		Platform.getInstance().mainThreadController.postDelayed(new Runnable() {
			@Override
			public void run() {
				order.add("early");
			}
		}, 1000);
		// At 1500 ms only the 1000 ms call is due; another 1000 ms passes the 2000 ms mark for the
		// other.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("[early]", order.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("[early, late]", order.toString());
	}
}
