/*
 * Applies an XML security configuration to a secure daemon proxy as SAX events arrive. User
 * elements (with their PEM certificate text), network-service-pair elements and
 * subject-authorization elements are each posted to the daemon once they are complete. The first
 * element of each kind loads the daemon's current entries of that kind into a map, and each entry
 * the document posts is taken out of that map, so what remains is what the document did not
 * mention. When removeObsolete is set, handleEndDocument deletes those leftovers from the daemon;
 * for a kind the document never mentions, the map is loaded at that point, so all of its entries
 * are deleted.
 */
package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.ConfigurationException;
import com.tibco.tibrv.config.DaemonProxy;
import com.tibco.tibrv.config.NetworkServicePair;
import com.tibco.tibrv.config.SecureDaemonProxy;
import com.tibco.tibrv.config.User;
import com.tibco.tibrv.config.internal.Debuggable;
import com.tibco.tibrv.config.internal.RegexpWrapper;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

// ------------------------------------------------------------------------
// SdConfigurationHandler . SAX event handler for configuration
// ------------------------------------------------------------------------

/**
* com.tibco.tibrv.config.tools.SdConfigurationHandler
*
* SAX event handler for configuring security options in RVSD.
*/
class SdConfigurationHandler extends Debuggable implements XmlConfigurationHandler
{
  // configuration state
  private DaemonProxy daemonProxy           ;
  /**
   * When true, users that already exist are removed and added again rather than reused, and the
   * leftovers in the three maps are deleted at the end of the document.
   */
  private boolean removeObsolete            ;
  /**
   * Username to User for daemon users the document has not yet matched; null until first loaded
   * and again after purging.
   */
  private Map existingUsers                 ;
  /**
   * User being collected between the start and end of a user element; each PEM-data end event adds
   * certificate text to it.
   */
  private PotentialUser potentialUser       ;
  /**
   * Keyed by each pair's toString(); the entries still here after parsing are the pairs the
   * document did not authorize.
   */
  private Map existingNetworkServicePairs   ;
  /**
   * Subject to an Integer bit set of authorizations the document has not yet confirmed again: 1
   * listen, 2 send, 3 both.
   */
  private Map existingSubjectAuthorizations ;

  // ----------------------------------------------------------------------
  // constructor
  // ----------------------------------------------------------------------

  SdConfigurationHandler(
    DaemonProxy daemonProxy             ,
    boolean removeObsolete) throws ConfigurationException
  {
    // Loads SecureDaemonProxy by name once and caches it in the static field; a proxy of any other
    // type makes construction fail with ConfigurationException, which the later casts rely on.
    checkComponent(daemonProxy, secureDaemonProxyClass==null ?
      (secureDaemonProxyClass=loadClass("com.tibco.tibrv.config.SecureDaemonProxy"))
      : secureDaemonProxyClass);

    this.daemonProxy = daemonProxy             ;
    this.removeObsolete = removeObsolete       ;
    this.existingUsers = null                  ;
    this.potentialUser = null                  ;
    this.existingNetworkServicePairs = null    ;
    this.existingSubjectAuthorizations = null  ;
  }

  // ----------------------------------------------------------------------
  // XmlConfigurationHandler interface
  // ----------------------------------------------------------------------

