/*
 * Runs the configuration tool in its own JVM against a fresh rvrd admin server per test. It covers
 * routers, local networks and subjects, the four neighbor kinds, logging, certificates,
 * administrator login, dump, merge and match, and daemon errors. It also holds the ok and lines
 * helpers used by the other tool tests: ok wraps tool and asserts success, and lines turns a dump
 * into sorted lines so two dumps can be compared. Each test sets state through commands or a
 * merged file and then inspects dumpXML output or listing commands.
 */
package com.tibco.tibrv.config.tools;

import static com.tibco.tibrv.config.tools.TibrvConfigurationToolTest.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the tool as a user does (its own JVM) against a fresh rvrd stand-in per test. */
class RvrdConfigurationToolTest extends StandInDaemons {
    /**
     * Certificate text that the tests write to a file or embed in XML; they only check that it is
     * carried through unchanged.
     */
    static final String PEM = "-----BEGIN CERTIFICATE-----\nMIIB+jCCAWOgAwIBAgIUY7u7JxG3VS29dFylCB3RQnEBtMYwDQYJKoZIhvcNAQEL\n"
            + "BQAwDzENMAsGA1UEAwwEcnZyZDAeFw0yNjEy\n-----END CERTIFICATE-----\n";

    /**
     * The output starts with the exit code and a newline, so "0\n" means the tool exited normally;
     * the full output, prefix included, goes into the failure message and is returned to the
     * caller.
     */
    static String ok(String... args) throws Exception {
        String out = tool(args);
        assertTrue(out.startsWith("0\n"), out);
        return out;
    }

    @Test
    void routersAndMaximumBacklog(@TempDir Path dir) throws Exception {
        String url = start("rvrd");
        ok("-url", url, "addRouters", "r1", "r2", "r3");
        // Only r2 survives, and the merged file then adds a backlog to that same router without
        // recreating it.
        ok("-url", url, "removeRouters", "r1", "r3");
        Path file = dir.resolve("backlog.xml");
        Files.writeString(file, "<!DOCTYPE rendezvous SYSTEM \"http://www.rv.tibco.com/dtd/rv\"><rendezvous><configuration>"
                + "<rvrd-parameters><router name=\"r2\" maximum-backlog=\"500\"/></rvrd-parameters></configuration></rendezvous>");
        ok("-url", url, "mergeXML", file.toString());
        String dump = ok("-url", url, "dumpXML", "");
        assertTrue(dump.contains("<router maximum-backlog=\"500\" name=\"r2\" />"), dump);
        // Checks that the merge neither restored the removed routers r1 and r3 nor added new ones.
        assertFalse(dump.contains("r1") || dump.contains("r3"), dump);
    }

    @Test
    void localNetworksAndSubjects() throws Exception {
        String url = start("rvrd");
        ok("-url", url, "addRouters", "r1");
        // Arguments are router, network name, service, network and cost; lan2 is given service -1
        // and an empty network, which the dump keeps as written.
        ok("-url", url, "addLocalNetworkInterface", "r1", "lan1", "7500", ";239.1.1.1", "2");
        ok("-url", url, "addLocalNetworkInterface", "r1", "lan2", "-1", "", "1");
        ok("-url", url, "addImportSubject", "r1", "lan1", "A.>", "20");
        ok("-url", url, "addImportSubject", "r1", "lan1", "B.C", "5");
        ok("-url", url, "addExportSubject", "r1", "lan1", "X.>");
        String dump = ok("-url", url, "dumpXML", "");
        // lan1 has subject children, so it opens an element, while lan2 is empty and self-closing;
        // the ">" in subjects is escaped as &gt;.
        assertTrue(dump.contains("<local-network cost=\"2\" name=\"lan1\" network=\";239.1.1.1\" service=\"7500\">")
                && dump.contains("<local-network cost=\"1\" name=\"lan2\" network=\"\" service=\"-1\" />")
                && dump.contains("<import subject=\"A.&gt;\" weight=\"20\" />") && dump.contains("<import subject=\"B.C\" weight=\"5\" />")
                && dump.contains("<export subject=\"X.&gt;\" />"), dump);
        ok("-url", url, "removeImportSubjects", "r1", "lan1", "A.>");
        ok("-url", url, "removeExportSubjects", "r1", "lan1", "X.>");
        ok("-url", url, "removeLocalNetworks", "r1", "lan2");
        dump = ok("-url", url, "dumpXML", "");
        assertTrue(dump.contains("B.C") && !dump.contains("A.&gt;") && !dump.contains("X.&gt;") && !dump.contains("lan2"), dump);
    }

