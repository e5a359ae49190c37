package com.tibco.tibrv;

/**
 * The TibrvVcTransport class instantiates a virtual circuit transport. It has two
 * forms: acceptor and connector.  In both cases the connectSubject field contains
 * the virtual circuit connect-subject.
 */
public final class TibrvVcTransport extends TibrvTransport
{
	   /**
	    * Creates the acceptor side. The native call fills inboxArray with the connect subject and
	    * returns two values packed into one long.
	    */
	   public static TibrvVcTransport createAcceptVc(TibrvTransport transport)
	    throws TibrvException
	   {
		   TibrvVcTransport accept = new TibrvVcTransport();
		   // 255-byte buffer. Only as many bytes as the packed length says are decoded.
		   byte[] inboxArray = new byte[255];
		   
		   // high 32 bits: transport id, low 32 bits: connect-subject length
		   long id = tibrvTransport_CreateAcceptVc(transport.id, inboxArray);
		   
		   // Example: a result of 0x0000000700000014 gives id 7 and a subject length of 20.
		   accept.id = (int) (id >> 32);
		   // The mask keeps the low 32 bits without sign extension before the cast.
		   accept.connectSubject = Tibrv.decodeString(inboxArray, (int) (id & 0x00000000FFFFFFFFL) );
		   return accept;
	   }
	   
	   /**
	    * Creates the connector side. connectSubject is stored exactly as passed.
	    */
	   public static TibrvVcTransport createConnectVc(String connectSubject, TibrvTransport transport)
	   throws TibrvException
	   {
		   TibrvVcTransport connect = new TibrvVcTransport();
		   byte[] connectSubjectBytes = Tibrv.encodeString(connectSubject);
		   
		   connect.id = tibrvTransport_CreateConnectVc(transport.id, connectSubjectBytes, (connectSubjectBytes == null) ? -1 : connectSubjectBytes.length);
		   connect.connectSubject = connectSubject;
		   return connect;
	   }
	   
    /**
     * Blocks until there is a connection, or the specified time
     * elapses.
     * @param timeout timeout value (in seconds a part of a second)
     * 
     */
    public void waitForVcConnection(double timeout)
    throws TibrvException
    {
    	tibrvTransport_WaitForVcConnection(this.id, timeout);
    }
    
    /**
     * This method returns the connect-subject of the virtual circuit.
     *
     * @return the connect-subject of the virtual circuit
     */
    public String getConnectSubject()
    {
        return this.connectSubject;
    }
    
    /**
     * This is the destructor function for the object.
     */
    public final void destroy() 
    {
    	TibrvTransport.tibrvTransport_Destroy(this.id);
    }
    
    /**
     * Return VcTransport string
     * @return VcTransport string
     */
    public String toString()
    {
    	return "TibrvVcTransport";
    }
    
    /**
     * Private, so instances come only from the two factory methods.
     */
    private TibrvVcTransport()
    throws TibrvException
    {
    }
    
    private static native long tibrvTransport_CreateAcceptVc(int transport, byte[] inbox)
    throws TibrvException;

    private static native int tibrvTransport_CreateConnectVc(int transport, byte[] subject, int size)
    throws TibrvException;

    private static native void tibrvTransport_WaitForVcConnection(int transport, double timeout)
    throws TibrvException;

    private String connectSubject;
}
