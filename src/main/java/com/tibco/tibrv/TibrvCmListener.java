package com.tibco.tibrv;

/**
 *  Class <code>TibrvCmListener</code>
 *  represents a certified message delivery listener
 *  which receives messages over a certified message transport.
 *  It allows the listener to operate in explicit confirm mode.
 *
 *  @ingroup CM
 */
public class TibrvCmListener 
	extends TibrvListener
{
	/** indicates if listener is in explicit confirm mode */
	private boolean _explicitConfirm = false;

	/**
	 *	Create a listener.
	 *
	 *	@param queue		the event queue to place the listener.
	 *	@param callback		callback to be invoked when a message arrives.
	 *	@param cmTransport	the certified message transport to listen on.
	 *	@param consumerName	the subject the listener listens to.
	 *	@param closure		application specified object
	 *						to make available to the callback
	 *						when an event occurs.
	 *
	 * 	@throws TibrvException	if parameter constraints have been violated or
	 *	                        TIBCO Rendezvous API call failed.
	 */
	public TibrvCmListener(
		TibrvQueue queue,
		TibrvMsgCallback callback,
		TibrvCmTransport cmTransport,
		String consumerName,
		Object closure)
			throws TibrvException
	{
		super(queue, callback, cmTransport, consumerName, closure, true);
	}

	/**
	 *	Dispose of the listener object.
	 *  If <code>flag</code> is <code>true</code>, the listener
	 *  is disposed of with the cleanup option.
	 */
	public void destroy(boolean flag)
	{
		// Passes 1 to destroyImpl with the cleanup option and 0 without; destroy() behaves as
		// destroy(false).
		destroyImpl(flag ? 1 : 0);
	}

	/**
	 *	Dispose of the listener object immediately.
	 */
	public void destroy()
	{
		destroyImpl(0);
	}

	/**
	 *	Turn on explicit certified message confirmation mode for this listener.
	 *  In explicit confirm mode, the listener
	 *  needs to explicitly call <code>confirmMsg()</code>
	 *  on each arriving message to confirm it.
	 *  Calling this method again has no effect.
	 *
	 *  @exception TibrvException
	 *  			TIBCO Rendezvous API call failed,
	 *  			most likely cause is
	 *  			obsolete CM transport or listener object.
	 */
	public void setExplicitConfirm() throws TibrvException
	{
		// The listener check, the transport check and the native call all run under the listener's
		// lock.
		synchronized (_lock) {
			checkValid();
			if (_explicitConfirm)
				return;

			// Assumes a TibrvCmTransport whose _impl is a TibrvImplCmTPortC; any other transport
			// or implementation throws ClassCastException.
			TibrvCmTransport tport = (TibrvCmTransport) _transport;
			TibrvImplCmTPortC jniTport = (TibrvImplCmTPortC) tport._impl;

			tport.checkValid();
			jniTport.setExplicitConfirm(this);
			// Set only after the native call succeeds, so a failed call can be retried.
			_explicitConfirm = true;
		}
	}

	/**
	 * Check if the listener is in explicit confirm mode.
	 *
	 * @return		<code>true</code> if it is in explicit confirm mode,
	 *				otherwise <code>false</code>.
	 */
	public boolean isExplicitConfirm()
	{
		synchronized (_lock) {
			return _explicitConfirm;
		}
	}

	/**
	 *	Confirm a message that is received in the callback.
	 *  This method is only useful in explicit message confirm mode.
	 *
	 *	@param	msg		the message to confirm.
	 *
	 *  @exception TibrvException
	 *  					TIBCO Rendezvous API call failed,
	 *  					most likely cause is
	 *  					an obsoleted CM transport or listener object or
	 *  					the message is not a certified message.
	 */
	public void confirmMsg(TibrvMsg msg) throws TibrvException
	{
		// Does not check that explicit confirm mode is on before making the native call.
		synchronized (_lock) {
			checkValid();

			TibrvCmTransport tport = (TibrvCmTransport) _transport;
			TibrvImplCmTPortC jniTport = (TibrvImplCmTPortC) tport._impl;

			tport.checkValid();
			jniTport.confirmMsg(this, msg);
		}
	}

} /* TibrvCmListener */
