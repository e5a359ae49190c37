package com.tibco.tibrv;

/**
 *  Class <code>TibrvCmQueueTransport</code>
 *  represents a certified message delivery transport
 *  that takes part in a distributed queue
 *  as a worker and a scheduler.
 *  It requires the native implementation.
 *
 *  @ingroup CM
 */
public class TibrvCmQueueTransport
	extends TibrvCmTransport
{
	/**
	 * Default complete time, which is 0.0.
	 */
	public static final double DEFAULT_COMPLETE_TIME = 0.0;

	/**
	 * Default worker weight and worker tasks, which is 1.
	 */
	public static final int DEFAULT_WORKER_WEIGHT  	= 1;
	public static final int DEFAULT_WORKER_TASKS	= 1;

	/**
	 * Default scheduler weight, heartbeat and activation,
	 * which is 1, 1.0 and 3.5 respectively.
	 */
	public static final int DEFAULT_SCHEDULER_WEIGHT         = 1;
	/**
	 * A double; the value 1 is 1.0 seconds.
	 */
	public static final double DEFAULT_SCHEDULER_HEARTBEAT   = 1;
	public static final double DEFAULT_SCHEDULER_ACTIVATION  = 3.5;

	/** transport complete time */
	private double _completeTime 	= DEFAULT_COMPLETE_TIME;

	/** worker weight */
	private int _workerWeight  = DEFAULT_WORKER_WEIGHT;

	/** worker tasks */
	private int _workerTasks   = DEFAULT_WORKER_TASKS;

	/**
	 *  Create a distributed queue transport
	 *  over the given Rendezvous transport
	 *  with default worker and scheduler options.
	 *
	 *  @param	transport	the Rendezvous transport through which this
	 *  				    transport operates.
	 *
	 *  @param	factoryName	the name of the distributed queue.
	 *
	 *  @exception		IllegalArgumentException
	 *  				    if <code>transport</code> or
	 *  				    <code>factoryName</code> is null.
	 *  @exception TibrvException
	 *						if one of the following occurs:
	 *						<ul>
	 *						<li>Tibrv is not initialized, or
	 *						<li>the native implementation is not used, or
	 *						<li><code>transport</code> object is no longer valid, or 
	 *						<li>the Rendezvous call failed.
	 *						</ul>
	 */
	public TibrvCmQueueTransport(TibrvRvdTransport transport, String factoryName)
		throws TibrvException
	{
		// Scheduler weight, heartbeat and activation go only to the native call; this class keeps
		// no fields for them.
		_create(
			transport, factoryName,
			DEFAULT_WORKER_WEIGHT, DEFAULT_WORKER_TASKS,
			DEFAULT_SCHEDULER_WEIGHT,
			DEFAULT_SCHEDULER_HEARTBEAT,
			DEFAULT_SCHEDULER_ACTIVATION);
	}

	/**
	 *  Create a distributed queue transport
	 *  over the given Rendezvous transport.
	 *
	 *	@param	transport	the Rendezvous transport through which this
	 *  					transport operates.
	 *
	 *	@param	factoryName the name of the distributed queue.
	 *
	 *	@param	workerWeight		the weight of this transport object
	 *								as a worker, must be non-negative.
	 *
	 *	@param	workerTasks			the number of tasks of this transport object
	 *								as a worker, must be non-negative.
	 *
	 *	@param	schedulerWeight		the weight of this transport object
	 *								as a scheduler,
	 *								from 0 to 65535 inclusive.
	 *
	 *	@param	schedulerHeartbeat	the heartbeat interval of the scheduler.
	 *
	 *	@param	schedulerActivation	the activation interval of the scheduler.
	 *
	 *  @exception		IllegalArgumentException
	 *  				    if <code>transport</code> or
	 *  				    <code>factoryName</code> is null, or
	 *  				    if <code>workerWeight</code> is negative, or
	 *  				    if <code>workerTasks</code> is negative, or
	 *  				    if <code>schedulerWeight</code> is out of range.
	 * 	@exception TibrvException	if one of the following occurs:
	 *									<ul>
	 *									<li>Tibrv is not initialized, or
	 *									<li>the native implementation is not used, or
	 *									<li><code>transport</code> object is no longer valid, or 
	 *									<li>the Rendezvous call failed.
	 *									</ul>
	 */
	public TibrvCmQueueTransport(
		TibrvRvdTransport transport,
		String factoryName,
		int workerWeight,
		int workerTasks,
		int schedulerWeight,
		double schedulerHeartbeat,
		double schedulerActivation)
			throws TibrvException
	{
		_create(
			transport, factoryName,
			workerWeight,
			workerTasks,
			schedulerWeight,
			schedulerHeartbeat,
			schedulerActivation);
	}

	private void _create(
		TibrvRvdTransport transport,
		String factoryName,
		int workerWeight,
		int workerTasks,
		int schedulerWeight,
		double schedulerHeartbeat,
		double schedulerActivation)
			throws TibrvException
	{
		// Arguments are checked first, with IllegalArgumentException, before any library state is
		// read.
		if (factoryName == null)
			throw new IllegalArgumentException(
				"cmName is null");
		if (transport == null)
			throw new IllegalArgumentException(
				"transport is null");
		if (workerWeight < 0)
			throw new IllegalArgumentException(
				"negative workerWeight");
		if (workerTasks < 0)
			throw new IllegalArgumentException(
				"negative workerTasks");
		// 0 to 65535 inclusive, so 65536 and -1 are both rejected.
		if ((schedulerWeight < 0) ||
			(schedulerWeight > 65535)) {
			throw new IllegalArgumentException(
				"schedulerWeight out of range");
		}

		// impl is read once and used for register at the end, so the implementation that registers
		// this transport is the one read here.
		TibrvImpl impl = Tibrv._impl;
		Tibrv.checkValid();
		transport.checkValid(); // checks transport is OK
		if (impl == null)
			throw new TibrvException(TibrvStatus.NOT_INITIALIZED);

		// The Java implementation cannot build a distributed queue transport, so it gets
		// NOT_PERMITTED.
		if (!Tibrv.isNativeImpl())
			throw new TibrvException(
				"Must use native implementation",
				TibrvStatus.NOT_PERMITTED);

		// _impl is set before createCMDist, which takes the arguments in this fixed order:
		// transport, name, worker weight, worker tasks, scheduler weight, heartbeat, activation.
		_impl = new TibrvImplCmTPortC();
		Object[] args = new Object[7];
		args[0] = transport;
		args[1] = factoryName;
		args[2] = new Integer(workerWeight);
		args[3] = new Integer(workerTasks);
		args[4] = new Integer(schedulerWeight);
		args[5] = new Double(schedulerHeartbeat);
		args[6] = new Double(schedulerActivation);
		((TibrvImplCmTPortC)_impl).createCMDist(this, args);
		// The fields are set only after createCMDist returns; if it throws, _valid stays false and
		// nothing is registered.
		_tport = transport;
		_cmName = factoryName;
		_workerWeight = workerWeight;
		_workerTasks = workerTasks;

		// Marked valid before it is registered with the implementation.
		_valid = true;
		impl.register(this);
	}

	/**
	 *	Check if the transport is still valid.
	 *
	 *	@return		<code>true</code> if this transport is valid, otherwise
	 *				<code>false</code>.
	 */
	public boolean isValid()
	{
		return super.isValid();
	}

	/**
	 *	Dispose of the transport object.
	 */
	public void destroy()
	{
		super.destroy();
	}

	/**
	 *	Get the Rendezvous transport this transport operates over.
	 *	
	 *	@return		the underlying Rendezvous transport object.
	 */
	public TibrvRvdTransport getTransport()
	{
		return super.getTransport();
	}

	/**
	 *	Get the name associated with this transport.
	 *	
	 *	@return		the name given at transport creation time.
	 */
	public String getName()
	{
		return super.getName();
	}
	
	// internal implementation
	private TibrvCmQueueTransport()
		throws TibrvException
	{
		// Only checks that Tibrv is open; no native transport is created.
		Tibrv.checkValid();
	}

	/**
	 *	Set the complete time of this transport.
	 *
	 *	@param	completeTime  complete time in seconds
	 *	                      (default is 0.0)
	 *
	 *  @exception TibrvException
	 *  			TIBCO Rendezvous API call failed,
	 *  			most likely cause is
	 *  			obsolete CM transport object.
	 */
	public void setCompleteTime(double completeTime)
		throws TibrvException
	{
		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC)_impl).cmdSetCompleteTime(completeTime);
			// The field is updated only after the native call succeeds.
			_completeTime = completeTime;
		}
	}

	/**
	 *	Get the complete time of this transport.
	 *
	 *	@return		the specified complete time.
	 */
	public double getCompleteTime()
	{
		// Read without the lock; returns the last value set through this object, or the default.
		return _completeTime;
	}

	/**
	 *	Set the task backlog limit in bytes.
	 *
	 *	@param	taskBacklogLimitInBytes		limit in bytes.
	 *
	 *  @exception TibrvException
	 *  			TIBCO Rendezvous API call failed,
	 *  			most likely cause is
	 *  			obsolete CM transport object.
	 */
	public void setTaskBacklogLimitInBytes(int taskBacklogLimitInBytes)
		throws TibrvException
	{
		// Backlog limits go only to the native call; they are not stored and have no getters.
		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC)_impl).cmdSetTaskBacklogLimitInBytes(taskBacklogLimitInBytes);
		}
	}

	/**
	 *	Set the task backlog limit in messages.
	 *
	 *	@param	taskBacklogLimitInMessages	limit in message count.
	 *
	 *  @exception TibrvException
	 *  			TIBCO Rendezvous API call failed,
	 *  			most likely cause is
	 *  			obsolete CM transport object.
	 */
	public void setTaskBacklogLimitInMessages(int taskBacklogLimitInMessages)
		throws TibrvException
	{
		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC)_impl).cmdSetTaskBacklogLimitInMessages(taskBacklogLimitInMessages);
		}
	}

	/**
	 *	Set the weight of this transport object as a worker.
	 *
	 *  @param	workerWeight	weight of the worker.
	 *  @exception TibrvException
	 *  						TIBCO Rendezvous API call failed,
	 *  						most likely cause is
	 *  						obsolete CM transport object.
	 */
	public void setWorkerWeight(int workerWeight)
		throws TibrvException
	{
		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC)_impl).cmdSetWorkerWeight(workerWeight);
			// Updated only after the native call succeeds.
			_workerWeight = workerWeight;
		}
	}

	/**
	 *	Get the weight of this transport as a worker.
	 *
	 *	@return		the specified worker weight.
	 */
	public int getWorkerWeight()
	{
		return _workerWeight;
	}

	/**
	 *	Set the number of tasks of this transport object as a worker.
	 *
	 *  @param	workerTasks	 number of tasks of this worker.
	 *  @exception TibrvException
	 *  						TIBCO Rendezvous API call failed,
	 *  						most likely cause is
	 *  						obsolete CM transport object.
	 */
	public void setWorkerTasks(int workerTasks)
		throws TibrvException
	{
		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC)_impl).cmdSetWorkerTasks(workerTasks);
			// Updated only after the native call succeeds.
			_workerTasks = workerTasks;
		}
	}

	/**
	 *	Get the number of tasks of this transport as a worker.
	 *
	 *	@return		the specified worker tasks.
	 */
	public int getWorkerTasks()
	{
		return _workerTasks;
	}

	/**
	 *	Return the number of unassigned messages of this queue transport.
	 */
	public int getUnassignedMessageCount()
		throws TibrvException
	{
		synchronized (_lock) {
			checkValid();
			// Asked of the native transport on every call, under the lock.
			return ((TibrvImplCmTPortC)_impl).cmdGetUnassignedMessageCount();
		}
	}


} /* TibrvCmQueueTransport */
