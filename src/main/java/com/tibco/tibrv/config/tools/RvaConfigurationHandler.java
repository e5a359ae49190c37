/*
 * Applies an XML description of an rva component's settings to a live RvaProxy, one element at a
 * time, as a parser reports start and end tags. For each settings element, the handler reads the
 * current values from the proxy, overlays the attributes that are present, and writes the merged
 * set back. Import and export subjects are loaded from the proxy into maps on first use. When
 * removal is enabled, each subject the document names is struck from its map, so whatever remains
 * at handleEndDocument is no longer listed and is removed. The rva-parameters element applies its
 * in-state at once; if the out-state differs, handleEndDocument makes one more changeState() call.
 */
package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.ConfigurationException;
import com.tibco.tibrv.config.DaemonProxy;
import com.tibco.tibrv.config.HttpTunnelParams;
import com.tibco.tibrv.config.RvaNetworkParams;
import com.tibco.tibrv.config.RvaProxy;
import com.tibco.tibrv.config.internal.Debuggable;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Holds per-document state, so one instance should serve a single parse from its start to
 * handleEndDocument.
 */
class RvaConfigurationHandler extends Debuggable implements XmlConfigurationHandler
{
	private RvaProxy rvaProxy;
	/**
	 * When true, subjects the proxy has but the document does not name are removed at the end of
	 * the document.
	 */
	private boolean removeObsolete;
	/**
	 * Set by rva-parameters when in-state and out-state differ, and read only in
	 * handleEndDocument.
	 */
	private boolean changeStateOnExit;

	/**
	 * Snapshot of the proxy's network settings, re-read at each connection-parameters element so
	 * comparisons use current values.
	 */
	private RvaNetworkParams connectionConfiguration;

	/**
	 * Keys are subject names currently on the proxy; after parsing, the keys left over are the
	 * obsolete ones.
	 */
	private HashMap importedSubjects;
	private HashMap exportedSubjects;

	private HttpTunnelParams  httpTunnelParams;

	RvaConfigurationHandler(DaemonProxy daemonProxy, boolean removeObsoleteComponents)
	throws ConfigurationException
	{
		// Rejects a proxy of the wrong type with a ConfigurationException before the cast below;
		// the Class object is loaded once and cached in the static field.
		checkComponent(daemonProxy,
		               rvaProxyClass == null ? 
		               (rvaProxyClass = loadClass("com.tibco.tibrv.config.RvaProxy")) : 
		               rvaProxyClass);
		rvaProxy        = (RvaProxy)daemonProxy;
		removeObsolete  = removeObsoleteComponents;
	}

