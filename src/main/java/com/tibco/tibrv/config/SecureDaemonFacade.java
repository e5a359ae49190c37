package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;
import com.tibco.tibrv.config.internal.RegexpWrapper;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Facade over the secure daemon configuration. Every getter issues a fresh request and parses the
 * page. Every setter submits a request and checks the reply for errors.
 */
final
class SecureDaemonFacade extends Debuggable {

    DaemonFacade parent;

    SecureDaemonFacade(DaemonFacade parent) {
	super();
	this.parent = parent;
    }

    NetworkServicePair getDefaultNetworkAndService()
	    throws ConfigurationException {
	NetworkServicePair retVal = null;
	Map tokens = null;
	PageParser pp;

	// do the request and begin parsing
	pp = parent.requestHandler.submitRequest("Default Network And Service", null);
	pp.nextPattern();
	tokens = pp.retrieveNextTokens();

	// validate, create the object and return it
	// if tokens is null, then we have no default network and service
	if (tokens != null && tokens.size() == 2) {
	    // default network and service pair seems to be valid
	    try {
		// A default exists only when exactly two tokens come back. Any other count returns null.
		String _service = (String) tokens.get("service");
		// An empty or missing service maps to -1, meaning no port. For example "" gives -1 and
		// "1234" gives 1234.
		int _port = (_service == null || _service.length() == 0) ? -1 : Integer.parseInt(_service);
		retVal = new NetworkServicePair((String) tokens.get("network"), _port);
	    } catch (NumberFormatException e) {
		// A non-numeric service is treated as a malformed reply, not as "no port".
		throw new FatalConfigurationException("The answer from the component is not valid.");
	    }
	}

	return retVal;
    }

    NetworkServicePair[] getNetworksAndServices()
	    throws ConfigurationException {
	List rv = new LinkedList();
	Map tokens;
	PageParser pp;

	// do the request and begin parsing
	pp = parent.requestHandler.submitRequest("Authorized Network And Service Pairs", null);
	pp.nextPattern();

	// for each network and service pair found: add to rv
	tokens = null;
	// Reads pairs until the parser runs out. No pairs gives an empty array, never null.
	while ((tokens = pp.retrieveNextTokens()) != null) {
	    try {
		NetworkServicePair nsp = null;
		// Same rule as the default pair: an empty or missing service becomes port -1.
		int _port = (tokens.get("service") == null || ((String) tokens.get("service")).length() == 0) ? -1 : Integer.parseInt((String) tokens.get("service"));
		nsp = new NetworkServicePair((String) tokens.get("network"), _port);
		rv.add(nsp);
	    } catch (NumberFormatException e) {
		throw new FatalConfigurationException("The answer from the component is not valid.");
	    }
	}

	return (NetworkServicePair[]) rv.toArray(new NetworkServicePair[0]);
    }

    String[] getSend()
	    throws ConfigurationException {
	List rv = new LinkedList();
	Map tokens;
	PageParser pp;

	// do the request and begin parsing
	pp = parent.requestHandler.submitRequest("Authorized Subjects", null);
	// Send and listen both come from the "Authorized Subjects" page. Publishable entries are read
	// after skipping one more pattern than getListen does.
	pp.nextPattern();
	pp.nextPattern();

	// for each publishable subject found: add to rv
	tokens = null;
	while ((tokens = pp.retrieveNextTokens()) != null) {
	    rv.add((String) tokens.get("publishable"));
	}

	return (String[]) rv.toArray(new String[0]);
    }

    String[] getListen()
	    throws ConfigurationException {
	List rv = new LinkedList();
	Map tokens;
	PageParser pp;

	// do the request and begin parsing
	pp = parent.requestHandler.submitRequest("Authorized Subjects", null);
	// Subscribable entries are the first pattern on the page.
	pp.nextPattern();

	// for each subscribable subject found: add to rv
	tokens = null;
	while ((tokens = pp.retrieveNextTokens()) != null) {
	    rv.add((String) tokens.get("subscribable"));
	}

	return (String[]) rv.toArray(new String[0]);
    }

    User getUser(String username)
	throws ConfigurationException {
	// A null name is rejected before any request is sent.
	if (username == null) throw new IllegalArgumentException("'username' cannot be null.");
	User[] users = getUsers();
	// getUsers always returns an array, possibly empty, so no null check is needed.
	int i, n = users.length;
	for (i=0; i<n; i++) {
	    User next_user = users[i];
	    if (next_user.getUsername().equals(username)) return next_user;
	}
	return null;
    }