  // start element
  public void handleStartElement(
    String data,
    Attributes atts) throws ConfigurationException
  {
    if ("user".equals(data))  // user
    {
      // Loads the daemon's users once, before the first user is posted, so postUser can tell new
      // users from existing ones.
      if (this.existingUsers==null) { getExistingUsers(); }

      String username = atts.getValue("username");
      String password = atts.getValue("password");

      // Replaces any earlier pending user; the user is posted only at the matching end element,
      // after its PEM-data children have been collected.
      this.potentialUser = new PotentialUser(username,password);
      return;
    }
    // Nothing to do at the start of certificate or PEM-data; the PEM text arrives as the
    // end-element value.
    if ("certificate".equals(data))     // certificate
    {
      return;
    }
    else
    if ("PEM-data".equals(data))        // PEM-data
    {
      return;
    }
    if ("network-service-pair".equals(data))  // network-service-pair
    {
      if (this.existingNetworkServicePairs==null)
      {
        getExistingNetworkServicePairs();
      }

      // Only the exact value yes makes the pair the default; a missing or different value gives an
      // ordinary authorized pair.
      boolean isDefault = "yes".equals(atts.getValue("default"));
      String networkSpecification = atts.getValue("network-specification");
      // -1 is what gets passed on when the element has no service-port attribute.
      int servicePort = -1;

      if (atts.getValue("service-port")!=null)
      {
        try
        {
          servicePort = Integer.parseInt(atts.getValue("service-port"));
        }
        catch (NumberFormatException e)
        {
          // A non-integer port such as abc stops the whole configuration instead of falling back
          // to -1.
          throw new ConfigurationException(
            "Error: Service port should be the string representation of an integer.");
        }
      }

      postNetworkServicePair(isDefault,networkSpecification,servicePort);
      return;
    }
    else
    if ("subject-authorization".equals(data))  // subject-authorization
    {
      if (this.existingSubjectAuthorizations==null)
      {
        getExistingSubjectAuthorizations();
      }

      String subject = atts.getValue("subject");
      // As with default, only yes grants a direction; a missing value or any other value leaves
      // that direction unrequested.
      boolean publish = "yes".equals(atts.getValue("publish"));
      boolean subscribe = "yes".equals(atts.getValue("subscribe"));

      postSubjectAuthorization(subject,publish,subscribe);
      return;
    }
  }

  // end element
  public void handleEndElement(String data,String value) throws ConfigurationException
  {
    if ("user".equals(data))    // user
    {
      // Posts only when PotentialUser reports itself valid; otherwise the pending user stays until
      // the next user element replaces it.
      if (this.potentialUser.isValid())  { postUser(); this.potentialUser=null; }
      return;
    }
    if ("certificate".equals(data))   // certificate
    {
      return;
    }
    else
    if ("PEM-data".equals(data))      // PEM-data
    {
      // Empty text is skipped so no blank certificate is added; this needs a pending user, so
      // PEM-data is expected inside a user element.
      if (value!=null&&!"".equals(value))
      {
        this.potentialUser.addPemData(value);
      }
      return;
    }
  }

  // end document
  public void handleEndDocument() throws ConfigurationException
  {
    // Deletion happens only here, after every element has been posted, so the maps then hold
    // exactly what the document left out.
    if (this.removeObsolete)
    {
      // remove users not listed in the configuration
      purgeObsoleteUsers();

      // remove network service pairs not listed in the configuration
      purgeObsoleteNetworkServicePairs();

      // remove subject authorizations not listed in the configuration
      purgeObsoleteSubjectAuthorizations();
    }
  }

  // ----------------------------------------------------------------------
  // private methods
  // ----------------------------------------------------------------------

  // check that the daemon proxy supports this operation
  private static void checkComponent(
    DaemonProxy daemonProxy, Class type) throws ConfigurationException
  {
    // isInstance is also false for null, so a null proxy is rejected here as well.
    if (!(type.isInstance(daemonProxy)))
    {
      throw new ConfigurationException(
        "Invocation error: This operation is not possible on this component.");
    }
  }

  // collect users from the Rvsd
  private void getExistingUsers() throws ConfigurationException
  {
    User[] users = ((SecureDaemonProxy)this.daemonProxy).getUsers();

    this.existingUsers = new java.util.HashMap();
    for (int i=0; i<users.length; i++)
    {
      this.existingUsers.put(users[i].getUsername(),users[i]);
    }
  }

