/*
 * Wraps a native event queue by its integer handle and forwards naming, dispatch, priority and
 * limit-policy calls to native methods. create must run first to obtain the handle. destroy or
 * finalize releases it.
 */
package com.tibco.tibrv;

class TibrvImplQueueC
	implements TibrvImplQueue
{
	protected int _handle = 0;
	private TibrvQueue _parent = null;
	
	public void create(TibrvQueue parent)
		throws TibrvException
	{
		_parent = parent;
		_handle = natCreateQueue(parent._default ? 1 : 0);
	}
	
	public void destroy()
		throws TibrvException
	{
		natDestroyQueue(_handle);
		_handle = 0;
	}
	
	public void setName(String name)
		throws TibrvException
	{
		// Native code receives the name as the bytes from TibrvMsg.defStringToBytes.
		byte[] nameUtf8 = TibrvMsg.defStringToBytes(name);
		natSetName(_handle, nameUtf8);
	}

	public int getCount()
		throws TibrvException
	{
		return natGetCount(_handle);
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
	
	public void setPriority(int priority)
		throws TibrvException
	{
		// Only the priority change holds the parent's lock. The other calls reach native code
		// unsynchronized.
		synchronized(_parent._lock) {
			natSetPriority(_handle, priority);
		}
	}
	
	public int getPriority()
		throws TibrvException
	{
		return natGetPriority(_handle);
	}
	
	public void setLimitPolicy(int policy, int maxEvents, int discardAmount)
		throws TibrvException
	{
		natSetLimitPolicy(_handle, policy, maxEvents, discardAmount);
	}
	
	public int getLimitPolicy()
		throws TibrvException
	{
		return natGetLimitPolicy(_handle);
	}
	
	public int getMaxEvents()
		throws TibrvException
	{
		return natGetMaxEvents(_handle);
	}
	
	public int getDiscardAmount()
		throws TibrvException
	{
		return natGetDiscardAmount(_handle);
	}
	
	public final boolean postEvent(TibrvImplEvtData data, boolean sendHead)
	{
		// Always throws, so no event can be posted from Java to this queue.
		throw new InternalError("Can not post even");
	}
	
	protected void finalize()
		throws Throwable
	{
		// Skips a destroyed queue (handle 0) and the default queue, which is never released here.
		// Errors are swallowed because finalize must not throw.
		if (_handle != 0 && !_parent._default) {
			try {
				natDestroyQueue(_handle);
			}
			catch(Throwable ex) {
				// do not throw finalize exceptions
			}
		}
	}
	
	private native int natCreateQueue(int isDefault)
		throws TibrvException;

	private native void natDestroyQueue(int handle)
		throws TibrvException;

	private native void natSetName(int handle, byte[] name)
		throws TibrvException;

	private native int natGetCount(int handle)
		throws TibrvException;

	private native void natDispatch(int handle)
		throws TibrvException;

	private native boolean natTimedDispatch(int handle, double timeout)
		throws TibrvException;

	private native void natSetPriority(int handle, int priority)
		throws TibrvException;

	private native int natGetPriority(int handle)
		throws TibrvException;
	
	private native void natSetLimitPolicy(
		int handle,
		int policy,
		int maxEvents,
		int discardAmount)
		throws TibrvException;

	private native int natGetLimitPolicy(int handle)
		throws TibrvException;

	private native int natGetMaxEvents(int handle)
		throws TibrvException;

	private native int natGetDiscardAmount(int handle)
		throws TibrvException;
};
