/*
 * Stores a cache connection's service port, network and daemon in the inherited map, with fixed
 * defaults for missing values.
 */
package com.tibco.tibrv.config;

public class RvcacheNetworkParams extends DataMap {
  public static final int UNSPECIFIED = -1;

  RvcacheNetworkParams(String service, String network, String daemon) {
    try {
      // A null or empty service becomes UNSPECIFIED (-1), and a null network or daemon becomes an
      // empty string. A non-numeric service such as "abc" throws before any put, which leaves the
      // map empty.
      if (service != null && !"".equals(service)) {
        map.put("service", new Integer(service));
      }
      else {
        map.put("service", new Integer(UNSPECIFIED));
      }

      if (network != null) {
        map.put("network", network);
      }
      else {
        map.put("network", "");
      }

      if (daemon != null) {
        map.put("daemon", daemon);
      }
      else {
        map.put("daemon", "");
      }
    } catch (NumberFormatException he) {}
  }

  public int getService() {
    return ( (Integer)map.get("service")).intValue();
  }

  public String getNetwork() {
    return (String) map.get("network");
  }

  public String getDaemon() {
    return (String) map.get("daemon");
  }

}
