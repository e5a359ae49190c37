package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.Map;

/** Objects of this type represent <i>neighbor interface</i> members
 * of {@link com.tibco.tibrv.config.Router router}s.
 *
 */
public class NeighborInterface
{
    /** Placeholder value for the local host interface of a neighbor interface.
     */
    public static final String DEFAULT_LOCAL_HOST = "<local_host>";
    /** Default local port of a neighbor interface.
     */
    public static final int    DEFAULT_PORT       = 7501;
    /** Default cost of a neighbor interface.
     */
    public static final int    DEFAULT_COST       = 1;
    
    /**
     * Marks a port or cost that does not apply; toXml leaves such attributes out.
     */
    static final        int    NOT_APPLICABLE     = -1;

    /** One of the possible values returned by getType for a 
     * neighbor interface: accepts a connection from any neighbor.
     */
    public static final int ACCEPT_ANY = 0;
    /** One of the possible values returned by getType for a 
     * neighbor interface: accepts a connection only from the neighbor
     * specified.
     */
    public static final int PASSIVE    = 1;
    /** One of the possible values returned by getType for a 
     * neighbor interface: connects to the neighbor specified.
     */
    public static final int ACTIVE     = 2;
    /** One of the possible values returned by getType for a 
     * neighbor interface: connects to the specified remote host
     * and port.
     */
    public static final int SEEK_ANY = 3;
    
    /**
     * Three levels up, parent.parent.parent supplies the component version and the request handler
     * used by store and isCompressed. parent.parent does the debug logging.
     */
    Router parent;

    /**
     * Must be one of ACCEPT_ANY, PASSIVE, ACTIVE or SEEK_ANY. Any other value sends only the
     * router name and is written as type="" in XML.
     */
    private int                      type;
    /**
     * Null until store finds the daemon's id in its reply; otherwise it is taken as given by the
     * second constructor.
     */
    private String                   id;
    private String                   localHost;
    private int                      localPort;
    private String                   neighborHost;
    private int                      neighborPort;
    private String                   neighborName;
    private int                      cost;
    /**
     * Null means not given. It is treated as no compression, but isCompressed first checks the
     * component version.
     */
    private Boolean     withCompression;
    private boolean     withEncryption;
    /**
     * Sent to the daemon by store; never returned by a getter or written to XML.
     */
    private String                   neighborCertificate;

    /** Returns the router, of which this neighbor interface is a member.
     *
     * @return The router to which this neighbor interface belongs.
     */
    public Router getRouter()              { return parent; }
    /** Returns the type of this neighbor interface:
     * {@link #ACCEPT_ANY}, {@link #PASSIVE}, 
     * {@link #ACTIVE} or {@link #SEEK_ANY}. 
     *
     * @return An integer value as described above.
     */
    public int    getType()         { return type; }
    /** Returns the unique id which identifies this neighbor interface.
     *
     * @return A string or <b>null</b> if no id.
     */
    public String getId() { return id; }
    /** Returns the name of the local host interface with which this 
     * neighbor interface is associated.
     *
     * @return A string or <b>null</b> if no name.
     */
    public String getLocalHost() { return localHost; }
    /** Returns the local port number of this neighbor interface.
     *
     * @return The local port, or {@link #NOT_APPLICABLE} if none.
     */
    public int getLocalPort() { return localPort; }
    /** Returns the name of the host to which this neighbor interface
     * connects (for {@link #ACTIVE} and {@link #SEEK_ANY}
     * neighbor interfaces).
     *
     * @return A string or <b>null</b> if no name.
     */
    public String getNeighborHost() { return neighborHost; }
    /** Returns the port number of the neighbor to which this neighbor interface
     * connects (for {@link #ACTIVE} and {@link #SEEK_ANY}
     * neighbor interfaces).
     *
     * @return The remote port, or {@link #NOT_APPLICABLE} if none.
     */
    public int getNeighborPort() { return neighborPort; }
    /** Returns the name of the neighbor which this {@link #ACTIVE}
     * neighbor interface connects to or which the {@link #PASSIVE}
     * neighbor interface accepts as a connection.
     *
     * @return A string or <b>null</b> if no name.
     */
    public String getNeighborName() { return neighborName; }
    /** Returns the cost associated with the neighbor interface.
     *
     * @return The cost, or {@link #NOT_APPLICABLE} if none.
     */
    public int getCost() { return cost; }

