/*
 * Batches deferred work on a controller's thread. add queues a named runnable and, if no pass is
 * pending or running, asks the controller once to run applyRunnable. apply drains the queue in
 * passes: each pass swaps in a fresh queue, so runnables added during a pass land in the next one.
 * It stops after more than 120 passes and reports loops of over 5 passes. add and cancel throw
 * when called off the controller's thread unless that controller has finished.
 */
package rs.lib.thread;

import java.util.ArrayList;
import java.util.List;

import com.crashlytics.android.Crashlytics;

import rs.lib.Debug;

// should run in threadController only (on the glThread)

public class Deferrer {
	
	private Runnable applyRunnable = new Runnable() {
		@Override
		public void run() {
			scheduled = false;
			apply();
		}
	};

	/**
	 * Runnables waiting for the next pass, in insertion order. Duplicates are allowed, and cancel
	 * removes only the first match.
	 */
	private List<QueuedRunnable> queue = new ArrayList<QueuedRunnable>();
	/**
	 * The batch of the pass under way, so cancel can flag entries that have not run yet.
	 */
	private List<QueuedRunnable> executing = new ArrayList<QueuedRunnable>();
	/**
	 * While true, add requests no further apply, because the running loop picks up new entries
	 * itself.
	 */
	private boolean applying = false;
	private boolean scheduled = false;
	private ThreadControl controller;
	
	public Deferrer(ThreadControl controller) {
		this.controller = controller;
	}
	
	public void dispose() {
		queue.clear(); queue = null;
		executing = null;
		controller = null;
	}
	
	public void add(Runnable func, String name) {
		if(!controller.isFinished() && controller.getThread() != Thread.currentThread()) throw new IllegalStateException("Deferrer.add() wrong thread="+Thread.currentThread()+", my="+controller.getThread());
		queue.add(new QueuedRunnable(func, name));
		// Example: three adds before the apply runs queue only one applyRunnable, and its run
		// clears scheduled again.
		if(!scheduled && !applying) {
			scheduled = true;
			controller.queueEvent(applyRunnable);
		}
	}

	public void cancel(Runnable func) {
		if(!controller.isFinished() && controller.getThread() != Thread.currentThread()) throw new IllegalStateException("Deferrer.cancel() wrong thread="+Thread.currentThread()+", my="+controller.getThread());
		for(QueuedRunnable qr : executing) {
			if(func == qr.getRunnable()) {
				qr.setCancelled(true);
				break;
			}
		}
		int index = -1;
		for(int i = 0, len = queue.size(); i < len; i++) {
			if(func == queue.get(i).getRunnable()) {
				index = i;
				break;
			}
		}
		if(index == -1) return;
		queue.remove(index);
	}

	public void requestApply() {
		controller.queueEvent(applyRunnable);
	}

	// queues the runnable on the controller's thread directly, bypassing the deferred queue
	public void post(Runnable runnable) {
		controller.queueEvent(runnable);
	}
	
	private void apply() {
		this.applying = true;
		int n = 0;
		
		while(queue.size() != 0) {
			n++;
			runQueue();
			// The loop exits with n at 121, which also triggers the "too many steps" report below.
			if(n > 120) break;
		}
			
		applying = false;
		
		// after finish
		if(queue.size() != 0) {
			Crashlytics.logException(new IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length="+queue.size()));
			runQueue();
			Debug.info("after fix, myQueue.length="+queue.size());
		}
		
		if(n > 120) {
			Crashlytics.logException(new IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n="+n));
		}
		else if(n > 5) {
			Crashlytics.logException(new IllegalStateException("Deferrer.apply(), many steps, be careful, n="+n));
		}
	}

	private void runQueue() {
		List<QueuedRunnable> q = queue;
		queue = new ArrayList<QueuedRunnable>();
		executing = q;
		for(QueuedRunnable qr : q) {
			// Cancelled entries stay in the batch but are skipped.
			if(qr.isCancelled()) continue;
			qr.getRunnable().run();
		}
		executing = new ArrayList<QueuedRunnable>();
	}
	
}
