package com.tibco.tibrv.config;

/**
 * This interface provides access to the security settings of a
 * TIBCO Rendezvous daemon.
 */
public interface SecurityProxy extends DaemonProxy
{
    /**
     * Use this certificate for HTTPS connections
     */
    static final int HTTPS              = 0x1;

    /**
     * Use this certificate to authenticate routers to each other
     */
    static final int ROUTERS_TO_ROUTERS = 0x1 << 1;

    /**
     * Use this certificate to authenticate the daemon to its clients
     */
    static final int DAEMON_TO_CLIENTS  = 0x1 << 2;

    /**
     * Sets the credentials subsequently used for connection to this daemon.
     * Both arguments must be null (no credentials) or both valued.
     *
     * @param userName the userName to connect with
     * @param password the password to connect with
     */
    void useCredentials(String userName, String password) throws ConfigurationException;

    /**
     * Sets the administrator credentials of this daemon.
     * Passing null for both arguments removes the current administrator.
     *
     * @param userName the new administrator's userName
     * @param password the new administrator's password
     */
    SecurityProxy setCredentials(String userName, String password) throws ConfigurationException;


    /**
     * Gets the username of the administrator configured in this daemon.
     *
     * @return the user name of the administrator,
     *           or null if one does not exist
     */
    String getAdministratorName() throws ConfigurationException;

    /**
     * Retrieve a specific certificate slot
     * @throws ConfigurationException if something went wrong with HTTP requests,
     * or if <code>index</code> is out of range
     * @return the matching <i>CertificateSlot</i> instance
     */
    CertificateSlot getCertificateSlot(int index) throws ConfigurationException;

    /**
     * Retrieve all <code>CertificateSlots</code> in the system.
     * @throws ConfigurationException if something went wrong with HTTP requests
     * @return an array of <code>CertificateSlot</code> instances
     */
    CertificateSlot[] getCertificateSlots() throws ConfigurationException;

    /**
     * Sets which certificates will be used where.
     *
     * @param forHttps index (starting from 1) to use for HTTPS connections
     * @param forRouters index (starting from 1) to use for Routers 2 Routers communication
     * @param forDaemon index (starting from 1) to use for Daemon 2 Clients communication
     * @throws ConfigurationException if something went wrong with HTTP requests, or
     *  if two different certificates are selected for the same use.
     */
    SecurityProxy setCertificateUses(int forHttps,
                             int forRouters,
                             int forDaemon) throws ConfigurationException;


    /**
     * Gets the set of valid certificate uses.
     * This is a combination of values among the following:
     * <ul>
     *  <li> SecurityProxy.HTTPS
     *  <li> SecurityProxy.ROUTERS_TO_ROUTERS
     *  <li> SecurityProxy.DAEMON_TO_CLIENTS
     * </ul>
     * @return the mask of valid certificate uses
     * @throws ConfigurationException
     */
    int getValidUses() throws ConfigurationException;
}
