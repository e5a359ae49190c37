/*
 * Runs a daemon thread that serves a first-in, first-out list of HTTP tunnel requests. postRequest
 * appends a request and wakes the thread; run takes the oldest one under the thread's lock,
 * executes it through the TibrvImplRvaHttp and publishes the reply or exception on the request's
 * own monitor.
 */
package com.tibco.tibrv;

import java.util.Vector;

/**
 * Sends the posted requests to the agent over the HTTP tunnel, one at a
 * time and in order, and hands each its reply.
 */
final class TibrvImplHttpReqThread extends Thread
{
    private TibrvImplRvaHttp _rva;
    private Vector           _requests = new Vector();
    volatile boolean         valid = true;

    TibrvImplHttpReqThread(TibrvImplRvaHttp rva)
    {
        super("TibrvImplHttpReqThread");
        _rva = rva;
        setDaemon(true);
        // The thread starts from the constructor; setDaemon must come first, as Thread refuses it
        // once started.
        start();
    }

    synchronized void postRequest(TibrvImplHttpRequest request)
    {
        _requests.addElement(request);
        notifyAll();
    }

    public void run()
    {
        while (valid) {
            TibrvImplHttpRequest request;
            synchronized (this) {
                while (valid && _requests.isEmpty()) {
                    try { wait(); }
                    catch (InterruptedException e) { return; }
                }
                // Once valid is false the loop ends, and requests still queued keep ready false
                // and their initial timeout error.
                if (!valid)
                    return;
                request = (TibrvImplHttpRequest) _requests.elementAt(0);
                _requests.removeElementAt(0);
            }
            TibrvMsg reply = null;
            Exception exception = null;
            // Runs outside this lock, so postRequest is not blocked for the length of an HTTP
            // exchange.
            try {
                reply = _rva.executeHttpRequest(request.requestMsg);
            }
            catch (Exception e) {
                exception = e;
            }
            synchronized (request) {
                request.replyMsg = reply;
                request.exception = exception;
                request.error = (exception == null) ? TibrvImplRvaHttp.HTTP_REPLY_OK
                                                    : TibrvImplRvaHttp.HTTP_REPLY_EXCEPTION;
                // ready is set last, inside the request's monitor, and notifyAll wakes the sender
                // waiting on it.
                request.ready = true;
                request.notifyAll();
            }
        }
    }
}
