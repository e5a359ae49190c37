/*
 * Applies an XML description of an rvcache component to a live RvcacheProxy as a parser reports
 * elements. rvcache-parameters sets the starting state, and if the out-state differs, the closing
 * rvcache-parameters tag changes state once more. Connection and fault-tolerance elements pass
 * their attributes straight to the proxy, with fixed defaults for absent numbers. Each
 * last-value-cache element is reconciled against a map of the proxy's cached subjects, loaded
 * once. Subjects matched there are taken out of the map, so with removal enabled,
 * handleEndDocument removes whatever the document did not name.
 */
package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.CachedSubject;
import com.tibco.tibrv.config.ConfigurationException;
import com.tibco.tibrv.config.DaemonProxy;
import com.tibco.tibrv.config.RvcacheProxy;
import com.tibco.tibrv.config.internal.Debuggable;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

final class RvcacheConfigurationHandler extends Debuggable implements XmlConfigurationHandler
{
	private RvcacheProxy proxy;
	private boolean removeObsolete;
	private boolean changeStateOnExit;
	/**
	 * Subject name to the proxy's CachedSubject; entries are removed as the document names them,
	 * leaving only obsolete ones.
	 */
	private Map cachedSubjectsBySubject;

	RvcacheConfigurationHandler(DaemonProxy daemonProxy, boolean removeObsoleteComponents)
	throws ConfigurationException
	{
		// Fails with a ConfigurationException for a proxy that is not an RvcacheProxy, before the
		// cast below.
		checkComponent(daemonProxy,
			rvcacheProxyClass == null ?
			(rvcacheProxyClass = loadClass("com.tibco.tibrv.config.RvcacheProxy")) :
			rvcacheProxyClass
		);
		proxy           = (RvcacheProxy)daemonProxy;
		removeObsolete  = removeObsoleteComponents;
	}

	public void handleStartElement(String qName, Attributes atts)
	throws ConfigurationException
	{
		//------------------------------------------------
		if("rvcache-parameters".equals(qName)) {
			int inState = "running".equals(atts.getValue("in-state")) ? 1 : 0;
			int outState = "running".equals(atts.getValue("out-state")) ? 1 : 0;
			proxy.changeState(inState);
			// Example: in-state="running" and an absent out-state give 1 and 0, so the closing tag
			// triggers one more changeState().
			changeStateOnExit = inState != outState;
			return;
		}
		//------------------------------------------------
		if("connection-parameters".equals(qName))
		{
			// -1 is sent when service is absent; network and daemon are passed through as null
			// when absent, without comparison to current values.
			int attrInt0 = -1;
			if(atts.getValue("service")!=null) {
				try {
					attrInt0 = Integer.parseInt(atts.getValue("service"));
				} catch(NumberFormatException ex) {
					throw new ConfigurationException("Error: Service port " +
					                                 "should be the string representation " +
					                                 "of an integer.");
				}
			}
			String attrStr1 = atts.getValue("network");
			String attrStr2 = atts.getValue("daemon");
			proxy.setNetworkParams(attrInt0, attrStr1, attrStr2);
			return;
		}
		//------------------------------------------------
		if("fault-tolerance".equals(qName))
		{
			int    attrInt0 = -1;
			if(atts.getValue("service")!=null) {
				try {
					attrInt0 = Integer.parseInt(atts.getValue("service"));
				} catch(NumberFormatException ex) {
					throw new ConfigurationException("Error: Service port " +
					                                 "should be the string representation " +
					                                 "of an integer.");
				}
			}
			String attrStr1 = atts.getValue("network");
			String attrStr2 = atts.getValue("group");
			// Defaults when attributes are absent: weight 10, heartbeat 3, activation 10.
			int    attrInt3 = 10;
			if(atts.getValue("weight")!=null) {
				try {
					attrInt3 = Integer.parseInt(atts.getValue("weight"));
				} catch(NumberFormatException ex) {
					throw new ConfigurationException("Error: Weight " +
					                                 "should be the string representation " +
					                                 "of an integer.");
				}
			}
			double attrDob4 = 3;
			if(atts.getValue("heartbeat")!=null) {
				try {
					// Parsed as a double, so fractional values such as "2.5" are accepted.
					attrDob4 = Double.parseDouble(atts.getValue("heartbeat"));
				} catch(NumberFormatException ex) {
					throw new ConfigurationException("Error: Heartbeat port " +
					                                 "should be the string representation " +
					                                 "of an integer.");
				}
			}
			double attrDob5 = 10;
			if(atts.getValue("activation")!=null) {
				try {
					attrDob5 = Double.parseDouble(atts.getValue("activation"));
				} catch(NumberFormatException ex) {
					throw new ConfigurationException("Error: Activation port " +
					                                 "should be the string representation " +
					                                 "of an integer.");
				}
			}
			proxy.setFaultToleranceParams(attrInt0,
			                              attrStr1,
			                              attrStr2,
			                              attrInt3,
			                              attrDob4,
			                              attrDob5);
			return;
		}
		//------------------------------------------------
		if("last-value-cache".equals(qName))
		{
			String attrStr0 = atts.getValue("mode");
			String attrStr1 = atts.getValue("subject");
			// Both a missing and an empty subject are rejected; a missing mode means merge.
			if(attrStr1==null || attrStr1.length()==0)
				throw new ConfigurationException("Subject must be a valid subject");
			startCachedSubject(attrStr1, attrStr0);
			return;
		}
	}

