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

    tube.put(USERNAME, username);
    try {
      tube.put(CLIENT_PORT,
                    new Integer(clientPort));
    }
    catch (NumberFormatException e) {
      tube.put(CLIENT_PORT, new Integer(UNKNOWN));
    }
    try {
      tube.put(NETWORK_SERVICES,
                    new Integer(networkServices));
    }
    catch (NumberFormatException e) {
      tube.put(NETWORK_SERVICES, new Integer(UNKNOWN));
    }
  }

  public String getUsername() {
    return (String)tube.get(USERNAME);
  }

  public int getClientPort() {
    return ( (Integer)tube.get(CLIENT_PORT)).intValue();
  }


  public int getNetworkServicesCount() {
    return ( (Integer)tube.get(NETWORK_SERVICES)).intValue();
  }

}
