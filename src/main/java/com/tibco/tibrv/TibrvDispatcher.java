/*
 * A thread that repeatedly calls dispatch or timedDispatch on a TibrvDispatchable until it is
 * invalidated, interrupted, fails or times out. The constructor validates its arguments, registers
 * with the library implementation and starts the thread itself. run creates the native dispatcher
 * resource under _lock when the native implementation is in use, and each exit path that follows
 * reports a status through sendAdv. destroy clears _valid, interrupts the thread, signals it,
 * joins it, then frees the native resource and unregisters.
 */
package com.tibco.tibrv;

public class TibrvDispatcher extends Thread {
	public static final String DEFAULT_NAME = "Tibrv Dispatcher";
	protected boolean _valid = false;
	protected Object _lock = new Object();
	private static ThreadGroup _group = null;
	/**
	 * Selects the untimed dispatch; constructors accept exactly this value or any non-negative
	 * timeout.
	 */
	private static final double NO_TIMEOUT = -1.0;
	private double _timeout = NO_TIMEOUT;
	private TibrvDispatchable _dispatchable = null;
	private boolean _running = false;
	private byte[] _jniptr = null;

	public TibrvDispatcher(TibrvDispatchable dispatchable) {
		super(DEFAULT_NAME);
		this.create(dispatchable, NO_TIMEOUT);
	}

	public TibrvDispatcher(TibrvDispatchable dispatchable, double timeout) {
		super(DEFAULT_NAME);
		if (timeout != NO_TIMEOUT && timeout < 0.0) {
			throw new IllegalArgumentException("Invalid timeout value");
		}
		this.create(dispatchable, timeout);
	}

	public TibrvDispatcher(String threadName, TibrvDispatchable dispatchable) {
		super(threadName);
		this.create(dispatchable, NO_TIMEOUT);
	}

	public TibrvDispatcher(String threadName, TibrvDispatchable dispatchable,
			double timeout) {
		super(threadName);
		if (timeout != NO_TIMEOUT && timeout < 0.0) {
			throw new IllegalArgumentException("Invalid timeout value");
		}
		this.create(dispatchable, timeout);
	}

	public TibrvDispatcher(ThreadGroup group, String threadName,
			TibrvDispatchable dispatchable) {
		super(group, threadName);
		this.create(dispatchable, NO_TIMEOUT);
	}

	public TibrvDispatcher(ThreadGroup group, String threadName,
			TibrvDispatchable dispatchable, double timeout) {
		super(group, threadName);
		if (timeout != NO_TIMEOUT && timeout < 0.0) {
			throw new IllegalArgumentException("Invalid timeout value");
		}
		this.create(dispatchable, timeout);
	}

	/**
	 * Registers, marks the object valid, then calls start, so the thread is already running when
	 * the constructor returns. A registration failure becomes an IllegalStateException and the
	 * thread never starts.
	 */
	private void create(TibrvDispatchable dispatchable, double timeout) {
		TibrvImpl impl = Tibrv._impl;
		if (!Tibrv.isValid()) {
			throw new IllegalStateException("Tibrv is not open");
		}
		if (dispatchable == null) {
			throw new IllegalArgumentException("null parameter");
		}
		this._dispatchable = dispatchable;
		this._timeout = timeout;

		try {
			impl.register(this);
		} catch (TibrvException t) {
			throw new IllegalStateException("Tibrv is not open");
		}

		this._valid = true;

		start();
	}

	public final boolean isValid() {
		return this._valid;
	}

	public TibrvDispatchable getDispatchable() {
		synchronized (this._lock) {
			return this._dispatchable;
		}
	}

	public void run() {
		// _running is set only after native creation succeeds; destroy reads it to decide whether
		// to signal the native dispatcher.
		synchronized (this._lock) {
			if ((!this._valid) || (isInterrupted()))
				return;
			if (Tibrv.isNativeImpl()) {
				TibrvImpl impl = Tibrv._impl;
				if (impl == null)
					return;
				try {
					impl.createDispatcher(this);
				} catch (TibrvException ex) {
					sendAdv(ex.error);
					return;
				}
			}
			this._running = true;
		}

		while ((this._valid) && (!isInterrupted())) {
			try {
				// A negative timeout means untimed dispatch. When timedDispatch returns false,
				// status 50 is reported and the thread exits.
				if (this._timeout < 0.0) {
					this._dispatchable.dispatch();
				} else if (!this._dispatchable.timedDispatch(this._timeout)) {
					sendAdv(50);
					this._running = false;
					return;
				}
			} catch (TibrvException ex) {
				sendAdv(ex.error);
				this._running = false;
				return;
			} catch (InterruptedException ex) {
				sendAdv(53);
				this._running = false;
				return;
			}
		}
		// The loop ends this way after destroy clears _valid or the thread is interrupted.
		sendAdv(53);
	}

	/**
	 * A second call returns at once because of the _valid check. When called on the dispatcher
	 * thread itself, the interrupt and join are skipped, since a thread joining itself would wait
	 * forever.
	 */
	public void destroy() {
		synchronized (this._lock) {
			if (!this._valid) {
				return;
			}
			this._valid = false;
		}
		if (this != Thread.currentThread()) {
			interrupt();
		}
		TibrvImpl impl = Tibrv._impl;
		if (!Tibrv.isNativeImpl()) {
			if (this != Thread.currentThread()) {
				try {
					join();
				} catch (InterruptedException ex) {
				}
			}
		} else {
			if (impl == null) {
				return;
			}
			if (this != Thread.currentThread()) {
				if (this._running) {
					try {
						impl.signalDispatcher(this);
					} catch (TibrvException t) {
					}
				}
				try {
					join();
				} catch (InterruptedException ex) {
				}
			}

			try {
				impl.destroyDispatcher(this);
			} catch (TibrvException t) {
			}

		}

		impl.unregister(this);
	}

	/**
	 * Builds an advisory whose subject ends with the thread name, adds the status and its text,
	 * and sends it on the process transport; every exception is swallowed, so reporting never
	 * throws out of run.
	 */
	private void sendAdv(int status) {
		try {
			TibrvMsg msg = null;
			msg = TibrvTransport.buildAdvisory("INFO", "SYSTEM",
					"DISPATCHER.THREAD_EXITED." + getName(), null);
			if (msg != null) {
				msg.add("status", status);
				msg.add("description", TibrvStatus.getText(status));

				TibrvTransport tport = Tibrv.processTransport();
				if (tport != null)
					tport.send(msg);
			}
		} catch (TibrvException t) {
		} catch (Exception t) {
		}
	}

	protected final void checkValid() throws TibrvException {
		if (!this._valid)
			throw new TibrvException(TibrvStatus.INVALID_DISPATCHER);
	}
}
