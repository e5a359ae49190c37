/*
 * Brings the routing daemon behind an RvrdProxy into line with an XML configuration as the parse
 * events arrive, covering logging flags, routers, their neighbor and local network interfaces, and
 * the import and export subjects of each local network. For each level it first reads the existing
 * entries into a map or set, the first time one is needed. Each matching element removes its entry
 * from that collection, reusing the entry unchanged or replacing it. When the enclosing element
 * ends, any entries still left are deleted if removeObsolete is set. The parser must deliver a
 * router start before its neighbor and local-network elements, and a local-network start before
 * its import and export elements. handleEndDocument must come last, because it deletes the routers
 * no router element named.
 */
package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.ConfigurationException;
import com.tibco.tibrv.config.DaemonProxy;
import com.tibco.tibrv.config.ImportSubject;
import com.tibco.tibrv.config.LocalNetworkInterface;
import com.tibco.tibrv.config.LoggingParams;
import com.tibco.tibrv.config.NeighborInterface;
import com.tibco.tibrv.config.Router;
import com.tibco.tibrv.config.RvrdProxy;
import com.tibco.tibrv.config.internal.Debuggable;
import com.tibco.tibrv.config.internal.RegexpWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * A configuration data handler for <code>RvrdProxy</code> objects.
 */
