/*
 * Coalesces repeated requests to run one callback into a single run on the owning controller's
 * thread, using that controller's Deferrer queue. The constructor binds to the controller
 * registered for the creating thread, or to the platform main-thread controller when none is
 * registered. schedule, cancel and flush each post their work to that controller, so the idle flag
 * is changed there. idle turns false when the wrapper is queued and turns true again when the
 * wrapper runs or is cancelled.
 */
package rs.lib.thread;

import com.crashlytics.android.Crashlytics;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.util.Require;

public class DeferredCall {
	/**
	 * The wrapper handed to the Deferrer. cancel matches it by identity, so this same instance is
	 * passed to both add and cancel.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Reset before the callback runs, so a schedule() made from inside the callback can
			// queue it again.
			idle = true;
			if(callback == null) {
				Debug.warn("myFunction is null, name="+label+", skipped");
				return;
			}
			
			try {
				callback.run();
			}
			catch(Exception e) {
				// Exceptions propagate when Fabric is not initialized or forceRethrow is set;
				// otherwise they are reported to Crashlytics and swallowed.
				if(!io.fabric.sdk.android.Fabric.isInitialized() || Debug.forceRethrow) throw e;
				Crashlytics.setString("name", label);
				Crashlytics.setString("myDebugStackException", ""+Require.stackTrace(myDebugStackException));
				Crashlytics.setString("e", ""+Require.stackTrace(e));
				Crashlytics.logException(e);
			}
		}
	};
	
	private Runnable callback;
    private boolean idle = true;
    private ThreadControl controller;
    private String label;
    private Deferrer deferrer;
	private Exception myDebugStackException;
    
    public DeferredCall(Runnable callback, String name) {
        this.callback = callback;
        this.label = name;
        // Created at construction so the creator's stack trace can be attached to crash reports
        // later.
        this.myDebugStackException = new Exception();
        this.controller = ThreadManager.getCurrent();
        if(this.controller == null)
        	this.controller = Platform.getInstance().mainThreadController;
        
        this.deferrer = controller.getDeferrer();
    }

    public void release() {
        this.deferrer = null;
        this.controller = null;
        this.callback = null;
    }
    
    public void schedule() {
    	// post runs the task at once on the controller's thread or when the controller is
    	// finished, and queues it otherwise. A second schedule before the run finds idle false and
    	// adds nothing.
    	controller.post(new Runnable() {@Override public void run() {
    		if(controller == null) return;
    		if(!idle) return;
            idle = false;
            if(controller.isFinished()) return;
            if(deferrer == null) {
	            Crashlytics.setString("name", label);
	            Crashlytics.setString("myDebugStackException", ""+Require.stackTrace(myDebugStackException));
	            
            	Debug.error("myDeferrer is null");
            }
            else deferrer.add(runnable, label);
    	}});
    }

    public void cancel() {
    	controller.post(new Runnable() {@Override public void run() {
            if(deferrer == null) {
            	Crashlytics.setString("name", label);
    	        Crashlytics.setString("myDebugStackException", ""+Require.stackTrace(myDebugStackException));
	            Crashlytics.logException(new RuntimeException("cancel.glThread, myDeferrer is null."));
            	return;
            }
            if(idle) return;
            idle = true;
            // Deferrer.cancel also flags a copy in the batch being executed, so a run still
            // pending in the current pass is skipped.
            deferrer.cancel(runnable);
    	}});
    }

    public void flush() {
    	controller.post(new Runnable() {@Override public void run() {
            if(idle) return;
            // cancel() posts, and on the controller's thread post runs at once, so the queued
            // wrapper is removed before the direct run below and the callback runs once.
            cancel();
            runnable.run();
    	}});
    }
    
    public boolean isIdle() {
    	return idle;
    }
}
