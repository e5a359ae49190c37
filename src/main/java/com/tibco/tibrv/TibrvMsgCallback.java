package com.tibco.tibrv;

/**
 * <p>Implements a callback that the TIB/Rendezvous API invokes to process a TIB/Rendezvous 
 * message.</p>
 */
public interface TibrvMsgCallback
{
	/**
    * This interface defines the callback that the TIB/Rendezvous library invokes when a 
    * TIB/Rendezvous message
    * is received for a listener.
    *
    * @param listener The receiving listener.
    * @param msg      The message.
    */
    void onMsg(
        TibrvListener listener, 
        TibrvMsg msg);
}
