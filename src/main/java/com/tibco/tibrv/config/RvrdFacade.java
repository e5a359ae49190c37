package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;
import com.tibco.tibrv.config.internal.RegexpWrapper;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Facade over the rvrd part of the daemon configuration. Each call submits a named request through
 * the parent's requestHandler and reads the returned page, so nothing is cached between calls.
 */
final
class RvrdFacade extends Debuggable {

    DaemonFacade parent;

    RvrdFacade(DaemonFacade parent) {
	super();
	this.parent = parent;
    }

    /**
     * Return the Router object in charge of the Router of the specified name.
     * @return Returns the Router object corresponding to
     *        the specified name or null if it couln't be found.
     */
    Router getRouter(String routerName) throws ConfigurationException {
	// Refetches the whole router list on every lookup, so the result reflects the daemon at the
	// time of the call. A null list counts as zero routers.
	Router[] routers = fetchRouters();
	Router rv = null;
	int i, n = routers != null ? routers.length : 0;
	for (i=0; i<n; i++) {
	    // Matching is exact and case-sensitive, and the first router with that name wins.
	    if (routers[i].getName().equals(routerName)) {
		rv = routers[i];
		break;
	    }
	}
	return rv;
    }

    /**
     * Returns null, not an empty array, when the daemon reports no routers.
     */
    Router[] getRouters() throws ConfigurationException {
	return fetchRouters();
    }

    /**
     * Add the router specified by routerName.
     */
    Router addRouter(String routerName)
    	throws ConfigurationException {
	// Only the facade and the name are passed here. The interface counts that fetchRouters
	// supplies are not set on this path.
	Router retVal = new Router(this, routerName);
	return retVal;
    }

    /**
     * Add a router list
     * @see #addRouter(String routerName)
     */
    Router[] addRouters(String[] names)
	throws ConfigurationException {
	// An empty names array yields an empty result, with one Router per name in input order.
	Router[] retVal = new Router[names.length];
	int i, n = names.length;
	for (i=0; i<n; i++) {
	    retVal[i] = new Router(this, names[i]);
	}
	return retVal;
    }
    
    /**
     * Delete the router specified by routerName.
     */
    void removeRouter(String routerName)
    	throws ConfigurationException {
	deleteRouter(routerName);
    }

    void removeRouters(String[] names)
	throws ConfigurationException {
	deleteRouters(names);
    }

    /*
     * REQUEST AND RESPONSE PROCESSING
     */

    /**
     * Do a request that reads the routers configuration, but does not change it.
     * Then parse the list of routers.
     * @return the routers, or null if there are none.
     */
    private Router[] fetchRouters()
	throws ConfigurationException {
	try {
	    Router[] retVal = null;
	    int i, n = 0;
	    Router current;
	    Map[] tokens = null;
	    String routerName = null;
	    int localNetworkInterfaceCount = 0, neighborInterfaceCount = 0;
	    PageParser pp;

	    // do the request and begin parsing
	    pp = parent.requestHandler.submitRequest("Routers Configuration", null);
	    // The parser has to be advanced to the first pattern before tokens can be read.
	    pp.nextPattern();
	    tokens = pp.retrieveAllTokens();

	    // No routers gives null rather than an empty array, so every caller must null-check.
	    if (tokens == null || tokens.length <= 0) {
		// no routers
		return null;
	    }

	    retVal = new Router[tokens.length];

	    n = tokens.length;
	    for (i=0; i<n; i++) {
		try {
		    routerName = (String) tokens[i].get("routerName");
		    localNetworkInterfaceCount = Integer.parseInt((String) tokens[i].get("localNetworkInterfaceCount"));
		    neighborInterfaceCount = Integer.parseInt((String) tokens[i].get("neighborInterfaceCount"));
		} catch (NumberFormatException e) {}
		current = new Router(this, routerName, localNetworkInterfaceCount, neighborInterfaceCount);
		retVal[i] = current;
	    }

	    return retVal;
	} catch (ConfigurationException e) {
	    // Logs the failure, then rethrows the same exception so callers still see it.
	    debug(e);
	    throw e;
	}
    }