  // post users to Rvsd
  private void postUser() throws ConfigurationException
  {
    String username = this.potentialUser.getUsername();

    User user = null;

    // Existing user with removeObsolete: the daemon user is removed and added anew before
    // certificates are attached. Existing user without it: the current User gains the
    // certificates. Unknown name: a new user is added.
    if (this.existingUsers.containsKey(username))
    {
      if (this.removeObsolete)
      {
        ((SecureDaemonProxy)this.daemonProxy).removeUser(username);
        this.existingUsers.remove(username);
        user = ((SecureDaemonProxy)this.daemonProxy).addUser(username);
        this.existingUsers.put(user.getUsername(),user);
      }
      else
      {
        user = (User)this.existingUsers.get(username);
      }

      String[] pemData = this.potentialUser.getPemData();

      for (int i=0, l=pemData.length; i<l; i++)
      {
        // strip spaces around line breaks
        pemData[i]=RegexpWrapper.replaceAll(pemData[i], "[ ]*\n[ ]*", "\n");

        // After the replacement above, text such as "AB  \n  CD" reaches the daemon as "AB\nCD";
        // only spaces are stripped, not tabs.
        user.addCertificateFromText(pemData[i]);
      }

      // Dropping the name marks this user as configured, so purgeObsoleteUsers will not delete it.
      this.existingUsers.remove(user.getUsername());
    }
    else
    {
      // Creates a user the daemon did not have; the put and the later remove cancel out, which
      // leaves the user out of the purge set.
      user = ((SecureDaemonProxy)this.daemonProxy).addUser(username);
      this.existingUsers.put(user.getUsername(),user);
      String[] pemData = this.potentialUser.getPemData();

      for (int i=0, l=pemData.length; i<l; i++)
      {
        // strip spaces around line breaks
        pemData[i]=RegexpWrapper.replaceAll(pemData[i], "[ ]*\n[ ]*", "\n");

        user.addCertificateFromText(pemData[i]);
      }

      this.existingUsers.remove(user.getUsername());
    }

    this.potentialUser = null;
  }

  // collect network service pairs from the Rvsd
  private void getExistingNetworkServicePairs() throws ConfigurationException
  {
    NetworkServicePair[] pairs =
      ((SecureDaemonProxy)this.daemonProxy).getNetworksAndServices();

    this.existingNetworkServicePairs = new java.util.HashMap();

    for (int i=0; i<pairs.length; i++)
    {
      // The string form is the key, so postNetworkServicePair must build the same text to take a
      // pair out of the purge set.
      this.existingNetworkServicePairs.put(
        pairs[i].toString(),pairs[i]);
    }
  }

  // post a network service pair to the Rvsd
  private void postNetworkServicePair(
    boolean isDefault,
    String network,
    int service) throws ConfigurationException
  {
    // A default pair is set but not taken out of the map, so if it was also an authorized pair it
    // stays a purge candidate.
    if (isDefault)
    {
      ((SecureDaemonProxy)this.daemonProxy).setDefaultNetworkAndService(
        network,service);
    }
    else
    {
      ((SecureDaemonProxy)this.daemonProxy).authorizeNetworkAndService(
        network,service);
      // The key is network:service with a missing network written as empty text, e.g. no network
      // and port 7500 gives :7500. The pair escapes purging only if this equals the toString() key
      // stored earlier.
      this.existingNetworkServicePairs.remove(
        ((network!=null?network:"") + ":" + service));
    }
  }

  // collect subject authorization from the Rvsd
  // (1 = listen, 2 = send, 3 = both)
  private void getExistingSubjectAuthorizations() throws ConfigurationException
  {
    String[] publishAuth =
      ((SecureDaemonProxy)this.daemonProxy).getSend();

    String[] subscribeAuth =
      ((SecureDaemonProxy)this.daemonProxy).getListen();

    this.existingSubjectAuthorizations = new java.util.HashMap();

    Integer a = new Integer(1), b = new Integer(2), c = new Integer(3);

    for (int i=0; i<publishAuth.length; i++)
    {
      // Send-only subjects start at 2; the listen loop below raises them to 3 if they are listed
      // there too.
      this.existingSubjectAuthorizations.put(publishAuth[i],b);
    }

    for (int i=0; i<subscribeAuth.length; i++)
    {
      if (this.existingSubjectAuthorizations.containsKey(subscribeAuth[i]))
      {
        this.existingSubjectAuthorizations.put(subscribeAuth[i],c);
      }
      else
      {
        this.existingSubjectAuthorizations.put(subscribeAuth[i],a);
      }
    }
  }

