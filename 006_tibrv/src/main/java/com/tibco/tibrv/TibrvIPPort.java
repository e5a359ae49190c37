package com.tibco.tibrv;

/**<p>Class representing an IP port.</p>
 */
public class TibrvIPPort
{

   private int port = 0;
    
   /**<p>Protected constructor to create an IP port object from a short value.</p>
    */
   protected TibrvIPPort(short port)
   {
       // The mask reads the short as unsigned, so (short) -1 becomes port 65535.
       this.setPort(((int) port) & 0xFFFF);
   }
    
    /**<p>Constructor.</p>
     */
    public TibrvIPPort(
       byte port1,    // byte 1
       byte port2)    // byte 2
    {
        // port1 is the high byte, and the final mask drops its sign extension. For example, 0x80
        // and 0x01 give 32769.
        this.setPort(((port1 << 8) | (port2 & 0xFF)) & 0xFFFF);
    }
    
    /**<p>Constructor.</p>
     */
    public TibrvIPPort(int port)
    {
       this.setPort(port);
    }

    /**<p>Copy constructor.</p>
     */
    public TibrvIPPort(
       TibrvIPPort port)
    {
       if (port == null)
       {
          throw new java.lang.IllegalArgumentException("Null parameter");
       }
       
       setPort(port.getPort());
    }

    /**<p>Equals interface</p>
     */
    public boolean equals(
       Object obj) // object to be compared
    {
       if ((obj==null)
       ||  !(obj instanceof TibrvIPPort)
       ||  this.getPort() != ((TibrvIPPort) obj).getPort())
       {
          return false;
       }
       
       return true;
    }

    /**<p>Hash code consistent with equals.</p>
     */
    public int hashCode()
    {
       return this.getPort();
    }

    /**<p>Gets the IP port.</p>
     */
   public int getPort()
   {
      return this.port;
   }

   /**<p>Gets a byte[2] representing the IP port octets (in network order).</p>
    */
   public final byte[] getAsBytes()
   {
      byte[] bytes = new byte[2];
      // High byte first, matching the order the two-byte constructor reads.
      bytes[0] = (byte) ((this.port >>> 8) & 0xFF);
      bytes[1] = (byte) (this.port & 0xFF);
      
      return bytes;
   }

  /**<p>This member is the minimum value of a port and indicates zero is valid.</p>
   */
  public static final int MIN_PORT = 0;
   
  /**<p>This member is the maximum value of a port.</p>
   */
  public static final int MAX_PORT = 65535;


   /**<p>Sets port address of this IP port.</p>
    */
   private final void setPort(
      int port)      
   {
      // Every constructor passes through here, so a port outside 0 to 65535 is never stored.
      if ((port < MIN_PORT) || (port > MAX_PORT))
      {
         throw new java.lang.IllegalArgumentException("Port out of range: " + port);
      }
      
      this.port = port;
   }

   // Object.toString()
   public String toString()
   {
      return String.valueOf(this.port);
   }
} 
//end class TibrvIPPort
