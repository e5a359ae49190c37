package com.tibco.tibrv;

import java.util.Enumeration;
import java.util.Vector;

/**
 * TIB/Rendezvous queue group that collects several queues so that they can 
 * be dispatched together.
 * <p>
 * Threads can block on the queue group's dispatch method and perform event 
 * dispatching for all queues in the group.
 * 
 *    @see #add
 *    @see #remove
 */
public class TibrvQueueGroup implements TibrvDispatchable
{
	// Class constructor
	/**
	 * Create a queue group.
	 * 
	 * @exception TibrvException if Tibrv is not valid or the implementation 
	 * could not be created.
	 *    @see Tibrv#open
	 */
	public TibrvQueueGroup() throws TibrvException
	{
		// The constructor does all its work in init(), which needs Tibrv to be open. It leaves the
		// group valid and registered with the Tibrv implementation.
		init();
	}

	/**
	 * Return if queue group is valid.
	 * 
	 * @return TRUE if queue group is valid.
	 */
	public boolean isValid()
	{
		// Reports only the flag. checkValid() also requires a non-null _impl.
		return _valid;
	}

	/**
	 * Destroy this queue group.
	 * Each queue in the group will be unregistered. The queues themselves will
	 * not be destroyed.
	 * All resource aassociated with the queue group will be released.
	 */
	public void destroy()
	{
		destroyImpl();
	}

	/* Destroy only the implementation object */
	protected void destroyImpl()
	{
		// The whole teardown runs under _lock, so add, remove, contains and getCount never see a
		// half-destroyed group. If Tibrv.checkValid() throws, no state has changed yet and the
		// exception is dropped, leaving the group as it was.
		try
		{
			synchronized (_lock)
			{
				// A second destroy returns here, so destroy is idempotent.
				if (_valid == false)
				{
					return;
				}

				// Wake up any threads waiting on the lock
				_lock.notifyAll();

				TibrvImpl impl = Tibrv._impl;
				Tibrv.checkValid();
				// The native group is kept in a local so it can still be destroyed after _impl is
				// cleared. Clearing _impl first makes every other method treat the group as
				// destroyed from this point.
				TibrvImplQGroup group = _impl;
				_impl = null;
				_valid = false;

				// Each queue drops its link to this group, but the queues stay alive. The Vector
				// is then emptied so getCount() reports 0.
				for (int i = 0; i < _queues.size(); i++)
				{
					TibrvQueue queue = (TibrvQueue) _queues.elementAt(i);
					queue.unregister(this);
				}
				_queues.removeAllElements();

				// The group leaves the Tibrv registry only after all queues are detached. The
				// native group is destroyed last.
				impl.unregister(this);

				if (group != null)
				{
					group.destroy();
				}
			}
		}
		catch (TibrvException exc)
		{
		}
	}

	/**
	 * Add a queue to the group and register the queue group with the queue.
	 * 
	 * @param queue the queue to be added.
	 * @throws TibrvException tibrvStatus will be set if the queue or the 
	 * queue group is invalid.
	 */
	public void add(TibrvQueue queue) throws TibrvException
	{
		if (queue == null)
		{
			throw new IllegalArgumentException("Null parameter");
		}

		// Queue validity is checked outside the lock. The group's own validity is checked inside
		// it, together with the membership test.
		queue.checkValid();

		synchronized (_lock)
		{
			checkValid();

			// do nothing if the queue is already added to the group
			if (_queues.contains(queue))
			{
				// Adding a queue that is already a member is a silent no-op, not an error.
				return;
			}

			// The native group is updated before the queue is told about the group. If addQueue
			// throws, the queue stays unregistered.
			_impl.addQueue(queue);

			queue.register(this);
		}
	}

	/**
	 * Remove a queue from the queue group and unregister the queue group 
	 * from the queue.
	 * <p>
	 * If the queue is not in the queue group, TibrvException exception 
	 * will be thrown with error code tibrvStatus.INVALID_QUEUE.
	 *
	 * @param queue the queue to be removed.
	 * @throws TibrvException tibrvStatus will be set if the queue group is 
	 * invalid or the queue is not in the group.
	 */
	public void remove(TibrvQueue queue) throws TibrvException
	{
		if (queue == null)
		{
			throw new IllegalArgumentException("Null parameter");
		}

		synchronized (_lock)
		{
			checkValid();

			// Removing a non-member throws INVALID_QUEUE, unlike add, which ignores duplicates.
			if (_queues.contains(queue) == false)
			{
				throw new TibrvException(TibrvStatus.INVALID_QUEUE);
			}

			_impl.removeQueue(queue);

			queue.unregister(this);
		}
	}

	/**
	 * Test if a queue is in the group.
	 * 
	 * @param queue the queue to be searched in the group.
	 * @return <b>true</b> if the queue is in the group.
	 */
	public boolean contains(TibrvQueue queue)
	{
		synchronized (_lock)
		{
			// A destroyed group answers false rather than throwing.
			if (_impl == null || _queues == null)
			{
				return false;
			}
			return _queues.contains(queue);
		}
	}

