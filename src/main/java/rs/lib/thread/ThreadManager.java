/*
 * Static registry that maps thread ids to their controllers, so code can find the controller of
 * the thread it runs on. All map access is serialised on one lock object.
 */
package rs.lib.thread;

import java.util.HashMap;
import java.util.Map;

import com.crashlytics.android.Crashlytics;

public class ThreadManager {
	private static Map<Long, ThreadControl> controllers = new HashMap<Long, ThreadControl>();
	private static Object lock = new Object();

	public static void register(ThreadControl controller) {
		synchronized (lock) {
			// Registration needs a bound thread. A second controller for the same thread replaces
			// the first.
			if(controller.getThread() == null) throw new RuntimeException("RsThreadManager.registerThreadController(), the thread is null");
			controllers.put(controller.getThread().getId(), controller);
		}
	}

	public static void unregister(ThreadControl controller) {
		synchronized (lock) {
			if(controller.getThread() == null) {
				// Reported and ignored rather than thrown, so dispose of a controller whose thread
				// was never set still completes.
				Crashlytics.logException(new RuntimeException("RsThreadManager.unregisterThreadController(), the thread is null"));
				return;
			}
			controllers.remove(controller.getThread().getId());
		}
	}

	public static ThreadControl getCurrent() {
		return getFor(Thread.currentThread());
	}

	public static ThreadControl getFor(Thread thread) {
		synchronized (lock) {
			return controllers.get(thread.getId());
		}
	}

	public static Deferrer getDeferrer() {
		// Throws NullPointerException when the calling thread has no registered controller.
		return getCurrent().getDeferrer();
	}

}