    /** Returns <b>true</b> if the connection between the neighbor
     * interface and its associated remote neighbor interface
     * uses compression, <b>false</b> otherwise.
     *
     * <p>If the compression setting is not known and the component
     * version is below 7.2, this method throws an exception.
     *
     * @return A flag per the foregoing.
     * @throws UnsupportedOperationException when neighbor interface does not support compression.
     */
    public boolean isCompressed() 
    { 
        // Only an unknown setting needs the version check; a known one is returned at any version.
        if (withCompression == null) {
            try {
                // Plain string comparison. For "7.1.5" the result is positive and this throws; for
                // "8.0" it is negative and falls through.
                if ("7.2".compareTo(parent.parent.parent.getComponentInformation().getVersion()) > 0) {
                    throw new UnsupportedOperationException(  "This operation is not supported by this version of the component.");
                }
            }
            catch(ConfigurationException e) {
                // A failed version lookup is reported the same way as an unsupported version.
                throw new UnsupportedOperationException(  "This operation is not supported because the version of the component cannot be determined.");
            }
        }
        // Reached with null only at 7.2 or later, where null means false.
        return Boolean.TRUE.equals(withCompression); // null (not given) = no compression
    }
    /** Returns <b>true</b> if the connection between the neighbor
     * interface and its associated remote neighbor interface
     * uses compression, <b>false</b> otherwise.
     *
     * @return A flag per the foregoing.
     * @throws UnsupportedOperationException when neighbor interface does not support compression.
     */
    public boolean usesCompression() { return isCompressed(); }
    
    /** Returns <b>true</b> if the connection between the neighbor
     * interface and its associated remote neighbor interface
     * uses encryption, <b>false</b> otherwise.
     *
     * @return A flag per the foregoing.
     */
    public boolean isEncrypted() { return withEncryption; }
    /** Returns <b>true</b> if the connection between the neighbor
     * interface and its associated remote neighbor interface
     * uses encryption, <b>false</b> otherwise.
     *
     * @return A flag per the foregoing.
     */
    public boolean usesEncryption() { return isEncrypted(); }

    
    /**
     * Creates the interface on the daemon right away and fills id from the reply. Any failure of
     * that request is thrown to the caller.
     */
    NeighborInterface (
            Router parent, 
            int type, 
            String localHost, 
            int localPort, 
            String neighborHost, 
            int neighborPort, 
            String neighborName, 
            int cost, 
            Boolean withCompression, 
            boolean withEncryption,
            String neighborCertificate) throws ConfigurationException
    {
        this.parent              = parent;
        this.type                = type;
        this.id                  = null;
        this.localHost           = localHost;
        this.localPort           = localPort;
        this.neighborHost        = neighborHost;
        this.neighborPort        = neighborPort;
        this.neighborName        = neighborName;
        this.cost                = cost;
        this.withCompression     = withCompression;
        this.withEncryption      = withEncryption;
        this.neighborCertificate = neighborCertificate;
        
        store();
    }
    
    /**
     * Does not contact the daemon: the id is taken as given, nothing is stored, and no certificate
     * is kept.
     */
    NeighborInterface (
            Router parent, 
            int type, 
            String id,
            String localHost, 
            int localPort, 
            String neighborHost, 
            int neighborPort, 
            String neighborName, 
            int cost, 
            Boolean withCompression, 
            boolean withEncryption) 
    {
        this.parent              = parent;
        this.type                = type;
        this.id                  = id;
        this.localHost           = localHost;
        this.localPort           = localPort;
        this.neighborHost        = neighborHost;
        this.neighborPort        = neighborPort;
        this.neighborName        = neighborName;
        this.cost                = cost;
        this.withCompression     = withCompression;
        this.withEncryption      = withEncryption;
        this.neighborCertificate = null;
    }

