package com.tibco.tibrv;

/** 
 * This class implements a timer event, which invokes its callback 
 * at the given interval.
 */
public class TibrvTimer extends TibrvEvent
{
	/**
	 * Creates a timer and connect it to the TIB/Rendezvous API.
	 * @param queue Queue for this timer.
	 * @param callback Timer-specific callback routine. The caller must 
	 * implement the TibrvTimerCallback interface.
	 * @param interval interval in seconds for the timer; must not be 
	 * negative.
	 * @param closure user data passed to the callback
	 * 
	 * @exception TibrvException tibrvStatus class may throw NOT_INITIALIZED
	 */
	public TibrvTimer(
		TibrvQueue queue,
		TibrvTimerCallback callback,
		double	interval,
		Object	closure)
		throws TibrvException
	{
		// All argument checks and native setup happen in init(). A failure there throws before the
		// timer is registered.
		init(queue, callback, interval, closure);
	}

	/* Constructor helper */
	private void init(
		TibrvQueue queue,
		Object callback,
		double interval,
		Object closure)
		throws TibrvException
	{
		// Validate parameters
		if (queue == null)
			throw new IllegalArgumentException("queue is null");
		if (callback == null)
			throw new IllegalArgumentException("callback is null");
		// Zero is allowed; only negative intervals are rejected.
		if (interval < 0.0)
			throw new IllegalArgumentException("negative interval");

		// Check for implementation
		TibrvImpl impl = Tibrv._impl;
		if (impl == null)
			throw new TibrvException(TibrvStatus.NOT_INITIALIZED);

		// Store references to parameters
		_queue = queue;
		// All fields are set before createTimer receives this object.
		_callback = callback;
		_interval = interval;
		_closure = closure;

		// Create the timer
		impl.createTimer(this);

		// Register with implementation
		impl.register(this);
		// The timer becomes valid only after creation and registration have both succeeded.
		_valid = true;
	}

	/**
	 * Destroy this timer.
	 * A destroyed timer can no longer do anything.
	 */
	public void destroy()
	{
		TibrvImpl impl;
		boolean proceed;
		synchronized (_lock)
		{
			impl = Tibrv._impl;

			// Nothing to do if Tibrv is no longer valid
			if (Tibrv.isValid() == false)
			{
				return;
			}

			// Check if we've already been destroyed
			if (_valid == false)
			{
				return;
			}

			// Release references held by the timer
			_valid = false;
			_queue = null;
			_callback = null;

			proceed = true;
		}

		if (proceed)
		{
			// Destroy timer in our implementation
			if (impl != null)
			{
				// The timer leaves the registry before the native timer is destroyed.
				impl.unregister(this);
				impl.destroyTimer(this);
			}

			// Destroy generic event
			super.destroy();
		}
	}

	/**
	 * Reset the interval of the timer.
	 * @param interval interval in seconds for the timer; must not be 
	 * negative.
	 * 
	 * @throws TibrvException tibrvStatus will be set if Tibrv or the timer 
	 * is invalid.
	 * @throws IllegalArgumentException if the interval is negative.
	 */
	public void resetInterval(double interval)
		throws TibrvException
	{
		if (interval < 0.0)
			throw new IllegalArgumentException("negative interval");

		TibrvImpl impl = null;
		synchronized (_lock)
		{
			impl = Tibrv._impl;
			Tibrv.checkValid();
			if (_valid == false)
				throw new TibrvException(TibrvStatus.INVALID_EVENT);

			// Reset interval
			impl.resetInterval(this, interval);
			_interval = interval;
		}
	}

	/**
	 * Get timer's interval.
	 * 
	 * @return interval time in seconds
	 */
	public double getInterval()
	{
		// The interval is read without _lock.
		return _interval;
	}

	/** 
	 * Return a printable string of the timer.
	 * 
	 * @return a printable string of the timer in format: 
	 * TibrvTimer[interval=&lt;interval&gt; seconds].
	 */
	public String toString()
	{
		return new StringBuffer()
			.append("TibrvTimer[interval=").append(_interval)
			.append(" seconds]")
			.toString();
	}

	// ------------------------------------------------------------------------
	// Package level members

	/* Timer interval in seconds */
	double _interval = 0.0;

	/* Target time of the timer */
	/* package */ double _target = 0.0;
}