    @Test
    void neighborInterfacesOfTheFourKinds() throws Exception {
        String url = start("rvrd");
        ok("-url", url, "addRouters", "r1");
        // Arguments after the router are local host, local port, cost and a compression flag; the
        // listing reports true as "Compression: yes".
        ok("-url", url, "acceptAnyNeighbor", "r1", "<local_host>", "7501", "1", "true");
        // For an active neighbor, hosta and 7502 are the local side and hostb, 7503 and rb are the
        // remote host, port and name, as the listing below shows.
        ok("-url", url, "addActiveNeighborInterface", "r1", "hosta", "7502", "hostb", "7503", "rb", "2", "false");
        ok("-url", url, "addPassiveNeighborInterface", "r1", "<local_host>", "7504", "rc", "3", "true");
        ok("-url", url, "addSeekAnyNeighborInterface", "r1", "hostd", "7505", "4", "false");
        String list = ok("-url", url, "getNeighborInterfaces", "r1");
        // Interface ids are the router name, a dash and a number; the four kinds added above are
        // expected as r1-0, r1-2, r1-3 and r1-4.
        assertTrue(list.contains("ID: r1-0\nType: ACCEPT ANY\nLocal Port: 7501\n") && list.contains("Cost: 1\nCompression: yes"), list);
        assertTrue(list.contains("ID: r1-2\nType: ACTIVE\nLocal Port: 7502\nNeighbor Name: rb\nNeighbor Host: hostb\nNeighbor Port: 7503\nCost: 2\nCompression: no"), list);
        assertTrue(list.contains("ID: r1-3\nType: PASSIVE\nLocal Port: 7504\nNeighbor Name: rc\n") && list.contains("Cost: 3\nCompression: yes"), list);
        // A seek-any neighbor has no local port and no name, so it lists as -1 and an empty name.
        assertTrue(list.contains("ID: r1-4\nType: SEEK_ANY\nLocal Port: -1\nNeighbor Name: \nNeighbor Host: hostd\nNeighbor Port: 7505\nCost: 4\nCompression: no"), list);
        // Neighbor interfaces are removed by id, not by host or port.
        ok("-url", url, "removeNeighborInterfaces", "r1", "r1-0", "r1-4");
        list = ok("-url", url, "getNeighborInterfaces", "r1");
        assertTrue(list.contains("r1-2") && list.contains("r1-3") && !list.contains("r1-0") && !list.contains("r1-4"), list);
    }

    @Test
    void loggingParameters() throws Exception {
        String url = start("rvrd");
        assertTrue(ok("-url", url, "getLoggingParams").contains("No logging configured."));
        // With connections yes, interest no and data 1, the listing mentions connections and
        // subject data but no interest line.
        ok("-url", url, "setLoggingParams", "yes", "no", "1");
        String out = ok("-url", url, "getLoggingParams");
        assertTrue(out.contains("Logging connections.\nLogging subject data.") && !out.contains("interest"), out);
    }

    @Test
    void administratorAndCertificates(@TempDir Path dir) throws Exception {
        String url = start("rvrd");
        Path pem = dir.resolve("rvrd.pem");
        Files.writeString(pem, PEM);
        ok("-url", url, "setCertificateWithPathname", "2", pem.toString(), "secret");
        // After this call slot 2 is listed for both HTTPS and ROUTERS_TO_ROUTERS, each name
        // followed by a space.
        ok("-url", url, "useCertificates", "2", "2", "0");
        assertTrue(ok("-url", url, "getCertificates").contains("CertificateSlot #2 is used for: HTTPS ROUTERS_TO_ROUTERS \n"));
        assertTrue(ok("-url", url, "getCertificatesValidUses").contains("HTTPS ROUTERS_TO_ROUTERS \n"));

        ok("-url", url, "setAdministratorLoginAndPassword", "admin", "secret");
        // Once a login is set, a call without -login fails with exit code 1.
        String denied = tool("-url", url, "getComponentName");
        assertTrue(denied.startsWith("1\n") && denied.contains("Access to this component is unauthorized"), denied);
        String dump = ok("-url", url, "-login", "admin:secret", "dumpXML", "");
        // The dump masks the administrator password and refers to the certificate by its file
        // path.
        assertTrue(dump.contains("<administrator password=\"!!!SECRET!!!\" username=\"admin\" />")
                && dump.contains("<certificate index=\"2\" pathname=\"" + pem + "\""), dump);
        ok("-url", url, "-login", "admin:secret", "removeAdministratorLoginAndPassword");
        // After the login is removed, a call without -login succeeds again.
        ok("-url", url, "getComponentName");
    }

