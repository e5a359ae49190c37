// Stand-in for the secure daemon pages of rvsd and rvsrd (part of the DaemonAdminServer stand-in): the
// default and the authorized network/service pairs, the subjects clients may listen to and send on, the
// users with their password and certificates (read with the JDK's X.509 parser to show their details).
// No client connects to a stand-in, so nothing here is enforced. Not TIBCO code.
package rvadmin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecureDaemonPages {

    static class User {
        String password = "";
        /** id -> certificate */
        final Map<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();
    }

    static class Certificate {
        String assigned, originalFile;
        X509Certificate x509;
    }

    /** {network, service} ("" = unspecified), or null when there is no default */
    String[] defaultPair;
    /** "network/service" ("" = unspecified) */
    final Set<String> pairs = new LinkedHashSet<String>();
    final Set<String> listen = new LinkedHashSet<String>();
    final Set<String> send = new LinkedHashSet<String>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    int lastId;

    SecureDaemonPages(DaemonAdminServer daemon) {
        daemon.addPage("/default-pair", (fields, rows) -> {
            if (defaultPair != null) {
                DaemonAdminServer.row(rows, "default-pair", defaultPair[0], defaultPair[1]);
            }
        });
        daemon.addPage("/default-pair-set", (fields, rows) -> {
            String[] pair = pair(fields);
            defaultPair = pair[0].length() == 0 && pair[1].length() == 0 ? null : pair;
        });
        daemon.addPage("/pairs", (fields, rows) -> {
            for (String pair : pairs) {
                int slash = pair.lastIndexOf('/');
                DaemonAdminServer.row(rows, "pair", pair.substring(0, slash), pair.substring(slash + 1));
            }
        });
        daemon.addPage("/pair-add", (fields, rows) -> {
            if (!"Add".equals(DaemonAdminServer.field(fields, "type"))) {
                throw new IllegalArgumentException("unknown action " + DaemonAdminServer.field(fields, "type"));
            }
            String[] pair = pair(fields);
            pairs.add(pair[0] + "/" + pair[1]);
        });
        daemon.addPage("/pair-remove", (fields, rows) -> {
            List<String> removed = new ArrayList<String>();
            for (String pair : RvrdPages.list(fields, "remove_list")) {
                removed.add(pair.endsWith("/-1") ? pair.substring(0, pair.length() - 2) : pair);
                if (!pairs.contains(removed.get(removed.size() - 1))) {
                    throw new IllegalArgumentException("the network and service " + pair + " are not authorized");
                }
            }
            pairs.removeAll(removed);
        });
        daemon.addPage("/authorized-subjects", (fields, rows) -> {
            for (String subject : listen) {
                DaemonAdminServer.row(rows, "listen", subject);
            }
            for (String subject : send) {
                DaemonAdminServer.row(rows, "send", subject);
            }
        });
        daemon.addPage("/authorized-subject-add", (fields, rows) -> {
            String subject = RvrdPages.value(fields, "subject", "");
            boolean both = fields.containsKey("both");
            if (subject.length() == 0 || !(both || fields.containsKey("subscribable") || fields.containsKey("publishable"))) {
                throw new IllegalArgumentException("a subject and listen, send or both are needed");
            }
            if (both || fields.containsKey("subscribable")) {
                listen.add(subject);
            }
            if (both || fields.containsKey("publishable")) {
                send.add(subject);
            }
        });
        daemon.addPage("/authorized-subject-remove", (fields, rows) -> {
            listen.removeAll(RvrdPages.list(fields, "subscribable"));
            send.removeAll(RvrdPages.list(fields, "publishable"));
        });
        daemon.addPage("/users", (fields, rows) -> {
            for (String name : users.keySet()) {
                DaemonAdminServer.row(rows, "user", name);
            }
        });
        daemon.addPage("/user-add", (fields, rows) -> {
            String name = RvrdPages.value(fields, "username", "").trim();
            if (name.length() == 0 || users.containsKey(name)) {
                throw new IllegalArgumentException("user name " + name + " is empty or taken");
            }
            users.put(name, new User());
        });
        daemon.addPage("/user-remove", (fields, rows) -> {
            List<String> names = RvrdPages.list(fields, "users");
            for (String name : names) {
                user(name);
            }
            users.keySet().removeAll(names);
        });
        daemon.addPage("/user-certificates", (fields, rows) -> {
            for (String id : user(DaemonAdminServer.field(fields, "user")).certificates.keySet()) {
                DaemonAdminServer.row(rows, "user-certificate", id);
            }
        });
        daemon.addPage("/user-certificate-add", (fields, rows) -> {
            User user = user(DaemonAdminServer.field(fields, "hidden_name"));
            Certificate c = new Certificate();
            byte[] data;
            if (fields.containsKey("Add_From_Text_button")) {
                c.originalFile = "";
                data = RvrdPages.value(fields, "certificate_text", "").getBytes(StandardCharsets.UTF_8);
            } else {
                c.originalFile = RvrdPages.value(fields, "certificate_pathname", "");
                try {
                    data = Files.readAllBytes(Paths.get(c.originalFile));
                } catch (IOException e) {
                    throw new IllegalArgumentException("cannot read the certificate file " + c.originalFile);
                }
            }
            try {
                c.x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(data));
            } catch (CertificateException e) {
                throw new IllegalArgumentException("not a valid X.509 certificate: " + e.getMessage());
            }
            c.assigned = new Date().toString();
            user.certificates.put(String.valueOf(++lastId), c);
        });
        daemon.addPage("/user-certificate-remove", (fields, rows) -> {
            User user = user(DaemonAdminServer.field(fields, "hidden_name"));
            List<String> ids = RvrdPages.list(fields, "certificates");
            for (String id : ids) {
                certificate(user, id);
            }
            user.certificates.keySet().removeAll(ids);
        });
        daemon.addPage("/user-certificate", (fields, rows) -> {
            User user = user(DaemonAdminServer.field(fields, "hidden_name"));
            String id = DaemonAdminServer.field(fields, "certificates");
            Certificate c = certificate(user, id);
            X509Certificate x = c.x509;
            DaemonAdminServer.row(rows, "user-certificate-detail", new ArrayList<String>(user.certificates.keySet()).indexOf(id) + 1,
                    c.assigned, c.originalFile, x.getVersion(), x.getSerialNumber().toString(16),
                    x.getIssuerX500Principal().getName(), x.getNotBefore(), x.getNotAfter(),
                    x.getPublicKey().getAlgorithm(), x.getSubjectX500Principal().getName());
        });
        daemon.addPage("/user-password", (fields, rows) -> {
            User user = user(DaemonAdminServer.field(fields, "hidden_name"));
            String password = RvrdPages.value(fields, "password", "");
            if (!password.equals(DaemonAdminServer.field(fields, "confirmed_password"))) {
                throw new IllegalArgumentException("the password and its confirmation differ");
            }
            user.password = password;
        });
    }

    /** The network and service fields, "" when unspecified; the service must be a port number. */
    static String[] pair(Map<String, List<String>> fields) {
        String service = RvrdPages.value(fields, "service", "");
        if (!service.matches("\\d*")) {
            throw new IllegalArgumentException("service " + service + " is not a port number");
        }
        return new String[] {RvrdPages.value(fields, "network", ""), service};
    }

    User user(String name) {
        User user = users.get(name);
        if (user == null) {
            throw new IllegalArgumentException("user " + name + " does not exist");
        }
        return user;
    }

    static Certificate certificate(User user, String id) {
        Certificate c = user.certificates.get(id);
        if (c == null) {
            throw new IllegalArgumentException("no certificate " + id + " for this user");
        }
        return c;
    }
}
