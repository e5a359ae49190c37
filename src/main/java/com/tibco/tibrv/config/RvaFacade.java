/*
 * RvaFacade drives a remote channel agent through its web administration pages. Each public method
 * delegates to a private fetch or store helper that submits a named request through the parent's
 * requestHandler and gets back a PageParser. Fetch helpers step the parser to a pattern and read
 * token maps into strings or value objects. Store helpers send a map of form fields and then call
 * checkForErrors, which turns an error pattern on the reply page into a ConfigurationException.
 * Import and export are bit flags that can be combined to act on both subject lists at once.
 */
package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;
import com.tibco.tibrv.config.internal.RegexpWrapper;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A package-private helper owned by a DaemonFacade; it keeps no state of its own beyond that
 * parent reference.
 */
final class RvaFacade extends Debuggable {

	static final int UNSPECIFIED = -1;

	/**
	 * IMPORT and EXPORT are separate bits, so IMPORT + EXPORT equals 3 and sets both; every helper
	 * tests them with & rather than ==.
	 */
	static final int IMPORT = 1;
	
	static final int EXPORT = 2;

	/**
	 * Advances the parser to its next pattern; if that pattern yields tokens, the page reported an
	 * error. With errorTitle "Error" and errorText "<b>Bad port</b>", the message becomes "Error:
	 * Bad port". If no tokens match, it returns normally.
	 */
	static void checkForErrors(PageParser parser) throws ConfigurationException {
		String errorText = null;
		parser.nextPattern();
		Map errorTokens;

		if ((errorTokens = parser.retrieveNextTokens()) != null) {
			if ((errorTokens.get("errorText")) != null) {
				errorText = (String) errorTokens.get("errorText");
				errorText = RegexpWrapper.replaceAll(errorText, "<[^>]+>", ""); // remove HTML tags
			} else {
				errorText = "";
			}
			// A missing errorTitle is concatenated as the text "null".
			throw new ConfigurationException((String) errorTokens.get("errorTitle") + ": " + errorText);
		}
	}

	/**
	 * Supplies the requestHandler used by every request below.
	 */
	DaemonFacade parent;

	RvaFacade(DaemonFacade enclosingComponent) { parent = enclosingComponent; }

	/**
	 * Issues a fresh state request on each call; any state other than "running", including a
	 * missing one, gives false.
	 */
	boolean isRunning() throws ConfigurationException {
		if ("running".equals(fetchState())) return true;
		else return false;
	}

	String[] getImportSubjects() throws ConfigurationException {
		return fetchSubjects(IMPORT);
	}

	String[] getExportSubjects() throws ConfigurationException {
		return fetchSubjects(EXPORT);
	}

	void changeState() throws ConfigurationException {
		storeState();
	}
	
	/**
	 * The state POST toggles the agent, so a request is sent only when the target differs from the
	 * current state. For example, if the agent is running and state is 0, it toggles to idle; if
	 * state is 1, nothing is sent. Values other than 0 and 1 do nothing.
	 */
	void changeState(int state) throws ConfigurationException {
		boolean currentState = ("running".equals(fetchState())) ? true : false;
		
		if ((state == 0) && (currentState)) changeState();

		if ((state == 1) && (!currentState)) changeState();
	}

	RvaNetworkParams getNetworkParams() throws ConfigurationException {
		return fetchConnectionConfiguration();
	}

	void setNetworkParams(int listenPort, int servicePort, String networkSpec, String daemonSpec) throws ConfigurationException {
		storeConnectionConfiguration(listenPort, servicePort, networkSpec, daemonSpec);
	}

	void addImportSubject(String subject) throws ConfigurationException {
		storeSubject(subject, IMPORT);
	}

	void addExportSubject(String subject) throws ConfigurationException {
		storeSubject(subject, EXPORT);
	}

	void addSubject(String subject) throws ConfigurationException {
		storeSubject(subject, IMPORT + EXPORT);
	}

	void removeImportSubject(String subject) throws ConfigurationException {
		deleteSubject(subject, IMPORT);
	}

	void removeImportSubjects(String[] subjects) throws ConfigurationException {
		deleteSubjects(subjects, IMPORT);
	}

	void removeExportSubject(String subject) throws ConfigurationException {
		deleteSubject(subject, EXPORT);
	}

	void removeExportSubjects(String[] subjects) throws ConfigurationException {
		deleteSubjects(subjects, EXPORT);
	}

	void removeSubject(String subject) throws ConfigurationException {
		deleteSubject(subject, IMPORT + EXPORT);
	}

