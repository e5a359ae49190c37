/*
 * Keeps events in Java as a doubly linked list of TibrvImplEvtData, guarded by the parent
 * TibrvQueue's _lock monitor. postEvent applies the limit policy, links the event, and wakes both
 * waiting dispatchers and the waiters of every group holding the queue. dispatch and timedDispatch
 * unlink the head under the lock and invoke it after releasing the lock.
 */
package com.tibco.tibrv;

import java.util.Vector;

class TibrvImplQueueJ
	implements TibrvImplQueue
{
	TibrvQueue _parent = null;
	TibrvImplEvtData _head = null;
	TibrvImplEvtData _tail = null;
	int _count = 0;
	boolean _valid = false;

	private int _priority = 1;
	/**
	 * Policy 0 means no limit; _maxEvents matters only under policies 1 to 3.
	 */
	private int _limitPolicy = 0;
	private int _maxEvents = 500;
	private int _discardAmount = 1;
	
	public void create(TibrvQueue parent)
	{
		_parent = parent;
		_valid = true;
	}
	
	public void destroy()
		throws TibrvException
	{
		for(TibrvImplEvtData data = _head; data != null; data = data.next) {
			data.event.unschedule();
		}
		_head = null;
		_tail = null;
		_count = 0;
		_valid = false;
	}
		
	public void setName(String name)
	{
	}
	
	public int getCount()
	{
		return _count;
	}
	
	public void setPriority(int priority)
		throws TibrvException
	{
		Vector groups = null;
		// The group list is cloned under the lock. reorder then runs after the lock is released,
		// over a snapshot that later group changes cannot disturb.
		synchronized(_parent._lock) {
			if (_priority == priority) {
				return;
			}
			_priority = priority;
			if (_parent._groups != null) {
				groups = (Vector) _parent._groups.clone();
			}
		}
		if (groups != null) {
			for(int ii = 0; ii < groups.size(); ++ii) {
				TibrvQueueGroup group = (TibrvQueueGroup)
					groups.elementAt(ii);
				TibrvImplQGroupJ groupImpl = (TibrvImplQGroupJ) group._impl;
				if (groupImpl != null) {
					groupImpl.reorder();
				}
			}
		}
	}
	
	public int getPriority()
	{
		return _priority;
	}
	
	public void setLimitPolicy(int policy, int maxEvents, int discardAmount)
	{
		if ((_limitPolicy == policy)
			&& (_maxEvents == maxEvents)
			&& _discardAmount == discardAmount)
			return;
		_limitPolicy = policy;
		_maxEvents = maxEvents;
		_discardAmount = discardAmount;
		// A changed policy trims an over-full queue at once, with isPost false.
		executePolicy(false);
	}
	
	public int getLimitPolicy()
	{
		return _limitPolicy;
	}
	
	public int getMaxEvents()
	{
		return _maxEvents;
	}
	
	public int getDiscardAmount()
	{
		return _discardAmount;
	}

	public void dispatch()
		throws TibrvException, InterruptedException
	{
		TibrvImplEvtData data = null;
		{
			synchronized(_parent._lock) {
				while (true) {
					_parent.checkValid();
					data = removeEvent();
					if (data != null) {
						break;
					}
					_parent._lock.wait();
					// checkValid runs again after each wake-up, so a queue invalidated while a
					// thread waits is seen before removal.
					_parent.checkValid();
					data = removeEvent();
					if (data != null) {
						break;
					}
				}
			}
		}
		if (data != null) {
			// The callback runs after the lock is released, so other threads can post and dispatch
			// meanwhile.
			data.event.invoke(data.data);
		}
	}

	public boolean timedDispatch(double timeout)
		throws TibrvException, InterruptedException
	{
		TibrvImplEvtData data = null;
		// The timeout is in seconds and is converted to milliseconds and clamped. -1 waits without
		// limit, and 0 polls once.
		double totalTimeout = timeout * 1000.0;
		if (totalTimeout >= (double) Long.MAX_VALUE) {
			totalTimeout = (double) Long.MAX_VALUE;
		}

		long tv = (long) totalTimeout;
		{
			synchronized(_parent._lock) {
				while (true) {
					data = removeEvent();
					if (data != null) {
						break;
					}
					if (timeout == -1.0) {
						_parent._lock.wait();
					}
					else if (timeout == 0) {
						return false;
					}
					else if (tv <= 1) {
						return false;
					}
					else {
						long tv0 = System.currentTimeMillis();
						_parent._lock.wait(tv);
						// Each wait subtracts the elapsed time plus 10 ms; for example, 500 left
						// and a wake after 200 leaves 290. Once 1 or less remains, the call
						// returns false.
						tv = tv - (System.currentTimeMillis() - tv0) - 10;
					}
				}
			}
		}
		if (data != null) {
			data.event.invoke(data.data);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The caller must hold _parent._lock, or notifyAll throws IllegalMonitorStateException. The
	 * call returns true even when the policy drops the event. sendHead puts the event first so it
	 * is dispatched next.
	 */
	public final boolean postEvent(TibrvImplEvtData data, boolean sendHead)
	{
		if (!_valid) {
			return false;
		}
		if (executePolicy(true)) {
			return true;
		}
		if (_head == null) {
			data.prev = null;
			data.next = null;
			_tail = data;
			_head = data;
		}
		else if (sendHead) {
			data.next = _head;
			data.prev = null;
			_head.prev = data;
			_head = data;
		}
		else {
			data.prev = _tail;
			data.next = null;
			_tail.next = data;
			_tail = data;
		}
		++ _count;
		_parent._lock.notifyAll();
		notifyGroups();
		return true;
	}

	/**
	 * Returns true only when the new event must be dropped. Example: with _maxEvents 500 and 500
	 * queued, a post gives trimSize 0. Policy 1 drops the new event, while policies 2 and 3
	 * discard the oldest or newest queued one and let the post proceed. Any discard sends a
	 * QUEUE.LIMIT.EXCEEDED advisory, and send failures are ignored.
	 */
	private boolean executePolicy(boolean isPost)
	{
		if (_limitPolicy == 0) {
			return false;
		}
		boolean doAdvisory = false;
		boolean doNothing = false;
		int length = isPost ? 1 : 0;

		if (_count + length <= _maxEvents) {
			return false;
		}
		int trimSize = _count - _maxEvents;

		switch (_limitPolicy) {
			case 1:
			{
				doAdvisory = discardLast(trimSize);
				if (isPost) {
					// the new event is dropped
					doAdvisory = true;
					doNothing = true;
				}
				break;
			}
			case 2:
			{
				int trimpt = length + trimSize;
				doAdvisory = discardFirst(trimpt);
				break;
			}
			case 3:
			{
				int trimpt = length + trimSize;
				doAdvisory = discardLast(trimpt);
				break;
			}
			default:
				break;
		}

		if (doAdvisory) {
			try {
				TibrvTransport tx = Tibrv.processTransport();
				TibrvMsg advisory = TibrvTransport.buildAdvisory(
					"WARN",
					"SYSTEM",
					"QUEUE.LIMIT.EXCEEDED",
					_parent.getName()
				);
				if (advisory != null && tx != null) {
					tx.send(advisory);
				}
			}
			catch(TibrvException ex) {
				/* do nothing */
			}
		}
		return doNothing;
	}

	/**
	 * Unlinks up to trimpt events, stopping if the list empties. It returns true whenever it
	 * removed at least one.
	 */
	private boolean discardFirst(int trimpt)
	{
		if (_head == null || trimpt <= 0 || _count <= 0) {
			return false;
		}
		for (int ii = 0; ii < trimpt; ++ii) {
			-- _count;
			_head = _head.next;
			if(_head == null) {
				_tail = null;
				break;
			}
			else {
				_head.prev = null;
			}
		}
		return true;
	}

	private boolean discardLast(int trimpt)
	{
		if (_tail == null || trimpt <= 0 || _count <= 0) {
			return false;
		}
		for (int ii = 0; ii < trimpt; ++ii) {
			-- _count;
			_tail = _tail.prev;
			if (_tail == null) {
				_head = null;
				break;
			}
			else {
				_tail.next = null;
			}
		}
		return true;
	}

	/**
	 * Pops the head, or returns null when empty. The caller must hold the lock.
	 */
	protected TibrvImplEvtData removeEvent()
	{
		TibrvImplEvtData data = null;
		if (_head != null) {
			data = _head;
			-- _count;
			_head = _head.next;
			if (_head == null) {
				_tail = null;
			}
			else {
				_head.prev = null;
			}
		}
		return data;
	}
	
	void notifyGroups()
	{
		// in locked state - notify all who contains me
		Vector groups = _parent._groups;
		if (groups == null) {
			return;
		}
		for(int ii = 0; ii < groups.size(); ++ii) {
			TibrvQueueGroup group = (TibrvQueueGroup) groups.elementAt(ii);
			TibrvImplQGroupJ groupImpl = (TibrvImplQGroupJ) group._impl;
			if (groupImpl != null) {
				synchronized(groupImpl._waiter) {
					groupImpl._waiter.notifyAll();
				}
			}
		}
	}
};
