// Stand-in for the security pages of the Rendezvous components that have them (part of the
// DaemonAdminServer stand-in; rvrd now, shared by rvsd, rvsrd, rva and rvcache): the administrator's
// login and password, the four certificate slots and the slot selected for each valid use.
// Not TIBCO code.
package rvadmin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityPages {
    static final Pattern PEM = Pattern.compile("-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----", Pattern.DOTALL);

    final DaemonAdminServer daemon;
    /** The certificate uses valid on this kind: 1 HTTPS, 2 routers to routers, 3 daemon to clients. */
    final int[] validUses;
    /** Slot (0-based) selected for each use, indexed by use. */
    final int[] selected = new int[4];
    /** {pathname, PEM text} of each slot, null when not set. */
    final String[][] slots = new String[4][2];
    /** Rows the kind adds to the Daemon Parameters page after the administrator's (rvrd: logging), or null. */
    DaemonAdminServer.Page moreParameters;

    /** updateLabel/deleteLabel: the "type" values of the Set Password form (rvd family "Add/Update", "Delete"). */
    SecurityPages(final DaemonAdminServer daemon, int[] validUses, final String updateLabel, final String deleteLabel) {
        this.daemon = daemon;
        this.validUses = validUses;
        daemon.addPage("/daemon", (fields, rows) -> {
            DaemonAdminServer.row(rows, "admin", daemon.admin == null ? "" : daemon.admin[0]);
            if (moreParameters != null) {
                moreParameters.render(fields, rows);
            }
        });
        daemon.addPage("/password", (fields, rows) -> {
            String user = DaemonAdminServer.field(fields, "user");
            String pass1 = DaemonAdminServer.field(fields, "pass1");
            String type = DaemonAdminServer.field(fields, "type");
            if (deleteLabel.equals(type) && daemon.admin != null && daemon.admin[0].equals(user)) {
                daemon.admin = null;
                message(rows, "Updated", "The administrator is removed.");
            } else if (deleteLabel.equals(type)) {
                message(rows, "Refused", user + " is not the administrator.");
            } else if (!updateLabel.equals(type)) {
                throw new IllegalArgumentException("unknown action " + type);
            } else if (user == null || user.length() == 0 || pass1 == null || pass1.length() == 0
                    || !pass1.equals(DaemonAdminServer.field(fields, "pass2"))) {
                message(rows, "Refused", "A user name and twice the same password are needed.");
            } else {
                daemon.admin = new String[] {user, pass1};
                message(rows, "Updated", "The administrator is " + user + ".");
            }
        });
        daemon.addPage("/certificates", (fields, rows) -> {
            for (int use : this.validUses) {
                DaemonAdminServer.row(rows, "use", use, selected[use]);
            }
            for (String[] slot : slots) {
                DaemonAdminServer.row(rows, "certificate", slot[0] == null ? "N/A" : slot[0], slot[1] == null ? "" : slot[1]);
            }
        });
        daemon.addPage("/certificate-file", (fields, rows) -> {
            String pathname = DaemonAdminServer.field(fields, "certificate_pathname");
            String text;
            try {
                text = new String(Files.readAllBytes(Paths.get(pathname)), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read the certificate file " + pathname);
            }
            certificate(text);
            slots[slot(fields)] = new String[] {pathname, null};
        });
        daemon.addPage("/certificate-text", (fields, rows) -> {
            String text = certificate(DaemonAdminServer.field(fields, "certificate_text"));
            slots[slot(fields)] = new String[] {null, text};
        });
        daemon.addPage("/certificate-uses", (fields, rows) -> {
            int[] chosen = selected.clone();
            for (int use : this.validUses) {
                String value = DaemonAdminServer.field(fields, String.valueOf(use));
                if (value != null) {
                    chosen[use] = Integer.parseInt(value);
                    if (chosen[use] < 0 || chosen[use] >= slots.length) {
                        throw new IllegalArgumentException("no certificate slot " + value);
                    }
                }
            }
            System.arraycopy(chosen, 0, selected, 0, chosen.length);
        });
    }

    /** The answer of the Set Password form: a message row titled "Rendezvous Security: " + outcome. */
    static void message(StringBuilder rows, String outcome, String text) {
        DaemonAdminServer.row(rows, "message", "Rendezvous Security: " + outcome, text);
    }

    static int slot(Map<String, List<String>> fields) {
        int index = Integer.parseInt(DaemonAdminServer.field(fields, "certificate_index"));
        if (index < 0 || index > 3) {
            throw new IllegalArgumentException("no certificate slot " + index);
        }
        return index;
    }

    /** The text's certificate, without line breaks (a page line holds it whole); the private key stays unread. */
    static String certificate(String text) {
        Matcher pem = PEM.matcher(text == null ? "" : text);
        if (!pem.find()) {
            throw new IllegalArgumentException("no certificate (-----BEGIN CERTIFICATE-----) in the text");
        }
        return "-----BEGIN CERTIFICATE-----" + pem.group(1).replaceAll("\\s", "") + "-----END CERTIFICATE-----";
    }
}
