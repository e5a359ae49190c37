package com.tibco.tibrv;

/**
 * A listener that receives certified messages through a
 * <code>TibrvCmTransport</code>.
 *
 * @see TibrvCmTransport
 * @see TibrvMsg
 * @see TibrvMsgCallback
 *
 */
public class TibrvCmListener extends TibrvListener
{
    /*---------------------------------------------------------------------
    * Private members
    *--------------------------------------------------------------------*/
    private boolean        _explicitConfirm = false;

    /*---------------------------------------------------------------------
    * Public methods
    *--------------------------------------------------------------------*/
    /**
     * Creates a listener for a particular subject on a certified
     * messaging transport.
     *
     * @param queue The queue on which message events are dispatched.
     * @param callback The notification callback for messages received.
     * @param transport The CM transport with which this listener is associated.
     * @param subject The subject on which messages are listened for.
     * @param closure A user-defined object passed to the callback whenever it is invoked.
     *
     * @throws TibrvException The listener could not be created.
     *
     * @see TibrvMsgCallback
     * @see TibrvCmTransport
     *
     */
    public TibrvCmListener(TibrvQueue queue, TibrvMsgCallback callback, 
                            TibrvCmTransport transport, String subject, Object closure)
        throws TibrvException
    {
        // The listener is built through the base class with the CM transport given as its
        // transport; the casts in the methods below rely on that.
        super(queue, callback, transport, subject, closure);
    }

    /**
     * Destroy the listener, passing the given flag on to the
     * underlying destroy operation.
     *
     * @param now flag handed to the underlying destroy operation
     *
     */
    public void destroy(boolean now)
    {
        // true is passed on as 1 and false as 0, so destroy(false) does the same as destroy().
        destroyImpl(now ? 1 : 0);
    }

    /**
     * Destroy the listener.
     *
     */
    public void destroy()
    {
        destroyImpl(0);
    }

    /**
     * Switch this listener to explicit confirmation of certified messages.
     *
     * <p> Calling this method again once explicit confirmation is set
     * has no effect.
     *
     * @throws TibrvException The listener or its transport is invalid
     *
     * @see #confirmMsg
     *
     */
    public void setExplicitConfirm()
        throws TibrvException
    {
        // The validity checks, the native call and the flag update all run under _lock. The flag
        // is set only after the native call returns, so if that call throws, the listener stays in
        // implicit mode and a later call tries again.
        synchronized (_lock) {
            checkValid();
            if (!_explicitConfirm) {
                TibrvCmTransport transport = (TibrvCmTransport)_transport;
                TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)transport._impl;
                // The listener is checked first, then its transport; either check throws before
                // any native call is made.
                transport.checkValid();
                implObj.setExplicitConfirm(this);
                _explicitConfirm = true;
            }
        }
    }

    /**
     * Returns whether the listener uses explicit confirmations.
     *
     */
    public boolean isExplicitConfirm()
    {
        // Read under _lock so that a value set by setExplicitConfirm on another thread is seen.
        synchronized (_lock) {
            return _explicitConfirm;
        }
    }

    /**
     * Confirm delivery of a certified message.
     *
     * @param msg The received message to be confirmed.
     *
     * @throws TibrvException The listener or its transport is invalid,
     * or the confirmation failed.
     *
     * @see #setExplicitConfirm
     *
     */
    public void confirmMsg(TibrvMsg msg)
        throws TibrvException
    {
        // Holds _lock across both checks and the native confirm, in the same order as
        // setExplicitConfirm.
        synchronized (_lock) {
            checkValid();
            TibrvCmTransport transport = (TibrvCmTransport)_transport;
            TibrvImplCmTPortC implObj = (TibrvImplCmTPortC)transport._impl;
            transport.checkValid();
            implObj.confirmMsg(this, msg);
        }
    }
}
