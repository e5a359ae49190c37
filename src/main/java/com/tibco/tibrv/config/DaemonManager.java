/*
 * Parses an XML string into a request handler and wraps it in a dynamic proxy whose set of
 * interfaces depends on the daemon type the handler reports. The constructor first loads the
 * shared parameter base and then builds the RequestHandler. It next asks the handler for the
 * component type, and finally creates a DaemonFacade that receives every call made on the proxy.
 * Interface Class objects are looked up by name on first use and kept in static fields.
 * Configuration errors from the parameter base, the handler and the type query are passed to the
 * debug logger and rethrown unchanged.
 */
package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;

import java.lang.reflect.Proxy;

/**
 * This class creates the appropriate proxy for the daemon, starting with a XML String,
 * and using String urls.
 * <p>
 * A typical use of this class is as follows:
 * <code>
 * <pre>
 * DaemonManager	manager = new DaemonManager(xmlString);
 * DaemonProxy			proxy = manager.getDaemonProxy();
 * ...
 * </pre>
 * </code>
 * <p>
 */
public class DaemonManager {
    /**
     * Debug logger; its debug(...) is called in each catch block before the exception is rethrown.
     */
    private InternalDaemonManager internalLogger = new InternalDaemonManager(this);
    /**
     * Type codes returned by getDaemonType; createDaemonProxy switches on them, and any code
     * outside 0 to 5 leaves the proxy null.
     */
    public static final int UNKNOWN = -1;
    public static final int RVD = 0;
    public static final int RVRD = 1;
    public static final int RVSD = 2;
    public static final int RVSRD = 3;
    public static final int RVA = 4;
    public static final int RVCACHE = 5;

    private RequestHandler requestHandler;
    /**
     * Cached component type; UNKNOWN means it has not yet been fetched from the request handler.
     */
    private int daemonType;
    private DaemonProxy daemonProxy;

    /**
     * Creates a new DaemonManager   */
    public DaemonManager(String xmlContent) throws ConfigurationException {
		init(xmlContent);
		// Must be UNKNOWN before the next call, otherwise getDaemonType would return this field
		// without querying the handler.
		daemonType=UNKNOWN;
		daemonType = getDaemonType();
		// Must run last, because both the facade and the switch read daemonType and
		// requestHandler.
		daemonProxy=createDaemonProxy();
	}

    /**
     * Gets the actual type of the component.
     * @return The component ID following this semantic:
     *	UNKNOWN	-1
     *	RVD		0
     *	RVRD	1
     *	RVSD	2
     *	RVSRD	3
     *	RVA		4
     *	RVCACHE	5
     */
    public int getDaemonType() throws ConfigurationException {
    	// After the constructor has stored the type, later calls return it without querying the
    	// handler again.
    	if (daemonType!=UNKNOWN) return daemonType;
    	int retInt=UNKNOWN;
    	try {
    		// Relies on init having already built requestHandler.
    		return requestHandler.getComponentType();
    	}
    	catch(ConfigurationException ex) {
    		internalLogger.debug(ex);
    		throw(ex);
    	}
    }

    /**
     * Returns the proxy created by the manager.
     * @return The proxy created by the manager
     */
	public DaemonProxy getDaemonProxy() {return daemonProxy;}

    private void init(String xmlString) throws ConfigurationException {
    	createParameterBase();
		requestHandler=null;
		daemonType=UNKNOWN;
		daemonProxy=null;
		createRequestHandler(xmlString);
		createLocalStore();
		createPeerRadar();
		createDiscoverer();
    }

    private void createParameterBase() throws ConfigurationException {
    	try {
    		// Runs before the request handler is created, so a fatal failure here stops
    		// construction first.
    		ParameterBase.loadOnce();
    	}
		catch (FatalConfigurationException ex) {
    		internalLogger.debug(ex);
			throw (ex);
		}
    }

    private void createRequestHandler(String xmlString)	throws ConfigurationException {
    	try {
    		requestHandler=new RequestHandler(xmlString);
    	}
		catch (ConfigurationException ex) {
    		internalLogger.debug(ex);
    		throw(ex);
		}
	}

    private void createLocalStore(){

	}

    private void createPeerRadar(){

	}

    private void createDiscoverer(){

	}

