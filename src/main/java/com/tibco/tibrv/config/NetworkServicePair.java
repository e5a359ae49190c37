package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.RegexpWrapper;

/** Objects of this type represent pairs of network interface names and 
 * service port numbers used by daemons.
 *
 */
public class NetworkServicePair
{
    /** The method {@link #getService} returns this value if the 
     * service port of this NetworkServicePair object is not set.
     */
    public final static int UNSPECIFIED = -1;

    /**
     * After init, network is never null; an unspecified network is held as an empty string.
     */
    private String network;
    private int    service;

    /** Returns the name of the network containing the network interface. 
     *
     * <pre>
     *                                               <i>Result</i>
     *     <i>Signature</i>                <i>Type</i> <i>Reported</i>
     *     getNetwork                       String   The name of the network interface or an empty string if not specified.
     * </pre>
     *
     * @return String, the network, as described above.
     */
    public String getNetwork() { return network; }
    /** Returns the service (port) number of the network interface. 
     *
     * <pre>
     *                                               <i>Result</i>
     *     <i>Signature</i>                <i>Type</i> <i>Reported</i>
     *     getService                       int      The service port associated with the network interface or {@link #UNSPECIFIED} if not available.
     * </pre>
     *
     * @return integer, the service, as described above.
     */
    public int getService() { return service; }
    /** Returns a string representation of this object, separated with a ':'. */
    public String toString() { return toString(':'); }


    /** 
     * Returns an XML rendition of this object.
     */
    public String toXml() 
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<network-service-pair");
        // The null check also covers a pair whose fields were never initialised. Unset values are
        // left out as attributes rather than written empty or as -1.
        if(network != null && network.length() != 0) {
            buffer.append(" network-specification=\"").append(getNetwork()).append("\"");
        }
        if(service != UNSPECIFIED) {
            buffer.append(" service-port=\"").append(getService()).append("\"");
        }
        buffer.append(" />");
        return buffer.toString();
    }

    NetworkServicePair(String n) throws IllegalArgumentException
    {
        // The character class splits on ':', '|' or '/', so "eth0:7500", "eth0|7500" and
        // "eth0/7500" all give network "eth0" and service 7500. Anything not splitting into
        // exactly two parts, such as "a:b:c", is rejected.
        String[] pairValues = RegexpWrapper.split(n, "[:|/]");
        if(pairValues == null || pairValues.length != 2) {
            throw(new IllegalArgumentException("networksServices values must be specified by \"network:service\""));
        }
        try {
            service = UNSPECIFIED;
            init(pairValues[0], Integer.parseInt(pairValues[1]));
        }
        catch(NumberFormatException e) {
            throw(new IllegalArgumentException("Part after the \":\" i.e. service must be an integer"));
        }
    }
    /**
     * The service is stored unchecked, so negative values other than UNSPECIFIED are kept as
     * given.
     */
    NetworkServicePair(String n, int s) { init(n, s); }

    void init(String n, int s)
    {
        if(n == null || n.length() == 0) {
            network = "";
        }
        else {
            network = n;
        }
        service = s;
    }
    
    /**
     * An unset service is printed as -1 and an unset network as nothing. For example, network
     * "eth0" with no service gives "eth0:-1", and service 7500 with no network gives ":7500".
     */
    String toString(char separator) { return(new StringBuffer().append(network)
                    .append(separator)
                    .append(String.valueOf(service)).toString()); }
}