	void removeSubjects(String[] subjects) throws ConfigurationException {
		deleteSubjects(subjects, IMPORT + EXPORT);
	}

	HttpTunnelParams getHttpTunnelParams() throws ConfigurationException {
		return fetchHttpTunnelParams();
	}

	void setHttpTunnelParams(	boolean tunnelEnabled, int tunnelPort,
						int clientTimeout, int pingInterval, int maxClientQueue,
						int maxQueueSize, int activeFlush, int inactiveFlush,
						int requestFlush, int maxProxyBuffer
	) throws ConfigurationException {
		storeHttpTunnelParameters(	tunnelEnabled, tunnelPort, clientTimeout,
					pingInterval, maxClientQueue, maxQueueSize,
					activeFlush, inactiveFlush, requestFlush,
					maxProxyBuffer
		);
	}

	/**
	 * Only ">" is replaced, so "a>b" becomes "a&gt;b"; all other characters pass through
	 * unchanged.
	 */
	private String subjectXmlEncoding(String sub) { return RegexpWrapper.replaceAll(sub, ">", "&gt;"); }

	/**
	 * Writes a fixed empty element without contacting the agent.
	 */
	private void printXmlState(PrintWriter out) throws ConfigurationException {
		out.print("<rva />");
	}

	/**
	 * Builds the whole document in memory before writing it, using five separate requests: state,
	 * export subjects, import subjects, connection and tunnel settings.
	 */
	private void printXmlConfiguration(PrintWriter out) throws ConfigurationException {
		StringBuffer xml = new StringBuffer();
		String[] values;
		int i = 0, n = 0;

		boolean running = isRunning();
		// Both in-state and out-state come from the single isRunning result, so they always carry
		// the same value.
		xml.append("<rva-parameters in-state=\"").append(((running) ? "running" : "idle")).append("\" out-state=\"").append(((running) ? "running" : "idle")).append("\">");

		values = getExportSubjects();
		// Treats a null subject array as empty, so no elements are written for it.
		n = (values != null) ? values.length : 0;
		for (i = 0; i < n; i++) xml.append("<export subject=\"").append(subjectXmlEncoding(values[i])).append("\" />");

		values = getImportSubjects();
		n = (values != null) ? values.length : 0;
		for (i = 0; i < n; i++) xml.append("<import subject=\"").append(subjectXmlEncoding(values[i])).append("\" />");

		RvaNetworkParams p =  getNetworkParams();
		xml.append("<connection-parameters listen-port=\"").append(p.getListenPort()).append("\" service=\"").append(p.getService()).append("\" network=\"").append(p.getNetwork()).append("\" daemon=\"").append(p.getDaemon()).append("\"/>");

		HttpTunnelParams h = getHttpTunnelParams();
		xml.append("<HTTP-tunnel enabled=\"").append(((h.isEnabled()) ? "yes" : "no")).append("\" tunnel-port=\"").append(h.getPort()).append("\" client-timeout=\"").append(h.getClientTimeout()).append("\" ping-interval=\"").append(h.getPingInterval()).append("\" max-client-queue=\"").append(h.getMaxClientQueue()).append("\" max-queue-size=\"").append(h.getMaxQueueSize()).append("\" active-flush=\"").append(h.getActiveFlush()).append("\" inactive-flush=\"").append(h.getInactiveFlush()).append("\" request-flush=\"").append(h.getRequestFlush()).append("\" max-proxy-buffer=\"").append(h.getMaxProxyBuffer()).append("\"/>");

		xml.append("</rva-parameters>");

		out.print(xml);
	}

	void printXml(PrintWriter out, boolean config) throws ConfigurationException {
		if (config) printXmlConfiguration(out);
		else printXmlState(out);		
	}

	/**
	 * Reads the first token set of the first pattern on the state page and returns its "state"
	 * entry.
	 */
	private String fetchState() throws ConfigurationException {
		Map tokens = null;

		try {
			PageParser parser = parent.requestHandler.submitRequest("Change State (GET)", null);
			parser.nextPattern();
			tokens = parser.retrieveNextTokens();
		} catch (ConfigurationException e) {
			// Logs through Debuggable, then rethrows the same exception so the caller still sees
			// the failure.
			debug(e); throw e;
		}

		return (String) tokens.get("state");
	}

	private void storeState() throws ConfigurationException {
		PageParser parser;
		
		try {
			parser = parent.requestHandler.submitRequest("Change State (POST)", null);
			checkForErrors(parser);
		} catch (ConfigurationException e) {
			debug(e); throw e;
		}
	}

