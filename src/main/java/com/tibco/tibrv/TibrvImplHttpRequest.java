package com.tibco.tibrv;

/**
 * One request to the agent over the HTTP tunnel, waited on by its sender
 * until the requesting thread has its reply.
 */
final class TibrvImplHttpRequest
{
    TibrvMsg  requestMsg;
    TibrvMsg  replyMsg  = null;
    boolean   ready     = false;
    /**
     * Starts as HTTP_REPLY_TIMEOUT, so a request that is never served reads as timed out.
     */
    int       error     = TibrvImplRvaHttp.HTTP_REPLY_TIMEOUT;
    Exception exception = null;

    TibrvImplHttpRequest(TibrvMsg request)
    {
        requestMsg = request;
    }
}
