package com.tibco.tibrv.config;

public class RvcacheNetworkParams extends DataTube {
  public static final int UNSPECIFIED = -1;

  RvcacheNetworkParams(String service, String network, String daemon) {
    try {
      if (service != null && !"".equals(service)) {
        tube.put("service", new Integer(service));
      }
      else {
        tube.put("service", new Integer(UNSPECIFIED));
      }

      if (network != null) {
        tube.put("network", network);
      }
      else {
        tube.put("network", "");
      }

      if (daemon != null) {
        tube.put("daemon", daemon);
      }
      else {
        tube.put("daemon", "");
      }
    } catch (NumberFormatException he) {}
  }

  public int getService() {
    return ( (Integer)tube.get("service")).intValue();
  }

  public String getNetwork() {
    return (String) tube.get("network");
  }

  public String getDaemon() {
    return (String) tube.get("daemon");
  }

}
