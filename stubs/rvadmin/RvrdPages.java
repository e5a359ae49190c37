// Stand-in for the admin pages of rvrd, the Rendezvous routing daemon (part of the DaemonAdminServer
// stand-in): the rvd pages (same options), the security pages and the routing state the pages show and
// change -- logging, routers with their maximum backlog, local networks with their import and export
// subjects, neighbor interfaces. An rvrd starts with no router. Not TIBCO code.
package rvadmin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RvrdPages extends RvdPages {

    static class Router {
        final String name;
        int backlog;
        final Map<String, LocalNetwork> networks = new LinkedHashMap<String, LocalNetwork>();
        final List<Neighbor> neighbors = new ArrayList<Neighbor>();
        int lastKey;

        Router(String name) {
            this.name = name;
        }
    }

    static class LocalNetwork {
        String service, network, cost;
        /** subject -> weight */
        final Map<String, String> imports = new LinkedHashMap<String, String>();
        final Set<String> exports = new LinkedHashSet<String>();
    }

    static class Neighbor {
        String key, id, localHost, localPort, neighborName, remoteHost, remotePort, compression, ssl, cost;
    }

    /** connections, subject interest, subject data */
    final boolean[] logging = new boolean[3];
    final Map<String, Router> routers = new LinkedHashMap<String, Router>();

    RvrdPages(DaemonAdminServer daemon, String[] options) {
        super(daemon, options);
        SecurityPages security = new SecurityPages(daemon, validUses(), "Add/Update", "Delete");
        security.moreParameters = (fields, rows) -> DaemonAdminServer.row(rows, "logging",
                logging[0] ? "checked" : "", logging[1] ? "checked" : "", logging[2] ? "checked" : "");
        daemon.addPage("/logging", (fields, rows) -> {
            logging[0] = fields.containsKey("conns");
            logging[1] = fields.containsKey("subs");
            logging[2] = fields.containsKey("data");
        });
        daemon.addPage("/routers", (fields, rows) -> {
            for (Router r : routers.values()) {
                DaemonAdminServer.row(rows, "router", r.name, r.networks.size(), r.neighbors.size());
            }
        });
        daemon.addPage("/router-add", (fields, rows) -> {
            String name = DaemonAdminServer.field(fields, "router_name");
            if (name == null || name.length() == 0 || routers.containsKey(name)) {
                throw new IllegalArgumentException("router name " + name + " is empty or taken");
            }
            routers.put(name, new Router(name));
        });
        daemon.addPage("/router-remove", (fields, rows) -> {
            List<String> names = list(fields, "remove");
            for (String name : names) {
                router(name);
            }
            routers.keySet().removeAll(names);
        });
        daemon.addPage("/router", (fields, rows) -> DaemonAdminServer.row(rows, "backlog", router(fields).backlog));
        daemon.addPage("/router-backlog", (fields, rows) -> {
            Router r = router(fields);
            String limit = DaemonAdminServer.field(fields, "limit_value");
            r.backlog = fields.containsKey("memory_limit") && limit != null ? Integer.parseInt(limit) : 0;
        });
        daemon.addPage("/local-networks", (fields, rows) -> {
            for (Map.Entry<String, LocalNetwork> e : router(fields).networks.entrySet()) {
                LocalNetwork n = e.getValue();
                DaemonAdminServer.row(rows, "local-network", e.getKey(), n.service.length() == 0 ? "&nbsp;" : n.service,
                        n.network.length() == 0 ? "&nbsp;" : n.network, n.cost);
            }
        });
        daemon.addPage("/local-network-add", (fields, rows) -> {
            Router r = router(fields);
            String name = DaemonAdminServer.field(fields, "network_name");
            if (name == null || name.length() == 0 || r.networks.containsKey(name)) {
                throw new IllegalArgumentException("local network name " + name + " is empty or taken");
            }
            LocalNetwork n = new LocalNetwork();
            n.service = value(fields, "service", "");
            n.network = value(fields, "network", "");
            n.cost = value(fields, "cost", "1");
            r.networks.put(name, n);
        });
        daemon.addPage("/local-network-remove", (fields, rows) -> {
            Router r = router(fields);
            List<String> names = list(fields, r.name);
            for (String name : names) {
                network(r, name);
            }
            r.networks.keySet().removeAll(names);
        });
        daemon.addPage("/subjects", (fields, rows) -> {
            LocalNetwork n = network(router(fields), DaemonAdminServer.field(fields, "network"));
            for (Map.Entry<String, String> e : n.imports.entrySet()) {
                DaemonAdminServer.row(rows, "import", e.getKey(), e.getValue());
            }
            for (String subject : n.exports) {
                DaemonAdminServer.row(rows, "export", subject);
            }
        });
        daemon.addPage("/subject-add", (fields, rows) -> {
            LocalNetwork n = network(router(fields), DaemonAdminServer.field(fields, "network"));
            String subject = DaemonAdminServer.field(fields, "subject");
            String type = value(fields, "type", "").trim();
            if (subject == null || subject.length() == 0 || !type.matches("Import|Export|Import and Export")) {
                throw new IllegalArgumentException("a subject and Import, Export or both are needed");
            }
            if (type.startsWith("Import")) {
                n.imports.put(subject, value(fields, "weight", "10"));
            }
            if (type.endsWith("Export")) {
                n.exports.add(subject);
            }
        });
        daemon.addPage("/subject-remove", (fields, rows) -> {
            LocalNetwork n = network(router(fields), DaemonAdminServer.field(fields, "network"));
            n.imports.keySet().removeAll(list(fields, "import"));
            n.exports.removeAll(list(fields, "export"));
        });
        daemon.addPage("/neighbors", (fields, rows) -> {
            Router r = router(fields);
            for (Neighbor n : r.neighbors) {
                DaemonAdminServer.row(rows, "neighbor", n.id, r.name, n.localHost.replace(">", "&gt;"), n.localPort,
                        n.neighborName, n.remoteHost, n.remotePort, n.compression, n.ssl, n.cost);
            }
        });
        daemon.addPage("/neighbor-keys", (fields, rows) -> {
            for (Neighbor n : router(fields).neighbors) {
                DaemonAdminServer.row(rows, "neighbor-key", n.key, n.id);
            }
        });
        daemon.addPage("/neighbor-remove", (fields, rows) -> {
            Router r = router(fields);
            List<String> keys = list(fields, r.name);
            List<Neighbor> removed = new ArrayList<Neighbor>();
            for (Neighbor n : r.neighbors) {
                if (keys.contains(n.key)) {
                    removed.add(n);
                }
            }
            if (removed.size() != keys.size()) {
                throw new IllegalArgumentException("no neighbor interface " + keys + " on router " + r.name);
            }
            r.neighbors.removeAll(removed);
        });
        daemon.addPage("/neighbor-add", (fields, rows) -> {
            Router r = router(fields);
            Neighbor n = neighbor(r, fields);
            n.remoteHost = DaemonAdminServer.field(fields, "host_name");
            n.remotePort = DaemonAdminServer.field(fields, "remote_port");
            if (fields.containsKey("any")) {
                n.localHost = "<local_host>";
                n.localPort = "Any";
                n.neighborName = "Any";
            } else {
                n.neighborName = DaemonAdminServer.field(fields, "neighbor_name");
                if (fields.containsKey("passive")) {
                    n.remoteHost = "Any";
                    n.remotePort = "Any";
                } else if (!fields.containsKey("active")) {
                    throw new IllegalArgumentException("passive, active or any is needed");
                }
            }
            if (n.remoteHost == null || n.remotePort == null || n.neighborName == null || n.neighborName.length() == 0) {
                throw new IllegalArgumentException("a neighbor name, remote host and port are needed");
            }
            add(r, n, String.valueOf(r.lastKey + 1));
            // the interfaces just added come first
            List<Neighbor> newestFirst = new ArrayList<Neighbor>(r.neighbors);
            Collections.reverse(newestFirst);
            for (Neighbor each : newestFirst) {
                if ("Any".equals(each.localPort)) {
                    DaemonAdminServer.row(rows, "seek-any", each.remoteHost, each.id);
                }
            }
            for (Neighbor each : newestFirst) {
                if (!"Any".equals(each.localPort) && !each.id.endsWith("-0")) {
                    DaemonAdminServer.row(rows, "neighbor-name", each.neighborName, each.id);
                }
            }
        });
        daemon.addPage("/neighbor-accept-any", (fields, rows) -> {
            Router r = router(fields);
            for (Neighbor each : r.neighbors) {
                if (each.id.endsWith("-0")) {
                    throw new IllegalArgumentException("router " + r.name + " has an accept-any interface already");
                }
            }
            Neighbor n = neighbor(r, fields);
            n.localPort = DaemonAdminServer.field(fields, "any_port");
            n.neighborName = "Any";
            n.remoteHost = "Any";
            n.remotePort = "Any";
            add(r, n, "0");
            DaemonAdminServer.row(rows, "accept-any", n.id);
        });
    }

    /** The certificate uses valid on this kind: HTTPS and routers to routers. */
    int[] validUses() {
        return new int[] {1, 2};
    }

    /** The fields every kind of neighbor interface shares. */
    Neighbor neighbor(Router r, Map<String, List<String>> fields) {
        Neighbor n = new Neighbor();
        n.localHost = value(fields, "local_host_name", "<local_host>");
        n.localPort = DaemonAdminServer.field(fields, "local_port");
        String type = value(fields, "conn_type", "NORM");
        n.compression = "NORM".equals(type) ? "no" : "yes";
        n.ssl = "SSL".equals(type) ? "yes" : "no";
        n.cost = value(fields, "cost", "1");
        return n;
    }

    void add(Router r, Neighbor n, String number) {
        n.key = String.valueOf(++r.lastKey);
        n.id = r.name + "-" + number;
        r.neighbors.add(n);
    }

    void general(StringBuilder rows) {
        // The version, host and address are the same fixed values as in the rvd row, unlike a real
        // routing daemon, which reports its own.
        DaemonAdminServer.row(rows, "component", daemon.getKind(), VERSION, "", "localhost", "127.0.0.1",
                ProcessHandle.current().pid(), System.getProperty("user.name"), clientPort, services.size(),
                routers.size(), "");
    }

    Router router(Map<String, List<String>> fields) {
        return router(DaemonAdminServer.field(fields, "router"));
    }

    Router router(String name) {
        Router r = routers.get(name);
        if (r == null) {
            throw new IllegalArgumentException("router " + name + " does not exist");
        }
        return r;
    }

    static LocalNetwork network(Router r, String name) {
        LocalNetwork n = r.networks.get(name);
        if (n == null) {
            throw new IllegalArgumentException("local network " + name + " does not exist on router " + r.name);
        }
        return n;
    }

    static List<String> list(Map<String, List<String>> fields, String name) {
        List<String> values = fields.get(name);
        return values == null ? new ArrayList<String>() : values;
    }

    static String value(Map<String, List<String>> fields, String name, String otherwise) {
        String value = DaemonAdminServer.field(fields, name);
        return value == null ? otherwise : value;
    }
}
