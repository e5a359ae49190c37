// Stand-in for the admin pages of rva, the Rendezvous agent (part of the DaemonAdminServer stand-in):
// its state (running or idle), its connection parameters, the subjects it imports and exports, its HTTP
// tunnel settings, and the security pages. No client connects to a stand-in: the client counts stay 0.
// Options: -listen PORT, -service PORT, -network SPEC, -daemon SPEC (the connection it starts with).
// Errors are error rows (E1). Not TIBCO code.
package rvadmin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RvaPages {
    static final String VERSION = "8.4.0";
    /** The tunnel fields of the HTTP Tunnel form, in the page's order after the enabled cell. */
    static final String[] TUNNEL_FIELDS = {"edit_port", "edit_timeout", "edit_ping", "edit_maxmsgs", "edit_maxsize",
            "edit_aflush", "edit_iflush", "edit_fflush", "edit_maxproxy"};

    final DaemonAdminServer daemon;
    boolean running = true;
    /** listen port, service, network, daemon */
    final String[] connection = {"7501", "7500", "", "tcp:7500"};
    final Set<String> imports = new LinkedHashSet<String>();
    final Set<String> exports = new LinkedHashSet<String>();
    boolean tunnel;
    /** port, client timeout, ping interval, max client queue, max queue size, active/inactive/request flush, max proxy buffer */
    final String[] tunnelValues = {"0", "120", "120", "500", "0", "3", "3", "3", "8"};

    RvaPages(final DaemonAdminServer daemon, String[] options) {
        this.daemon = daemon;
        String[] names = {"-listen", "-service", "-network", "-daemon"};
        for (int i = 0; i + 1 < options.length; i += 2) {
            int index = Arrays.asList(names).indexOf(options[i]);
            if (index < 0) {
                throw new IllegalArgumentException("unknown rva option " + options[i]);
            }
            connection[index] = options[i + 1];
        }
        new SecurityPages(daemon, new int[] {1}, "Add User", "Delete User");
        daemon.setStartPage("/component");
        // The version, host name and address are fixed values in this stub, while a real agent
        // reports its own release and host; only the process id, listen port, tunnel and run state
        // come from here.
        daemon.addPage("/component", (fields, rows) -> DaemonAdminServer.row(rows, "component", daemon.getKind(), VERSION,
                "", "localhost", "127.0.0.1", ProcessHandle.current().pid(), connection[0],
                tunnel ? "enabled" : "disabled", state(), 0, 0, 0));
        daemon.addPage("/state", (fields, rows) -> DaemonAdminServer.row(rows, "state", state()));
        daemon.addPage("/state-change", (fields, rows) -> running = !running);
        daemon.addPage("/connection", (fields, rows) -> DaemonAdminServer.row(rows, "connection", (Object[]) connection));
        daemon.addPage("/connection-set", (fields, rows) -> {
            String listen = port(fields, "edit_listen", false);
            String service = port(fields, "edit_service", true);
            connection[0] = listen;
            connection[1] = service;
            connection[2] = RvrdPages.value(fields, "edit_network", "");
            connection[3] = RvrdPages.value(fields, "edit_daemon", "");
        });
        daemon.addPage("/subjects", (fields, rows) -> {
            for (String subject : imports) {
                DaemonAdminServer.row(rows, "imported", subject);
            }
            for (String subject : exports) {
                DaemonAdminServer.row(rows, "export", subject);
            }
        });
        daemon.addPage("/subject-add", (fields, rows) -> {
            String subject = DaemonAdminServer.field(fields, "subject");
            boolean both = fields.containsKey("add_exchange");
            if (subject == null || subject.trim().length() == 0) {
                throw new IllegalArgumentException("a subject is needed");
            }
            if (both || fields.containsKey("add_import")) {
                imports.add(subject);
            }
            if (both || fields.containsKey("add_export")) {
                exports.add(subject);
            }
        });
        daemon.addPage("/subject-remove", (fields, rows) -> {
            List<String> i = RvrdPages.list(fields, "removei");
            List<String> e = RvrdPages.list(fields, "removee");
            missing(i, imports, "imported");
            missing(e, exports, "exported");
            imports.removeAll(i);
            exports.removeAll(e);
        });
        daemon.addPage("/tunnel", (fields, rows) -> {
            Object[] cells = new Object[1 + tunnelValues.length];
            cells[0] = tunnel ? "enabled" : "";
            System.arraycopy(tunnelValues, 0, cells, 1, tunnelValues.length);
            DaemonAdminServer.row(rows, "tunnel", cells);
        });
        daemon.addPage("/tunnel-set", (fields, rows) -> {
            String[] values = tunnelValues.clone();
            for (int i = 0; i < TUNNEL_FIELDS.length; i++) {
                // 0 (or nothing) leaves a value as it is
                String value = RvrdPages.value(fields, TUNNEL_FIELDS[i], "0");
                if (!value.matches("\\d+")) {
                    throw new IllegalArgumentException(TUNNEL_FIELDS[i] + " " + value + " is not a number of 0 or more");
                }
                if (Integer.parseInt(value) != 0) {
                    values[i] = value;
                }
            }
            System.arraycopy(values, 0, tunnelValues, 0, values.length);
            tunnel = fields.containsKey("enable_tunnel");
        });
    }

    static void missing(List<String> subjects, Set<String> known, String what) {
        for (String subject : subjects) {
            if (!known.contains(subject)) {
                throw new IllegalArgumentException("subject " + subject + " is not " + what);
            }
        }
    }

    String state() {
        return running ? "running" : "idle";
    }

    /** A port field's value: 1 to 65535, or (when unspecified is allowed) empty or -1 for none. */
    static String port(Map<String, List<String>> fields, String name, boolean unspecified) {
        String value = RvrdPages.value(fields, name, "");
        if (unspecified && (value.length() == 0 || "-1".equals(value))) {
            return "";
        }
        if (!value.matches("\\d{1,5}") || Integer.parseInt(value) < 1 || Integer.parseInt(value) > 65535) {
            throw new IllegalArgumentException(name + " " + value + " is not a port number");
        }
        return value;
    }
}