	/**
	 * Puts the same password into both pass1 and pass2 so that the two fields match.
	 */
	private void storeAdministrator(String username, String pass) throws ConfigurationException {
		Map values = new HashMap(); 

		values.put("user", username);
		values.put("pass1", pass);
		values.put("pass2", pass);

		PageParser parser;
		
		try {
			parser = parent.requestHandler.submitRequest("Security Configuration (POST)", values);
			checkForErrors(parser);
		} catch (ConfigurationException e) {
			debug(e); throw e;
		}
	}

	private RvaNetworkParams fetchConnectionConfiguration() throws ConfigurationException {
		Map connectionTokens = null;
		
		try {
			PageParser parser = parent.requestHandler.submitRequest("Connection Configuration (GET)", null);
			parser.nextPattern();
			connectionTokens = parser.retrieveNextTokens();
			// RvaNetworkParams turns a missing or non-numeric port into -1 and a null network or
			// daemon into "".
			return new RvaNetworkParams(	(String) connectionTokens.get("listenPort"),
								(String) connectionTokens.get("servicePort"),
								(String) connectionTokens.get("networkSpecification"),
								(String) connectionTokens.get("daemonSpecification")
			);
		} catch (ConfigurationException e) {
			debug(e); throw e;
		}
	}

	private void storeConnectionConfiguration(int listenPort, int service, String network, String daemon) throws ConfigurationException {
		Map values = new HashMap();

		// Ports are sent as decimal strings; network and daemon are passed through exactly as
		// given.
		values.put("edit_listen", String.valueOf(listenPort));
		values.put("edit_service", String.valueOf(service));
		values.put("edit_network", network);
		values.put("edit_daemon", daemon);

		try {
			PageParser parser = parent.requestHandler.submitRequest("Connection Configuration (POST)", values);
			checkForErrors(parser);
		} catch (ConfigurationException e) {
			debug(e); throw e;
		}
	}

	/**
	 * The subjects page lists imported subjects in its first pattern and exported subjects in its
	 * second. Because IMPORT is tested first, a flag with both bits set returns only the import
	 * list. A flag with neither bit set, such as 0, falls through and returns null.
	 */
	private String[] fetchSubjects(int flag) throws ConfigurationException {

		Map tokens = null;

		try {
			PageParser parser = parent.requestHandler.submitRequest("Subjects Configuration (GET)", null);
			parser.nextPattern();
		
			if ((flag & IMPORT) != 0) {
				LinkedList subs = new LinkedList();

				// Collects every match until the parser returns null; a page with no subjects
				// gives a zero-length array.
				while ((tokens = parser.retrieveNextTokens()) != null) {
					subs.add((String) tokens.get("importedSubject"));
				}
				
				return (String[]) subs.toArray(new String[0]);
				
			}

			// Steps past the import pattern without reading it, so that token retrieval starts at
			// the export list.
			parser.nextPattern();
			
			if ((flag & EXPORT) != 0) {
				LinkedList subs = new LinkedList();
				
				while ((tokens = parser.retrieveNextTokens()) != null) {
					subs.add((String) tokens.get("exportedSubject"));
				}
				
				return (String[]) subs.toArray(new String[0]);
			}
			
		} catch (ConfigurationException e) {
			debug(e); throw e;
		}

		return null;
	}

	/**
	 * The button field chosen tells the page which list to add to: flag 3 sends add_exchange, 1
	 * sends add_import and 2 sends add_export. Any other flag sends only the subject.
	 */
	private void storeSubject(Object subject, int flag) throws ConfigurationException {
		Map values = new HashMap();
		
		values.put("subject", subject);

		if (((flag & IMPORT) != 0) && ((flag & EXPORT) != 0)) {
			values.put("add_exchange", "Add for Import and Export");
		} else if ((flag & IMPORT) != 0) {
			values.put("add_import", "Add for Import Only");
		} else if ((flag & EXPORT) != 0) {
			values.put("add_export", "Add for Export Only");
		}

		try {
			PageParser parser = parent.requestHandler.submitRequest("Subjects Configuration (POST)", values);
			checkForErrors(parser);
		} catch (ConfigurationException e) {
			debug(e); throw e;
		}
	}

	/**
	 * Wraps the single subject in a one-element array so that both forms share one request path.
	 */
	private void deleteSubject(String subject, int flag) throws ConfigurationException {
		deleteSubjects(new String[]{subject}, flag);
	}