    @Test
    void mergeIntoAnEmptyRvrdAndMatch(@TempDir Path dir) throws Exception {
        String first = start("rvrd");
        String second = start("rvrd");
        Path setup = dir.resolve("setup.xml");
        // A full rvrd setup in which many attributes are left out, such as the SEEK-ANY local port
        // and the cost of lan2, so the merge has to fill them in.
        Files.writeString(setup, "<!DOCTYPE rendezvous SYSTEM \"http://www.rv.tibco.com/dtd/rv\"><rendezvous><configuration>"
                + "<rvrd-parameters><logging connections=\"yes\" subject-interest=\"no\" subject-data=\"yes\"/>"
                + "<router name=\"r1\" maximum-backlog=\"300\">"
                + "<neighbor type=\"ACCEPT-ANY\" local-port=\"7501\" cost=\"1\" compressed=\"yes\"/>"
                + "<neighbor type=\"ACTIVE\" local-port=\"7502\" remote-host=\"hostb\" remote-port=\"7503\" neighbor-name=\"rb\" cost=\"2\"/>"
                + "<neighbor type=\"PASSIVE\" local-port=\"7504\" neighbor-name=\"rc\" compressed=\"yes\"/>"
                + "<neighbor type=\"SEEK-ANY\" remote-host=\"hostd\" remote-port=\"7505\"/>"
                + "<local-network name=\"lan1\" network=\";239.1.1.1\" service=\"7500\" cost=\"2\">"
                + "<import subject=\"A.&gt;\" weight=\"20\"/><import subject=\"B.C\"/><export subject=\"X.Y\"/></local-network>"
                + "<local-network name=\"lan2\"/></router><router name=\"r2\"/></rvrd-parameters>"
                + "<security-parameters><certificate index=\"3\" private-key-password=\"pw\"><use for=\"ROUTERS_TO_ROUTERS\"/>"
                + "<PEM-data>" + PEM + "</PEM-data></certificate></security-parameters></configuration></rendezvous>");
        ok("-url", first, "mergeXML", setup.toString());
        Path firstDump = dir.resolve("first.xml");
        Path secondDump = dir.resolve("second.xml");
        ok("-url", first, "dumpXML", firstDump.toString());
        ok("-url", second, "mergeXML", firstDump.toString());
        ok("-url", second, "dumpXML", secondDump.toString());
        String dump = Files.readString(firstDump);
        // The dump must keep the certificate text, its use, the router backlog, the neighbor type
        // and the export.
        assertTrue(dump.contains("MIIB+jCCAWOgAwIBAgIUY7u7JxG3VS29dFylCB3RQnEBtMYwDQYJKoZIhvcNAQEL")
                && dump.contains("<use for=\"ROUTERS_TO_ROUTERS\" />") && dump.contains("maximum-backlog=\"300\"")
                && dump.contains("type=\"SEEK-ANY\"") && dump.contains("<export subject=\"X.Y\" />"), dump);
        // The second rvrd, loaded only from the first rvrd's dump, must dump the same sorted
        // lines.
        assertEquals(lines(firstDump, first), lines(secondDump, second));

        Path match = dir.resolve("match.xml");
        // Match keeps only r1 with the passive neighbor rc and lan1 importing B.C; everything else
        // should be removed.
        Files.writeString(match, "<!DOCTYPE rendezvous SYSTEM \"http://www.rv.tibco.com/dtd/rv\"><rendezvous><configuration>"
                + "<rvrd-parameters><router name=\"r1\" maximum-backlog=\"300\">"
                + "<neighbor type=\"PASSIVE\" local-port=\"7504\" neighbor-name=\"rc\" compressed=\"yes\"/>"
                + "<local-network name=\"lan1\" network=\";239.1.1.1\" service=\"7500\" cost=\"2\"><import subject=\"B.C\"/>"
                + "</local-network></router></rvrd-parameters></configuration></rendezvous>");
        ok("-url", second, "matchXML", match.toString());
        dump = ok("-url", second, "dumpXML", "");
        assertTrue(dump.contains("neighbor-name=\"rc\"") && dump.contains("B.C"), dump);
        for (String gone : new String[] {"r2", "lan2", "A.&gt;", "X.Y", "ACCEPT-ANY", "ACTIVE", "SEEK-ANY"}) {
            assertFalse(dump.contains(gone), gone + " in " + dump);
        }
    }

    /** The dump's lines in order (the API lists interfaces and subjects in no set order), url and time left out. */
    static List<String> lines(Path dump, String url) throws Exception {
        // Copied into an ArrayList so the list can be rewritten and sorted in place.
        List<String> lines = new ArrayList<String>(Files.readAllLines(dump));
        // Each daemon has its own port and dump time, so the url becomes "URL" and the timestamp
        // values are removed before comparing.
        lines.replaceAll(line -> line.replace(url, "URL").replaceAll("timestamp=\"[^\"]*\"", ""));
        // Sorting removes the effect of the API's unfixed listing order, at the price of ignoring
        // line order in the comparison.
        Collections.sort(lines);
        return lines;
    }

    @Test
    void daemonErrorsAreTheToolsMessages(@TempDir Path dir) throws Exception {
        String url = start("rvrd");
        String missing = tool("-url", url, "removeRouters", "nosuch");
        // The rvrd error text uses "Error," with a comma, unlike the colon in the rva and rvcache
        // messages.
        assertTrue(missing.startsWith("1\n") && missing.contains("Command removeRouters failed: Error, router nosuch does not exist"), missing);
        String file = tool("-url", url, "setCertificateWithPathname", "1", dir.resolve("none.pem").toString(), "pw");
        // A certificate path that does not exist fails inside the daemon and comes back as the
        // tool's failure message.
        assertTrue(file.contains("Command setCertificateWithPathname failed: Error, cannot read the certificate file"), file);
        String refused = tool("-url", url, "setAdministratorLoginAndPassword", "admin", "");
        assertTrue(refused.startsWith("1\n") && refused.contains("failed: Refused: A user name and twice the same password are needed."), refused);
    }
}
