package com.tibco.tibrv;

/** 
 * TIB/Rendezvous transport is an encapsulation of transport parameters that 
 * clients can use to send messages and requests, send replies and create 
 * inbox subjects.
 */
abstract public class TibrvTransport
{
	/* Sending interface */

	/**
	 * Send a message on the transport.
	 *
	 * @param message the message to be sent.
	 * @throws TibrvException tibrvStatus will be set if the transport is 
	 * 		not valid or send failed.
	 * @throws IllegalArgumentException message must not be null.
	 */
	public void send(TibrvMsg message) throws TibrvException
	{
		if (message == null)
		{
			throw new IllegalArgumentException("Null parameter");
		}

		TibrvImplTPort impl;
		// Every sender follows the same pattern: validate and capture _impl under _lock, then call
		// outside it. A destroy that clears _impl afterwards does not affect the captured
		// reference.
		synchronized (_lock)
		{
			checkValid();
			impl = _impl;
		}
		impl.send(message);
	}

	/**
	 * Send a request on the transport and wait for the reply.
	 *
	 * @param message the request message to be sent.
	 * @param timeout the number of seconds to wait for a reply. The value 
	 * 		-1.0 causes the method to wait forever for the reply. Other 
	 * 		negative values are rejected.
	 * @return the reply message.
	 * @throws TibrvException tibrvStatus will be set if the transport is 
	 * 		not valid or send failed.
	 * @throws IllegalArgumentException message must not be null.
	 */
	public TibrvMsg sendRequest(TibrvMsg message, double timeout)
		throws TibrvException
	{
		if (message == null)
		{
			throw new IllegalArgumentException("Null parameter");
		}
		// Only -1.0 (wait forever) and values of 0.0 or more are accepted. For example, -2.0 is
		// rejected.
		if ((timeout < 0.0) && (timeout != -1.0))
		{
			throw new IllegalArgumentException("Invalid timeout");
		}

		TibrvImplTPort impl;
		synchronized (_lock)
		{
			checkValid();
			impl = _impl;
		}
		return impl.sendRequest(message, timeout);
	}

	/**
	 * Send a reply on the transport.
	 *
	 * @param message the reply message to be sent.
	 * @param request the original request message being replied to.
	 * @throws TibrvException tibrvStatus will be set if the transport is 
	 * 		not valid or send failed.
	 * @throws IllegalArgumentException message and request must not be null.
	 */
	public void sendReply(TibrvMsg message, TibrvMsg reply)
		throws TibrvException
	{
		// Both messages must be non-null. They are passed to the implementation in the same order.
		if (message == null || reply == null)
		{
			throw new IllegalArgumentException("Null parameter");
		}

		TibrvImplTPort impl;
		synchronized (_lock)
		{
			checkValid();
			impl = _impl;
		}
		impl.sendReply(message, reply);
	}

	/**
	 * Set transport description string.
	 * 
	 * @param desc description string (or null for no description)
	 */
	public void setDescription(String desc) throws TibrvException
	{
		// Null is stored as "", so getDescription() never returns null. Setting the same text
		// again skips the implementation call.
		String description = desc == null ? "" : desc;
		TibrvImplTPort impl;
		// Only if the description is really new
		if (description.equals(_description) == false)
		{
			_description = description;
			synchronized (_lock)
			{
				checkValid();
				impl = _impl;
			}
			impl.setDescription(_description);
		}
	}

	/**
	 * Get transport description string.
	 *
	 * @return the description string previously set or an empty string
	 */
	public String getDescription()
	{
		return _description;
	}

	// ----------------------------------------------------------------------
	// Common utilities

	/**
	 * Generate a new inbox subject name.
	 *
	 * @return the new inbox subject name.
	 * @throws TibrvException tibrvStatus will be set if the transport is 
	 * 		not valid or inbox creation failed.
	 */
	public String createInbox() throws TibrvException
	{
		TibrvImplTPort impl;
		synchronized (_lock)
		{
			checkValid();
			impl = _impl;
		}
		return impl.createInbox();
	}

