package com.tibco.tibrv;

/**
 * The TibrvRvdTransport class provides UDP transport using Rendezvous service
 * specification, network specification, and daemon specification.
 */
public class TibrvRvdTransport extends TibrvNetTransport
{
	
    /**
     * Default Rendezvous daemon port.
     */
    public static final int	DEFAULT_RVD_PORT                = 7500;

    /**
     *  No batch message transport group.<br>
    */
    static public final int DEFAULT_BATCH = 0;

    /**
     *  Use timer-based batching for message scheduling.
     */
    static public final int TIMER_BATCH = 1;                    

    /**
     * Create a UDP transport with default service, network and daemon.
     * 
     * @exception TibrvException
     */
    public TibrvRvdTransport() throws TibrvException
    {
       // Passes null for all three specifications. The three-argument constructor below shows how
       // a missing specification reaches the native call.
       this(null, null, null);
    }

    /**
     * Create a UDP transport using Rendezvous service specification, network
     * specification, and daemon specification.
     * 
     * @param service the service number
     * @param network the network name
     * @param daemon the daemon address information
     * @exception TibrvException
     */
    public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException
    {
       // The fields keep the strings as given, including null, so the getters and toString report
       // what the caller passed.
       this.service = service;
       this.network = network;
       this.daemon  = daemon;
       byte serviceBytes[] = Tibrv.encodeString(this.service);
       byte networkBytes[] = Tibrv.encodeString(this.network);
       byte daemonBytes[] = Tibrv.encodeString(this.daemon);
       // A null array is sent with length -1, which keeps it apart from a present array of length
       // 0.
       id = tibrvTransport_Create(serviceBytes, (serviceBytes == null) ? -1 : serviceBytes.length,
                                  networkBytes, (networkBytes == null) ? -1 : networkBytes.length,
                                  daemonBytes,  (daemonBytes == null)  ? -1 : daemonBytes.length);
    }
    
    /**
     * Create a UDP transport using a license object.
     * 
     * @param service the service number
     * @param network the network name
     * @param daemon the daemon address information
     * @param license the license object name
     * @exception TibrvException
     */
    public TibrvRvdTransport(String service, String network, String daemon, String license) throws TibrvException
    {
       this.service = service;
       this.network = network;
       this.daemon  = daemon;
       
       byte serviceBytes[] = Tibrv.encodeString(this.service);
       byte networkBytes[] = Tibrv.encodeString(this.network);
       byte daemonBytes[] = Tibrv.encodeString(this.daemon);
       byte licenseBytes[] = Tibrv.encodeString(license);
       
       // Same -1 convention for null arrays. The license string is not stored in a field, so no
       // getter returns it.
       id = tibrvTransport_CreateLicensed(serviceBytes, (serviceBytes == null) ? -1 : serviceBytes.length,
                                          networkBytes, (networkBytes == null) ? -1 : networkBytes.length,
                                          daemonBytes,  (daemonBytes == null)  ? -1 : daemonBytes.length,
                                          licenseBytes,  (licenseBytes == null)  ? -1 : licenseBytes.length);
    }

    /**
     * This is the destructor function for the object.
     */
    public void destroy() 
    {
    	// Releases the native transport by id. The id field is not reset here.
    	TibrvTransport.tibrvTransport_Destroy(id);
    }
    
    /**
     * This method returns the service of the transport.
     * 
     * @return the service string
     */
    public String getService()
    {
      return this.service;
    }
    
    /**
     * This method returns the network of the transport.
     * 
     * @return the network string
     */ 
    public String getNetwork()
    {
      return this.network;
    }
    
    /**
     * This method returns the daemon of the transport.
     * 
     * @return the daemon string
     */ 
    public String getDaemon()
    {
      return this.daemon;
    }
    
    /**
     * Returns a string representation of the transport object.  Never returns
     * null.
     * @return a string representation of the transport object.
     */ 
    public String toString()
    {
        // The text is built on the first call and reused afterwards. If the package-visible
        // service, network or daemon fields are reassigned later, the cached text goes stale.
        if (this.toStringCached == null)
        {
            StringBuffer buffer = new StringBuffer("TibrvRvdTransport[");
            buffer.append("service="); buffer.append(this.service);
            buffer.append(",network="); buffer.append(this.network);
            buffer.append(",daemon="); buffer.append(this.daemon);
            buffer.append("]");
            this.toStringCached = buffer.toString();
        }
        return this.toStringCached;
    }
    
    /**
     * Set the transport batch mode.
     * @param batchMode batch mode
     * @exception TibrvException
     */
    public void setBatchMode(int batchMode) throws TibrvException
    {
      // batchMode is passed on unchecked. DEFAULT_BATCH (0) and TIMER_BATCH (1) are the values
      // defined in this class.
      tibrvTransport_SetBatchMode(this.id, batchMode);
    }
    
    private static native int tibrvTransport_Create(byte[] service, int serviceLength, byte[] network, int networkLength, byte[] daemon, int daemonLength)
    throws TibrvException;

   /**
    * Create a licensed UDP transport using Rendezvous service specification, network
    * specification, daemon specification, and license object.
    * 
    * @exception TibrvException
    */
   private static native int tibrvTransport_CreateLicensed(
			byte[] service, int serviceLength, byte[] network, int networkLength,
			byte[] daemon, int daemonLength, byte[] licenseString, int licenseStringLength) throws TibrvException;

   private static native void tibrvTransport_SetBatchMode(int transport, int mode)
    throws TibrvException;

   /* cached information */
   String service, network, daemon;
   String toStringCached;
}