	public void handleStartElement(String qName, Attributes atts)
	throws ConfigurationException
	{
		//------------------------------------------------
		if("rva-parameters".equals(qName)) {
			// Any value other than "running", including a missing attribute, maps to 0.
			int inState = "running".equals(atts.getValue("in-state")) ? 1 : 0;
			int outState = "running".equals(atts.getValue("out-state")) ? 1 : 0;
			rvaProxy.changeState(inState);
			// Example: in-state="running" and out-state="stopped" give 1 and 0, so the flag is
			// true and handleEndDocument calls changeState() once more.
			changeStateOnExit = inState != outState;
			return;
		}
		//------------------------------------------------
		else if("connection-parameters".equals(qName))
		{
			getNetworkParams();
			int     attrInt0 = -1;
			int     attrInt1 = -1;
			String  attrStr0 = null;
			String  attrStr2 = null;
			String  attrStr3 = null;
			try {
				// A port is parsed only when the attribute is present and its text differs from
				// the current value; otherwise the current value is kept. Example: with current
				// port 7500, "7500" keeps 7500 without parsing, while "7600" parses to 7600.
				if((attrStr0 = atts.getValue("listen-port"))!=null &&
				   !String.valueOf(connectionConfiguration.getListenPort()).equals(attrStr0))
				{
					attrInt0 = Integer.parseInt(attrStr0);
				}
				else attrInt0 = connectionConfiguration.getListenPort();
				//----------------------------------------
				if((attrStr0 = atts.getValue("service"))!=null &&
				   !String.valueOf(connectionConfiguration.getService()).equals(attrStr0))
				{
					attrInt1 = Integer.parseInt(attrStr0);
				}
				else attrInt1 = connectionConfiguration.getService();
				//----------------------------------------
				if((attrStr2 = atts.getValue("network"))==null ||
				   connectionConfiguration.getNetwork().equals(attrStr2))
				{
					attrStr2 = connectionConfiguration.getNetwork();
				}
				//----------------------------------------
				if((attrStr3 = atts.getValue("daemon"))==null ||
				   connectionConfiguration.getDaemon().equals(attrStr3))
				{
					attrStr3 = connectionConfiguration.getDaemon();
				}
			} catch(NumberFormatException ex) {
				throw new ConfigurationException("Error: 'listen-port' and " +
				                                 "'service-port' should be string representations of integers.");
			}
			// All four values are always sent, so unchanged settings are re-sent with their
			// current values.
			rvaProxy.setNetworkParams(attrInt0, attrInt1, attrStr2, attrStr3);
			// toggle the state twice
			rvaProxy.changeState();
			rvaProxy.changeState();
			return;
		}
		//------------------------------------------------
		else if("import".equals(qName))
		{
			getImportedSubjects();
			//----------------------------------------
			String attrStr1 = atts.getValue("subject");
			// Only an empty subject is rejected here.
			if("".equals(attrStr1))
				throw new ConfigurationException("Error: 'subject' must be a valid subject name.");

			//----------------------------------------
			// add the imported subject
			//----------------------------------------
			if(importedSubjects.get(attrStr1)==null) {
				// A subject is added only if the proxy did not already list it, so re-applying the
				// same document adds nothing new.
				rvaProxy.addImportSubject(attrStr1);
			}
			//----------------------------------------
			// remove the imported subject from the set
			//----------------------------------------
			if(removeObsolete) {
				// Dropping the entry marks the subject as still wanted, so purgeObsoleteSubjects
				// will not remove it.
				importedSubjects.remove(attrStr1);
			}
		}
		//------------------------------------------------
		else if("export".equals(qName))
		{
			getExportedSubjects();
			//----------------------------------------
			String attrStr1 = atts.getValue("subject");
			if("".equals(attrStr1))
				throw new ConfigurationException("Error: 'subject' must be a valid subject name.");

			//----------------------------------------
			// add the exported subject
			//----------------------------------------
			if(exportedSubjects.get(attrStr1)==null) {
				// A subject is added only if the proxy's export list does not already contain it.
				rvaProxy.addExportSubject(attrStr1);
			}
			//----------------------------------------
			// remove the exported subject from the set
			//----------------------------------------
			if(removeObsolete) {
				// An export named in the document is kept out of the end-of-document removal.
				exportedSubjects.remove(attrStr1);
			}
		}
		//------------------------------------------------
		else if("HTTP-tunnel".equals(qName))
		{
			// The tunnel settings are re-read at each HTTP-tunnel element, so absent attributes
			// fall back to the proxy's current values.
			getHttpTunnelParameters();
			boolean attrBoo1 = false;
			int     attrInt1 = -1;
			int     attrInt2 = -1;
			int     attrInt3 = -1;
			int     attrInt4 = -1;
			int     attrInt5 = -1;
			int     attrInt6 = -1;
			int     attrInt7 = -1;
			int     attrInt8 = -1;
			int     attrInt9 = -1;
			String  attrStr0 = null;
			// For each numeric attribute, the value is parsed whenever it is present, so even a
			// value equal to the current one must be numeric. The result is the parsed number when
			// present and the current value otherwise. Example: current tunnel port 8080 and
			// tunnel-port="8080" parse to 8080, which equals the current value, so 8080 is used.
			try {
				if((attrStr0 = atts.getValue("enabled"))!=null) {
					// Only "yes" enables the tunnel; any other value disables it, and an absent
					// attribute keeps the current setting.
					attrBoo1 = "yes".equals(attrStr0) ? true : false;
				}
				else attrBoo1 = httpTunnelParams.isEnabled();
				//----------------------------------------
				if((attrStr0 = atts.getValue("tunnel-port"))!=null &&
				   httpTunnelParams.getPort()!=(attrInt1=Integer.parseInt(attrStr0)))
				{
					attrInt1 = attrInt1;
				}
				else attrInt1 = httpTunnelParams.getPort();
				//----------------------------------------
				if((attrStr0 = atts.getValue("client-timeout"))!=null &&
				   httpTunnelParams.getClientTimeout()!=(attrInt2=Integer.parseInt(attrStr0)))
				{
					attrInt2 = attrInt2;
				}
				else attrInt2 = httpTunnelParams.getClientTimeout();
				//----------------------------------------
				if((attrStr0 = atts.getValue("ping-interval"))!=null &&
				   httpTunnelParams.getPingInterval()!=(attrInt3=Integer.parseInt(attrStr0)))
				{
					attrInt3 = attrInt3;
				}
				else attrInt3 = httpTunnelParams.getPingInterval();
				//----------------------------------------
				if((attrStr0 = atts.getValue("max-client-queue"))!=null &&
				   httpTunnelParams.getMaxClientQueue()!=(attrInt4=Integer.parseInt(attrStr0)))
				{
					attrInt4 = attrInt4;
				}
				else attrInt4 = httpTunnelParams.getMaxClientQueue();
				//----------------------------------------
				if((attrStr0 = atts.getValue("max-queue-size"))!=null &&
				   httpTunnelParams.getMaxQueueSize()!=(attrInt5=Integer.parseInt(attrStr0)))
				{
					attrInt5 = attrInt5;
				}
				else attrInt5 = httpTunnelParams.getMaxQueueSize();
				//----------------------------------------
				if((attrStr0 = atts.getValue("active-flush"))!=null &&
				   httpTunnelParams.getActiveFlush()!=(attrInt6=Integer.parseInt(attrStr0)))
				{
					attrInt6 = attrInt6;
				}
				else attrInt6 = httpTunnelParams.getActiveFlush();
				//----------------------------------------
				if((attrStr0 = atts.getValue("inactive-flush"))!=null &&
				   httpTunnelParams.getInactiveFlush()!=(attrInt7=Integer.parseInt(attrStr0)))
				{
					attrInt7 = attrInt7;
				}
				else attrInt7 = httpTunnelParams.getInactiveFlush();
				//----------------------------------------
				if((attrStr0 = atts.getValue("request-flush"))!=null &&
				   httpTunnelParams.getRequestFlush()!=(attrInt8=Integer.parseInt(attrStr0)))
				{
					attrInt8 = attrInt8;
				}
				else attrInt8 = httpTunnelParams.getRequestFlush();
				//----------------------------------------
				if((attrStr0 = atts.getValue("max-proxy-buffer"))!=null &&
				   httpTunnelParams.getMaxProxyBuffer()!=(attrInt9=Integer.parseInt(attrStr0)))
				{
					attrInt9 = attrInt9;
				}
				else attrInt9 = httpTunnelParams.getMaxProxyBuffer();
			} catch(NumberFormatException ex) {
				// One non-numeric attribute aborts the whole element before setHttpTunnelParams,
				// so no tunnel setting is changed.
				throw new ConfigurationException("Error: 'tunnel-port', 'client-timeout'," +
				                                 " 'ping-interval', 'max-client-queue'," +
				                                 " 'max-queue-size', 'active-flush'," +
				                                 " 'inactive-flush', 'request-flush' and" +
				                                 " 'max-proxy-buffer' should be string" +
				                                 " representations of integers.");
			}
			// All ten values are sent together, so fields not mentioned in the document are
			// re-sent unchanged.
			rvaProxy.setHttpTunnelParams(attrBoo1,
			                             attrInt1,
			                             attrInt2,
			                             attrInt3,
			                             attrInt4,
			                             attrInt5,
			                             attrInt6,
			                             attrInt7,
			                             attrInt8,
			                             attrInt9);
			return;
		}
	}

