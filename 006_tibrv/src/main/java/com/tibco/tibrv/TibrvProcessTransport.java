/*
 * A transport for use within one process, kept as one shared static instance that refuses to be
 * destroyed.
 */
package com.tibco.tibrv;

/**
 * <p>The intra-process transport. It cannot be destroyed.</p>
 */
public class TibrvProcessTransport extends TibrvTransport
{
    static TibrvProcessTransport instance = new TibrvProcessTransport();
    
    static TibrvProcessTransport getProcessTransport()
    {
        return instance;
    }
    
    TibrvProcessTransport()
    {
        // Set directly, with no native create call.
        this.id = 10;
    }
    
    public void destroy()
    {
        // Always throws.
        throw new IllegalStateException("Cannot destroy process transport");
    }
    
    public String toString()
    {
        return "TibrvProcessTransport";
    }
}
