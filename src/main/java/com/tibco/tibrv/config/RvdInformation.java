/*
 * Holds a daemon's general component information plus its user name, client port and number of
 * network services. The numbers are parsed once in the constructor so the getters only unbox them.
 */
package com.tibco.tibrv.config;

public class RvdInformation extends ComponentInformation {

  private final static int UNKNOWN = -1;

  private final static String USERNAME = "username";
  private final static String CLIENT_PORT = "clientPort";
  private final static String NETWORK_SERVICES = "networkServices";

  RvdInformation(String providersFileName,
                 String providersPath,
                 String version,
                 String physicStructureVersion,
                 String logicalStructureVersion,
                 String startTime,
                 String username,
                 String clientPort,
                 String networkServices) {
    super(providersFileName,
          providersPath,
          version,
          physicStructureVersion,
          logicalStructureVersion,
          startTime);

    // The user name is stored as received, null included.
    map.put(USERNAME, username);
    // Each number is parsed on its own, and text that is not a decimal integer, or null, stores
    // UNKNOWN (-1). So "7500" gives 7500 while "" gives -1, without affecting the other value.
    try {
      map.put(CLIENT_PORT,
                    new Integer(clientPort));
    }
    catch (NumberFormatException e) {
      map.put(CLIENT_PORT, new Integer(UNKNOWN));
    }
    try {
      map.put(NETWORK_SERVICES,
                    new Integer(networkServices));
    }
    catch (NumberFormatException e) {
      map.put(NETWORK_SERVICES, new Integer(UNKNOWN));
    }
  }

  public String getUsername() {
    return (String)map.get(USERNAME);
  }

  public int getClientPort() {
    return ( (Integer)map.get(CLIENT_PORT)).intValue();
  }


  public int getNetworkServicesCount() {
    return ( (Integer)map.get(NETWORK_SERVICES)).intValue();
  }

}