	/**
	 * All work is done when an element starts; closing tags need no action.
	 */
	public void handleEndElement(String qName, String uri)
	throws ConfigurationException
	{
		//------------------------------------------------
		if("rva-parameters".equals(qName)) {
			return;
		}
		//------------------------------------------------
		else if("connection-parameters".equals(qName)) {
			return;
		}
		//------------------------------------------------
		else if("import".equals(qName)) {
			return;
		}
		//------------------------------------------------
		else if("export".equals(qName)) {
			return;
		}
		//------------------------------------------------
		else if("HTTP-tunnel".equals(qName)) {
			return;
		}
	}

	/**
	 * Runs after the last element has been seen, so the subject maps hold only subjects the
	 * document never named.
	 */
	public void handleEndDocument()
	throws ConfigurationException
	{
		if(removeObsolete) {
			purgeObsoleteSubjects();
		}
		if(changeStateOnExit) {
			// This second call is the deferred out-state step recorded by rva-parameters.
			rvaProxy.changeState();
		}
	}

	private static void checkComponent(DaemonProxy daemonProxy, Class daemonProxyType)
	throws ConfigurationException
	{
		if(!daemonProxyType.isInstance(daemonProxy))
			throw new ConfigurationException("Error: This operation is not possible on this component.");
	}

