/*
 * Base for per-thread controllers. It owns a Deferrer, a list of delayed tasks sorted by due time
 * and an event dispatcher, while subclasses supply queueEvent. setThread binds the thread once and
 * registers the controller with ThreadManager; postDelayed, removeCallbacks and runDueCallbacks
 * check calls against that thread. runDueCallbacks, called on that thread, runs each task whose
 * time has come and then dispatches an event. Once finished, post runs tasks directly on the
 * caller and the thread checks in postDelayed and removeCallbacks are skipped.
 */
package rs.lib.thread;

import java.util.ArrayList;

import rs.lib.Debug;

public abstract class ThreadController implements ThreadControl {
	private Thread thread;
	private boolean finished = false;
	
	private rs.lib.event.EventDispatcher eventDispatcher = new rs.lib.event.EventDispatcher();
	protected Deferrer deferrer = new Deferrer(this);
	/**
	 * Parallel to times: index i in both lists refers to the same delayed task.
	 */
	protected ArrayList<Runnable> runnables = new ArrayList<Runnable>();
	protected ArrayList<Long> times = new ArrayList<Long>();
	
	public void dispose () {
		deferrer.dispose();
		times.clear();
		times = null;
		runnables.clear();
		runnables = null;
		ThreadManager.unregister(this);
		thread = null;
	}
	
	/**
	 * Stops the controller's work: the delayed tasks are dropped; once finished, what is posted runs
	 * at once on the posting thread.
	 */
	public void stop(boolean finish) {
		if (runnables != null) {
			runnables.clear();
			times.clear();
		}
		setFinished(finish);
	}

	@Override
	public void post(Runnable task) {
		// A finished controller runs tasks at once, whatever the calling thread.
		if(finished) {task.run(); return;}
		// On its own thread the task runs synchronously rather than being queued, so callers such
		// as DeferredCall see its effect before post returns.
		if(this.getThread() == Thread.currentThread()) {task.run(); return;}
		queueEvent(task);
	}
	
	@Override
	public void postDelayed(Runnable task, long delayMillis) {
        if(Thread.currentThread() != thread && !finished) throw new RuntimeException("Bad thread, thread="+Thread.currentThread());
		
        long t = System.currentTimeMillis() + delayMillis;
		// keep the queue sorted by due time
		int toInsert = -1;
        int count = times.size();
		for(int i = 0; i < count; i++) {
			// Strict less-than puts a task after others with the same due time, so equal times
			// keep posting order. Example: with times [100, 200, 200], a new t=200 goes to index
			// 3.
			if(t < times.get(i)) {
				toInsert = i;
				break;
			}
		}
		if(toInsert == -1) toInsert = count;
		runnables.add(toInsert, task);
		times.add(toInsert, t);
	}
    
	@Override
	public void removeCallbacks(Runnable task) {
		if(runnables == null) return; // disposed
		
        if(Thread.currentThread() != thread && !finished) throw new RuntimeException("Bad thread, thread="+Thread.currentThread());
        
        int i = 0;
        // Removes each queued copy of the task, up to 1000 of them.
        for(i = 0; i < 1000; i++) {
	        int index = runnables.indexOf(task);
	        if(index == -1) return;
	        runnables.remove(index);
	        times.remove(index);
        }
        // i reaches 1000 only when copies still remained after 1000 removals.
        if(i == 1000) {
        	Debug.warn("removeCallbacks(), semms like an infinite loop");
        }
	}
    
	public void runDueCallbacks() {
		if(Thread.currentThread() != this.thread) throw new RuntimeException("Bad thread, thread="+Thread.currentThread());
		// Tasks are taken from the head until one is not yet due, and the time is read afresh each
		// step. A zero-delay task added during a run is therefore run in the same call.
		while(times.size() != 0 && times.get(0) <= System.currentTimeMillis()) {
			times.remove(0);
			runnables.remove(0).run();
		}
		eventDispatcher.dispatch(null);
	}
	
	@Override
	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		Debug.info("GLSurfaceViewThreadController.setThread(), glThread="+thread);
		// The thread can be bound only once; the controller is then registered under that thread's
		// id.
		if(this.thread != null) throw new RuntimeException("GLSurfaceViewThreadController.setThread(), thread is already set");
		this.thread = thread;
		ThreadManager.register(this);
	}

	@Override
	public Deferrer getDeferrer() {
		return deferrer;
	}
	
	@Override
	public rs.lib.event.EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}
	
	/**
	 * Synchronized because finished is read from other threads through isFinished and post.
	 */
	synchronized public void setFinished(boolean value) {
		finished = value;
	}
	@Override
	synchronized public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isOnThreadOrFinished() {
		return isFinished() || thread == Thread.currentThread();
	}

}