final class RvrdConfigurationHandler
extends Debuggable
implements XmlConfigurationHandler
{
    /**
     * The daemon being configured; the constructor has checked that it is an RvrdProxy, so the
     * casts further down succeed.
     */
    private DaemonProxy proxy;
    /**
     * When true, each end of a router, a local-network and the document deletes the existing
     * entries the document did not mention; when false, existing entries are only added to or
     * changed.
     */
    private boolean removeObsolete;
    /**
     * Filled once per document. Each router element takes its entry out, so at the end of the
     * document it holds only routers that the document did not name.
     */
    private Map routerByName;
    // router name/router object
    private Router currentRouter;
    // currently processed router or null
    private Map localNetworkByName;
    // interface name/interface object
    // defined for current router only
    private Map localNetworkByNameForAllRouters;
    // interface name/interface object
    // defined for all routers including
    // the current one
    private LocalNetworkInterface currentLocalNetworkInterface;
    // currently processed local network
    // interface or null
    private Set exportedSubjects;
    /**
     * Holds the current local network's existing imports keyed by subject. The exported subjects
     * set above works the same way. Both shrink as elements match and are reset to null at each
     * local-network end.
     */
    private Map importedSubjects;
    // imported subject
    private Map neighborInterfaceById;
    // interface id/interface object
    // defined for current router only
    private Map neighborInterfaceByIdForAllRouters;
    // interface id/interface object
    // defined for all routers including
    // the current one
    private PotentialNeighbor potentialNeighbor;
    // holds data from the last scanned
    // neighbor interface element
    
    static Class rvrdProxyClass;
    
    /**
     * Fails with ConfigurationException before storing anything if the proxy is not an RvrdProxy;
     * the Class object for that type is loaded once and cached in the static field.
     */
    RvrdConfigurationHandler(DaemonProxy proxy, boolean removeObsolete)
        throws ConfigurationException
    {
        checkComponent(proxy,
            rvrdProxyClass == null
            ? (rvrdProxyClass = loadClass("com.tibco.tibrv.config.RvrdProxy"))
            : rvrdProxyClass);
        this.proxy = proxy;
        this.removeObsolete = removeObsolete;
        // Null in every collection means "not yet read from the daemon"; each one is filled lazily
        // by its retrieve method the first time it is needed.
        routerByName = null;
        currentRouter = null;
        localNetworkByName = null;
        localNetworkByNameForAllRouters = null;
        currentLocalNetworkInterface = null;
        exportedSubjects = null;
        importedSubjects = null;
        neighborInterfaceById = null;
        neighborInterfaceByIdForAllRouters = null;
    }
    
    /**
     * Handles only the element names tested here and ignores any other. Numeric attributes are
     * parsed here, and a value that does not parse becomes a ConfigurationException. A neighbor
     * element is only buffered until its end element, because its certificate arrives in a nested
     * PEM-data element.
     */
    public void handleStartElement(String elementName, Attributes attributes)
        throws ConfigurationException
    {
        //--------------------
        // logging
        //--------------------
        if ("logging".equals(elementName))
        {
            // Each flag is true only for "yes" in any letter case; an absent attribute or any
            // other text gives false.
            setLogging(
                "yes".equalsIgnoreCase(attributes.getValue("connections")),
                "yes".equalsIgnoreCase(attributes.getValue("subject-interest")),
                "yes".equalsIgnoreCase(attributes.getValue("subject-data")));
        }
        //--------------------
        // router
        //--------------------
        else if ("router".equals(elementName))
        {
            // An absent maximum-backlog attribute yields 0, and startRouter then sets the router's
            // backlog to 0 if it differs.
            int maximumBacklog = 0;
            if (attributes.getValue("maximum-backlog") != null)
                try
                {
                    maximumBacklog = Integer.parseInt(attributes.getValue("maximum-backlog"));
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(maximumBacklog + "is not a valid value for maximum backlog.");
                }
            startRouter(attributes.getValue("name"), maximumBacklog);
        }
        //--------------------
        // neighbor
        //--------------------
        else if ("neighbor".equals(elementName))
        {
            // Type codes used below and in createNeighborInterface: 0 accept-any, 1 passive, 2
            // active, 3 seek-any. A type that matches none of the four strings keeps code 0 with
            // both ports at -1.
            String type = attributes.getValue("type");
            int nType = 0;
            String localHost = null;
            int localPort = -1;
            String remoteHost = null;
            int remotePort = -1;
            String neighborName = null;
            int cost = 0;
            
            // Accept-any needs only a local port; the local host may stay null.
            if ("ACCEPT-ANY".equals(type))
            {
                // accept any
                nType = 0;
                localHost = attributes.getValue("local-host");
                String aPort = attributes.getValue("local-port");
                if (aPort == null)
                    throw new ConfigurationException("You must provide a local port for an accept any neighbor interface.");
                try
                {
                    localPort = Integer.parseInt(aPort);
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(aPort + "is not a valid value for a neighbor interface local port.");
                }
                    
            }
            // The type blocks are separate ifs, but at most one can match because the strings
            // differ.
            if ("ACTIVE".equals(type))
            {
                // active
                nType = 2;
                localHost = attributes.getValue("local-host");
                String aPort = attributes.getValue("local-port");
                if (aPort == null)
                    throw new ConfigurationException("You must provide a local port for an active neighbor interface.");
                try
                {
                    localPort = Integer.parseInt(aPort);
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(aPort + "is not a valid value for a neighbor interface local port.");
                }
                // A missing remote-port reaches parseInt as null, which throws
                // NumberFormatException, so it is reported as a value that is not valid.
                aPort = attributes.getValue("remote-port");
                try
                {
                    remotePort = Integer.parseInt(aPort);
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(aPort + "is not a valid value for a neighbor interface remote port.");
                }
                remoteHost = attributes.getValue("remote-host");
                if (remoteHost == null)
                    throw new ConfigurationException("You must provide a remote host for an active neighbor interface.");
                neighborName = attributes.getValue("neighbor-name");
                if (neighborName == null)
                    throw new ConfigurationException("You must provide a neighbor name for an active neighbor interface.");
            }
            // Unlike accept-any and active, a missing local-port here is caught only by the parse
            // failure, not by a separate null check.
            if ("PASSIVE".equals(type))
            {
                // passive
                nType = 1;
                localHost = attributes.getValue("local-host");
                String aPort = attributes.getValue("local-port");
                try
                {
                    localPort = Integer.parseInt(aPort);
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(aPort + "is not a valid value for a neighbor interface local port.");
                }
                neighborName = attributes.getValue("neighbor-name");
                if (neighborName == null)
                    throw new ConfigurationException("You must provide a neighbor name for a passive neighbor interface.");
                    
            }
            // Seek-any keeps the local port at -1. checkConflict uses that to skip the local port
            // comparison for this type.
            if ("SEEK-ANY".equals(type))
            {
                // seek any
                nType = 3;
                localHost = attributes.getValue("local-host");
                String aPort = attributes.getValue("remote-port");
                try
                {
                    remotePort = Integer.parseInt(aPort);
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(aPort + "is not a valid value for a neighbor interface remote port.");
                }
                remoteHost = attributes.getValue("remote-host");
                if (remoteHost == null)
                    throw new ConfigurationException("You must provide a remote host for a seek any neighbor interface.");
            }
            
            String tag = null;
            
            // Cost defaults to 1 for every neighbor type when the attribute is absent.
            cost = 1;
            tag = attributes.getValue("cost");
            if (tag != null)
                try
                {
                    cost = Integer.parseInt(tag);
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(tag + "is not a valid value for a neighbor interface cost.");
                }
                    
            // Encryption is on only for exactly "yes", which is case-sensitive, unlike the logging
            // flags.
            boolean encrypted = "yes".equals(attributes.getValue("encrypted"));
            // Compression is tri-state. It is null when the attribute is absent, and
            // createNeighborInterface and the comparisons treat that as false.
            Boolean compressed =
                attributes.getValue("compressed") != null
                    ? new Boolean("yes".equals(attributes.getValue("compressed")))
                    : null;
            
            // The certificate argument starts null and is filled by the PEM-data end element,
            // which the parser reports before the neighbor end element.
            potentialNeighbor = new PotentialNeighbor(
                nType, localHost, localPort, neighborName,
                remoteHost, remotePort, cost, compressed, encrypted, null);
        }
        //--------------------
        // local network
        //--------------------
        else if ("local-network".equals(elementName))
        {
            // Service is -1 when absent. A value is stored only after it parses.
            int service = -1;
            if (attributes.getValue("service") != null)
                try
                {
                    service = Integer.parseInt(attributes.getValue("service"));
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(service + "is not a valid value for service");
                }
            
            int cost = 1;
            if (attributes.getValue("cost") != null)
                try
                {
                    cost = Integer.parseInt(attributes.getValue("cost"));
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(cost + "is not a valid value for cost");
                }
            
            String network = attributes.getValue("network");
            // An empty network string is treated as no network, so "" and an absent attribute
            // compare as equal in the conflict and change checks.
            if (network != null && network.length() == 0) network = null;
            startLocalNetwork(
                attributes.getValue("name"),
                network,
                service,
                cost);
        }
        //--------------------
        // import subject
        //--------------------
        else if ("import".equals(elementName))
        {
            // Weight defaults to 1; startImportSubject compares it with the existing weight to
            // decide whether to replace the subject.
            int weight = 1;
            if (attributes.getValue("weight") != null)
                try
                {
                    weight = Integer.parseInt(attributes.getValue("weight"));
                }
                catch (NumberFormatException e)
                {
                    throw new ConfigurationException(weight + "is not a valid value for weight");
                }
            // Subject elements act on currentLocalNetworkInterface, so they require an enclosing
            // local-network start.
            startImportSubject(attributes.getValue("subject"), weight);
        }
        //--------------------
        // export subject
        //--------------------
        else if ("export".equals(elementName))
            startExportSubject(attributes.getValue("subject"));
    }
    
    /**
     * On each closing element, deletes the leftover entries of that level and resets the per-level
     * state, so the next sibling reads fresh data from the daemon.
     */
    public void handleEndElement(String elementName, String text)
        throws ConfigurationException
    {
        //--------------------
        // router
        //--------------------
        if ("router".equals(elementName))
        {
            // remove existing and not reused router name from list
            routerByName.remove(currentRouter.getName());
            // remove obsolete resources
            if (removeObsolete)
            {
                // remove obsolete local networks
                if (localNetworkByName == null)
                    retrieveLocalNetworkNames();
                // If no local-network element appeared under this router, the map is read only
                // now, so every existing local network of the router counts as obsolete.
                removeObsoleteLocalNetworkInterfaces();
            }
            if (removeObsolete)
            {
                // remove obsolete neighbor interfaces 
                if (neighborInterfaceById == null)
                    retrieveNeighborInterfaces();
                // Likewise, with no neighbor element every existing neighbor interface of the
                // router is deleted.
                removeObsoleteNeighborInterfaces();
            }
            // clear resources
            neighborInterfaceById = null;
            // Both the per-router and the all-router maps are dropped, because the next router
            // needs its own per-router map and interfaces may have moved between routers.
            neighborInterfaceByIdForAllRouters = null;
            localNetworkByName = null;
            currentRouter = null;
            localNetworkByNameForAllRouters = null;
        }
        //--------------------
        // local network
        //--------------------
        else if ("local-network".equals(elementName))
        {
            // remove obsolete resources
            if (removeObsolete)
            {
                // remove obsolete import subjects
                if (importedSubjects == null)
                    retrieveImportedSubjects();
                // Without any import element every existing import of this local network is
                // removed; the same holds for exports below.
                removeObsoleteImportedSubjects();
            }
            if (removeObsolete)
            {
                // remove obsolete export subjects
                if (exportedSubjects == null)
                    retrieveExportedSubjects();
                removeObsoleteExportedSubjects();
            }
            // clear resources
            currentLocalNetworkInterface= null;
            importedSubjects = null;
            exportedSubjects = null;
        }
        //--------------------
        // PEM certificate
        //--------------------
        else if ("PEM-data".equals(elementName))
        {
            // Certificate text is kept only for an encrypted neighbor; for any other neighbor it
            // is ignored.
            if (potentialNeighbor.encrypted)
            {
                // The pattern matches spaces on either side of each line break. For example "  AB
                // \n  CD" becomes "  AB\nCD", so indentation from the XML is removed between
                // certificate lines.
                String certificate = RegexpWrapper.replaceAll(text, "[ ]*\n[ ]*", "\n");
                if (certificate == null || certificate.length() == 0)
                    throw new ConfigurationException("You must provide a certificate for an encrypted neighbor interface.");
                potentialNeighbor.peerCertificate = certificate;
            }
        }
        //--------------------
        // neighbor interface
        //--------------------
        else if ("neighbor".equals(elementName))
        {
            // Applies the buffered neighbor to the current router, then drops it so a later
            // PEM-data cannot attach to it.
            createNeighborInterface(potentialNeighbor);
            potentialNeighbor = null;
        }
    }
    
    /**
     * Runs after all routers have been handled. If the document held no router element, the map is
     * read only now and every existing router is deleted.
     */
    public void handleEndDocument()
        throws ConfigurationException
    {
        // remove obsolete routers
        if (removeObsolete)
        {
            if (routerByName == null)
                retrieveRouterNames();
            removeObsoleteRouters();
        }
        // clear resources
        routerByName = null;
    }
    
    /**
     * Compares the runtime type of the proxy and rejects any component of a different kind.
     */
    private static void checkComponent(DaemonProxy proxy, Class componentClass)
        throws ConfigurationException
    {
        if (!componentClass.isInstance(proxy))
            throw new ConfigurationException("Operation not possible on this component.");
    }
    
    //--------------------
    // logging
    //--------------------
    
    private void setLogging(boolean connections, boolean subjectInterest, boolean subjectData)
        throws ConfigurationException
    {
        // Reads the current flags and calls the setter only when at least one of the three
        // differs, so an unchanged configuration issues no update.
        LoggingParams loggingParams = ((RvrdProxy) proxy).getLoggingParams();
        boolean changed = false;
        if (loggingParams.connections() != connections)
            changed = true;
        if (loggingParams.subjectInterest() != subjectInterest)
            changed = true;
        if (loggingParams.subjectData() != subjectData)
            changed = true;
        if (changed)
            ((RvrdProxy) proxy).setLoggingParams(connections, subjectInterest, subjectData);
    }
    
    //--------------------
    // router
    //--------------------
    
    private void retrieveRouterNames()
        throws ConfigurationException
    {
        // A null router array leaves an empty map, so later removals do nothing.
        Router[] routers = ((RvrdProxy) proxy).getRouters();
        routerByName = new HashMap();
        if (routers != null)
            for (int i = 0; i < routers.length; i++)
                routerByName.put(routers[i].getName(), routers[i]);
    }
    
    /**
     * Taking an existing router out of the map marks it as kept. Only a name not in the map
     * creates a new router.
     */
    private void startRouter(String name, int maximumBacklog)
        throws ConfigurationException
    {
        if (routerByName == null)
            retrieveRouterNames();
        if (routerByName.containsKey(name))
            currentRouter = (Router) routerByName.remove(name);
        else
            currentRouter = ((RvrdProxy) proxy).addRouter(name);
        // The backlog is written only when it differs; with the attribute absent this means a
        // non-zero backlog is reset to 0.
        if (maximumBacklog != currentRouter.getMaxBacklog())
            currentRouter.setMaxBacklog(maximumBacklog);
    }
    
    private void removeObsoleteRouters()
        throws ConfigurationException
    {
        // The keys left at this point are the routers the document never named; they are removed
        // in a single call.
        if (routerByName.size() != 0)
            ((RvrdProxy) proxy).removeRouters(
                (String[]) routerByName.keySet().toArray(new String[0]));
    }
    
    //--------------------
    // neighbor interface
    //--------------------
    
    private void retrieveNeighborInterfacesForAllRouters()
        throws ConfigurationException
    {
        // Builds two maps in one pass over all routers. One holds every neighbor interface by id,
        // and the other holds only those of the current router, which is found by comparing names.
        // currentRouter must already be set.
        neighborInterfaceByIdForAllRouters = new HashMap();
        neighborInterfaceById = new HashMap();
        Router[] routers = ((RvrdProxy) proxy).getRouters();
        for (int i = 0; i < routers.length; i++)
        {
            NeighborInterface[] interfaces = routers[i].getNeighborInterfaces();
            if (interfaces != null)
                for (int j = 0; j < interfaces.length; j++)
                {
                    neighborInterfaceByIdForAllRouters.put(interfaces[j].getId(), interfaces[j]);
                    // Routers are matched by name, not by object identity, because the array
                    // returned by getRouters may hold different objects for the same router.
                    if (routers[i].getName().equals(currentRouter.getName()))
                        neighborInterfaceById.put(interfaces[j].getId(), interfaces[j]);
                }
        }
    }
    
    private void retrieveNeighborInterfaces()
        throws ConfigurationException
    {
        // Reads only the current router's neighbor interfaces; this is used when no neighbor
        // element has built the maps yet.
        neighborInterfaceById = new HashMap();
        Router router = null;
        NeighborInterface[] interfaces = currentRouter.getNeighborInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++)
                neighborInterfaceById.put(interfaces[i].getId(), interfaces[i]);
    }
    
    private boolean optionsAreIdentical(NeighborInterface ni, PotentialNeighbor neighbor)
    {
        // An absent compression attribute counts as false here, as it does when the interface is
        // created.
        boolean compressed = neighbor.compressed == null
                                ? false
                                : neighbor.compressed.booleanValue();
        return
            neighbor.encrypted == ni.usesEncryption()
            && compressed == ni.usesCompression();
    }
    
    /**
     * Returns true when the existing interface would clash with the new one, so that it must be
     * reused or replaced. A clash arises from the same local port on another router, or the same
     * port on this router with a matching local host whose options differ. It also arises from an
     * equal neighbor name, an equal remote host and port, or a second accept-any interface on this
     * router. A null local host and "<local_host>" are treated as the same default host.
     */
    private boolean checkConflict(NeighborInterface ni, PotentialNeighbor neighbor)
    {
        // local ports overlap ?
        if (neighbor.localPort == -1 || ni.getLocalPort() != neighbor.localPort)
        {
        }
        else
        {
            // if interfaces are defined on different routers -> conflict
            if (!currentRouter.getName().equals(ni.getRouter().getName()))
                return true;
            // conflict may exist does both interfaces use same local host ?
            if (neighbor.localHost == null)
            {
                // local host may be null
                if (ni.getLocalHost() == null)
                {
                    // conflict if compression and encryption options differ
                    if (!optionsAreIdentical(ni, neighbor))
                        return true;
                }
                else
                    if (!ni.getLocalHost().equals("<local_host>"))
                        // local hosts differ -> conflict
                        return true;
                    else
                        // conflict if compression and encryption options differ
                        if (!optionsAreIdentical(ni, neighbor))
                            return true;
            }
            else
                if (neighbor.localHost.equals("<local_host>"))
                {
                    // The new interface uses the default host. An existing explicit host therefore
                    // does not clash here, and an existing default host clashes only if encryption
                    // or compression differ.
                    if (ni.getLocalHost() != null && !ni.getLocalHost().equals("<local_host>"))
                        // local hosts differ -> conflict
                        return true;
                    else
                        // conflict if compression and encryption options differ
                        if (!optionsAreIdentical(ni, neighbor))
                            return true;
                }
                else
                    if (ni.getLocalHost() == null || ni.getLocalHost().equals("<local_host>"))
                        // local hosts differ -> conflict
                        return true;
                    else
                    {
                        // Two explicit hosts clash on the port only when they are equal ignoring
                        // case and their options differ. For example, "hostA":7500 against
                        // "HOSTA":7500 clashes if one is encrypted and the other is not.
                        if (ni.getLocalHost().equalsIgnoreCase(neighbor.localHost))
                        {
                            // conflict if compression and encryption options differ
                            if (!optionsAreIdentical(ni, neighbor))
                                return true;
                        }
                            
                    }
        }
        // if same neighbor name -> conflict
        if (neighbor.neighborName != null)
            if (neighbor.neighborName.equalsIgnoreCase(ni.getNeighborName()))
                return true;
        // if same remote port and host -> conflict
        if (neighbor.remotePort != -1)
            if (ni.getNeighborPort() == neighbor.remotePort)
                if (neighbor.remoteHost != null)
                    if (neighbor.remoteHost.equalsIgnoreCase(ni.getNeighborHost()))
                        return true;
        // a router has one accept-any interface: an accept-any one is that interface
        if (neighbor.type == 0 && ni.getType() == NeighborInterface.ACCEPT_ANY && currentRouter.getName().equals(ni.getRouter().getName()))
            return true;
        // For example, a passive neighbor on port 7501 named "n2" has no clash with an existing
        // passive interface on port 7500 named "n1" on the same router.
        return false;
    }
    
    /**
     * Decides whether an existing interface on the current router must be rebuilt. It returns true
     * if the local host differs, treating null and "<local_host>" as equal ignoring case, or if
     * any other field differs. It also returns true whenever the new neighbor is encrypted,
     * because the peer certificate is not among the compared fields.
     */
    private boolean modified(NeighborInterface ni, PotentialNeighbor neighbor)
    {
        if (ni.getLocalHost() == null)
        {
            if (neighbor.localHost != null)
            {
                if (!neighbor.localHost.equalsIgnoreCase("<local_host>"))
                    return true;
            }
        }
        else
        {
            if (neighbor.localHost != null)
            {
                if (!ni.getLocalHost().equalsIgnoreCase(neighbor.localHost))
                    return true;
            }
            else
            {
                if (!ni.getLocalHost().equalsIgnoreCase("<local_host>"))
                    return true;
            }
        }
        // Neighbor names and remote hosts are compared case-sensitively here, while checkConflict
        // compares them ignoring case.
        if (
               ni.getLocalPort() == neighbor.localPort
            && (ni.getNeighborName() != null || neighbor.neighborName == null)
            && (ni.getNeighborName() == null || ni.getNeighborName().equals(neighbor.neighborName))
            && (ni.getNeighborHost() != null || neighbor.remoteHost == null)
            && (ni.getNeighborHost() == null || ni.getNeighborHost().equals(neighbor.remoteHost))
            && ni.getNeighborPort() == neighbor.remotePort
            && ni.getCost() == neighbor.cost
            && ni.isCompressed() == (neighbor.compressed != null && neighbor.compressed.booleanValue())
            && ni.isEncrypted() == neighbor.encrypted
        )
            if (!neighbor.encrypted)
                return false;
            else
                return true;
        else
            return true;
    }
    
    /**
     * Finds at most one existing interface that clashes with the new definition. It keeps that
     * interface when it lies on the current router and is unchanged. Otherwise it deletes that
     * interface from whatever router holds it and adds a fresh interface to the current router.
     * The fresh interface's id is not put into either map.
     */
    private void createNeighborInterface(PotentialNeighbor neighbor)
        throws ConfigurationException
    {
        if (neighborInterfaceByIdForAllRouters == null)
            retrieveNeighborInterfacesForAllRouters();
        if (neighborInterfaceById == null)
            retrieveNeighborInterfaces();
        // check if interface exists already
        NeighborInterface ni = null;
        // The search stops at the first clash. HashMap iteration order is unspecified, so when
        // several interfaces clash, which one is handled depends on that order.
        Iterator iterator = neighborInterfaceByIdForAllRouters.values().iterator();
        while (iterator.hasNext() && ni == null)
        {
            NeighborInterface tmp = (NeighborInterface) iterator.next();
            if (checkConflict(tmp, neighbor))
                ni = tmp;
        }
        // Removing the id from the all-router map stops a later neighbor element from matching the
        // same interface again.
        if (ni != null)
        {
            // remove existing and not reused ids from list
            neighborInterfaceByIdForAllRouters.remove(ni.getId());
            // check if interface was defined for current router
            if (ni.getRouter().getName().equals(currentRouter.getName()))
            {
                // if interface involves a conflict ensure it is removed from list
                // of neighbor interfaces to be removed
                neighborInterfaceById.remove(ni.getId());
                // add the interface only if it was modified
                if (!modified(ni, neighbor))
                {
                    // return if the interface was <not> modified
                    return;
                }
            }
            // if the interface was defined for another router or the
            // interface was changed, remove it from its router
            ni.getRouter().removeNeighborInterface(ni.getId());
        }
        // The type codes follow the ones set in handleStartElement. Accept-any and seek-any take
        // no neighbor name, encryption or certificate, and a null compression value is passed as
        // false.
        switch (neighbor.type)
        {
            case 0:
                // accept any
                if (neighbor.compressed == null)
                    currentRouter.addAcceptAnyInterface(
                        neighbor.localHost,
                        neighbor.localPort,
                        neighbor.cost,
                        false);
                else
                    currentRouter.addAcceptAnyInterface(
                        neighbor.localHost,
                        neighbor.localPort,
                        neighbor.cost,
                        neighbor.compressed.booleanValue());
                break;
            case 3:
                // seek any
                if (neighbor.compressed == null)
                    currentRouter.addSeekAnyInterface(
                        neighbor.remoteHost,
                        neighbor.remotePort,
                        neighbor.cost,
                        false);
                else
                    currentRouter.addSeekAnyInterface(
                        neighbor.remoteHost,
                        neighbor.remotePort,
                        neighbor.cost,
                        neighbor.compressed.booleanValue());
                break;
            case 1:
                // passive
                if (neighbor.compressed == null)
                    currentRouter.addPassiveInterface(
                        neighbor.localHost,
                        neighbor.localPort,
                        neighbor.neighborName,
                        neighbor.cost,
                        false,
                        neighbor.encrypted,
                        neighbor.peerCertificate);
                else
                    currentRouter.addPassiveInterface(
                        neighbor.localHost,
                        neighbor.localPort,
                        neighbor.neighborName,
                        neighbor.cost,
                        neighbor.compressed.booleanValue(),
                        neighbor.encrypted,
                        neighbor.peerCertificate);
                break;
            case 2:
                // active
                if (neighbor.compressed == null)
                    currentRouter.addActiveInterface(
                        neighbor.localHost,
                        neighbor.localPort,
                        neighbor.remoteHost,
                        neighbor.remotePort,
                        neighbor.neighborName,
                        neighbor.cost,
                        false,
                        neighbor.encrypted,
                        neighbor.peerCertificate);
                else
                    currentRouter.addActiveInterface(
                        neighbor.localHost,
                        neighbor.localPort,
                        neighbor.remoteHost,
                        neighbor.remotePort,
                        neighbor.neighborName,
                        neighbor.cost,
                        neighbor.compressed.booleanValue(),
                        neighbor.encrypted,
                        neighbor.peerCertificate);
                break;
        }
    }
    
    /**
     * Ids left in the per-router map belong to interfaces of this router that no neighbor element
     * matched; they are removed in one call.
     */
    private void removeObsoleteNeighborInterfaces()
        throws ConfigurationException
    {
        if (neighborInterfaceById.size() != 0)
            currentRouter.removeNeighborInterfaces(
                (String[]) neighborInterfaceById.keySet().toArray(new String[0]));
    }
    
    //--------------------
    // local network
    //--------------------
    
    private void retrieveLocalNetworkNamesForAllRouters()
        throws ConfigurationException
    {
        // Same two-map scheme as for neighbor interfaces, but keyed by interface name. Names are
        // the key, so a name used on two routers keeps only the last one read in the all-router
        // map.
        localNetworkByNameForAllRouters = new HashMap();
        localNetworkByName = new HashMap();
        Router[] routers = ((RvrdProxy) proxy).getRouters();
        for (int i = 0; i < routers.length; i++)
        {
            LocalNetworkInterface[] localNetworkInterfaces = routers[i].getLocalNetworkInterfaces();
            if (localNetworkInterfaces != null)
                for (int j = 0; j < localNetworkInterfaces.length; j++)
                {
                    localNetworkByNameForAllRouters.put(localNetworkInterfaces[j].getName(), localNetworkInterfaces[j]);
                    if (routers[i].getName().equals(currentRouter.getName()))
                        localNetworkByName.put(localNetworkInterfaces[j].getName(), localNetworkInterfaces[j]);
                }
        }
    }
    
    private void retrieveLocalNetworkNames()
        throws ConfigurationException
    {
        // Reads only the current router's local networks; used when no local-network element under
        // this router has built the map.
        localNetworkByName = new HashMap();
        LocalNetworkInterface[] localNetworkInterfaces = currentRouter.getLocalNetworkInterfaces();
        if (localNetworkInterfaces != null)
            for (int i = 0; i < localNetworkInterfaces.length; i++)
                localNetworkByName.put(localNetworkInterfaces[i].getName(), localNetworkInterfaces[i]);
    }
    
    /**
     * Two local networks clash when they share a name, or when they share a service and the same
     * network, with both networks null counting as the same. For example, service 7500 on network
     * "eth0" clashes with any interface that has service 7500 on "eth0", whatever its name.
     */
    private boolean checkConflict(LocalNetworkInterface lni, String name, String network, int service)
    {
        if (lni.getName().equals(name))
            return true;
        if (
            lni.getService() == service
            && (
                    network == lni.getNetwork()
                    || lni.getNetwork() != null && lni.getNetwork().equals(network)
               )
           )
            return true;
        return false;
    }
    
    /**
     * Reuses an unchanged interface of the current router or replaces conflicting ones, and leaves
     * currentLocalNetworkInterface set for the subject elements that follow. When an unchanged
     * interface is kept, its existing subjects are compared against the document rather than
     * rebuilt.
     */
    private void startLocalNetwork(String name, String network, int service, int cost)
        throws ConfigurationException
    {
        if (localNetworkByNameForAllRouters == null)
            retrieveLocalNetworkNamesForAllRouters();
        if (localNetworkByName == null)
            retrieveLocalNetworkNames();
        // Each pass removes at least one entry from one of the two maps, so the loop ends once no
        // candidate is left.
        do
        {
            // A same-name interface on this router is taken first. Only if none exists are all
            // routers scanned for a clash.
            currentLocalNetworkInterface = (LocalNetworkInterface) localNetworkByName.remove(name);
            if (currentLocalNetworkInterface == null)
            {
                Iterator iterator = localNetworkByNameForAllRouters.values().iterator();
                while (iterator.hasNext())
                {
                    LocalNetworkInterface ni = (LocalNetworkInterface) iterator.next();
                    if (checkConflict(ni, name, network, service))
                    {
                        currentLocalNetworkInterface = ni;
                        // Every clashing entry is dropped from the all-router map, and the last
                        // one visited becomes the candidate.
                        iterator.remove();
                    }
                }
            }
            // An interface on another router that clashes is always removed from that router,
            // because the new definition takes its name or service and network.
            if (currentLocalNetworkInterface != null)
                if (!currentLocalNetworkInterface.getRouter().getName().equals(currentRouter.getName()))
                    currentLocalNetworkInterface.getRouter().removeLocalNetworkInterface(
                        currentLocalNetworkInterface.getName());
                else
                {
                    // Name, network, service and cost all match, so the existing interface is kept
                    // as the current one and no new interface is added.
                    if (
                           currentLocalNetworkInterface.getName().equals(name)
                        && (
                               currentLocalNetworkInterface.getNetwork() == network
                               || currentLocalNetworkInterface.getNetwork() != null && currentLocalNetworkInterface.getNetwork().equals(network)
                           )
                        && currentLocalNetworkInterface.getService() == service
                        && currentLocalNetworkInterface.getCost() == cost
                    )
                        // nothing to add further down
                        return;
                    else
                        currentLocalNetworkInterface.getRouter().removeLocalNetworkInterface(
                            currentLocalNetworkInterface.getName());
                }
        }
        while (currentLocalNetworkInterface != null);
        // Reached only when no candidate remains; the new interface becomes current, and its
        // subject collections are read from it on first use.
        currentLocalNetworkInterface = currentRouter.addLocalNetworkInterface(name, service, network, cost);
    }
    
    /**
     * Names left in the per-router map are local networks of this router that the document did not
     * list; they are removed in a single call.
     */
    private void removeObsoleteLocalNetworkInterfaces()
        throws ConfigurationException
    {
        if (localNetworkByName.size() != 0)
            currentRouter.removeLocalNetworkInterfaces(
                (String[]) localNetworkByName.keySet().toArray(new String[0]));
    }
    
    //--------------------
    // import subject
    //--------------------
    
    private void retrieveImportedSubjects()
        throws ConfigurationException
    {
        // Keyed by subject string so that an import element can find and take out its existing
        // entry; a null array leaves an empty map.
        importedSubjects = new HashMap();
        ImportSubject[] args = currentLocalNetworkInterface.getImportSubjects();
        if (args != null)
            for (int i = 0; i < args.length; i++)
                importedSubjects.put(args[i].getSubject(), args[i]);
    }
    
    /**
     * Removing the subject from the map marks it as kept. A new subject is added, an equal weight
     * changes nothing, and a different weight is applied by removing the subject and adding it
     * again.
     */
    private void startImportSubject(String subject, int weight)
        throws ConfigurationException
    {
        if (importedSubjects == null)
            retrieveImportedSubjects();
        // For example, an existing "A.B" with weight 1 and an element with subject "A.B" and
        // weight 5 lead to a remove followed by an add with weight 5.
        ImportSubject aSubject = (ImportSubject) importedSubjects.remove(subject);
        if (aSubject == null)
            currentLocalNetworkInterface.addImportSubject(subject, weight);
        else
            if (aSubject.getWeight() == weight)
                // nothing to add further down
                return;
            else
            {
                currentLocalNetworkInterface.removeImportSubject(subject);
                currentLocalNetworkInterface.addImportSubject(subject, weight);
            }
    }
    
    /**
     * Subjects still in the map had no import element in this local network and are removed
     * together.
     */
    private void removeObsoleteImportedSubjects()
        throws ConfigurationException
    {
        if (importedSubjects.size() != 0)
            currentLocalNetworkInterface.removeImportSubjects(
                (String[]) importedSubjects.keySet().toArray(new String[0]));
    }
    
    //--------------------
    // export subject
    //--------------------
    
    private void retrieveExportedSubjects()
        throws ConfigurationException
    {
        // Exports carry no weight, so a set of subject strings is enough to track which existing
        // ones the document keeps.
        exportedSubjects = new HashSet();
        String[] args = currentLocalNetworkInterface.getExportSubjects();
        if (args != null)
            for (int i = 0; i < args.length; i++)
                exportedSubjects.add(args[i]);
    }
    
    /**
     * A subject already exported is only taken out of the set, which marks it as kept. Any other
     * subject is added to the interface.
     */
    private void startExportSubject(String subject)
        throws ConfigurationException
    {
        if (exportedSubjects == null)
            retrieveExportedSubjects();
        if (exportedSubjects.contains(subject))
            exportedSubjects.remove(subject);
        else
            currentLocalNetworkInterface.addExportSubject(subject);
    }
    
    /**
     * Subjects still in the set were exported before but not listed in this local network; they
     * are removed in one call.
     */
    private void removeObsoleteExportedSubjects()
        throws ConfigurationException
    {
        if (exportedSubjects.size() != 0)
            currentLocalNetworkInterface.removeExportSubjects(
                (String[]) exportedSubjects.toArray(new String[0]));
    }
    
    //------------------------------------------------------------
    
    static Class loadClass(String name)
    {
        // A ClassNotFoundException becomes a NoClassDefFoundError, so the constructor does not
        // have to declare that checked exception.
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
