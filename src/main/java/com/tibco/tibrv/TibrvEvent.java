/*
 * Base class for events tied to a TibrvQueue. fire posts a TibrvImplEvtData, wrapping this event
 * and an optional message, to the queue while holding the queue lock and then the event lock. The
 * static initializer loads the native library if needed and runs initIDs.
 */
package com.tibco.tibrv;

public class TibrvEvent {
	protected TibrvQueue _queue = null;
	protected boolean _valid = false;
	protected Object _lock = new Object();
	protected Object _closure = null;
	private byte[] _jniptr = null;

	protected TibrvEvent() throws TibrvException {
		Tibrv.checkValid();
	}

	/**
	 * Only clears _jniptr, after which checkValid throws INVALID_EVENT.
	 */
	public void destroy() {
		this._jniptr = null;
	}

	public boolean isValid() {
		return this._valid;
	}

	public TibrvQueue getQueue() {
		return this._queue;
	}

	public Object getClosure() {
		return this._closure;
	}

	protected boolean fire() {
		return fire(null, false);
	}

	/**
	 * Returns false when there is no queue or the event is invalid; otherwise it returns
	 * postEvent's result. Locks are always taken queue first, then event.
	 */
	protected boolean fire(TibrvMsg msg, boolean discardable) {
		TibrvQueue queue = this._queue;
		if (queue == null)
			return false;
		synchronized (queue._lock) {
			synchronized (this._lock) {
				if (!this._valid)
					return false;
				return queue.postEvent(new TibrvImplEvtData(this, msg),
						discardable);
			}
		}
	}

	protected final void unschedule() {
	}

	protected void invoke(TibrvMsg msg) {
	}

	/**
	 * Requires both _valid and a non-null _jniptr.
	 */
	protected void checkValid() throws TibrvException {
		if ((!this._valid) || (this._jniptr == null))
			throw new TibrvException(TibrvStatus.INVALID_EVENT);
	}

	protected TibrvTransport getDependTport() {
		return null;
	}

	static {
		if (Tibrv.loadLibIfNeeded())
			initIDs();
	}

	private static native void initIDs();
}