	/** 
	 * Return an Enumeration object for all queues in the queue group.
	 *
	 * @return an Enumeration object for all queues in the queue group. Return 
	 * null if the queue group has been destroyed.
	 */
	public Enumeration elements()
	{
		synchronized (_lock)
		{
			if (_impl == null || _queues == null)
			{
				return null;
			}
			// The Enumeration walks the live Vector after the lock is released, so concurrent add
			// or remove calls can show through it.
			return _queues.elements();
		}
	}

	/** 
	 * Return the number of queues in the group.
	 *
	 * @return the number of queues in the group. Return 0 if the queue group 
	 * has been destroyed.
	 */
	public int getCount()
	{
		synchronized (_lock)
		{
			if (_impl == null || _queues == null)
			{
				return 0;
			}
			return _queues.size();
		}
	}

	/**
	 * Execute the default action of the dispatchable object.
	 * <p>
	 * If the queue group is destroyed, a 
	 * TibrvException(tibrvStatus.INVALID_QUEUE_GROUP) exception will be 
	 * thrown.
	 * <p>
	 * @throws TibrvException tibrvStatus will be set other than OK if the 
	 * queue group is invalid or dispatching failed.
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public void dispatch() throws TibrvException, InterruptedException
	{
		TibrvImplQGroup impl = _impl; // keep impl in case _impl is set to null in the dispatch method
		// The fields are read without _lock. The captured impl still covers a destroy that lands
		// between the read and this check.
		checkValid();
		if (impl != null)
		{
			impl.dispatch();
		}
		else
		{
			throw new TibrvException(TibrvStatus.INVALID_QUEUE_GROUP);
		}
	}

	/**
	 * Execute the default action of the dispatchable object with a timeout.
	 * <p>
	 * If the queue group is destroyed, a 
	 * TibrvException(tibrvStatus.INVALID_QUEUE_GROUP) exception will be 
	 * thrown.
	 * <p>
	 * @param timeout the number of seconds to wait for an event. If no event 
	 * 		arrives within timeout, the method returns. A timeout of zero 
	 * 		(0.0) makes it a poll. The value -1.0 causes the queue group to 
	 * 		wait forever for the next event. Other negative values are 
	 * 		rejected.
	 * @return true if a real event is dispatched; false if timeout.
	 * @throws TibrvException tibrvStatus will be set other than OK if the 
	 * 		queue group is invalid or dispatching failed.
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public boolean timedDispatch(double timeout)
		throws TibrvException, InterruptedException
	{
		// Only -1.0 (wait forever) and values of 0.0 or more are accepted. For example, -0.5 is
		// rejected.
		if (timeout != -1.0 && timeout < 0.0)
		{
			throw new IllegalArgumentException("Invalid timeout");
		}
		TibrvImplQGroup impl = _impl; // keep impl in case _impl is set to null in the dispatch method
		checkValid();
		if (impl != null)
		{
			return impl.timedDispatch(timeout);
		}
		else
		{
			throw new TibrvException(TibrvStatus.INVALID_QUEUE_GROUP);
		}
	}

	/**
	 * Execute the default action of the dispatchable object in a non-blocking 
	 * mode.
	 * <p>
	 * If the queue group is destroyed, a 
	 * TibrvException(tibrvStatus.INVALID_QUEUE_GROUP) exception will be 
	 * thrown.
	 * <p>
	 * @return true if a real event is dispatched; false if no events dispatched.
	 * @throws TibrvException tibrvStatus will be set other than OK if the 
	 * 		queue group is invalid or dispatching failed.
	 * @throws InterruptedException if the thread is interrupted.
	 */
	public boolean poll() throws TibrvException, InterruptedException
	{
		// A poll is a timed dispatch with a zero timeout, so it returns at once when no event is
		// ready.
		return timedDispatch(0.0);
	}

	/** 
	 * Return a printable string of the queue group.
	 * 
	 * @return a printable string of the queue group in format: 
	 * "TibrvQueueGroup".
	 */
	public String toString()
	{
		return "TibrvQueueGroup";
	}

	// ------------------------------------------------------------------------
	// Protected members

	/* Object level lock */
	protected Object _lock = new Object();

	// ------------------------------------------------------------------------
	// Private members

	/* Initialized when queue group is opened */
	private boolean _valid = false;

	/* Implementation object which will refer to TibrvImplQGroup */
	protected TibrvImplQGroup _impl = null;

	/* Vector to store queues */
	protected Vector _queues = new Vector();

	/* Object implementation type */
	private static final String _implName = "TibrvImplQGroup";

	// ------------------------------------------------------------------------
	// Private methods

	/* Constructor helper */
	private void init()
		throws TibrvException
	{
		TibrvImpl impl = Tibrv._impl;
		Tibrv.checkValid();

		// Create the implementation object
		_impl = (TibrvImplQGroup) Tibrv.createObjectImpl(_implName);
		// The implementation is created before the group is marked valid and registered. If create
		// throws, the group stays invalid and is never registered.
		_impl.create(this);
		_valid = true;
		impl.register(this);
	}

	/* Called by all object methods to enforce explicit destruction */
	protected void checkValid() throws TibrvException
	{
		// Both the flag and the implementation reference must be set. Either one missing means the
		// group was destroyed or never created.
		if (_valid == false || _impl == null)
		{
			throw new TibrvException(TibrvStatus.INVALID_QUEUE_GROUP);
		}
	}
}