    User[] getUsers()
	throws ConfigurationException {
        List tokens_list = null;
        PageParser pp;
        User[] retVal = null;
        Map tokens = null;

        // do the request and begin parsing
        pp = parent.requestHandler.submitRequest("Users", null);
        pp.nextPattern();

        tokens = null;
        tokens_list = new LinkedList();
        while ((tokens = pp.retrieveNextTokens()) != null) {
            // Each User is built from the username only.
            tokens_list.add(new User(this, (String) tokens.get("username")));
        }

        retVal = (User[]) tokens_list.toArray(new User[0]);
        return retVal;
    }

    /**
     * Specify the default network and service pair.  Specifying no
     * default network and service pair is done by passing null reference
     * and/or specifying -1 as service port identification.
     *
     * @param network string representation of a network.
     *                May be null.
     * @param service service port.
     *                May be -1.
     */
    void setDefaultNetworkAndService(String network, int service)
	    throws ConfigurationException {
	Map parameters = new HashMap();

	// Null network and -1 service are sent as empty strings, which is how "no default" is
	// expressed.
	parameters.put("network", network != null ? network : "");
	parameters.put("service", service != -1 ? String.valueOf(service) : "");

	try {
	    DaemonFacade.checkForErrors(parent.requestHandler.submitRequest("Set Default Network And Service", parameters));
	} catch (ConfigurationException e) {
	    debug(e);
	    throw e;
	}
    }

    /**
     * Allow access to listen and send specified network and service pair.
     *
     * @param network string representation of a network.
     * @param service service port.
     *                May be -1.
     */
    void authorizeNetworkAndService(String network, int service)
	    throws ConfigurationException {
	authorizeNetworkAndService(new NetworkServicePair(network, service));
    }

    /**
     * @param nsp network and service pair specifing to which
     *            network and service the access will be allowed.
     */
    void authorizeNetworkAndService(NetworkServicePair nsp)
	    throws ConfigurationException {
	authorizeNetworksAndServices(new NetworkServicePair[] {nsp});
    }

    /**
     * Add a list of NetworkServicePairs using strings "network:servicePortNumber"
     * @throws IllegalArgumentException if the n-th string has not the form "network:servicePortNumber", exception thrown at n-th step.
     * @throws ConfigurationException
     */
    void authorizeNetworksAndServices(String[] networksServices)
	    throws ConfigurationException {
	String[] split = null;
	NetworkServicePair[] nsp = new NetworkServicePair[networksServices.length];
	// Every string is validated and parsed before anything is sent, so one bad entry means no
	// request at all.
	for (int i=0; i<networksServices.length; i++) {
	    split =  RegexpWrapper.split(networksServices[i], ":");
	    // Requires exactly one ':'. "net:1234" splits into "net" and "1234". "net" on its own and
	    // "a:b:c" are both rejected.
	    if (split == null || split.length != 2) throw new IllegalArgumentException("networksServices values must be like \"network:service\"");
	    int servicePort = -1;
	    try {
		servicePort = Integer.parseInt(split[1]);
	    } catch (NumberFormatException e) { throw new IllegalArgumentException("Part after the \":\" i.e. service must be an integer"); }
	    nsp[i] = new NetworkServicePair(split[0], servicePort);
	}
	authorizeNetworksAndServices(nsp);
    }

    /**
     * Authorize a list of NetworkServicePairs.
     * @param networksServices the list of NetworkServicePairs.
     * @throws ConfigurationException
     */
    void authorizeNetworksAndServices(NetworkServicePair[] networksServices)
	    throws ConfigurationException {
	// One request per pair. If one fails, the rest are not sent, and the earlier pairs stay
	// applied.
	for (int i=0; i<networksServices.length; i++) {
	    NetworkServicePair nsp = networksServices[i];
	    Map parameters = new HashMap();
	    parameters.put("type", "Add");
	    parameters.put("network", networksServices[i].getNetwork());
	    // Port -1 is sent as an empty service.
	    parameters.put("service", networksServices[i].getService() != -1 ? String.valueOf(networksServices[i].getService()) : "");
	    try {
		DaemonFacade.checkForErrors(parent.requestHandler.submitRequest("Add Authorized Network And Service", parameters));
	    } catch (ConfigurationException e) {
		debug(e);
		throw e;
	    }
	}
    }

    /**
     * Remove access to listen and send specified network and service pair.
     *
     * @param network string representation of a network.
     * @param service service port.
     */
    void removeNetworkAndService(String network, int service)
	    throws ConfigurationException {
	removeNetworkAndService(new NetworkServicePair(network, service));
    }

