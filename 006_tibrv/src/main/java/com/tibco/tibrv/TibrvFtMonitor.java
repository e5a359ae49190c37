package com.tibco.tibrv;

/**
 * This class creates an instance of a TIB/Rendezvous monitor for a fault-tolerant group.
 * Note:
 * <code>TibrvFtMonitor</code> is a subclass of <code>TibrvEvent</code>. 
 * See {@link com.tibco.tibrv.TibrvEvent TibrvEvent} for detail.
 */
public class TibrvFtMonitor extends TibrvEvent
{

    /**
     * Fields keep the constructor arguments for the getters and for fire. None of them change
     * after construction.
     */
    private String groupName;
    private TibrvTransport transport;
    private double lostInterval;
	private TibrvFtMonitorCallback callback;
	
    /**
     * <p>Creates an instance of a TIB/Rendezvous monitor for a fault-tolerant group.</p>
     *
     *
     * @param queue TibrvQueue is the TibrvQueue instance used to dispatch resulting events.
     * @param callback TibrvFtMonitorCallback is the TibrvFtMonitorCallback 
     * instance invoked for resulting events.
     * @param transport TibrvTransport is the TibrvTransport instance used by the
     * TibrvFtMonitor instance.
     * @param groupName String defines the fault-tolerant group to be monitored by 
     * this TibrvFtMonitor instance.
     * @param lostInterval double is the lost interval of the monitor, in seconds.
     * @param closure Object is a user-set object to be attached to the 
     * TibrvFtMonitor instance.
     * @throws TibrvException
     */
    public TibrvFtMonitor(
        TibrvQueue queue, 
        TibrvFtMonitorCallback callback,
        TibrvTransport transport, 
        String groupName, 
        double lostInterval, 
        Object closure)
        throws TibrvException
    {
    	// Queue, callback, transport and group name are rejected when null. lostInterval is passed
    	// to the native create without a range check.
    	if (queue == null)
    	{
    		throw new IllegalArgumentException("queue is null");
    	}
    	
    	if (callback == null)
    	{
    		throw new IllegalArgumentException("callback is null");
    	}
    	
    	if (transport == null)
    	{
    		throw new IllegalArgumentException("transport is null");
    	}
    	
    	if (groupName == null)
    	{
    		throw new IllegalArgumentException("groupName is null");
    	}
    	
        this.queue = queue;
        this.callback = callback;
        this.transport = transport;
        this.groupName = groupName;
        this.lostInterval = lostInterval;
        this.closure = closure;
        
        // A null encoding is passed on with a length of -1.
        byte[] buf = Tibrv.encodeString(groupName);
        
        this.id = tibrvftMonitor_Create(
        		this.queue.id,
        		this.transport.id,
        		buf,
        		(buf!=null)?buf.length:-1,
        		this.lostInterval);
    }

    //--------------------------------------------------------------------
    // internal members
    
    private native int tibrvftMonitor_Create(
            int queue, int transport, byte[] groupName, int groupNameLength,
            double lostInterval)
        throws TibrvException;

    /**
     * <p>Destroy the monitor.</p>
     */
    private static native void tibrvftMonitor_Destroy(int id);
	
    /**Deletes the underlying fault-tolerant group monitor instance, 
     * thereby making the <code>TibrvFtMonitor</code> instance invalid.
     */
    public void destroy() 
    {
        // Calls the native destroy directly, with no validity check first.
        tibrvftMonitor_Destroy(this.id);
    }
    
    /**
     * <p>Gets the transport of the monitor.</p>
     *
     * @return the transport of the monitor.
     */
    public TibrvTransport getTransport() 
    {
        return this.transport;
    }

    /**
     * <p>Gets the group name of the monitored fault-tolerant group.</p>
     *
     * @return the group name of the monitored fault-tolerant group.
     */
    public String getGroupName() 
    {
        return this.groupName;
    }
    
    private static native int getActiveMembersCount();
    
    /**
     * Fires the callback.
     */
    void fire()
    {
    	// The count is read before the callback runs and is passed as currentActiveMembers.
    	int activeMembersCount = getActiveMembersCount();
    	callback.onFtMonitor(this, groupName, activeMembersCount);
    }
}
