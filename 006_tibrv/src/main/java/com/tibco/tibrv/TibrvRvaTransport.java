package com.tibco.tibrv;

/**<p>Subclass of TibrvNetTransport for RVA connections.</p>
 */

public class TibrvRvaTransport extends TibrvNetTransport
{
    /**<p>Protected constructor</p>
     */
    protected TibrvRvaTransport() throws TibrvException
    {
    }
    
    // nothing to release
    public void destroy()
    {
    }

}
