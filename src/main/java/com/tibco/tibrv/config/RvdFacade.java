/*
 * Reads a daemon's connected clients and network services through the parent's requestHandler,
 * turning answer pages into ClientTransport, Service and Host objects. Each list request is walked
 * with nextPattern and retrieveNextTokens, and every row then triggers follow-up detail requests
 * keyed by that row's port, index or service values. getServices repeats the client walk of
 * getClientTransports once per service, re-reading the client list and keeping only clients on
 * that service. Any ConfigurationException is logged through debug and rethrown.
 */
package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class RvdFacade extends Debuggable {
  DaemonFacade parent;

  RvdFacade(DaemonFacade parent) {
    this.parent = parent;
  }

  ClientTransport [] getClientTransports() throws ConfigurationException {
    PageParser parser, subParser;
    Map map, map2;
    List clientTransports = new LinkedList();
    try {
      parser = parent.requestHandler.submitRequest("Clients", null);
      /* Client Structure */
      parser.nextPattern();
      map = null;
      // Each client row costs one extra "Client Information" request, keyed by its port and index
      // text as received.
      while ( (map = parser.retrieveNextTokens()) != null) {
        int service = -1;
        try {
          // A missing or non-numeric service leaves -1 instead of failing the listing.
          service = Integer.parseInt( (String) map.get("service"));
        } catch (NumberFormatException e) {}
        ClientTransport client;
        client = new ClientTransport( (String) map.get("description"),
                                     (String) map.get("user"),
                                     service,
                                     (String) map.get("identifier"));

        Map submitParams;
        submitParams = new HashMap();
        submitParams.put( "PORT", map.get("port"));
        submitParams.put( "INDEX", map.get("index"));

        /* get the details */
        subParser = parent.requestHandler.submitRequest("Client Information",
            submitParams);
        /* first pattern */
        subParser.nextPattern();
        // The first detail section supplies the client's full description, and the next section
        // lists its subscribed subjects, zero or more.
        map2 = subParser.retrieveNextTokens();
        client.setDetails( (String) map2.get("description"),
                          (String) map2.get("user"),
                          (String) map2.get("service"),
                          (String) map2.get("serialNumber"),
                          (String) map2.get("expiration"),
                          (String) map2.get("identifier"),
                          (String) map2.get("version"));

        /* second pattern */
        subParser.nextPattern();
        map2 = null;
        while ( (map2 = subParser.retrieveNextTokens()) != null) {
          client.getSubscriptionList().add( (String) map2.get("subject"));
        }
        clientTransports.add(client);
      }

      // An empty array is returned when no clients are listed.
      return (ClientTransport[]) clientTransports.toArray(new ClientTransport[0]);
    } // try.
    catch (ConfigurationException ce) {
      debug(ce);
      throw ce;
    }
  }

  Service [] getServices() throws ConfigurationException {
    PageParser parser, subParser;
    Map map, map2;
    List services = new LinkedList();

    try {

      parser = parent.requestHandler.submitRequest("Services", null);
      /* First pattern = patterns for all the services */
      parser.nextPattern();
      map = null;
      // Each service row triggers a "Service Information", a "Clients", a "Host List" and a
      // "Subscription Information" request, plus one "Client Information" request per client on
      // that service.
      while ( (map = parser.retrieveNextTokens()) != null) {
        int service = -1,
            hosts = 0,
            clients = 0;
        // The three parses run in order inside one try, so the first bad value stops the rest. For
        // example, hosts "n/a" leaves hosts and clients at 0 even if clients is "3", and a bad
        // service leaves all three at -1, 0, 0.
        try {
          service = Integer.parseInt( (String) map.get("service"));
          hosts = Integer.parseInt( (String) map.get("hosts"));
          clients = Integer.parseInt( (String) map.get("clients"));
        } catch (NumberFormatException e) {}
        Service srv;
        srv = new Service(service,
                          (String) map.get("network"),
                          hosts, clients);
        Map submitParams;
        submitParams = new HashMap();
        // The raw service text, not the parsed number, keys this request and the host and
        // subscription requests.
        submitParams.put( "PORT", map.get("service"));
        subParser = parent.requestHandler.submitRequest("Service Information",
            submitParams);

        /* details pattern */
        subParser.nextPattern();
        // The detail page has four sections read in order: details, rates (inbound and outbound
        // from one row), inbound totals, then outbound totals, each expected to yield a row.
        map2 = subParser.retrieveNextTokens();
        srv.setDetails( (String) map2.get("service"),
                       (String) map2.get("network"),
                       (String) map2.get("reliability"),
                       (String) map2.get("creation"),
                       (String) map2.get("clients"),
                       (String) map2.get("hosts"),
                       (String) map2.get("subscriptions"));
        /* rates pattern */
        subParser.nextPattern();
        map2 = subParser.retrieveNextTokens();
        srv.setInboundRates( (String) map2.get("inMessages"),
                            (String) map2.get("inBytes"),
                            (String) map2.get("inPackets"));
        srv.setOutboundRates( (String) map2.get("outMessages"),
                             (String) map2.get("outBytes"),
                             (String) map2.get("outPackets"));

        /* inbound totals pattern */
        subParser.nextPattern();
        map2 = subParser.retrieveNextTokens();
        srv.setInboundTotals( (String) map2.get("messages"),
                             (String) map2.get("bytes"),
                             (String) map2.get("packets"),
                             (String) map2.get("missed"),
                             (String) map2.get("lostMulticast"),
                             (String) map2.get("lostPointToPoint"));

        /* outbound totals pattern */
        subParser.nextPattern();
        map2 = subParser.retrieveNextTokens();
        srv.setOutboundTotals( (String) map2.get("messages"),
                              (String) map2.get("bytes"),
                              (String) map2.get("packets"),
                              (String) map2.get("retrans"),
                              (String) map2.get("lostMulticast"),
                              (String) map2.get("lostPointToPoint"));

        /* Clients in the service */
        PageParser clientsParser;
        Map clientsMap;
        Map clientParams;
        PageParser clientParser;
        // The whole client list is fetched again for every service and filtered by service number.
        // Because -1 stands for an unparsable number, unparsable client rows match a service whose
        // own number failed to parse.
        clientsParser = parent.requestHandler.submitRequest("Clients", null);
        clientsParser.nextPattern();
        clientsMap = null;
        while ( (clientsMap = clientsParser.retrieveNextTokens()) != null) {
          int service2 = -1;
          try {
            service2 = Integer.parseInt( (String) clientsMap.get("service"));
          } catch (NumberFormatException e) {}
          if (service2 != service) {
            continue;
          }
          ClientTransport client;
          client = new ClientTransport( (String) clientsMap.get("description"),
                                       (String) clientsMap.get("user"),
                                       service2,
                                       (String) clientsMap.get("identifier"));
          /* Client Info */
          clientParams = new HashMap();
          clientParams.put( "PORT", clientsMap.get("port"));
          clientParams.put( "INDEX", clientsMap.get("index"));

          clientParser = parent.requestHandler.submitRequest("Client Information",
              clientParams);
          /* first pattern */
          clientParser.nextPattern();
          // clientsMap is reused for the detail and subscription rows. The while condition reloads
          // it from clientsParser on each pass, so the outer scan resumes at the next client row.
          clientsMap = clientParser.retrieveNextTokens();
          client.setDetails( (String) clientsMap.get("description"),
                            (String) clientsMap.get("user"),
                            (String) clientsMap.get("service"),
                            (String) clientsMap.get("serialNumber"),
                            (String) clientsMap.get("expiration"),
                            (String) clientsMap.get("identifier"),
                            (String) clientsMap.get("version"));

          /* second pattern */
          clientParser.nextPattern();
          clientsMap = null;
          while ( (clientsMap = clientParser.retrieveNextTokens()) != null) {
            client.getSubscriptionList().add( (String) clientsMap.get("subject"));
          }
          srv.getClientTransportList().add(client);
        }

        /* Hosts in the service */
        PageParser hostParser;
        Map hostParser_Map;
        hostParser_Map = new HashMap();
        hostParser_Map.put("PORT", map.get("service"));
        hostParser = parent.requestHandler.submitRequest("Host List",
            hostParser_Map);
        hostParser.nextPattern();
        hostParser_Map = null;

        Host h;
        // Each host row becomes a Host, and zero rows leave the host list empty.
        while ( (hostParser_Map = hostParser.retrieveNextTokens()) != null) {
          h = new Host( (String) hostParser_Map.get("hostname"),
                       (String) hostParser_Map.get("ipAddress"),
                       (String) hostParser_Map.get("version"),
                       (String) hostParser_Map.get("serial"),
                       (String) hostParser_Map.get("uptime"));
          srv.getHostList().add(h);
        }

        /* Subscriptions in the service */
        PageParser subsParser;
        Map subsMap;
        Map subParser_Map;
        subParser_Map = new HashMap();
        subParser_Map.put("PORT", map.get("service"));
        subsParser = parent.requestHandler.submitRequest("Subscription Information",
            subParser_Map);
        subsParser.nextPattern();
        subsMap = null;
        while ( (subsMap = subsParser.retrieveNextTokens()) != null) {
          srv.getSubscriptionList().add( (String) subsMap.get("subject"));
        }

        services.add(srv);
      } // retrieving services.
      // Returns an empty array when no services are listed.
      return(Service[]) services.toArray(new Service[0]);
    } // try.
    catch (ConfigurationException e) {
      debug(e);
      throw e;
    }
  }

  // Writes nothing.
  void printXml(PrintWriter pw) throws ConfigurationException {}

}