    /** Returns an XML rendition of this object.
     * 
     */
    public String toXml() 
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<neighbor type=\"");
        switch(getType()) {
            case ACCEPT_ANY: {
                buffer.append("ACCEPT-ANY");
                break;
            }
            case PASSIVE: {
                buffer.append("PASSIVE");
                break;
            }
            case ACTIVE: {
                buffer.append("ACTIVE");
                break;
            }
            case SEEK_ANY: {
                buffer.append("SEEK-ANY");
                break;
            }
            default:
        }
        buffer.append("\"");
        // Both a null host and the placeholder host are left out.
        if(getLocalHost() != null && !getLocalHost().equals(DEFAULT_LOCAL_HOST)) {
            buffer.append(" local-host=\"").append(getLocalHost()).append("\"");
        }
        if(getLocalPort() != NOT_APPLICABLE) {
            buffer.append(" local-port=\"").append(getLocalPort()).append("\"");
        }
        if(getNeighborPort() != NOT_APPLICABLE) {
            buffer.append(" remote-port=\"").append(getNeighborPort()).append("\"");
        }
        if(getNeighborHost() != null) {
            buffer.append(" remote-host=\"").append(getNeighborHost()).append("\"");
        }
        if(getNeighborName() != null) {
            buffer.append(" neighbor-name=\"").append(getNeighborName()).append("\"");
        }
        if(getCost() != NOT_APPLICABLE) {
            buffer.append(" cost=\"").append(getCost());
            buffer.append("\"");
        }
        // Written only when the setting is known, which also keeps isCompressed from throwing
        // here.
        if(withCompression != null) {
            buffer.append(" compressed=\"").append(isCompressed() ? "yes" : "no").append("\"");
        }
        // The encrypted attribute is always written, as yes or no.
        buffer.append(" encrypted=\"").append(isEncrypted() ? "yes" : "no").append("\">");
        if(isEncrypted()) {
            buffer.append("<certificate><PEM-data>");
            // The certificate data itself is not written out
            buffer.append("<!-- SECRET -->");
            buffer.append("</PEM-data></certificate>");
        }
        buffer.append("</neighbor>");
        
        return buffer.toString();
    }
    /**
     * The component version picks the request format. If the version cannot be read, that
     * ConfigurationException reaches the caller.
     */
    private void store() throws ConfigurationException
    {
        // components older than version 7.2 use a different request format
        if ("7.2".compareTo(parent.parent.parent.getComponentInformation().getVersion()) > 0) {
            storeBefore72();
        }
        else {
            storeAfter72();
        }
    }
    
    @SuppressWarnings("unchecked")
    private void storeBefore72() throws ConfigurationException
    {
        // Shadows the field, so an unknown setting is sent as no compression.
        boolean withCompression = Boolean.TRUE.equals(this.withCompression); // null (not given) = no compression
        Map map = new HashMap();
        map.put("ROUTER_NAME", parent.getName());

        switch(type) {
            case ACCEPT_ANY: {
                map.put("any_neighbor","");
                map.put("any_port",String.valueOf(localPort));
                map.put("cost",String.valueOf(cost));
                if(withCompression) {
                    map.put("do_compression","selected");
                }
                break;
            }
            case PASSIVE: {
                map.put("local_port",String.valueOf(localPort));
                map.put("neighbor_name",neighborName);
                map.put("cost",String.valueOf(cost));
                if(withCompression) {
                    map.put("do_compression","selected");
                }
                // Before 7.2, SSL fields are sent only when a certificate is present as well.
                if(withEncryption && neighborCertificate != null) {
                    map.put("SSL_required","selected");
                    map.put("peer_certificate",neighborCertificate);
                }
                // PASSIVE, ACTIVE and SEEK_ANY each add their own action key with the same button
                // text. ACCEPT_ANY adds none and uses a separate request name instead.
                map.put("passive", " Add Neighbor Interface ");
                break;
            }
            case ACTIVE: {
                map.put("local_port",String.valueOf(localPort));
                map.put("host_name",neighborHost);
                map.put("remote_port",String.valueOf(neighborPort));
                map.put("neighbor_name",neighborName);
                map.put("cost",String.valueOf(cost));
                if(withCompression) {
                    map.put("do_compression","selected");
                }
                if(withEncryption && neighborCertificate != null) {
                    map.put("SSL_required","selected");
                    map.put("peer_certificate",neighborCertificate);
                }
                map.put("active", " Add Neighbor Interface ");
                break;
            }
            // SEEK_ANY sends no neighbor name, local port or encryption fields.
            case SEEK_ANY: {
                map.put("host_name",neighborHost);
                map.put("remote_port",String.valueOf(neighborPort));
                map.put("cost",String.valueOf(cost));
                if(withCompression) {
                    map.put("do_compression","selected");
                }
                map.put("any", " Add Neighbor Interface ");
                break;
            }
            default:
        }
        try {
            PageParser parser = null;
            // The reply is read per type. SEEK_ANY reads one pattern and matches rows on
            // neighborHost. PASSIVE and ACTIVE read two patterns and match rows on neighborName.
            // ACCEPT_ANY takes the first row's interfaceId.
            if(type != ACCEPT_ANY) {
                if(type == SEEK_ANY) {
                    boolean value = false;
                    parser = (PageParser) parent.parent.parent.requestHandler.submitRequest("Add Neighbor Interface", map);
                    parser.nextPattern();
                    Map tokens = null;
                    while((tokens = parser.retrieveNextTokens()) != null) {
                        // neighborHost must be non-null for SEEK_ANY, or this comparison throws
                        // NullPointerException.
                        if(neighborHost.equals(tokens.get("value"))) {
                            value = true;
                            id = (String)tokens.get("interfaceId");
                            break;
                        }
                    }
                    // With no matching row, the next pattern is read before the page is checked
                    // for errors. id stays null unless a row matched.
                    if(!value) {
                        parser.nextPattern();
                        DaemonFacade.checkForErrors(parser);
                    }
                }
                else {
                    parser = (PageParser) parent.parent.parent.requestHandler.submitRequest("Add Neighbor Interface", map);
                    parser.nextPattern();
                    parser.nextPattern();
                    Map tokens = null;
                    boolean value = false;
                    while((tokens = parser.retrieveNextTokens()) != null) {
                        // neighborName must be non-null for PASSIVE and ACTIVE.
                        if(neighborName.equals(tokens.get("value"))) {
                            value = true;
                            id = (String)tokens.get("interfaceId");
                            break;
                        }
                    }
                    if(!value) {
                        DaemonFacade.checkForErrors(parser);
                    }
                }
            }
            else {
                parser = (PageParser) parent.parent.parent.requestHandler.submitRequest("Add Neighbor Interface (Accept Any)", map);
                parser.nextPattern();
                Map tokens = null;
                if((tokens = parser.retrieveNextTokens()) != null) {
                    id = (String)tokens.get("interfaceId");
                }
                else {
                    DaemonFacade.checkForErrors(parser);
                }
            }
        }
        catch(ConfigurationException e) {
            parent.parent.debug(e);
            throw e;
        }
    }
    
    @SuppressWarnings("unchecked")
    private void storeAfter72() throws ConfigurationException
    {
        boolean withCompression = Boolean.TRUE.equals(this.withCompression); // null (not given) = no compression
        Map map = new HashMap();
        map.put("ROUTER_NAME", parent.getName());

        // From 7.2 on, the connection mode goes in a single conn_type field, so later puts
        // overwrite earlier ones.
        switch(type) {
            case ACCEPT_ANY: {
                map.put("any_neighbor","");
                // localHost is sent only in this format; before 7.2 it is not sent at all.
                map.put("local_host_name",localHost);
                map.put("any_port",String.valueOf(localPort));
                map.put("cost",String.valueOf(cost));
                if(withCompression) {
                    // ACCEPT_ANY gets COMPR or NORM; encryption is never requested for it.
                    map.put("conn_type","COMPR");
                }
                else {
                    map.put("conn_type","NORM");
                }
                break;
            }
            case PASSIVE: {
                map.put("local_host_name",localHost);
                map.put("local_port",String.valueOf(localPort));
                map.put("neighbor_name",neighborName);
                map.put("cost",String.valueOf(cost));
                if(withCompression) {
                    map.put("conn_type","COMPR");
                }
                // Checked after compression, so SSL overwrites COMPR when both are set. Unlike
                // before 7.2, the certificate is optional here.
                if(withEncryption) {
                    map.put("conn_type","SSL");
                    if(neighborCertificate != null) {
                        map.put("peer_certificate",neighborCertificate);
                    }
                }
                // NORM is sent only when neither flag is set.
                if(!withCompression && !withEncryption) {
                    map.put("conn_type","NORM");
                }
                map.put("passive", " Add Neighbor Interface ");
                break;
            }
            case ACTIVE: {
                map.put("local_host_name",localHost);
                map.put("local_port",String.valueOf(localPort));
                map.put("host_name",neighborHost);
                map.put("remote_port",String.valueOf(neighborPort));
                map.put("neighbor_name",neighborName);
                map.put("cost",String.valueOf(cost));
                if(withCompression) {
                    map.put("conn_type","COMPR");
                }
                if(withEncryption) {
                    map.put("conn_type","SSL");
                    if(neighborCertificate != null) {
                        map.put("peer_certificate",neighborCertificate);
                    }
                }
                if(!withCompression && !withEncryption) {
                    map.put("conn_type","NORM");
                }
                map.put("active", " Add Neighbor Interface ");
                break;
            }
            case SEEK_ANY: {
                map.put("host_name",neighborHost);
                map.put("remote_port",String.valueOf(neighborPort));
                map.put("cost",String.valueOf(cost));
                // SEEK_ANY sends COMPR or no conn_type at all, never NORM or SSL.
                if(withCompression) {
                    map.put("conn_type","COMPR");
                }
                map.put("any", " Add Neighbor Interface ");
                break;
            }
            default:
        }
        // The reply is read exactly as in storeBefore72.
        try {
            PageParser parser = null;
            if(type != ACCEPT_ANY) {
                if(type == SEEK_ANY) {
                    boolean value = false;
                    parser = (PageParser) parent.parent.parent.requestHandler.submitRequest("Add Neighbor Interface", map);
                    parser.nextPattern();
                    Map tokens = null;
                    while((tokens = parser.retrieveNextTokens()) != null) {
                        if(neighborHost.equals(tokens.get("value"))) {
                            value = true;
                            id = (String)tokens.get("interfaceId");
                            break;
                        }
                    }
                    if(!value) {
                        parser.nextPattern();
                        DaemonFacade.checkForErrors(parser);
                    }
                }
                else {
                    parser = (PageParser) parent.parent.parent.requestHandler.submitRequest("Add Neighbor Interface", map);
                    parser.nextPattern();
                    parser.nextPattern();
                    Map tokens = null;
                    boolean value = false;
                    while((tokens = parser.retrieveNextTokens()) != null) {
                        if(neighborName.equals(tokens.get("value"))) {
                            value = true;
                            id = (String)tokens.get("interfaceId");
                            break;
                        }
                    }
                    if(!value) {
                        DaemonFacade.checkForErrors(parser);
                    }
                }
            }
            else {
                parser = (PageParser) parent.parent.parent.requestHandler.submitRequest("Add Neighbor Interface (Accept Any)", map);
                parser.nextPattern();
                Map tokens = null;
                if((tokens = parser.retrieveNextTokens()) != null) {
                    id = (String)tokens.get("interfaceId");
                }
                else {
                    DaemonFacade.checkForErrors(parser);
                }
            }
        }
        catch(ConfigurationException e) {
            parent.parent.debug(e);
            throw e;
        }
    }
}