	/**
	 * With flag 3 and subjects {"a","b"}, both removei and removee hold [a, b]. Each list is put
	 * into the map only when it is non-empty, so an empty array sends only the "remove" field. A
	 * null array throws NullPointerException when its length is read, but only if the flag has the
	 * IMPORT or EXPORT bit set.
	 */
	private void deleteSubjects(String[] subjects, int flag) throws ConfigurationException {
		LinkedList iSubjects = null, eSubjects = null;
		Map values = new HashMap();
		
		if (((flag & IMPORT) != 0) && ((flag & EXPORT) != 0)) {
			iSubjects = new LinkedList();
			eSubjects = new LinkedList();

			for (int i = 0, n = subjects.length; i < n; i++) {
				iSubjects.add(subjects[i]);
				eSubjects.add(subjects[i]);
			}
		} else if ((flag & IMPORT) != 0) {
			iSubjects = new LinkedList();
			    
			for (int i = 0; i < subjects.length; i++) {
				iSubjects.add(subjects[i]);
			}
		} else if ((flag & EXPORT) != 0) {
			eSubjects = new LinkedList();
			    
			for (int i = 0; i < subjects.length; i++) {
				eSubjects.add(subjects[i]);
			}
		}
		
		if (iSubjects != null && iSubjects.size() > 0) {
			values.put("removei", iSubjects);
		}
		
		if (eSubjects != null && eSubjects.size() > 0) {
			values.put("removee", eSubjects);
		}
		
		values.put("remove", "Remove Marked Items");

		try {
			PageParser parser = parent.requestHandler.submitRequest("Subjects Configuration (REMOVE)", values);
			checkForErrors(parser);
		} catch (ConfigurationException e) {
			debug(e); throw e;
		}
	}

	/**
	 * A NumberFormatException thrown while building HttpTunnelParams is caught here, and the
	 * method then returns null instead of throwing.
	 */
	private HttpTunnelParams fetchHttpTunnelParams (
	) throws ConfigurationException {
		HttpTunnelParams result = null;
		Map tunnelTokens = null;
		
		try {
			PageParser parser = parent.requestHandler.submitRequest("HTTP Tunnel Configuration (GET)", null);
			parser.nextPattern();
			tunnelTokens = parser.retrieveNextTokens();

			result = new HttpTunnelParams(	
							(String) tunnelTokens.get("httpTunnelingStatus"),
							(String) tunnelTokens.get("tunnelPort"),
							(String) tunnelTokens.get("clientTimeout"),
							(String) tunnelTokens.get("pingInterval"),
							(String) tunnelTokens.get("maxClientQueue"),
							(String) tunnelTokens.get("maxQueueSize"),
							(String) tunnelTokens.get("activeFlush"),
							(String) tunnelTokens.get("inactiveFlush"),
							(String) tunnelTokens.get("requestFlush"),
							(String) tunnelTokens.get("maxProxyBuffer")
			);
		} catch (ConfigurationException e) {
			debug(e); throw e;
		} catch (NumberFormatException nfe) { }
		
		return result;
	}

	private void storeHttpTunnelParameters(	boolean enableTunnel, int tunnelPort,
							int clientTimeout, int pingInterval, int maxClientQueue,
							int maxQueueSize, int activeFlush, int inactiveFlush, 
							int requestFlush, int maxProxyBuffer
	) throws ConfigurationException {
		Map values = new HashMap();
		
		// When tunneling is disabled, the enable_tunnel field is left out of the form rather than
		// sent with another value.
		if (enableTunnel) {
			values.put("enable_tunnel", "enable");
		}
		
		// All nine numeric settings are sent as decimal strings, with each form field carrying one
		// parameter.
		values.put("edit_port", String.valueOf(tunnelPort));
		values.put("edit_timeout", String.valueOf(clientTimeout));
		values.put("edit_ping", String.valueOf(pingInterval));
		values.put("edit_maxmsgs", String.valueOf(maxClientQueue));
		values.put("edit_maxsize", String.valueOf(maxQueueSize));
		values.put("edit_aflush", String.valueOf(activeFlush));
		values.put("edit_iflush", String.valueOf(inactiveFlush));
		values.put("edit_fflush", String.valueOf(requestFlush));
		values.put("edit_maxproxy", String.valueOf(maxProxyBuffer));
		
		try {
			PageParser parser = parent.requestHandler.submitRequest("HTTP Tunnel Configuration (POST)", values);
			checkForErrors(parser);
		} catch (ConfigurationException e) {
			debug(e); throw e;
		}
	}

}
