package com.tibco.tibrv;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Manages a simple pool of pre-created TibrvMsg instances.
 * 
 * Message instances are created up front and kept in a queue for re-use.
 */

class TibrvMsgPool
{
	private int maximumSize;
	private Queue<TibrvMsg> backingQueue;
	
	protected TibrvMsgPool(int maximumSize)
	{
		this.maximumSize = maximumSize;
		backingQueue = new ConcurrentLinkedQueue<TibrvMsg>();
		
		// Fills the pool up front with maximumSize messages bound to handle 0. A size of zero or
		// less leaves it empty.
		while (backingQueue.size() < maximumSize)
		{
			backingQueue.add(new TibrvMsg(0L));
		}
	}
	
	synchronized TibrvMsg get(long handle)
	{
		TibrvMsg ret = null;
		
		// When the pool is empty, a new message is made instead of waiting.
		if (backingQueue.isEmpty())
		{
			ret = new TibrvMsg(handle);
		}
		else
		{
			ret = backingQueue.poll();
			ret.handle = handle;
		}
		
		return ret;
	}
	
	synchronized void put(TibrvMsg instance)
	{
		// Duplicates and returns beyond maximumSize are dropped, so the pool never exceeds its
		// size.
		if (backingQueue.contains(instance))
		{
			// Defensive - just don't add if already present
			return;
		}
		else if (backingQueue.size() < this.maximumSize)
		{
			backingQueue.add(instance);
		}
	}
}