  // post a subject authorization to the Rvsd
  private void postSubjectAuthorization(
    String subject,
    boolean publish,
    boolean subscribe) throws ConfigurationException
  {
    Integer existing = (Integer)this.existingSubjectAuthorizations.get(subject);
    // Starts as the subject's existing bits, then keeps only the bits the document did not grant
    // again.
    int obsoleteAuthorization = 0;

    if (existing!=null)
    {
      obsoleteAuthorization = existing.intValue();
    }

    if (publish&&subscribe)
    {
      ((SecureDaemonProxy)this.daemonProxy).authorizeListenAndSend(subject);
      obsoleteAuthorization = 0;
    }
    else
    if (publish)
    {
      ((SecureDaemonProxy)this.daemonProxy).authorizeSend(subject);
      // Send was granted, so only an earlier listen bit stays obsolete: existing 3 gives 3&1 = 1,
      // existing 2 gives 0.
      obsoleteAuthorization &= 1;
    }
    else
    if (subscribe)
    {
      ((SecureDaemonProxy)this.daemonProxy).authorizeListen(subject);
      // Listen was granted, so only an earlier send bit stays obsolete: existing 3 gives 3&2 = 2.
      obsoleteAuthorization &= 2;
    }

    // If neither direction was requested, no call is made and the whole existing value stays for
    // purging; a subject with no bits left is dropped.
    if (obsoleteAuthorization != 0)
    {
      this.existingSubjectAuthorizations.put(
        subject,new Integer(obsoleteAuthorization));
    }
    else
    {
      this.existingSubjectAuthorizations.remove(subject);
    }
  }

  // purge obsolete user
  private void purgeObsoleteUsers() throws ConfigurationException
  {
    // If the document had no user element the map was never loaded, so loading it now makes every
    // daemon user obsolete.
    if (this.existingUsers==null) { getExistingUsers(); }

    String[] users = (String[])
      this.existingUsers.keySet().toArray(new String[0]);

    if (users.length>0)
    {
      ((SecureDaemonProxy)this.daemonProxy).removeUsers(users);
    }

    // Cleared so that a repeated call would query the daemon again.
    this.existingUsers = null;
  }

  // purge obsolete network service pairs
  private void purgeObsoleteNetworkServicePairs() throws ConfigurationException
  {
    // As with users, a document without network-service-pair elements causes every daemon pair to
    // be removed.
    if (this.existingNetworkServicePairs==null)
    {
      getExistingNetworkServicePairs();
    }

    String[] pairs = (String[])
      this.existingNetworkServicePairs.keySet().toArray(new String[0]);

    if (pairs.length>0)
    {
      ((SecureDaemonProxy)this.daemonProxy).removeNetworksAndServices(pairs);
    }

    this.existingNetworkServicePairs = null;
  }

  // purge subject authorizations not listed in the configuration
  private void purgeObsoleteSubjectAuthorizations() throws ConfigurationException
  {
    // Loading here, when there were no subject-authorization elements, makes every existing
    // subject obsolete.
    if (this.existingSubjectAuthorizations==null)
    {
      getExistingSubjectAuthorizations();
    }

    String[] subjects = (String[])
      this.existingSubjectAuthorizations.keySet().toArray(new String[0]);

    List publishSubjects = new java.util.LinkedList();
    List subscribeSubjects = new java.util.LinkedList();

    for (int i=0; i<subjects.length; i++)
    {
      int authorization = ((Integer)
        this.existingSubjectAuthorizations.get(subjects[i])).intValue();

      // Bit 1 is listen and bit 2 is send, so a value of 3 puts the subject in both removal lists.
      if ((authorization&1)!=0)
      {
        subscribeSubjects.add(subjects[i]);
      }

      if ((authorization&2)!=0)
      {
        publishSubjects.add(subjects[i]);
      }
    }

    // Each list goes to the daemon in one call, and only when it is non-empty.
    if (publishSubjects.size()>0)
    {
      ((SecureDaemonProxy)this.daemonProxy).removeSend((String[])
        publishSubjects.toArray(new String[0]));
    }

    if (subscribeSubjects.size()>0)
    {
      ((SecureDaemonProxy)this.daemonProxy).removeListen((String[])
        subscribeSubjects.toArray(new String[0]));
    }

    this.existingSubjectAuthorizations = null;
  }

  // class loading
  static Class secureDaemonProxyClass = null;
  static Class loadClass(String qualifiedClassName)
  {
    try
    {
      return Class.forName(qualifiedClassName);
    }

    catch (ClassNotFoundException e)
    {
      // Turns the checked exception into an Error, so a missing class escapes the constructor as
      // an Error and not as a ConfigurationException.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