    /**
     * Delete a single router.
     */
    private void deleteRouter(String routerName)
	throws ConfigurationException {
	String[] list = new String[1];
	list[0] = routerName;
	// A single delete goes through the batch path, so both use one "Remove Selected Routers"
	// request.
	deleteRouters(list);
    }

    /**
     * Delete the routers specified by the list.
     */
    private void deleteRouters(String[] names)
	throws ConfigurationException {
	int i, n;
	LinkedList names_list = new LinkedList();
	Map parameters = new HashMap();

	n = names.length;
	// The names are copied into a list because the "remove" parameter carries a list, not an
	// array.
	for (i=0; i<n; i++) names_list.add(names[i]);
	parameters.put("remove", names_list);

	try {
	    DaemonFacade.checkForErrors(parent.requestHandler.submitRequest("Remove Selected Routers", parameters));
	} catch (ConfigurationException e) {
	    debug(e);
	    throw e;
	}
    }

    public LoggingParams getLoggingParams()
	    throws ConfigurationException {
	Map tokens = null;
	PageParser pp;
	boolean conns = false, subs = false, data = false;

	// do the request and begin parsing
	pp = parent.requestHandler.submitRequest("Daemon Parameters", null);
	// The first pattern on the page is skipped. The logging flags come from the second, so these
	// two calls must stay in this order.
	pp.nextPattern();
	pp.nextPattern();
	tokens = pp.retrieveNextTokens();

	if (tokens != null) {
	    // Only the exact value "checked" turns a flag on. A missing token or a null map leaves
	    // every flag false.
	    if ("checked".equals((String) tokens.get("connections"))) conns = true;
	    if ("checked".equals((String) tokens.get("subjectInterest"))) subs = true;
	    if ("checked".equals((String) tokens.get("subjectData"))) data = true;
	}

	return new LoggingParams(conns, subs, data);
    }

    void setLoggingParams(boolean connections, boolean subscriptions, boolean data)
	    throws ConfigurationException {
	Map parameters = new HashMap();

	// Flags that are off are left out rather than sent as "no", so an absent key means disabled.
	if (connections) parameters.put("conns", "yes");
	if (subscriptions) parameters.put("subs", "yes");
	if (data) parameters.put("data", "yes");

	DaemonFacade.checkForErrors(parent.requestHandler.submitRequest("Set Logging", parameters));
    }

    /*
     * XML OUTPUT STUFF
     */

    private String subjectXmlEncoding( String subject ) {
        // escape '>' as '&gt;'
    	subject = RegexpWrapper.replaceAll( subject, ">", "&gt;"  );
    	return subject;
    }

    private void printXmlState(PrintWriter out)
	    throws ConfigurationException {
	// State output is always this fixed empty element.
	out.print("<rvcache />");
    }

    private void printXmlConfiguration(PrintWriter out)
	    throws ConfigurationException {
	StringBuffer buf = new StringBuffer();
	buf.append("<rvrd-parameters>");

	// logging parameters
	LoggingParams lp = getLoggingParams();
	buf.append("<logging connections=\"").append(lp.connections() ? "yes" : "no")
		.append("\" subject-interest=\"").append(lp.subjectInterest() ? "yes" : "no")
		.append("\" subject-data=\"").append(lp.subjectData() ? "yes" : "no").append("\" />");

	// list of routers with their configurations inside
	int i, n = 0;
	Router[] routers = getRouters();
	n = routers != null ? routers.length : 0;
	for (i=0; i<n; i++) {
	    buf.append(routers[i].toXml());
	}

	buf.append("</rvrd-parameters>");
	// The whole document is built first. If any fetch throws, nothing at all is written to out.
	out.print(buf);
    }

    void printXml(PrintWriter out, boolean printConfiguration)
	   throws ConfigurationException {
	if (printConfiguration)
	    printXmlConfiguration(out);
	else
	    printXmlState(out);
    }

}
