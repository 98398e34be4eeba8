package rs.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.thread.ThreadController;
import rs.lib.time.TimeFormatter;

/**
 * The app's platform: its context, the main thread's controller and a worker thread's controller,
 * each running its posted and delayed work through a Handler on its thread's Looper.
 */
public class Platform {
	/** Set when an essential resource could not be loaded. */
	public static String criticalResourceError;
	/** Set when the app cannot run on this device; the screens show it. */
	public static String unsupportedMessage;

	private static Platform instance;

	public final ThreadController mainThreadController;
	public final ThreadController workerThread;
	public FirebaseAnalytics analytics;

	/**
	 * Bound to the main Looper; this Handler is separate from the one inside mainThreadController.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private TimeFormatter timeFormatter;

	private Platform() {
		mainThreadController = createController(Looper.getMainLooper());
		// The worker thread starts once, with the singleton, and nothing here quits it.
		HandlerThread worker = new HandlerThread("worker");
		// start() must come first: getLooper() returns null for a thread that is not alive.
		worker.start();
		workerThread = createController(worker.getLooper());
	}

	/**
	 * Synchronized so two first callers can't each build a Platform and start a second worker
	 * thread.
	 */
	public static synchronized Platform getInstance() {
		if (instance == null) instance = new Platform();
		return instance;
	}

	public static Platform init(Context context) {
		Platform platform = getInstance();
		// The application context, so holding it statically keeps no Activity alive.
		platform.context = context.getApplicationContext();
		return platform;
	}

	public Context getContext() {
		return context;
	}

	public TimeFormatter getTimeFormatter() {
		if (timeFormatter == null) timeFormatter = new TimeFormatter();
		return timeFormatter;
	}

	/** A Handler of the main thread. */
	public Handler getHandler() {
		return handler;
	}

	public boolean isConnected() {
		// Needs init() first: before it, context is null.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static ThreadController createController(Looper looper) {
		ThreadController controller = new HandlerThreadController(new Handler(looper));
		// Ties the controller to the Looper's thread.
		controller.setThread(looper.getThread());
		return controller;
	}

	/**
	 * Runs posted work through the Handler, and delayed work too, so it comes due on the Looper's
	 * own clock.
	 */
	private static class HandlerThreadController extends ThreadController {
		private final Handler handler;

		HandlerThreadController(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void queueEvent(Runnable task) {
			handler.post(task);
		}

		@Override
		public void postDelayed(Runnable task, long delayMillis) {
			handler.postDelayed(task, delayMillis);
		}

		@Override
		public void removeCallbacks(Runnable task) {
			handler.removeCallbacks(task);
		}
	}
}
