package com.tibco.tibrv;

/**
 * This is an interface to implement an error callback.
 */
public interface TibrvErrorCallback
{
    /**
     * Error callback handling method.
     */
    public void onError(Object closure, int status, String subject, Throwable exs);
}
