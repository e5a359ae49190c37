package com.tibco.tibrv.config;

/***************************************************************************
 *  Interface class for an RVD.<br>
 ***************************************************************************/
public interface RvdProxy
    extends DaemonProxy {

  /** Returns an array of clients connected to the RVD daemon .*/
  public ClientTransport [] getClientTransports() throws ConfigurationException;

  /** Returns an array of network services using RVD daemon .*/
  public Service [] getServices() throws ConfigurationException;

}