    /**
     * Uses the facade as the invocation handler, so every method called on the returned proxy goes
     * through it. For example, RVRD (1) gives a proxy implementing RvdProxy, RvrdProxy and
     * SecurityProxy, while RVA (4) gives RvaProxy and SecurityProxy.
     */
    private DaemonProxy createDaemonProxy(){
    	DaemonProxy retProxy=null;
    	DaemonFacade facade = new DaemonFacade(daemonType, requestHandler);
		switch (daemonType) {
			case RVD: {
					// Each operand checks its static field and loads the class by name only when
					// the field is null, so later calls reuse the stored Class.
					retProxy=(DaemonProxy) Proxy.newProxyInstance(
										   (rvdProxyClass==null?(rvdProxyClass=classForName("com.tibco.tibrv.config.RvdProxy")):rvdProxyClass).getClassLoader(),
										   new Class[]{rvdProxyClass==null?(rvdProxyClass=classForName("com.tibco.tibrv.config.RvdProxy")):rvdProxyClass},facade);
					break;
			}
			case RVRD: {
					retProxy=(DaemonProxy) Proxy.newProxyInstance(
										   (rvrdProxyClass==null?(rvrdProxyClass=classForName("com.tibco.tibrv.config.RvrdProxy")):rvrdProxyClass).getClassLoader(),
										   new Class[]{rvdProxyClass==null?(rvdProxyClass=classForName("com.tibco.tibrv.config.RvdProxy")):rvdProxyClass,
										   			   rvrdProxyClass==null?(rvrdProxyClass=classForName("com.tibco.tibrv.config.RvrdProxy")):rvrdProxyClass,
										   			   securityProxyClass==null?(securityProxyClass=classForName("com.tibco.tibrv.config.SecurityProxy")):securityProxyClass},
										   facade);
					break;
			}
			case RVSD: {
					retProxy=(DaemonProxy) Proxy.newProxyInstance(
										   (rvrdProxyClass==null?(rvrdProxyClass=classForName("com.tibco.tibrv.config.RvrdProxy")):rvrdProxyClass).getClassLoader(),
										   new Class[]{rvdProxyClass==null?(rvdProxyClass=classForName("com.tibco.tibrv.config.RvdProxy")):rvdProxyClass,
										   			   secureDaemonProxyClass==null?(secureDaemonProxyClass=classForName("com.tibco.tibrv.config.SecureDaemonProxy")):secureDaemonProxyClass,
										   			   securityProxyClass==null?(securityProxyClass=classForName("com.tibco.tibrv.config.SecurityProxy")):securityProxyClass},
										   facade);

					break;
			}
			case RVSRD: {
					retProxy=(DaemonProxy) Proxy.newProxyInstance(
										   (rvrdProxyClass==null?(rvrdProxyClass=classForName("com.tibco.tibrv.config.RvrdProxy")):rvrdProxyClass).getClassLoader(),
										   new Class[]{rvdProxyClass==null?(rvdProxyClass=classForName("com.tibco.tibrv.config.RvdProxy")):rvdProxyClass,
										   			   rvrdProxyClass==null?(rvrdProxyClass=classForName("com.tibco.tibrv.config.RvrdProxy")):rvrdProxyClass,
										   			   secureDaemonProxyClass==null?(secureDaemonProxyClass=classForName("com.tibco.tibrv.config.SecureDaemonProxy")):secureDaemonProxyClass,
										   			   securityProxyClass==null?(securityProxyClass=classForName("com.tibco.tibrv.config.SecurityProxy")):securityProxyClass},
										   facade);

					break;
			}
			case RVA: {
					retProxy=(DaemonProxy) Proxy.newProxyInstance(
										   (rvrdProxyClass==null?(rvrdProxyClass=classForName("com.tibco.tibrv.config.RvrdProxy")):rvrdProxyClass).getClassLoader(),
										   new Class[]{rvaProxyClass==null?(rvaProxyClass=classForName("com.tibco.tibrv.config.RvaProxy")):rvaProxyClass,
										   			   securityProxyClass==null?(securityProxyClass=classForName("com.tibco.tibrv.config.SecurityProxy")):securityProxyClass},
										   facade);

					break;
			}
			case RVCACHE: {
					retProxy=(DaemonProxy) Proxy.newProxyInstance(
										   (rvrdProxyClass==null?(rvrdProxyClass=classForName("com.tibco.tibrv.config.RvrdProxy")):rvrdProxyClass).getClassLoader(),
										   new Class[]{rvcacheProxyClass==null?(rvcacheProxyClass=classForName("com.tibco.tibrv.config.RvcacheProxy")):rvcacheProxyClass,
										   			   securityProxyClass==null?(securityProxyClass=classForName("com.tibco.tibrv.config.SecurityProxy")):securityProxyClass},
										   facade);

					break;
			}
    	}
		return retProxy;
    }

    /**
     * Debuggable subclass that keeps a back reference to the manager that created it.
     */
    private static class InternalDaemonManager extends Debuggable {
    	private final DaemonManager daemonManager;
    	
    	private InternalDaemonManager(DaemonManager daemonMgr) {
    		this.daemonManager = daemonMgr;
    	}
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so the ternaries in
     * createDaemonProxy need no checked-exception handling.
     */
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

    /**
     * Filled in lazily by createDaemonProxy; static, so one lookup serves every DaemonManager.
     */
    static Class rvdProxyClass;
    static Class rvrdProxyClass;
    static Class securityProxyClass;
    static Class secureDaemonProxyClass;
    static Class rvcacheProxyClass;
    static Class rvaProxyClass;

}