    /**
     * @see SecureDaemonFacade#removeNetworkAndService(java.lang.String, int)
     * @param nsp network and service pair whose access will be removed.
     */
    void removeNetworkAndService(NetworkServicePair nsp)
	    throws ConfigurationException {
	removeNetworksAndServices(new NetworkServicePair[] {nsp});
    }

    /**
     * Remove access to listen and send a list of networkServicePairs specified as
     * Strings.
     * @throws ConfigurationException if something goes wrong with the configuration and then parsing the corresponding output-page of the server.
     * @see SecureDaemonFacade#removeNetworkAndService(java.lang.String, int)
     */
    void removeNetworksAndServices(String[] networksServices)
	    throws ConfigurationException {
	NetworkServicePair[] nsp = new NetworkServicePair[networksServices.length];
	for (int i=0; i<networksServices.length; i++) nsp[i] = new NetworkServicePair(networksServices[i]);
	removeNetworksAndServices(nsp);
    }

    void removeNetworksAndServices(NetworkServicePair[] networksServices)
	    throws ConfigurationException {
	Map parameters = new HashMap();

	// each pair is sent with '/' as separator
	String[] toBeRemoved = new String[networksServices.length];
	// All pairs go in a single request, each rendered with '/' as the separator.
	for (int i=0; i<toBeRemoved.length; i++) {
	    toBeRemoved[i] = networksServices[i].toString('/');
	}

	try {
	    parameters.put("remove_list", toBeRemoved);
	    DaemonFacade.checkForErrors(parent.requestHandler.submitRequest("Remove Authorized Networks And Services", parameters));
	} catch (ConfigurationException e) {
	    debug(e);
	    throw e;
	}
    }

    void authorizeListen(String subject)
	    throws ConfigurationException {
	authorizeListen(new String[] {subject});
    }

    /**
     * Add the specified subjects to the current configuration.
     * @param subjects subjects to be authorized.
     */
    void authorizeListen(String[] subjects)
	    throws ConfigurationException {
	// Flags select listen only. See authorizeListenOrSend for how the flags map to parameters.
	authorizeListenOrSend(subjects, true, false);
    }

    void removeListen(String subject)
	    throws ConfigurationException {
	removeListen(new String[] {subject});
    }

    void removeListen(String[] subjects)
	    throws ConfigurationException {
	removeListenAndSend(subjects, true, false);
    }

    void authorizeToSendOn(String subject)
	    throws ConfigurationException {
	authorizeToSendOn(new String[] {subject});
    }

    void authorizeToSendOn(String[] subjects)
	    throws ConfigurationException {
	authorizeListenOrSend(subjects, false, true);
    }

    void removeSend(String subject)
	    throws ConfigurationException {
	removeSend(new String[] {subject});
    }

    void removeSend(String[] subjects)
	    throws ConfigurationException {
	removeListenAndSend(subjects, false, true);
    }

    void authorizeListenAndSend(String subject)
	    throws ConfigurationException {
	authorizeListenAndSend(new String[] {subject});
    }

    void authorizeListenAndSend(String[] subjects)
	    throws ConfigurationException {
	authorizeListenOrSend(subjects, true, true);
    }

    void authorizeListenOrSend(String[] subjects, boolean listen, boolean send)
	    throws ConfigurationException {
	// One request per subject. The first failure stops the loop, and earlier subjects stay
	// authorized.
	for (int i=0; i<subjects.length; i++) {
	    String subject = subjects[i];
	    Map parameters = new HashMap();
	    parameters.put("subject", subjects[i]);
	    // Both flags take precedence. If neither flag is set, only the subject is sent.
	    if (listen && send) parameters.put("both", "Authorize to Listen and Send");
	    else if (listen) parameters.put("subscribable", "Authorize to Listen");
	    else if (send) parameters.put("publishable", "Authorize to Send");
	    try {
		DaemonFacade.checkForErrors(parent.requestHandler.submitRequest("Add Subject", parameters));
	    } catch (ConfigurationException e) {
		debug(e);
		throw e;
	    }
	}
    }

    void removeListenAndSend(String subject)
	    throws ConfigurationException {
	removeListenAndSend(new String[] {subject});
    }

    /**
     * Remove subjects from both listen and send authorization.
     * @param subjects
     */
    void removeListenAndSend(String[] subjects)
	    throws ConfigurationException {
	removeListenAndSend(subjects, true, true);
    }

