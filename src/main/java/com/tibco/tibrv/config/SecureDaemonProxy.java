package com.tibco.tibrv.config;

/**
 * A proxy to make access to the secure daemon configuration easier.
 */
public
interface SecureDaemonProxy extends DaemonProxy {

    /**
     * Null when no default pair is configured.
     */
    NetworkServicePair getDefaultNetworkAndService()
            throws ConfigurationException;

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
    SecureDaemonProxy setDefaultNetworkAndService(String network, int service)
            throws ConfigurationException;

    /**
     * Returns an empty array, not null, when no pairs are authorized.
     */
    NetworkServicePair[] getNetworksAndServices()
            throws ConfigurationException;

    /**
     * Allow access to listen and send specified network and service pair.
     *
     * @param network string representation of a network.
     * @param service service port.
     *                May be -1.
     */
    SecureDaemonProxy authorizeNetworkAndService(String network, int service)
            throws ConfigurationException;

    /**
     * Authorize a list of network and service pairs given as strings
     * "network:service".
     * @param networksServices the network and service pairs.
     */
    SecureDaemonProxy authorizeNetworksAndServices(String[] networksServices)
            throws ConfigurationException;

    /**
     * Remove access to listen and send specified network and service pair.
     *
     * @param network string representation of a network.
     * @param service service port.
     */
    SecureDaemonProxy removeNetworkAndService(String network, int service)
            throws ConfigurationException;

    /**
     * Remove access to listen and send a list of networkServicePairs specified as
     * Strings.
     * @throws ConfigurationException if something goes wrong with the configuration and then parsing the corresponding output-page of the server.
     * @see SecureDaemonFacade#removeNetworkAndService(java.lang.String, int)
     * @param networksServices the network and service pairs.
     */
    SecureDaemonProxy removeNetworksAndServices(String[] networksServices)
            throws ConfigurationException;

    /**
     * Subjects authorized for publishing. Each mutating method in this interface returns the proxy
     * so calls can be chained.
     */
    String[] getSend()
            throws ConfigurationException;

    /**
     * Subjects authorized for subscribing.
     */
    String[] getListen()
            throws ConfigurationException;


    /**
     * Single-subject form of authorizeListen.
     */
    SecureDaemonProxy authorizeListen(String subject)
            throws ConfigurationException;

    /**
     * Add the specified subjects to the current configuration.
     * @param subjects subjects to be authorized.
     */
    SecureDaemonProxy authorizeListen(String[] subjects)
            throws ConfigurationException;

    /**
     * Single-subject form of removeListen.
     */
    SecureDaemonProxy removeListen(String subject)
            throws ConfigurationException;

    SecureDaemonProxy removeListen(String[] subjects)
            throws ConfigurationException;

    /**
     * Authorizes publishing only. Listening on the subject is left unchanged.
     */
    SecureDaemonProxy authorizeSend(String subject)
            throws ConfigurationException;

    /**
     * Array form of authorizeSend.
     */
    SecureDaemonProxy authorizeSend(String[] subjects)
            throws ConfigurationException;

    /**
     * Single-subject form of removeSend.
     */
    SecureDaemonProxy removeSend(String subject)
            throws ConfigurationException;

    SecureDaemonProxy removeSend(String[] subjects)
            throws ConfigurationException;

    /**
     * Authorizes both listening and sending in one step per subject.
     */
    SecureDaemonProxy authorizeListenAndSend(String subject)
            throws ConfigurationException;

    SecureDaemonProxy authorizeListenAndSend(String[] subjects)
            throws ConfigurationException;

    /**
     * Single-subject form of removeListenAndSend.
     */
    SecureDaemonProxy removeListenAndSend(String subject)
            throws ConfigurationException;

    /**
     * Remove subjects from both listen and send authorization.
     * @param subjects
     */
    SecureDaemonProxy removeListenAndSend(String[] subjects)
            throws ConfigurationException;

    /**
     * Looks up a configured user by name. Check the result for null when the name may be absent.
     */
    User getUser(String username)
            throws ConfigurationException;

    /**
     * Returns every configured user.
     */
    User[] getUsers()
            throws ConfigurationException;

    /**
     * Add a user to the configuration.
     */
    User addUser(String username)
            throws ConfigurationException;

    /**
     * Add users to the configuration.
     */
    User[] addUsers(String[] usernames)
            throws ConfigurationException;

    /**
     * Del a user on the configuration.
     */
    SecureDaemonProxy removeUser(String username)
            throws ConfigurationException;

    /**
     * Del users on the configuration.
     */
    SecureDaemonProxy removeUsers(String[] usernames)
            throws ConfigurationException;
}
