// Stand-in for the admin pages of rvcache, the Rendezvous current value cache (part of the
// DaemonAdminServer stand-in): its state, connection, fault tolerance, the subjects it caches in replace
// or merge mode with the fields of their last value, and the security pages. The stand-in hears no
// Rendezvous traffic: the messages it caches are given as options, in order with the subjects:
// -subject SUBJECT:replace|merge (a subject cached from the start),
// -message SUBJECT:NAME:TYPE:VALUE[,NAME:TYPE:VALUE]... (a message published on a cached subject),
// -service PORT, -network SPEC, -daemon SPEC. Answers (E2c): a message row titled "Information" on
// success, "Warning" when a request changes nothing, an error row on errors. Not TIBCO code.
package rvadmin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RvcachePages {

    static class Cached {
        final String mode;
        /** name -> {type, value} */
        final Map<String, String[]> fields = new LinkedHashMap<String, String[]>();
        int updates;

        Cached(String mode) {
            this.mode = mode;
        }

        /** replace: the message replaces the cached one; merge: its fields replace those of the same name. */
        void apply(String fieldList) {
            if ("replace".equals(mode)) {
                fields.clear();
            }
            for (String field : fieldList.split(",")) {
                String[] f = field.split(":", 3);
                if (f.length < 3) {
                    throw new IllegalArgumentException("a field is NAME:TYPE:VALUE, not " + field);
                }
                fields.put(f[0], new String[] {f[1], f[2]});
            }
            updates++;
        }

        /** The cached message's size: the bytes of its field names and values. */
        int size() {
            int size = 0;
            for (Map.Entry<String, String[]> e : fields.entrySet()) {
                size += e.getKey().getBytes(StandardCharsets.UTF_8).length + e.getValue()[1].getBytes(StandardCharsets.UTF_8).length;
            }
            return size;
        }
    }

    final DaemonAdminServer daemon;
    boolean running = true;
    /** service, network, daemon */
    final String[] connection = {"7500", "", "tcp:7500"};
    boolean faultTolerance;
    /** service, network, group, weight, heartbeat, activation */
    final String[] ft = {"", "", "", "10", "3.0", "10.0"};
    final Map<String, Cached> subjects = new LinkedHashMap<String, Cached>();

    RvcachePages(final DaemonAdminServer daemon, String[] options) {
        this.daemon = daemon;
        for (int i = 0; i + 1 < options.length; i += 2) {
            String value = options[i + 1];
            if ("-subject".equals(options[i])) {
                String[] s = value.split(":", 2);
                add(s[0], s.length > 1 ? s[1] : "replace");
            } else if ("-message".equals(options[i])) {
                String[] m = value.split(":", 2);
                cached(m[0]).apply(m.length > 1 ? m[1] : "");
            } else if ("-service".equals(options[i])) {
                connection[0] = value;
            } else if ("-network".equals(options[i])) {
                connection[1] = value;
            } else if ("-daemon".equals(options[i])) {
                connection[2] = value;
            } else {
                throw new IllegalArgumentException("unknown rvcache option " + options[i]);
            }
        }
        new SecurityPages(daemon, new int[] {1}, "Add User", "Delete User");
        daemon.setStartPage("/component");
        daemon.addPage("/component", (fields, rows) -> DaemonAdminServer.row(rows, "component", daemon.getKind(),
                RvaPages.VERSION, "", "localhost", "127.0.0.1", ProcessHandle.current().pid(), state(),
                faultTolerance ? "enabled" : "disabled"));
        daemon.addPage("/state", (fields, rows) -> DaemonAdminServer.row(rows, "state", state()));
        daemon.addPage("/state-change", (fields, rows) -> {
            running = !running;
            information(rows, "The cache is " + state() + ".");
        });
        daemon.addPage("/subjects", (fields, rows) -> {
            for (String subject : subjects.keySet()) {
                DaemonAdminServer.row(rows, "subject", URLEncoder.encode(subject, StandardCharsets.UTF_8));
            }
        });
        daemon.addPage("/subject", (fields, rows) -> {
            Cached c = cached(DaemonAdminServer.field(fields, "subject"));
            DaemonAdminServer.row(rows, "cache", c.size(), c.updates, 0, c.mode);
            for (Map.Entry<String, String[]> e : c.fields.entrySet()) {
                DaemonAdminServer.row(rows, "field", e.getKey(), e.getValue()[0], e.getValue()[1]);
            }
        });
        daemon.addPage("/connection", (fields, rows) -> DaemonAdminServer.row(rows, "cache-connection", (Object[]) connection));
        daemon.addPage("/connection-set", (fields, rows) -> {
            connection[0] = RvaPages.port(fields, "Service", true);
            connection[1] = RvrdPages.value(fields, "Network", "");
            connection[2] = RvrdPages.value(fields, "Daemon", "");
            information(rows, "The connection is updated.");
        });
        daemon.addPage("/fault-tolerance", (fields, rows) -> {
            Object[] cells = new Object[1 + ft.length];
            cells[0] = faultTolerance ? "enabled" : "";
            System.arraycopy(ft, 0, cells, 1, ft.length);
            DaemonAdminServer.row(rows, "fault-tolerance", cells);
        });
        daemon.addPage("/fault-tolerance-set", (fields, rows) -> {
            if (!fields.containsKey("Enable Fault Tolerance")) {
                faultTolerance = false;
                information(rows, "Fault tolerance is disabled.");
                return;
            }
            String group = RvrdPages.value(fields, "Group", "");
            if (group.length() == 0) {
                throw new IllegalArgumentException("a fault tolerance group is needed");
            }
            String weight = RvrdPages.value(fields, "Weight", "");
            String[] values = {RvaPages.port(fields, "Service", true), RvrdPages.value(fields, "Network", ""), group,
                    weight.length() == 0 ? "10" : String.valueOf(Integer.parseInt(weight)),
                    seconds(fields, "Heartbeat", 3), seconds(fields, "Activation", 10)};
            System.arraycopy(values, 0, ft, 0, values.length);
            faultTolerance = true;
            information(rows, "Fault tolerance is enabled.");
        });
        daemon.addPage("/subject-add", (fields, rows) -> {
            String subject = RvrdPages.value(fields, "Subject", "").trim();
            if (subjects.containsKey(subject)) {
                DaemonAdminServer.row(rows, "message", "Warning", "subject " + subject + " is cached already");
                return;
            }
            add(subject, fields.containsKey("merge") ? "merge" : "replace");
            information(rows, "subject " + subject + " is cached");
        });
        daemon.addPage("/subject-remove", (fields, rows) -> {
            List<String> remove = RvrdPages.list(fields, "Remove");
            for (String subject : remove) {
                cached(subject);
            }
            subjects.keySet().removeAll(remove);
            information(rows, remove.size() + " subject(s) removed");
        });
    }

    void add(String subject, String mode) {
        if (subject.length() == 0 || !mode.matches("replace|merge")) {
            throw new IllegalArgumentException("a subject and the mode replace or merge are needed");
        }
        subjects.put(subject, new Cached(mode));
    }

    Cached cached(String subject) {
        Cached c = subjects.get(subject);
        if (c == null) {
            throw new IllegalArgumentException("subject " + subject + " is not cached");
        }
        return c;
    }

    String state() {
        return running ? "running" : "idle";
    }

    static void information(StringBuilder rows, String text) {
        DaemonAdminServer.row(rows, "message", "Information", text);
    }

    /** A number of seconds, the default when empty. */
    static String seconds(Map<String, List<String>> fields, String name, double otherwise) {
        String value = RvrdPages.value(fields, name, "");
        return String.valueOf(value.length() == 0 ? otherwise : Double.parseDouble(value));
    }
}
