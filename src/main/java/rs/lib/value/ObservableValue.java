/*
 * Holds a value and lets main-thread callers batch change notification. invalidate schedules a
 * DeferredCall whose run calls doValidate, then dispatches onChange with null. apply flushes and
 * cancel cancels that pending call, while setData only stores the value and never notifies.
 * Subclasses override doValidate. After dispose, invalidate, apply and cancel must not be called,
 * since the deferred call is then null.
 */
package rs.lib.value;

import rs.lib.Platform;
import rs.lib.event.Signal;
import rs.lib.thread.DeferredCall;

/**
 * Base class for holding data values and being able to detect changes in them
 */
public class ObservableValue<T> {
	private boolean myMainThreadProtectionEnabled;
	private Runnable validate = new Runnable() {
		public void run () {
			doValidate();
			// doValidate runs first so listeners see the validated state.
			onChange.dispatch(null);
		}
	};

	/**
	 * Fired after validation.
	 */
	public Signal onChange = new Signal<>();

	protected T myData;

	private DeferredCall myValidateAction;

	public ObservableValue() {
		this(null);
	}

	public ObservableValue(T data) {
		myData = data;
		// The label is built from this object's toString.
		myValidateAction = new DeferredCall(validate, this + ".validate()");
	}

	public void dispose() {
		myValidateAction.release();
		myValidateAction = null;
	}

	public void setData(T data) {
		// The thread check applies only once protection is enabled; setDataNoAssert skips it
		// entirely.
		if (myMainThreadProtectionEnabled && Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		myData = data;
	}

	public void enableMainThreadProtection() {
		myMainThreadProtectionEnabled = true;
	}

	public void setDataNoAssert(T data) {
		myData = data;
	}

	public T getData() {
		return myData;
	}

	public void apply() {
		if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		myValidateAction.flush();
	}
	
	public void cancel() {
		if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		myValidateAction.cancel();
	}
	
	public ObservableValue invalidate() {
		if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		
		// Returns this so calls can be chained.
		myValidateAction.schedule();
		
		return this;
	}

	protected void doValidate() {
	}
}
