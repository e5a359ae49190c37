/*
 * Applies the security-parameters part of an XML configuration to a SecurityProxy: certificate
 * slots loaded from PEM text or from a file, the slot chosen for each use, and administrator
 * credentials. Starting security-parameters reads the slots and valid uses from the proxy.
 * Certificate elements then pick a slot that the following PEM-data and use elements act on.
 * Ending security-parameters writes the use assignments back, only if one changed. At the end of
 * the document, when removeObsolete is set and no administrator element appeared, existing
 * administrator credentials are cleared.
 */
package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.CertificateSlot;
import com.tibco.tibrv.config.ConfigurationException;
import com.tibco.tibrv.config.DaemonProxy;
import com.tibco.tibrv.config.SecurityProxy;
import com.tibco.tibrv.config.internal.Debuggable;

import org.xml.sax.Attributes;

final class SecurityConfigurationHandler extends Debuggable
  implements XmlConfigurationHandler
{
  // basic components
  private SecurityProxy proxy;
  private boolean removeObsolete;
  private boolean administratorModified;
  private boolean[] certificatesModified = new boolean[4];
  private CertificateSlot[] certificates;
  private CertificateSlot currentCertificate;
  private String currentPrivateKeyPassword;
  /**
   * Bit set of uses the daemon accepts: 1 HTTPS, 2 router to router, 4 daemon to clients.
   */
  private int validUses;
  /**
   * Slot index assigned to each use, in bit order; 0 until it is read from the slots.
   */
  private int[] uses = new int[3];
  private boolean usesModified;
  /**
   * Set when PEM-data starts, so the end of the certificate element does not also load from
   * pathname.
   */
  private boolean usingPemData;
  private String pathname;

  // constructor
  SecurityConfigurationHandler(
    DaemonProxy proxy, boolean removeObsolete) throws ConfigurationException
  {
    // check component compatibility
    checkComponent(proxy, securityProxyClass==null ?
      (securityProxyClass=loadClass("com.tibco.tibrv.config.SecurityProxy"))
      : securityProxyClass);

    this.proxy = (SecurityProxy)proxy;
    this.removeObsolete = removeObsolete;
    this.administratorModified = false;
    for (int i=0; i<4; i++) { certificatesModified[i]=false; }
    currentCertificate = null;
    for (int i=0; i<3; i++) { uses[i]=0; }
    currentPrivateKeyPassword = null;
  }

  // SAX event handling
  public void handleStartElement(String data, Attributes atts)
    throws ConfigurationException
  {
    if ("security-parameters".equals(data))  // security-parameters
    {
      // Must come before any certificate element, because that element indexes into this array.
      certificates = this.proxy.getCertificateSlots();
      this.validUses = this.proxy.getValidUses();

      for (int i=0; i<certificates.length; i++)
      {
        int uses = certificates[i].getUses();
        // If several slots claim the same use, the last slot in array order wins.
        if ((uses&1)!=0) { this.uses[0]=certificates[i].getIndex(); }
        if ((uses&2)!=0) { this.uses[1]=certificates[i].getIndex(); }
        if ((uses&4)!=0) { this.uses[2]=certificates[i].getIndex(); }
      }
    }

    if ("certificate".equals(data))    // certificate
    {
      // Without an index attribute, the previous slot, pathname and password stay current.
      if (atts.getValue("index")!=null)
      {
        try
        {
          int index = Integer.parseInt(atts.getValue("index"));
          // Indexes run from 1 to 4 in the document and from 0 to 3 in the array, e.g. index 2
          // selects certificates[1].
          if(index < 1 || index > 4)
          {
            throw new ConfigurationException("Error, invalid index provided for certificate.");
          }

          currentCertificate = certificates[index-1];
          certificatesModified[index-1] = true;
          usingPemData = false;
          pathname = atts.getValue("pathname");
          currentPrivateKeyPassword = atts.getValue("private-key-password");
        }
        catch (NumberFormatException e)
        {
          throw new ConfigurationException("Error, invalid index provided for certificate.");
        }
      }

      return;
    }
    else if ("PEM-data".equals(data))        // PEM-data
    {
      usingPemData = true;
    }
    if ("use".equals(data))      // use
    {
      String forWhat = atts.getValue("for");
      int use = 0;

      // Any other value of for leaves use at 0, which the check below always rejects because
      // validUses&0 is 0.
      if ("HTTPS".equals(forWhat)) { use = 1; }
      if ("ROUTERS_TO_ROUTERS".equals(forWhat)) { use = 2; }
      if ("DAEMON_TO_CLIENTS".equals(forWhat)) { use = 4; }

      if ((this.validUses&use)==0)
      {
        throw new ConfigurationException("Error, this use is not valid for the daemon.");
      }

      // use bits 1, 2, 4 map to slots 0, 1, 2
      if (this.uses[use>>1]!=currentCertificate.getIndex())
      {
        // Recorded only on a real change, so the closing security-parameters skips the proxy call
        // when nothing moved.
        usesModified = true;
        // For ROUTERS_TO_ROUTERS, use is 2 and 2>>1 is 1, so the current slot's index goes to
        // uses[1]; this needs an indexed certificate element before the use element.
        this.uses[use>>1]=currentCertificate.getIndex();
      }

      return;
    }
    if ("administrator".equals(data))  // administrator
    {
      String username = atts.getValue("username");
      String password = atts.getValue("password");

      if (username==null||username.length()==0)
      {
        throw new ConfigurationException("Error, invalid usename provided.");
      }

      if (password==null||password.length()==0)
      {
        throw new ConfigurationException("Error, invalid password provided.");
      }

      // Records that credentials were given, so handleEndDocument leaves them in place.
      this.proxy.setCredentials(username,password);
      this.administratorModified = true;
    }
  }

  // SAX event handling
  public void handleEndElement(String data, String value)
    throws ConfigurationException
  {
    if ("PEM-data".equals(data))  // PEM-data
    {
      // PEM-data outside an indexed certificate is ignored.
      if (currentCertificate!=null)
      {
        if (value==null||value.length()==0)
        {
          throw new ConfigurationException(
            "A certificate and a private key must be provided.");
        }

        if (currentPrivateKeyPassword==null||currentPrivateKeyPassword.length()==0)
        {
          throw new ConfigurationException(
            "A password must be provided to decrypt private key.");
        }

        currentCertificate.setFromText(value,currentPrivateKeyPassword);
      }

      return;
    }
    else
    if ("certificate".equals(data)) // certificate
    {
      if (usingPemData)
      {
        // certificate has already been posted as PEM data
        return;
      }

      // A certificate with neither PEM-data nor a pathname changes nothing in its slot.
      if (pathname==null||pathname.length()==0)
      {
        return;
      }

      if (currentPrivateKeyPassword==null||currentPrivateKeyPassword.length()==0)
      {
        throw new ConfigurationException(
          "A password must be provided to decrypt private key.");
      }

      currentCertificate.setFromFile(pathname,currentPrivateKeyPassword);
    }
    if ("security-parameters".equals(data))  // security-parameters
    {
      if (this.usesModified==true)
      {
        // All three slot indexes are sent together, so unchanged uses are written again with the
        // values read at the start.
        this.proxy.setCertificateUses(this.uses[0],this.uses[1],this.uses[2]);
      }

      return;
    }
  }

  // SAX event handling
  public void handleEndDocument() throws ConfigurationException
  {
    // clear administrator credentials
    if (this.removeObsolete&&!this.administratorModified)
    {
      String administratorName = this.proxy.getAdministratorName();
      // Credentials are cleared only when an administrator name is currently set.
      if (administratorName!=null&&
          !"".equals(administratorName))
      {
        this.proxy.setCredentials(null,null);
      }
    }
  }

  // check that the daemon proxy supports this operation
  private static void checkComponent(
    DaemonProxy daemonProxy, Class type) throws ConfigurationException
  {
    if (!(type.isInstance(daemonProxy)))
    {
      throw new ConfigurationException(
        "Operation not possible on this component.");
    }
  }

  // class loading
  static Class securityProxyClass = null;
  static Class loadClass(String qualifiedClassName)
  {
    try
    {
      return Class.forName(qualifiedClassName);
    }

    catch (ClassNotFoundException e)
    {
      // A class that cannot be loaded surfaces as an Error rather than as a
      // ConfigurationException.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