	//------------------------------------------------------------------------
	// configuration methods
	//------------------------------------------------------------------------

	private void getNetworkParams()
	throws ConfigurationException
	{
		connectionConfiguration = rvaProxy.getNetworkParams();
	}

	/**
	 * Lazy and run once: later calls return early, so removals made while parsing are not undone
	 * by reloading from the proxy.
	 */
	private void getImportedSubjects()
	throws ConfigurationException
	{
		if(importedSubjects!=null) return;
		importedSubjects = new HashMap();
		String[] importSubjects = rvaProxy.getImportSubjects();
		// Map values only mark presence; lookups test for null.
		for(int i=0; i<importSubjects.length; i++)
			importedSubjects.put(importSubjects[i], Boolean.TRUE);  
	}

	private void getExportedSubjects()
	throws ConfigurationException
	{
		if(exportedSubjects!=null) return;
		exportedSubjects = new HashMap();
		String[] exportSubjects = rvaProxy.getExportSubjects();
		for(int i=0; i<exportSubjects.length; i++)
			exportedSubjects.put(exportSubjects[i], Boolean.FALSE);  
	}

	private void getHttpTunnelParameters()
	throws ConfigurationException
	{
		httpTunnelParams = rvaProxy.getHttpTunnelParams();
	}

	/**
	 * If the document had no import or export elements, the maps are loaded here and every current
	 * subject is removed. Example: the proxy imports A and B and the document imports only A, so
	 * the map ends as {B} and B is removed.
	 */
	private void purgeObsoleteSubjects()
	throws ConfigurationException
	{
		getImportedSubjects();
		getExportedSubjects();
		String[] subjectsToRemove = (String[])importedSubjects.keySet().toArray(new String[0]);
		// The proxy is called only when there is at least one subject to remove.
		if(subjectsToRemove.length>0)
		rvaProxy.removeImportSubjects(subjectsToRemove);
		subjectsToRemove = (String[])exportedSubjects.keySet().toArray(new String[0]);
		if(subjectsToRemove.length>0)
		rvaProxy.removeExportSubjects(subjectsToRemove);
	}

	/**
	 * Turns a missing class into an error instead of a checked exception, so it can be used inside
	 * the constructor's expression.
	 */
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Cached Class for the type check, filled on first construction.
	 */
	static Class rvaProxyClass;
}
