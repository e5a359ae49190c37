/*
 * Runs the configuration tool in its own JVM against two rvd admin servers shared by every test in
 * the class. One rvd is preloaded with services, clients and a host, and the other requires an
 * admin login. The tool helper launches the tool's main in a child JVM and returns its exit code
 * and output, and the other tool tests reuse it. The tests check component information, client and
 * service listings through both the tool and the API, that dumpXML is valid under the DTD, and the
 * tool's own errors.
 */
package com.tibco.tibrv.config.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.tibrv.config.DaemonManager;
import com.tibco.tibrv.config.RvdProxy;
import com.tibco.tibrv.config.Service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import rvadmin.DaemonAdminServer;

/** Runs the tool as a user does (its own JVM) against the rvd stand-in. */
class TibrvConfigurationToolTest {
    /**
     * Started once before all tests and stopped after them, so the tests must not change their
     * configuration.
     */
    static DaemonAdminServer rvd;
    static DaemonAdminServer guarded;
    /**
     * Base url of rvd, with the loopback port it got at startup.
     */
    static String url;

    @BeforeAll
    static void startDaemons() throws Exception {
        rvd = new DaemonAdminServer(0, "rvd", new String[] {"-service", "7500:;239.1.1.1", "-service", "7600:",
                "-client", "trader:alice:7500:A.B:A.>", "-client", "feed:bob:7500:X.Y", "-host", "7500:hosta:10.0.0.5"});
        rvd.start();
        url = "http://127.0.0.1:" + rvd.getPort();
        // Needs admin:secret, so toolErrors can check both the denied and the accepted login.
        guarded = new DaemonAdminServer(0, "rvd", new String[] {"-admin", "admin:secret"});
        guarded.start();
    }

    @AfterAll
    static void stopDaemons() {
        rvd.stop();
        guarded.stop();
    }

    /** Runs the tool's main in a new JVM; returns exit code + "\n" + output. */
    static String tool(String... args) throws Exception {
        // Uses the running JVM's java binary and the test class path, so the child JVM has the
        // same classes, including the tool.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), TibrvConfigurationTool.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, so error messages can be asserted like normal
        // output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code comes first, so callers check "0\n" or "1\n" with startsWith.
        return process.waitFor() + "\n" + output;
    }

    @Test
    void componentNameInformationAndVersion() throws Exception {
        assertTrue(tool("-url", url, "getComponentName").startsWith("0\n"));
        assertTrue(tool("-url", url, "getComponentName").contains("TIBCO Rendezvous Communications Daemon"));
        String info = tool("-url", url, "getComponentInformation");
        // networkServices is 2 because rvd was started with two -service options.
        assertTrue(info.contains("name: rvd") && info.contains("clientPort: 7500") && info.contains("networkServices: 2"), info);
        assertTrue(tool("version").contains("Configuration API Version"));
    }

    @Test
    void clientTransportsAndServices() throws Exception {
        String clients = tool("-url", url, "getClientTransports");
        assertTrue(clients.contains("trader\t7500\talice") && clients.contains("feed\t7500\tbob"), clients);
        String services = tool("-url", url, "getServices");
        assertTrue(services.contains("7500\t2\t1") && services.contains("7600\t0\t0"), services);

        // Index 0 is 7500, the first -service option; its subscriptions join trader's A.B and A.>
        // with feed's X.Y.
        Service service = ((RvdProxy) new DaemonManager(url).getDaemonProxy()).getServices()[0];
        assertEquals(";239.1.1.1", service.getNetwork());
        assertEquals("hosta", service.getHosts()[0].getHostname());
        assertEquals("10.0.0.5", service.getHosts()[0].getIpAddress());
        assertEquals(Arrays.asList("A.B", "A.>", "X.Y"), Arrays.asList(service.getSubscriptions()));
        assertEquals("0", service.getInboundRates().get("msgs"));
        assertEquals("0", service.getOutboundTotals().get("restrans"));
        assertEquals("3", service.getDetails().get("subscriptions"));
        assertEquals(Arrays.asList("A.B", "A.>"), Arrays.asList(service.getClientTransports()[0].getSubscriptions()));
        // 7600 has no -client options, so it has no client transports.
        assertEquals(0, ((RvdProxy) new DaemonManager(url).getDaemonProxy()).getServices()[1].getClientTransports().length);
    }

    @Test
    void dumpXmlIsValidUnderTheDtd(@TempDir Path dir) throws Exception {
        File file = dir.resolve("rvd.xml").toFile();
        assertTrue(tool("-url", url, "dumpXML", file.getPath()).startsWith("0\n"));
        String text = Files.readString(file.toPath());
        assertTrue(text.contains("<!DOCTYPE rendezvous SYSTEM \"http://www.rv.tibco.com/dtd/rv\">"), text);
        assertTrue(text.contains("<rendezvous url=\"" + url + "\" />"), text);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        // Validation uses the DTD loaded from the class path, so no network fetch is needed.
        factory.newSAXParser().parse(file, new DefaultHandler() {
            public org.xml.sax.InputSource resolveEntity(String publicId, String systemId) {
                return new org.xml.sax.InputSource(getClass().getResourceAsStream("/com/tibco/tibrv/config/rv.dtd"));
            }
            // A validation error would otherwise be ignored by DefaultHandler, so it is rethrown
            // to fail the test.
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        String out = tool("-url", url, "dumpXML", "");
        assertTrue(out.contains("<rendezvous url=\"" + url + "\" />"), out);
    }

    @Test
    void toolErrors() throws Exception {
        String none = tool("-url", url);
        assertTrue(none.startsWith("1\n") && none.contains("No command provided.") && none.contains("dumpXML file-name"), none);
        String unknown = tool("-url", url, "noSuchCommand");
        assertTrue(unknown.startsWith("1\n") && unknown.contains("Unknown command: noSuchCommand"), unknown);
        String missing = tool("-url", url, "dumpXML");
        assertTrue(missing.startsWith("1\n") && missing.contains("Missing parameter for dumpXML"), missing);
        // Port 1 on loopback has no listener, which gives the connection failure message.
        String down = tool("-url", "http://127.0.0.1:1", "getComponentName");
        assertTrue(down.startsWith("1\n") && down.contains("Cannot connect to the daemon at http://127.0.0.1:1"), down);
        String guardedUrl = "http://127.0.0.1:" + guarded.getPort();
        String denied = tool("-url", guardedUrl, "-login", "admin:wrong", "getComponentName");
        assertTrue(denied.startsWith("1\n") && denied.contains("Access to this component is unauthorized"), denied);
        assertTrue(tool("-url", guardedUrl, "-login", "admin:secret", "getComponentName").startsWith("0\n"));
    }
}
