/*
 * Checks the rvsd and rvsrd admin servers through the tool in its own JVM, and through the API for
 * user certificates and rvsrd routers. It covers users, listen and send authorization, network and
 * service pairs with a default, certificates, dump, merge and match on both kinds, and error
 * messages. Each step changes daemon state with one command and checks the result with a listing
 * command, dumpXML, or by comparing sorted dump lines with lines.
 */
package com.tibco.tibrv.config.tools;

import static com.tibco.tibrv.config.tools.RvrdConfigurationToolTest.lines;
import static com.tibco.tibrv.config.tools.RvrdConfigurationToolTest.ok;
import static com.tibco.tibrv.config.tools.TibrvConfigurationToolTest.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.tibrv.config.ConfigurationException;
import com.tibco.tibrv.config.DaemonManager;
import com.tibco.tibrv.config.Router;
import com.tibco.tibrv.config.RvrdProxy;
import com.tibco.tibrv.config.SecureDaemonProxy;
import com.tibco.tibrv.config.User;
import com.tibco.tibrv.config.UserCertificate;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the tool as a user does (its own JVM), or the API where the tool has no command, against rvsd and rvsrd stand-ins. */
class SecureDaemonConfigurationToolTest extends StandInDaemons {
    /**
     * Certificate text added to a user both from a file and as text; the test compares the subject
     * and serial the API reports against fixed values.
     */
    static final String PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBdDCCARugAwIBAgIUPQ/GhdR0Za/CJlMNL85QeuFSVUswCgYIKoZIzj0EAwIw\n"
            + "EDEOMAwGA1UEAwwFYWxpY2UwHhcNMjYxMjEwMjIxMDMxWhcNMzYxMjA3MjIxMDMx\n"
            + "WjAQMQ4wDAYDVQQDDAVhbGljZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABA54\n"
            + "Ah6kOM6FxutsjeowDlXZSRS5AwuZdfE/3lM4mVhsQQ4Crl6zcQKi+xHXpTLhU5gb\n"
            + "mBD7Kcy14UqLK3cSAHqjUzBRMB0GA1UdDgQWBBSkPgK6dh4dqEmiqwXtMCMoULfc\n"
            + "kzAfBgNVHSMEGDAWgBSkPgK6dh4dqEmiqwXtMCMoULfckzAPBgNVHRMBAf8EBTAD\n"
            + "AQH/MAoGCCqGSM49BAMCA0cAMEQCIFRIc2pzZ8ozoBSCmRvPQlJdni1TIQqMS4Fx\n"
            + "2eQTbh+EAiBG1Rf5A2o1eYtkjOXUin+4qApDHpdWzGjf+xhOjDqGtQ==\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    void usersSubjectsAndNetworkServicePairs() throws Exception {
        String url = start("rvsd");
        assertTrue(ok("-url", url, "getComponentName").contains("TIBCO Rendezvous Secure Daemon"));
        ok("-url", url, "addUser", "alice");
        ok("-url", url, "addUser", "bob");
        ok("-url", url, "removeUser", "bob");
        // bob is removed again, so alice is the last user listed.
        assertTrue(ok("-url", url, "getUsers").endsWith("\nalice\n"));
        ok("-url", url, "authorizeListen", "A.>", "B.C");
        ok("-url", url, "authorizeSend", "X.>", "B.C");
        ok("-url", url, "authorizeListenAndSend", "Q.R");
        ok("-url", url, "removeListen", "B.C");
        ok("-url", url, "removeSend", "X.>");
        // Listen ends with A.> and Q.R once B.C is removed, and send ends with B.C and Q.R once
        // X.> is removed; authorizeListenAndSend puts Q.R in both lists.
        assertTrue(ok("-url", url, "getAuthorizedSubjects").endsWith(
                "Subjects authorized to listen to:\nA.>\nQ.R\nSubjects authorized to send on:\nB.C\nQ.R\n"));
        ok("-url", url, "authorizeNetworkAndService", ";239.1.1.1", "7500");
        ok("-url", url, "authorizeNetworkAndService", "", "7600");
        ok("-url", url, "authorizeNetworkAndService", "eth1", "-1");
        ok("-url", url, "removeNetworkAndService", "", "7600");
        // Pairs print as network:service; the empty-network pair for 7600 is gone, and eth1 keeps
        // service -1.
        assertTrue(ok("-url", url, "getNetworksAndServices").endsWith("authorized:\n;239.1.1.1:7500\neth1:-1\n"));
        // An empty network with service 7500 is reported as ":7500".
        ok("-url", url, "setDefaultNetworkAndService", "", "7500");
        assertTrue(ok("-url", url, "getDefaultNetworkAndService").endsWith("Default network and service: :7500\n"));
        // Setting an empty network with service -1 clears the default, so no Default line is
        // printed.
        ok("-url", url, "setDefaultNetworkAndService", "", "-1");
        assertFalse(ok("-url", url, "getDefaultNetworkAndService").contains("Default"));
    }

    @Test
    void userCertificatesAndPassword(@TempDir Path dir) throws Exception {
        String url = start("rvsrd");
        Path file = dir.resolve("alice.pem");
        Files.writeString(file, PEM);
        // The proxy for an rvsrd url is cast to SecureDaemonProxy to get a User whose certificate
        // methods have no tool command.
        User alice = ((SecureDaemonProxy) new DaemonManager(url).getDaemonProxy()).addUser("alice");
        UserCertificate fromFile = alice.addCertificateFromFile(file.toString());
        UserCertificate fromText = alice.addCertificateFromText(PEM);
        assertEquals(2, alice.getCertificates().length);
        assertEquals(file.toString(), fromFile.getFileName());
        // The second certificate added gets index 2.
        assertEquals(2, fromText.getIndex());
        assertEquals("CN=alice", fromText.getSubject());
        assertEquals("3d0fc685d47465afc226530d2fce507ae152554b", fromText.getSerialNumber());
        alice.removeCertificate(fromFile.getId());
        // With the file certificate removed, the text certificate is first in the list.
        assertEquals(fromText.getId(), alice.getCertificates()[0].getId());
        // setPassword returns an object with clearPassword, so the password is set and cleared in
        // one chain.
        alice.setPassword("secret").clearPassword();
    }

    @Test
    void dumpThenMergeAndMatchOnBothKinds(@TempDir Path dir) throws Exception {
        for (String kind : new String[] {"rvsd", "rvsrd"}) {
            String first = start(kind);
            String second = start(kind);
            ok("-url", first, "addUser", "alice");
            ok("-url", first, "authorizeListenAndSend", "A.>");
            ok("-url", first, "authorizeListen", "B.C");
            ok("-url", first, "authorizeNetworkAndService", ";239.1.1.1", "7500");
            ok("-url", first, "setDefaultNetworkAndService", "eth1", "-1");
            // Only the rvsrd proxy can be cast to RvrdProxy, so routers are added for that kind
            // only.
            if (kind.equals("rvsrd")) {
                // the overloads without a compression argument leave it null
                Router r1 = ((RvrdProxy) new DaemonManager(first).getDaemonProxy()).addRouter("r1");
                r1.addAcceptAnyInterface(7501, 1);
                r1.addPassiveInterface(7504, "rc", 3, false, null);
                r1.addActiveInterface(7502, "hostb", 7503, "rb", 2, false, null);
                r1.addSeekAnyInterface("hostd", 7505, 4);
            }
            Path firstDump = dir.resolve(kind + "-first.xml");
            Path secondDump = dir.resolve(kind + "-second.xml");
            ok("-url", first, "dumpXML", firstDump.toString());
            String dump = Files.readString(firstDump);
            // The default pair with service -1 is written without a service-port attribute, and
            // ">" is escaped as &gt;.
            assertTrue(dump.contains("<subject-authorization publish=\"yes\" subject=\"A.&gt;\" subscribe=\"no\" />")
                    && dump.contains("<subject-authorization publish=\"no\" subject=\"B.C\" subscribe=\"yes\" />")
                    && dump.contains("<network-service-pair default=\"yes\" network-specification=\"eth1\" />")
                    && dump.contains("<network-service-pair network-specification=\";239.1.1.1\" service-port=\"7500\" />")
                    && dump.contains("<user username=\"alice\" />"), dump);
            ok("-url", second, "mergeXML", firstDump.toString());
            ok("-url", second, "dumpXML", secondDump.toString());
            // The sorted dump of the merged daemon must equal the source dump.
            assertEquals(lines(firstDump, first), lines(secondDump, second));

            ok("-url", second, "addUser", "carol");
            ok("-url", second, "authorizeSend", "Z.Z");
            ok("-url", second, "removeNetworkAndService", ";239.1.1.1", "7500");
            // The second daemon now has an extra user and subject and lacks one pair; matching the
            // first dump must undo all three changes.
            ok("-url", second, "matchXML", firstDump.toString());
            ok("-url", second, "dumpXML", secondDump.toString());
            assertEquals(lines(firstDump, first), lines(secondDump, second));
        }
    }

    @Test
    void daemonErrorsAreTheToolsMessages(@TempDir Path dir) throws Exception {
        String url = start("rvsd");
        ok("-url", url, "addUser", "alice");
        String taken = tool("-url", url, "addUser", "alice");
        // Adding a user name a second time is refused with exit code 1.
        assertTrue(taken.startsWith("1\n") && taken.contains("Command addUser failed: Error, user name alice is empty or taken"), taken);
        String missing = tool("-url", url, "removeNetworkAndService", "eth1", "7500");
        assertTrue(missing.contains("failed: Error, the network and service eth1/7500 are not authorized"), missing);
        String refused = tool("-url", url, "setAdministratorLoginAndPassword", "admin", "");
        assertTrue(refused.startsWith("1\n") && refused.contains("failed: Refused: A user name and twice the same password are needed."), refused);
        Path bad = dir.resolve("bad.pem");
        Files.writeString(bad, "not a certificate");
        User alice = ((SecureDaemonProxy) new DaemonManager(url).getDaemonProxy()).getUser("alice");
        // Through the API, a daemon error is thrown as a ConfigurationException carrying the
        // daemon's message.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> alice.addCertificateFromFile(bad.toString()));
        assertTrue(e.getMessage().startsWith("Error, not a valid X.509 certificate"), e.getMessage());
    }
}
