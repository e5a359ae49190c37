/*
 * Wraps an existing TibrvRvdTransport in a native TibrvImplCmTPortC object and keeps the
 * construction options in fields so the getters can return them later. Every public constructor
 * passes its arguments to _create, which checks the library and the transport, builds the native
 * object, records the options, marks this object valid and registers it. Most operations share one
 * pattern: throw IllegalStateException when this object is a TibrvCmQueueTransport, check the
 * arguments, then call checkValid and the native object while holding _lock. Some operations copy
 * _impl under the lock and make the native call after releasing it.
 */
package com.tibco.tibrv;

public class TibrvCmTransport extends TibrvTransport {
	/**
	 * Starting value of _defaultTimeLimit; getDefaultTimeLimit returns it until a call to
	 * setDefaultTimeLimit succeeds.
	 */
	public static final double DEFAULT_TIME_LIMIT = 0.0;

	/**
	 * Wrapped transport, null until _create runs; checkValid throws INVALID_TRANSPORT while it is
	 * null and also requires the wrapped transport itself to be valid.
	 */
	protected TibrvTransport _tport = null;
	protected String _cmName = null;
	private String _relayAgent = null;
	private String _ledgerName = null;
	private boolean _syncLedger = false;
	private boolean _requestOld = false;
	private double _defaultTimeLimit = TibrvCmTransport.DEFAULT_TIME_LIMIT;

	/**
	 * Message for the IllegalStateException that methods throw when the runtime class is
	 * TibrvCmQueueTransport.
	 */
	private static final String ERR_CMD = "Not permitted for Distributed CM transport";

	/**
	 * Same as the full constructor with no name, no ledger, no relay agent, and requestOld and
	 * syncLedger both false.
	 */
	public TibrvCmTransport(TibrvRvdTransport tport) throws TibrvException {
		_create(tport, null, false, null, false, null);
	}

	public TibrvCmTransport(TibrvRvdTransport tport, String cmName,
			boolean requestOld) throws TibrvException {
		_create(tport, cmName, requestOld, null, false, null);
	}

	public TibrvCmTransport(TibrvRvdTransport tport, String cmName,
			boolean requestOld, String ledgerName, boolean syncLedger)
			throws TibrvException {
		_create(tport, cmName, requestOld, ledgerName, syncLedger, null);
	}

	public TibrvCmTransport(TibrvRvdTransport tport, String cmName,
			boolean requestOld, String ledgerName, boolean syncLedger,
			String relayAgent) throws TibrvException {
		_create(tport, cmName, requestOld, ledgerName, syncLedger, relayAgent);
	}

	/**
	 * Checks run in this order: null transport, library validity, transport validity, a null
	 * library implementation, and a non-native implementation. The fields are set only after
	 * createCM returns, so if createCM throws, _valid stays false and register is never called.
	 */
	private void _create(TibrvRvdTransport tport, String name, boolean reqOld,
			String ledgerName, boolean syncLedger, String relayAgent)
			throws TibrvException {
		if (tport == null)
			throw new IllegalArgumentException("transport is null");

		// The library implementation is read before Tibrv.checkValid runs and is tested for null
		// only after both validity checks.
		TibrvImpl impl = Tibrv._impl;
		Tibrv.checkValid();
		tport.checkValid();
		if (impl == null)
			throw new TibrvException(TibrvStatus.NOT_INITIALIZED);
		if (!Tibrv.isNativeImpl())
			throw new TibrvException("Must use native implementation",
					TibrvStatus.NOT_PERMITTED, Tibrv.getLoadLibException());
		_impl = new TibrvImplCmTPortC();
		((TibrvImplCmTPortC) _impl).createCM(this, new Object[] { tport,
				name, new Boolean(reqOld), ledgerName,
				new Boolean(syncLedger), relayAgent });
		_tport = tport;
		_cmName = name;
		_relayAgent = relayAgent;
		_ledgerName = ledgerName;
		_syncLedger = syncLedger;
		_requestOld = reqOld;
		// _valid is set before register, so the object is already marked valid when the library
		// implementation receives it.
		_valid = true;
		impl.register(this);
	}

