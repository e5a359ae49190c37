/*
 * Wraps a native queue group by its integer handle and forwards each operation to a native method.
 * It keeps the parent TibrvQueueGroup's _queues list in step with the native membership.
 */
package com.tibco.tibrv;

class TibrvImplQGroupC
	implements TibrvImplQGroup
{
	protected int _handle = 0;
	private TibrvQueueGroup _parent = null;
	
	/**
	 * _parent stays set after destroy, so a second create on the same instance throws
	 * InternalError.
	 */
	public void create(TibrvQueueGroup parent)
		throws TibrvException
	{
		if (_parent != null) {
			throw new InternalError("Group already created");
		}
		_parent = parent;
		_handle = natCreate();
	}
	
	public void destroy()
		throws TibrvException
	{
		natDestroy(_handle);
		// Zeroing the handle keeps finalize from destroying the native group again.
		_handle = 0;
	}
	
	public void addQueue(TibrvQueue queue)
		throws TibrvException
	{
		// The queue must be backed by a TibrvImplQueueC. The native add runs before the list
		// update, so a failed add leaves _queues unchanged.
		TibrvImplQueueC queueC = (TibrvImplQueueC) queue._impl;
		if (queueC == null)
			throw new TibrvException(TibrvStatus.INVALID_QUEUE);
		natAdd(_handle, queueC._handle);
		_parent._queues.addElement(queue);
	}
	
	public void removeQueue(TibrvQueue queue)
		throws TibrvException
	{
		_parent._queues.removeElement(queue);
		TibrvImplQueueC queueC = (TibrvImplQueueC) queue._impl;
		if (queueC == null)
			throw new TibrvException(TibrvStatus.INVALID_QUEUE);
		natRemove(_handle, queueC._handle);
	}
	
	public void dispatch()
		throws TibrvException
	{
		natDispatch(_handle);
	}
	
	public boolean timedDispatch(double timeout)
		throws TibrvException
	{
		return natTimedDispatch(_handle, timeout);
	}
	
	protected void finalize()
		throws Throwable
	{
		if (_handle != 0) {
			try {
				natDestroy(_handle);
			}
			catch(Throwable ex) {
				// do not throw finalize exceptions
			}
		}
	}
	
	private native int natCreate()
		throws TibrvException;
		
	private native void natDestroy(int handle)
		throws TibrvException;

	private native void natDispatch(int handle)
		throws TibrvException;

	private native boolean natTimedDispatch(int handle, double timeout)
		throws TibrvException;
		
	private native void natAdd(int group, int queue)
		throws TibrvException;
		
	private native void natRemove(int group, int queue)
		throws TibrvException;
};