	/**
	 * Return if transport is valid.
	 * 
	 * @return TRUE if the transport is valid.
	 */
	public boolean isValid()
	{
		// A transport is valid only with both the flag set and an implementation present.
		return _valid && _impl != null;
	}

	/**
	 * Destroy the transport.
	 */
	public abstract void destroy();

	/* Destroy only the implementation object */
	protected void destroyImpl()
	{
		try
		{
			TibrvImpl tibrvImpl;
			TibrvImplTPort impl = null;
			boolean proceed;
			synchronized (_lock)
			{
				tibrvImpl = Tibrv._impl;
				// Tibrv and this transport must both be valid. A repeated destroy throws
				// INVALID_TRANSPORT here and the catch makes it a no-op.
				Tibrv.checkValid();
				checkValid();

				// Set destroying flag and keep the reference to the 
				// implementation while _impl is cleared
				_destroying = true;
				impl = _impl;
				_destroyImpl = impl;
				// From here on, send, createInbox and the other callers fail with
				// INVALID_TRANSPORT. _destroyImpl still exposes the implementation being torn
				// down.
				_impl = null;
				_valid = false;

				proceed = true;
			}

			if (proceed)
			{
				// Destroy the transport
				impl.destroy();
				if (tibrvImpl != null)
				{
					// Dependents are destroyed after the transport's own implementation and before
					// this transport leaves the registry.
					tibrvImpl.destroyTransportDependents(this);
					tibrvImpl.unregister(this);
				}
				_destroyImpl = null;
			}
			_destroying = false;
		}
		catch (TibrvException exc)
		{
		}
	}

	/* Build an advisory message; returns null if it could not be built. */
	static TibrvMsg buildAdvisory(
		String advClass, String source, String name, String desc)
	{
		TibrvMsg msg = new TibrvMsg();

		// The subject is "_RV." + advClass + "." + source + "." + name. For example, INFO, SYSTEM
		// and TEST give "_RV.INFO.SYSTEM.TEST".
		try
		{
			// Populate send subject
			msg.setSendSubject(
				new StringBuffer()
					.append("_RV.").append(advClass).append(".")
					.append(source).append(".")
					.append(name)
					.toString());

			// Populate other fields
			msg.add("ADV_CLASS", advClass);
			msg.add("ADV_SOURCE", source);
			msg.add("ADV_NAME", name);
			// ADV_DESC is added only when a description is given.
			if (desc != null)
			{
				msg.add("ADV_DESC", desc);
			}
		}
		catch (com.tibco.tibrv.TibrvException exc)
		{
			// Any failure while building the message yields null, so callers must test the result.
			return null;
		}

		return msg;
	}

	// ----------------------------------------------------------------------
	// Package level members

	/* Bridge to Tibrv-domain implementation object */
	/* package */ TibrvImplTPort _impl = null;

	/* Lock for this object */
	/* package */ Object _lock = new Object();

	/* Validity flag */
	/* package */ boolean _valid = false;
	/* Destroying flag */
	/* package */ boolean _destroying = false;

	/* Implementation being destroyed, kept while _impl is already null */
	/* package */ TibrvImplTPort _destroyImpl = null;

	/* Description string */
	/* package */ String _description = "";

	// ------------------------------------------------------------------------
	// Protected methods

	// Protected constructor prevents direct object creation
	protected TibrvTransport() throws TibrvException
	{
		// Every subclass constructor fails here if Tibrv is not open, before its own init runs.
		Tibrv.checkValid();
	}

	/* Transport this one depends on; none by default */
	protected TibrvTransport getDependTport()
	{
		// Subclasses that depend on another transport override this.
		return null;
	}

	/* Called by all object methods to enforce explicit destruction */
	protected void checkValid()
		throws TibrvException
	{
		if (_valid == false || _impl == null)
		{
			throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
		}
	}

	/* Like checkValid(), but also fails while the transport is being destroyed */
	protected void checkValidOrDestroying()
		throws TibrvException
	{
		// This is stricter than checkValid(): it also fails while destroyImpl() is running.
		if ((_valid == false) || _destroying || (_impl == null))
		{
			throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
		}
	}
}