	public void handleEndElement(String qName, String uri)
	throws ConfigurationException
	{
		//------------------------------------------------
		if("rvcache-parameters".equals(qName))
		{
			// Done at the closing tag, so the state change follows all nested elements.
			if(changeStateOnExit) {
				proxy.changeState();
			}
			return;
		}
	}

	public void handleEndDocument()
	throws ConfigurationException
	{
		//------------------------------------------------
		if(removeObsolete) 
		{
			// If no last-value-cache element loaded the map, it is loaded here, and every existing
			// cached subject counts as obsolete.
			if(cachedSubjectsBySubject==null)
				retrieveCachedSubjects();
			removeObsoleteCachedSubjects();
		}
	}

	private static void checkComponent(DaemonProxy daemonProxy,
	                                   Class daemonProxyType)
	throws ConfigurationException
	{
		if(!daemonProxyType.isInstance(daemonProxy)) {
			throw new ConfigurationException("Operation not possible on this component.");
		}
	}

	//------------------------------------------------------------------------
	private void retrieveCachedSubjects()
	throws ConfigurationException
	{
		// The map is created before the null check, so a null result leaves an empty map and later
		// calls do not reload it.
		cachedSubjectsBySubject = new HashMap();
		CachedSubject[] cachedSubjects = proxy.getCachedSubjects();
		if(cachedSubjects==null) return;
		for(int i=0; i<cachedSubjects.length; i++)
			cachedSubjectsBySubject.put(cachedSubjects[i].getSubject(), cachedSubjects[i]);  
	}

	private void startCachedSubject(String subject, String mode)
	throws ConfigurationException
	{
		//------------------------------------------------
		if(cachedSubjectsBySubject==null) 
			retrieveCachedSubjects();
		// "replace" maps to 0; any other mode, including null, maps to 1.
		int storageMethod = "replace".equals(mode) ? 0 : 1;
		// Removing the subject both looks it up and marks it as wanted, excluding it from the
		// end-of-document removal.
		CachedSubject cachedSubject = (CachedSubject)cachedSubjectsBySubject.remove(subject);
		//------------------------------------------------
		if(cachedSubject!=null) 
		{
			// Example: a subject stored with method 1 and mode="replace" gives 0, which differs,
			// so it is removed and re-added as replace; a matching method leaves it untouched.
			if(cachedSubject.getStorageMethod()==storageMethod) {
				return;
			}
			proxy.removeSubject(cachedSubject.getSubject());
		}
		//------------------------------------------------
		if("replace".equals(mode)) {
			proxy.addSubjectReplace(subject);
		}
		else proxy.addSubjectMerge(subject);
	}

	private void removeObsoleteCachedSubjects()
	throws ConfigurationException
	{
		// Called even when no subjects remain, passing an empty array.
		proxy.removeSubjects((String[])cachedSubjectsBySubject.keySet().toArray(new String[0]));
	}

	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Cached Class for the type check, set on first construction.
	 */
	static Class rvcacheProxyClass;
}
