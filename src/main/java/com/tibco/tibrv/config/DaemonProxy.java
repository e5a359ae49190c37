package com.tibco.tibrv.config;

/**
 * Describes the service which provides to the different component types in RVCP.
 * <P>
 * This interface describes, for each component type, the service.
 */
public interface DaemonProxy extends XmlSerializable {

    /**
     * Gets the Component Name of the daemon - i.e its ID.
     * @return The name of the component as owner of the data store
     */
    String getComponentName() throws ConfigurationException;

    /**
     * Gets the Component Information of the daemon - i.e its version, uptime, host, etc.
     */
    ComponentInformation getComponentInformation() throws ConfigurationException;
}
