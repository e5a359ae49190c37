/*
 * Contract for a link to the agent: connecting, tearing down, sending a message, or sending a
 * request that returns a waiter for the reply.
 */
package com.tibco.tibrv;

//------------------------------------------------------------------------------
// TibrvImplRvaConnect interface
//------------------------------------------------------------------------------
interface TibrvImplRvaConnect {
    public TibrvException connect() throws TibrvException;
    public void  destroy(boolean waitForread);
    public void  sendToRva(TibrvMsg msg) throws TibrvException;
    public TibrvImplWaiter sendRvaRequest(TibrvMsg msg)
        throws TibrvException;
}
