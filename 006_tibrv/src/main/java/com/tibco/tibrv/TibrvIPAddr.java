package com.tibco.tibrv;

/**<p>Class representing an IP address.</p>
 */
public class TibrvIPAddr 
{
   /**<p>Constructor.</p>
    */
   public TibrvIPAddr(
      int addr)      // 32-bit address
   {
      // The address is held as one int, with the first octet in the top eight bits.
      this.setAddr(addr);
   }

   /**<p>Constructor.</p>
    */
   public TibrvIPAddr(
      byte addr1,    // byte 1
      byte addr2,    // byte 2
      byte addr3,    // byte 3
      byte addr4)    // byte 4
   {
      byte[] addr = new byte[4];
      addr[0] = addr1;
      addr[1] = addr2;
      addr[2] = addr3;
      addr[3] = addr4;
      
      setAddr(addr);
   }

   /**<p>Constructor.</p>
    */
   public TibrvIPAddr(
      byte[] addr)   // byte array of 4 elements
   {
      setAddr(addr);
   }

   /**<p>Constructor.</p>
    */
   public TibrvIPAddr(
      java.net.InetAddress addr) // InetAddress
   {
      if (addr==null)
      {
         throw new java.lang.IllegalArgumentException("Null parameter");
      }
      
      // InetAddress.getAddress returns 16 bytes for IPv6, which setAddr rejects, so only IPv4
      // addresses are accepted.
      TibrvIPAddr.this.setAddr(addr.getAddress());
   }

   /**<p>Constructor.</p>
    */
   public TibrvIPAddr(
      String s)      // IP address in dot-notation, "1.1.1.1"
   throws java.lang.NumberFormatException
   {
      this.setAddr(s);
   }

   /**<p>Copy constructor.</p>
    */
   public TibrvIPAddr(
      TibrvIPAddr addrObj)
   {
      if (addrObj==null)
      {
         throw new java.lang.IllegalArgumentException("Null parameter");
      }
      
      setAddr(addrObj.getAddr());
   }

   /**<p>Equals interface</p>
    */
   public boolean equals(
      Object obj) // object to be compared
   {
      // Equality and hashCode both use only the 32-bit value.
      if ((obj==null)
      ||  !(obj instanceof TibrvIPAddr)
      ||  this.getAddr() != ((TibrvIPAddr) obj).getAddr())
      {
         return false;
      }
      
      return true;
   }

   /**<p>Hash code interface</p>
    */
   public int hashCode()
   {
      return this.getAddr();
   }

   /**<p>Gets the 32-bit address of an IP address.</p>
    */
   public final int getAddr()
   {
      return this.addr;
   }

   /**<p>Gets an IP address in dot-notation, "1.1.1.1"</p>
    */
   public final String getAsString()
   {
      return String.valueOf((this.addr >>> 24) & 0xFF) + "."
           + String.valueOf((this.addr >>> 16) & 0xFF) + "."
           + String.valueOf((this.addr >>>  8) & 0xFF) + "."
           + String.valueOf((this.addr)        & 0xFF);
   }

   /**<p>Gets a byte[4] representing the IP address octets.</p>
    */
   public final byte[] getAsBytes()
   {
      byte[] bytes = new byte[4];
      bytes[0] = (byte) ((this.addr >>> 24) & 0xFF);
      bytes[1] = (byte) ((this.addr >>> 16) & 0xFF);
      bytes[2] = (byte) ((this.addr >>> 8)  & 0xFF);
      bytes[3] = (byte) ((this.addr)        & 0xFF);
      
      return bytes;
   }

   /**<p>Sets the address of this IP address.</p>
    */
   private final void setAddr(
      int addr)      
   {
      this.addr = addr;
   }

   /**<p>Sets the address of this IP address.</p>
    */
   private final void setAddr(
      byte[] bytes)      // must be array of 4 bytes
   {
      if (bytes==null || (bytes.length != 4))
      {
         throw new java.lang.IllegalArgumentException(
            "Parameter must be array of 4 bytes");
      }
      // Each term is masked because Java sign-extends bytes: 0xC0 is -64, and -64 << 16 would
      // otherwise set the top bits. For example, {192,168,1,2} gives 0xC0A80102, a negative int.
      int addr = (((bytes[0] << 24) & 0xFF000000)
                + ((bytes[1] << 16) & 0x00FF0000)
                + ((bytes[2] << 8)  & 0x0000FF00)
                + ((bytes[3])       & 0x000000FF));
      setAddr(addr);
   }

   /**<p>Sets the address of this IP address.</p>
    */
   private final void setAddr(
      String s)      // IP address in dot-notation, "1.1.1.1"
   throws java.lang.NumberFormatException
   {
      if (s==null)
      {
         throw new java.lang.IllegalArgumentException("parameter is null");
      }
      
      int addr = 0;
      // StringTokenizer skips empty tokens, so consecutive dots do not count as an octet.
      java.util.StringTokenizer st = new java.util.StringTokenizer(s, ".");
      int ix = 4 - 1;
      while (st.hasMoreTokens())
      {
         // Non-numeric tokens fail in parseInt with NumberFormatException. Negative values fail
         // the range check.
         int octet = Integer.parseInt(st.nextToken());
         if ((octet < 0) || (octet > 255))
         {
            throw new java.lang.NumberFormatException(
               "Invalid IP address string");
         }
         
         // The first token fills bits 24 to 31 and the fourth fills bits 0 to 7.
         addr |= (octet)<<(ix*8);
         
         ix--;
         // Stops after four octets. Any further tokens are not read.
         if (ix < 0)
         {
            break;
         }
      }
      
      // Fewer than four octets leaves ix at 0 or above, and the parse fails here.
      if (ix != -1)
      {
         throw new java.lang.NumberFormatException(
            "Invalid IP address string");
      }
      
      setAddr(addr);
   }

   // Object.toString()
   public String toString()
   {
      return getAsString();
   }

   private int addr = 0;
} 
//end class TibrvIPAddr
