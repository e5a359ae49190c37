// Stand-in for the admin pages of rvd, the Rendezvous daemon (part of the DaemonAdminServer stand-in):
// the client transports, services and hosts it is started with, shown in the rvd pages' rows.
// Options: -client-port N, -service PORT:NETWORK, -client DESCRIPTION:USER:SERVICE[:SUBJECT...],
// -host SERVICE:HOSTNAME:IPADDRESS (a host seen on that service). Not TIBCO code.
package rvadmin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RvdPages {
    /**
     * Every page shows this fixed version string, whereas a real rvd reports the release that is
     * actually running.
     */
    static final String VERSION = "8.4.0";

    final DaemonAdminServer daemon;
    String clientPort = "7500";
    /** {port, network} */
    final List<String[]> services = new ArrayList<String[]>();
    /** {description, user, service, subject...} */
    final List<String[]> clients = new ArrayList<String[]>();
    /** {service, hostname, ipAddress} */
    final List<String[]> hosts = new ArrayList<String[]>();

    RvdPages(DaemonAdminServer daemon, String[] options) {
        this.daemon = daemon;
        for (int i = 0; i + 1 < options.length; i += 2) {
            String value = options[i + 1];
            if ("-client-port".equals(options[i])) {
                clientPort = value;
            } else if ("-service".equals(options[i])) {
                services.add(value.split(":", 2));
            } else if ("-client".equals(options[i])) {
                clients.add(value.split(":"));
            } else if ("-host".equals(options[i])) {
                hosts.add(value.split(":", 3));
            } else {
                throw new IllegalArgumentException("unknown rvd option " + options[i]);
            }
        }
        daemon.setStartPage("/general");
        daemon.addPage("/general", (fields, rows) -> general(rows));
        daemon.addPage("/clients", (fields, rows) -> {
            for (int i = 0; i < clients.size(); i++) {
                String[] c = clients.get(i);
                DaemonAdminServer.row(rows, "client", c[0], c[1], c[2], identifier(i), clientPort, i);
            }
        });
        daemon.addPage("/client", (fields, rows) -> {
            int index = Integer.parseInt(DaemonAdminServer.field(fields, "index"));
            String[] c = clients.get(index);
            DaemonAdminServer.row(rows, "client-detail", c[0], c[1], c[2], "0", "none", identifier(index), VERSION);
            for (int i = 3; i < c.length; i++) {
                DaemonAdminServer.row(rows, "subject", c[i]);
            }
        });
        daemon.addPage("/services", (fields, rows) -> {
            for (String[] s : services) {
                DaemonAdminServer.row(rows, "service", s[0], s[1], hostsOf(s[0]).size(), clientsOf(s[0]).size());
            }
        });
        daemon.addPage("/service", (fields, rows) -> {
            String[] s = service(DaemonAdminServer.field(fields, "port"));
            DaemonAdminServer.row(rows, "service-detail", s[0], s[1], "60", new java.util.Date(daemon.startTime),
                    clientsOf(s[0]).size(), hostsOf(s[0]).size(), subjectsOf(s[0]).size());
            // no traffic goes through a stand-in: rates and totals stay at zero
            DaemonAdminServer.row(rows, "rates", 0, 0, 0, 0, 0, 0);
            DaemonAdminServer.row(rows, "inbound", 0, 0, 0, 0, 0, 0);
            DaemonAdminServer.row(rows, "outbound", 0, 0, 0, 0, 0, 0);
        });
        daemon.addPage("/hosts", (fields, rows) -> {
            for (String[] h : hostsOf(service(DaemonAdminServer.field(fields, "port"))[0])) {
                DaemonAdminServer.row(rows, "host", h[1], h[2], VERSION, "0", uptime());
            }
        });
        daemon.addPage("/subscriptions", (fields, rows) -> {
            for (String subject : subjectsOf(service(DaemonAdminServer.field(fields, "port"))[0])) {
                DaemonAdminServer.row(rows, "subject", subject);
            }
        });
    }

    void general(StringBuilder rows) {
        DaemonAdminServer.row(rows, "component", daemon.getKind(), VERSION, "", "localhost", "127.0.0.1",
                ProcessHandle.current().pid(), System.getProperty("user.name"), clientPort, services.size());
    }

    String identifier(int index) {
        return "7F000001." + index;
    }

    String uptime() {
        return (System.currentTimeMillis() - daemon.startTime) / 1000 + "s";
    }

    String[] service(String port) {
        for (String[] s : services) {
            if (s[0].equals(port)) {
                return s;
            }
        }
        throw new IllegalArgumentException("no service " + port);
    }

    List<String[]> clientsOf(String port) {
        List<String[]> result = new ArrayList<String[]>();
        for (String[] c : clients) {
            if (c[2].equals(port)) {
                result.add(c);
            }
        }
        return result;
    }

    List<String[]> hostsOf(String port) {
        List<String[]> result = new ArrayList<String[]>();
        for (String[] h : hosts) {
            if (h[0].equals(port)) {
                result.add(h);
            }
        }
        return result;
    }

    Set<String> subjectsOf(String port) {
        Set<String> result = new LinkedHashSet<String>();
        for (String[] c : clientsOf(port)) {
            for (int i = 3; i < c.length; i++) {
                result.add(c[i]);
            }
        }
        return result;
    }
}
