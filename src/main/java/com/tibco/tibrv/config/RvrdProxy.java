package com.tibco.tibrv.config;

/**
 * A proxy to make access to the rvrd configuration easier.
 */
public
interface RvrdProxy extends DaemonProxy {

    /**
     * Return the Router object in charge of the Router of the specified name.
     * @return Returns the Router object corresponding to
     *        the specified name or null if it couln't be found.
     */
    Router getRouter(String routerName) throws ConfigurationException;

    /**
     * May return null when no routers exist.
     */
    Router[] getRouters() throws ConfigurationException;

    /**
     * Add the router specified by routerName.
     */
    Router addRouter(String routerName)
    	throws ConfigurationException;

    /**
     * Add a router list
     * @see #addRouter(String routerName)
     */
    Router[] addRouters(String[] names)
	throws ConfigurationException;
    
    /**
     * Delete the router specified by routerName.
     */
    RvrdProxy removeRouter(String routerName)
    	throws ConfigurationException;

    /**
     * Returns the proxy so that calls can be chained.
     */
    RvrdProxy removeRouters(String[] names)
	throws ConfigurationException;

    LoggingParams getLoggingParams()
	    throws ConfigurationException;

    /**
     * Returns the proxy so that calls can be chained.
     */
    RvrdProxy setLoggingParams(boolean connections, boolean subscriptions, boolean data)
	    throws ConfigurationException;
}