	public boolean isValid() {
		return _valid;
	}

	public void destroy() {
		destroyImpl();
	}

	/**
	 * Under _lock, the native object is moved from _impl to _destroyImpl, _impl is cleared and
	 * _valid becomes false. The native destroy and the cleanup of dependents then run after the
	 * lock is released. If this transport or the library is no longer valid, the check throws, the
	 * exception is swallowed, and the call does nothing.
	 */
	public void destroyEx() {
		try {
			TibrvImplCmTPortC destroyImpl = null;
			TibrvImpl impl = null;
			boolean valid = false;

			synchronized (_lock) {
				impl = Tibrv._impl;
				Tibrv.checkValid();
				checkValid();
				_destroying = true;
				destroyImpl = (TibrvImplCmTPortC) _impl;
				_destroyImpl = destroyImpl;
				_impl = null;
				valid = true;
				_valid = false;
			}

			if (valid) {
				destroyImpl.destroyEx();
				if (impl != null) {
					// Objects that depend on this transport are destroyed before the transport is
					// unregistered.
					impl.destroyTransportDependents(this);
					impl.unregister(this);
				}

				_destroyImpl = null;
			}

			_destroying = false;
		} catch (TibrvException t) {
		}
	}

	/**
	 * TibrvCmQueueTransport instances may not send. Other instances use the inherited send
	 * unchanged. sendRequest, sendReply and createInbox below follow the same rule.
	 */
	public void send(TibrvMsg msg) throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		super.send(msg);
	}

	public TibrvMsg sendRequest(TibrvMsg msg, double timeLimit)
			throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		return super.sendRequest(msg, timeLimit);
	}

	public void sendReply(TibrvMsg request, TibrvMsg reply)
			throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		super.sendReply(request, reply);
	}

	public String createInbox() throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		return super.createInbox();
	}

	/**
	 * The cast succeeds for objects built by the public constructors, because _create accepts only
	 * a TibrvRvdTransport.
	 */
	public TibrvRvdTransport getTransport() {
		return (TibrvRvdTransport) _tport;
	}

	public String getName() {
		return _cmName;
	}

	public String getRelayAgent() {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		return _relayAgent;
	}

	public String getLedgerName() {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		return _ledgerName;
	}

	public boolean getSyncLedger() {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		return _syncLedger;
	}

	public boolean getRequestOld() {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		return _requestOld;
	}

	/**
	 * A null name throws IllegalArgumentException before validity is checked; the native call runs
	 * while _lock is held.
	 */
	public void allowListener(String allowedName) throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		if (allowedName == null)
			throw new IllegalArgumentException("Null parameter");

		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC) _impl).allowListener(allowedName);
		}
	}

	public void disallowListener(String allowedName) throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		if (allowedName == null)
			throw new IllegalArgumentException("Null parameter");

		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC) _impl).disallowListener(allowedName);
		}
	}

	/**
	 * Both names must be non-null; removeListener below applies the same checks.
	 */
	public void addListener(String dsName, String name) throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		if (dsName == null || name == null)
			throw new IllegalArgumentException("Null parameter");

		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC) _impl).addListener(dsName, name);
		}
	}

	public void removeListener(String dsName, String name)
			throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		if (dsName == null || name == null)
			throw new IllegalArgumentException("Null parameter");

		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC) _impl).removeListener(dsName, name);
		}
	}

	public void removeSendState(String name) throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		if (name == null)
			throw new IllegalArgumentException("Null parameter");

		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC) _impl).removeSendState(name);
		}
	}

	/**
	 * A negative seqno is rejected and zero is accepted; the source name must not be null.
	 */
	public void expireMessages(String src, long seqno) throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		if (src == null)
			throw new IllegalArgumentException("Null parameter");
		if (seqno < 0)
			throw new IllegalArgumentException();

		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC) _impl).expireMessages(src, seqno);
		}
	}

	/**
	 * Only the read of _impl happens under _lock; the native sync runs without holding it.
	 */
	public void syncLedger() throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);

		TibrvImplCmTPortC impl;
		synchronized (_lock) {
			checkValid();
			impl = (TibrvImplCmTPortC) _impl;
		}
		impl.syncLedger();
	}

	public void connectToRelayAgent() throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		// Throws NOT_PERMITTED when no relay agent was given at construction, and this is checked
		// before validity. Only the six-argument constructor can set _relayAgent.
		if (_relayAgent == null)
			throw new TibrvException("Relay Agent not specified",
					TibrvStatus.NOT_PERMITTED);

		TibrvImplCmTPortC impl;
		synchronized (_lock) {
			checkValid();
			impl = (TibrvImplCmTPortC) _impl;
		}
		impl.connectToRelayAgent();
	}

	public void disconnectFromRelayAgent() throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		if (_relayAgent == null)
			throw new TibrvException("Relay Agent not specified",
					TibrvStatus.NOT_PERMITTED);

		TibrvImplCmTPortC impl;
		synchronized (_lock) {
			checkValid();
			impl = (TibrvImplCmTPortC) _impl;
		}
		impl.disconnectFromRelayAgent();
	}

	public double getDefaultTimeLimit() {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		return _defaultTimeLimit;
	}

	public void setDefaultTimeLimit(double value) throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		// Zero is accepted and negative values are rejected. The cached field changes only after
		// the native call returns, so a failed native call leaves the old value.
		if (value < 0.0)
			throw new IllegalArgumentException("negative time value");

		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC) _impl).setDefaultTimeLimit(value);
			_defaultTimeLimit = value;
		}
	}

	/**
	 * The callback and the data-source name must be non-null, while the closure may be null; the
	 * native review runs after _lock is released.
	 */
	public void reviewLedger(TibrvCmReviewCallback callback, String dsName,
			Object closure) throws TibrvException {
		if (this instanceof TibrvCmQueueTransport)
			throw new IllegalStateException(ERR_CMD);
		if (callback == null || dsName == null)
			throw new IllegalArgumentException("Null parameter");

		TibrvImplCmTPortC impl;
		synchronized (_lock) {
			checkValid();
			impl = (TibrvImplCmTPortC) _impl;
		}
		impl.reviewLedger(callback, dsName, closure);
	}

	/**
	 * Unlike the other operations, this one has no TibrvCmQueueTransport check and no argument
	 * check.
	 */
	public void setPublisherInactivityDiscardInterval(int interval)
			throws TibrvException {
		synchronized (_lock) {
			checkValid();
			((TibrvImplCmTPortC) _impl)
					.setPublisherInactivityDiscardInterval(interval);
		}
	}

	/**
	 * Decodes the data bytes with the message string encoding and falls back to the platform
	 * default charset if that throws TibrvException. Returns the callback's result, or true when
	 * the callback is null.
	 */
	private boolean invokeReview(Object o, byte[] data, TibrvMsg msg,
			Object closure) {
		TibrvCmReviewCallback callback = (TibrvCmReviewCallback) o;
		String dsName = "";
		boolean cancel = true;

		try {
			dsName = TibrvImplMsgBuffer.stringFromBytes(data, 0, data.length,
					TibrvMsg.getStringEncoding());
		} catch (TibrvException t) {
			dsName = new String(data);
		}

		if (callback != null)
			cancel = callback.onLedgerMsg(this, dsName, msg, closure);

		return cancel;
	}

	protected TibrvTransport getDependTport() {
		return _tport;
	}

	/**
	 * Leaves _tport null, so checkValid throws INVALID_TRANSPORT until _tport is assigned.
	 */
	TibrvCmTransport() throws TibrvException {
		Tibrv.checkValid();
	}

	protected void checkValid() throws TibrvException {
		super.checkValid();
		if (_tport == null)
			throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
		_tport.checkValid();
	}
}
