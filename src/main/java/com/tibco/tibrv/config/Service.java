package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p> This class represents a service listed on a TIBCO Rendezvous daemon (or router),
 * with its details, rate and total statistics, client transports, hosts
 * and subscriptions.</p>
 */
public class Service
{
    /**
     * Port part of the service name; the network is kept separately in network.
     */
    private int portNumber;

    // service name (not including :port)
    private String network;

    // number of hosts and clients
    private int hostCount, clientCount;

    /**
     * All maps are filled by the package setters with String values; the public getters return
     * these same live maps, not copies.
     */
    private Map details;
    private Map inboundRates, outboundRates, inboundTotals, outboundTotals;

    /**
     * Filled in place through the package list accessors. The public getters copy them into
     * arrays.
     */
    private LinkedList clientTransports, hosts, subscriptions;

    // package protected
    Service(int portNumber, String network, int hostCount, int clientCount)
    {
        this.portNumber = portNumber;
        this.network = network;
        this.hostCount = hostCount;
        this.clientCount = clientCount;
        // Every collection starts empty, never null, so getters are safe to call before
        // population.
        this.details = new HashMap();
        this.inboundRates = new HashMap();
        this.outboundRates = new HashMap();
        this.inboundTotals = new HashMap();
        this.outboundTotals = new HashMap();
        this.clientTransports = new LinkedList();
        this.hosts = new LinkedList();
        this.subscriptions = new LinkedList();
    }

    /**
     * Gets the port number of this service.
     */
    public int getPortNumber()
    {
        return portNumber;
    }

    /**
     * Gets the network that is part of the
     * name of this service.
     */
    public String getNetwork()
    {
        return network;
    }


    /**
     * Gets the number of hosts by which the service is serviced.
     */
    public int getHostCount()
    {
        return hostCount;
    }


    /**
     * Gets the number of clients related to this service.
     */
    public int getClientCount()
    {
        return clientCount;
    }


    /**
     * Gets a map containing information about the daemon resource represented
     * by this {@link Service}.<br>
     * Valid keys include: <code>{ "service", "network", "reliability",
     * "creation", "clients", "hosts", "subscriptions" }</code>.
     */
    public Map getDetails()
    {
        return details;
    }


    /**
     * Gets instantaneous inbound rates statistics for messages,
     * bytes and packets in the service.<br>
     * Valid keys include: <code>{ "msgs", "bytes", "pkts" }</code>.
     */
    public Map getInboundRates()
    {
        return inboundRates;
    }


    /**
     * Gets instantaneous outbound rates statistics for messages,
     * bytes and packets in the service.<br>
     * Valid keys include: <code>{ "msgs", "bytes", "pkts" }</code>.
     */
    public Map getOutboundRates()
    {
        return outboundRates;
    }

    /**
     * Gets aggregated inbound statistics for messages,
     * bytes and packets in the service.<br>
     * Valid keys include: <code>{ "msgs", "bytes", "pkts", "missed", "lostMC", "lostPTP" }</code>.
     */
    public Map getInboundTotals()
    {
        return inboundTotals;
    }


    /**
     * Gets aggregated outbound statistics for messages,
     * bytes and packets in the service.
     * Valid keys include: <code>{ "msgs", "bytes", "pkts", "restrans", "lostMC", "lostPTP" }</code>.
     */
    public Map getOutboundTotals()
    {
        return outboundTotals;
    }

    public ClientTransport[] getClientTransports()
    {
        // toArray gives a new array, so changing it leaves the service's list untouched.
        return (ClientTransport[]) clientTransports.toArray(new ClientTransport[0]);
    }

    public Host[] getHosts()
    {
        return (Host[]) hosts.toArray(new Host[0]);
    }

    public String[] getSubscriptions()
    {
        return (String[]) subscriptions.toArray(new String[0]);
    }

// Access the collections for population

    List getClientTransportList()
    {
        // Returns the live list so package code can add entries directly. The public array getters
        // see those additions.
        return clientTransports;
    }

    List getHostList()
    {
        return hosts;
    }

    List getSubscriptionList()
    {
        return subscriptions;
    }

    /**
     * All values are kept as the strings given. The port goes under the key "service", not "port".
     */
    Service setDetails(String port,
        String network, String reliability, String creation,
        String clients, String hosts, String subscriptions)
    {
        // A repeated call replaces every key, because put overwrites earlier values.
        this.details.put("service", port);
        this.details.put("network", network);
        this.details.put("reliability", reliability);
        this.details.put("creation", creation);
        this.details.put("clients", clients);
        this.details.put("hosts", hosts);
        this.details.put("subscriptions", subscriptions);
        return this;
    }

    Service setInboundRates(String msgRate, String bytesRate, String pktRate)
    {
        this.inboundRates.put("msgs", msgRate);
        this.inboundRates.put("bytes", bytesRate);
        this.inboundRates.put("pkts", pktRate);
        return this;
    }

    Service setOutboundRates(String msgRate, String bytesRate, String pktRate)
    {
        this.outboundRates.put("msgs", msgRate);
        this.outboundRates.put("bytes", bytesRate);
        this.outboundRates.put("pkts", pktRate);
        return this;
    }

    Service setInboundTotals(String msgs, String bytes, String pkts, String missed,
                                String LostMC, String LostPTP)
    {
        this.inboundTotals.put("msgs", msgs);
        this.inboundTotals.put("bytes", bytes);
        this.inboundTotals.put("pkts", pkts);
        this.inboundTotals.put("missed", missed);
        this.inboundTotals.put("lostMC", LostMC);
        this.inboundTotals.put("lostPTP", LostPTP);
        return this;
    }

    /**
     * The retransmission count is stored under the key "restrans".
     */
    Service setOutboundTotals(String msgs, String bytes, String pkts, String rexmit,
                                    String lostMC, String lostPTP)
    {
        this.outboundTotals.put("msgs", msgs);
        this.outboundTotals.put("bytes", bytes);
        this.outboundTotals.put("pkts", pkts);
        this.outboundTotals.put("restrans", rexmit);
        this.outboundTotals.put("lostMC", lostMC);
        this.outboundTotals.put("lostPTP", lostPTP);
        return this;
    }

    // Reporting methods

    public String toXml()
    {
        StringBuffer b = new StringBuffer();

        return b.toString();
    }
}