    void removeListenAndSend(String[] subjects, boolean listen, boolean send)
	    throws ConfigurationException {
	Map parameters = new HashMap();;

	// Unlike authorizing, removal sends every subject in one request, passing the array as-is
	// under each selected key.
	if (listen) parameters.put("subscribable", subjects );
	if (send) parameters.put("publishable", subjects );

	try {
	    DaemonFacade.checkForErrors(parent.requestHandler.submitRequest("Remove Subjects", parameters));
	} catch (ConfigurationException e) {
	    debug(e);
	    throw e;
	}
    }

     /**
      * Add a user to the configuration.
      */
    User addUser(String username)
	    throws ConfigurationException {
	// Index 0 exists because addUsers either returns one User per name or throws.
	return addUsers(new String[]{username})[0];
    }

    /**
     * Add users to the configuration.
     */
    User[] addUsers(String[] usernames)
	    throws ConfigurationException {
	List res = new LinkedList();
	for (int i=0; i<usernames.length; i++) {

	    Map parameters = new HashMap();;
	    // The button value is sent as a form field together with the username.
	    parameters.put("Add_button", " Add User ");
	    parameters.put("username", usernames[i]);
	    try {
		DaemonFacade.checkForErrors(parent.requestHandler.submitRequest("Add User", parameters));
		// A User is recorded only after its request succeeds. On failure the exception propagates
		// and the partial list is not returned.
		res.add(new User(this, usernames[i]));
	    } catch (ConfigurationException e) {
		debug(e);
		throw e;
	    }
	}
	return (User[]) res.toArray(new User[0]);
    }

    /**
     * Del a user on the configuration.
     */
    void removeUser(String username)
	    throws ConfigurationException {
		removeUsers(new String[]{username});
	}

    /**
     * Del users on the configuration.
     */
    void removeUsers(String[] usernames)
	    throws ConfigurationException {
	Map parameters = new HashMap();;
	// All users are removed in a single request.
	parameters.put("Remove_button", "Remove Selected Users");
	parameters.put("users", usernames);

	try {
	    DaemonFacade.checkForErrors(parent.requestHandler.submitRequest("Remove Users", parameters));
	} catch (ConfigurationException e) {
	    debug(e);
	    throw e;
	}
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
	// State output is always this fixed element.
	out.print("<??? />");
    }

    private void printXmlConfiguration(PrintWriter out)
	    throws ConfigurationException {
	StringBuffer buf = new StringBuffer();
	buf.append("<secure-daemon-parameters>");
	int i = 0, n = 0;

	// Listen subjects are written as subscribe-only and send subjects as publish-only. A subject
	// holding both appears twice.
	String[] listen = getListen();
	n = listen != null ? listen.length : 0;
	for (i=0; i<n; i++) {
	    buf.append("<subject-authorization subject=\"")
		.append(subjectXmlEncoding(listen[i])).append("\" publish=\"no\" subscribe=\"yes\" />");
	}

	String[] send = getSend();
	n = send != null ? send.length : 0;
	for (i=0; i<n; i++) {
	    buf.append("<subject-authorization subject=\"")
		.append(subjectXmlEncoding(send[i])).append("\" publish=\"yes\" subscribe=\"no\" />");
	}

	NetworkServicePair dns = null;
	dns = getDefaultNetworkAndService();
	if (dns != null) {
	    buf.append("<network-service-pair default=\"yes\" ");
	    String network = dns.getNetwork();
	    // An empty network and a -1 service are omitted from the element rather than written out.
	    if (network != null && network.length() != 0) buf.append(" network-specification=\"").append(network).append("\"");
	    int service = dns.getService();
	    if (service != -1) buf.append(" service-port=\"").append(service).append("\"");
	    buf.append(" />");
	}

	NetworkServicePair[] nsps = null;
	nsps = getNetworksAndServices();
	n = nsps != null ? nsps.length : 0;
	for (i=0; i<n; i++) {
	    buf.append(nsps[i].toXml());
	}

	User[] users = null;
	users = getUsers();
	n = users != null ? users.length : 0;
	for (i=0; i<n; i++) {
	    buf.append(users[i].toXml());
	}

	buf.append("</secure-daemon-parameters>");
	// Printed only after every fetch succeeded. A thrown exception writes nothing.
	out.print(buf);
    }

    void printXml(PrintWriter out, boolean printConfiguration)
	    throws ConfigurationException {
	if (printConfiguration) printXmlConfiguration(out);
	else printXmlState(out);
    }

}
