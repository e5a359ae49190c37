/*
 * Runs the configuration tool against rva and rvcache daemons, each started for the test by start,
 * which returns the URL passed to -url. ok and tool come from the other tool tests and return what
 * the tool printed. The tests cover four areas: the rva commands for state, connection, subjects
 * and HTTP tunnel; the rvcache commands for state, connection, fault tolerance and cached
 * subjects; dumping, merging and matching XML across two daemons; and the texts of failed
 * commands. Each test starts its own daemons, so no state carries over between tests.
 */
package com.tibco.tibrv.config.tools;

import static com.tibco.tibrv.config.tools.RvrdConfigurationToolTest.lines;
import static com.tibco.tibrv.config.tools.RvrdConfigurationToolTest.ok;
import static com.tibco.tibrv.config.tools.TibrvConfigurationToolTest.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.tibrv.config.CachedField;
import com.tibco.tibrv.config.CachedSubject;
import com.tibco.tibrv.config.DaemonManager;
import com.tibco.tibrv.config.RvcacheProxy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the tool as a user does (its own JVM) against fresh rva and rvcache stand-ins. */
class RvaRvcacheConfigurationToolTest extends StandInDaemons {
    /**
     * The opening of a configuration file; tests append one daemon's parameters and the closing
     * tags to build files for matchXML.
     */
    static final String DOCTYPE = "<!DOCTYPE rendezvous SYSTEM \"http://www.rv.tibco.com/dtd/rv\"><rendezvous><configuration>";

    @Test
    void rvaStateConnectionSubjectsAndTunnel() throws Exception {
        String url = start("rva");
        assertTrue(ok("-url", url, "getRvaState").contains("Rva is running."));
        // The daemon starts running, so one change leaves it idle.
        ok("-url", url, "changeRvaState");
        assertTrue(ok("-url", url, "getRvaState").contains("Rva is idle."));
        // Arguments in order are client port, service, network and daemon, as the dump below
        // shows: listen-port 7601, service 7500, daemon tcp:7500.
        ok("-url", url, "rvaNetworkParams", "7601", "7500", ";239.1.1.1", "tcp:7500");
        ok("-url", url, "rvaImportSubject", "A.>");
        ok("-url", url, "rvaExportSubject", "X.Y");
        ok("-url", url, "rvaImportAndExportSubject", "B.C");
        // After both stops, only B.C is left, exported and imported, which the expected dump
        // lists.
        ok("-url", url, "rvaStopImportingSubjects", "A.>");
        ok("-url", url, "rvaStopExportingSubjects", "X.Y");
        // The zero arguments come back in the dump as defaults: both flush values 3,
        // max-client-queue 500, ping-interval 120. max-queue-size stays 0, and the last argument,
        // 9, becomes max-proxy-buffer.
        ok("-url", url, "rvaSetupHttpTunnel", "true", "8080", "60", "0", "0", "0", "0", "0", "0", "9");
        String info = ok("-url", url, "getComponentInformation");
        // state 0 here belongs to the daemon made idle above; the freshly started one below
        // reports 1.
        assertTrue(info.contains("clientPort: 7601") && info.contains("httpTunnel: true") && info.contains("state: 0"), info);
        // Started with an empty listen argument, the daemon reports its client port as -1 and no
        // clients.
        String unset = ok("-url", start("rva", "-listen", ""), "getComponentInformation");
        assertTrue(unset.contains("clientPort: -1") && unset.contains("state: 1") && unset.contains("totalClients: 0"), unset);
        // With an empty path the dump is printed and checked from the tool's output; with a path
        // it goes to that file.
        String dump = ok("-url", url, "dumpXML", "");
        assertTrue(dump.contains("<rva-parameters in-state=\"idle\" out-state=\"idle\">\n      <export subject=\"B.C\" />\n"
                + "      <import subject=\"B.C\" />\n      <connection-parameters daemon=\"tcp:7500\" listen-port=\"7601\" network=\";239.1.1.1\" service=\"7500\" />\n"
                + "      <HTTP-tunnel active-flush=\"3\" client-timeout=\"60\" enabled=\"yes\" inactive-flush=\"3\" max-client-queue=\"500\" max-proxy-buffer=\"9\""
                + " max-queue-size=\"0\" ping-interval=\"120\" request-flush=\"3\" tunnel-port=\"8080\" />"), dump);
    }

    @Test
    void rvcacheStateConnectionFaultToleranceAndSubjects() throws Exception {
        // Each -subject gives a subject and its mode, and each -message gives one message as
        // name:type:value fields; A.> and C.D each receive two messages.
        String url = start("rvcache", "-subject", "A.>:replace", "-subject", "C.D:merge", "-message", "A.>:price:F64:12.5,qty:I32:100",
                "-message", "A.>:price:F64:13", "-message", "C.D:bid:F64:1.5,ask:F64:1.6", "-message", "C.D:bid:F64:1.55");
        ok("-url", url, "changeRvcacheState");
        assertTrue(ok("-url", url, "getRvcacheState").contains("Rvcache is idle."));
        ok("-url", url, "rvcacheConfigureConnection", "7600", ";239.1.1.2", "tcp:7600");
        // Arguments in order are service, network, group, weight, heartbeat and activation,
        // matching the expected fault-tolerance element: service 7700, weight 20, heartbeat 2.5,
        // activation 8.0.
        ok("-url", url, "setFaultToleranceParams", "7700", "", "cachegroup", "20", "2.5", "8");
        assertTrue(ok("-url", url, "getComponentInformation").contains("faultToleranceState: 1"));
        ok("-url", url, "addSubjectsReplace", "E.F", "G.H");
        ok("-url", url, "addSubjectsMerge", "I.>");
        ok("-url", url, "removeSubjects", "G.H");
        String list = ok("-url", url, "getCachedSubjects");
        // G.H is gone after removeSubjects, and the rest keep their modes in the order they were
        // added.
        assertTrue(list.contains("Subjects cached:\nA.> replace mode\nC.D merge mode\nE.F replace mode\nI.> merge mode\n"), list);
        String dump = ok("-url", url, "dumpXML", "");
        assertTrue(dump.contains("<connection-parameters daemon=\"tcp:7600\" network=\";239.1.1.2\" service=\"7600\" />")
                && dump.contains("<fault-tolerance activation=\"8.0\" group=\"cachegroup\" heartbeat=\"2.5\" network=\"\" service=\"7700\" weight=\"20\" />"), dump);

        // Reads the cache through the library proxy directly, not through the tool, to see field
        // values and counters.
        CachedSubject[] cached = ((RvcacheProxy) new DaemonManager(url).getDaemonProxy()).getCachedSubjects();
        assertEquals("A.>", cached[0].getSubject());
        // Replace mode keeps only the last message, so price is 13 and qty from the first message
        // is gone; both messages count as updates.
        assertEquals("price F64 13 size 7 updates 2 served 0", describe(cached[0]));
        // Merge mode updates bid to 1.55 and keeps ask 1.6 from the first message.
        assertEquals("bid F64 1.55 ask F64 1.6 size 13 updates 2 served 0", describe(cached[1]));
        assertEquals(CachedSubject.MERGE_MODE, cached[1].getStorageMethod());
        // E.F was added after startup and never received a message, so it has no fields.
        assertEquals(0, cached[2].getFields().length);
    }

    /**
     * Gives "name type value " for each field, then the size and the counts of updates and values
     * served.
     */
    static String describe(CachedSubject subject) {
        StringBuilder s = new StringBuilder();
        for (CachedField field : subject.getFields()) {
            s.append(field.getName()).append(' ').append(field.getDataType()).append(' ').append(field.getValue()).append(' ');
        }
        return s + "size " + subject.getMessageSize() + " updates " + subject.getUpdatesApplied() + " served " + subject.getInitialValuesServed();
    }

    @Test
    void dumpThenMergeAndMatchRvaAndRvcache(@TempDir Path dir) throws Exception {
        String rva = start("rva", "-listen", "7601", "-network", ";239.1.1.1");
        String otherRva = start("rva");
        for (String subject : new String[] {"A.>", "B.C", "D.E"}) {
            ok("-url", rva, "rvaImportSubject", subject);
        }
        ok("-url", rva, "rvaExportSubject", "X.Y");
        // Unlike the first test, the fourth argument is 30 here.
        ok("-url", rva, "rvaSetupHttpTunnel", "true", "8080", "60", "30", "0", "0", "0", "0", "0", "0");
        ok("-url", rva, "changeRvaState");
        Path rvaDump = dir.resolve("rva.xml");
        Path otherDump = dir.resolve("other-rva.xml");
        ok("-url", rva, "dumpXML", rvaDump.toString());
        // Merging the first daemon's dump into a fresh daemon should reproduce it; lines compares
        // the two dumps taken with their daemon URLs.
        ok("-url", otherRva, "mergeXML", rvaDump.toString());
        ok("-url", otherRva, "dumpXML", otherDump.toString());
        assertEquals(lines(rvaDump, rva), lines(otherDump, otherRva));
        Path match = dir.resolve("match.xml");
        // The file lists only imports A.> and D.E, running states and listen-port 7602. The
        // expected dump then has no B.C import and no exports, while daemon and network, absent
        // from the file, keep their merged values.
        Files.writeString(match, DOCTYPE + "<rva-parameters in-state=\"running\" out-state=\"running\"><import subject=\"A.&gt;\"/>"
                + "<import subject=\"D.E\"/><connection-parameters listen-port=\"7602\"/></rva-parameters></configuration></rendezvous>");
        ok("-url", otherRva, "matchXML", match.toString());
        String dump = ok("-url", otherRva, "dumpXML", "");
        assertTrue(dump.contains("<rva-parameters in-state=\"running\" out-state=\"running\">\n      <import subject=\"A.&gt;\" />\n"
                + "      <import subject=\"D.E\" />\n      <connection-parameters daemon=\"tcp:7500\" listen-port=\"7602\" network=\";239.1.1.1\""), dump);

        String cache = start("rvcache", "-subject", "A.>:replace", "-subject", "C.D:merge");
        String otherCache = start("rvcache");
        ok("-url", cache, "rvcacheConfigureConnection", "7600", "", "tcp:7600");
        // The -1 values leave service, heartbeat and activation unset; the merged dump below shows
        // the heartbeat as 3.0.
        ok("-url", cache, "setFaultToleranceParams", "-1", ";239.1.1.2", "cachegroup", "20", "-1", "-1");
        Path cacheDump = dir.resolve("rvcache.xml");
        Path otherCacheDump = dir.resolve("other-rvcache.xml");
        ok("-url", cache, "dumpXML", cacheDump.toString());
        ok("-url", otherCache, "mergeXML", cacheDump.toString());
        ok("-url", otherCache, "dumpXML", otherCacheDump.toString());
        assertEquals(lines(cacheDump, cache), lines(otherCacheDump, otherCache));
        assertTrue(Files.readString(otherCacheDump).contains("group=\"cachegroup\" heartbeat=\"3.0\""));
        ok("-url", cache, "disableFaultTolerance");
        // Once fault tolerance is disabled, the dump drops the element entirely.
        assertFalse(ok("-url", cache, "dumpXML", "").contains("fault-tolerance"));
        // After matching, the expected cache subjects are exactly those in the file: A.> changes
        // from replace to merge, C.D is gone and K.L is added. The expected dump shows both states
        // running.
        Files.writeString(match, DOCTYPE + "<rvcache-parameters in-state=\"idle\" out-state=\"running\">"
                + "<last-value-cache mode=\"merge\" subject=\"A.&gt;\"/><last-value-cache mode=\"replace\" subject=\"K.L\"/>"
                + "</rvcache-parameters></configuration></rendezvous>");
        ok("-url", otherCache, "matchXML", match.toString());
        dump = ok("-url", otherCache, "dumpXML", "");
        assertTrue(dump.contains("<rvcache-parameters in-state=\"running\" out-state=\"running\">")
                && dump.contains("<last-value-cache mode=\"merge\" subject=\"A.&gt;\" />\n      <last-value-cache mode=\"replace\" subject=\"K.L\" />\n"
                + "    </rvcache-parameters>"), dump);
    }

    @Test
    void daemonErrorsAreTheToolsMessages() throws Exception {
        String rva = start("rva");
        // Exporting was never started for X.Y, so the daemon's error is expected.
        String e1 = tool("-url", rva, "rvaStopExportingSubjects", "X.Y");
        // A failed command's output begins with a "1" line, and then "Command <name> failed: "
        // followed by the daemon's own text.
        assertTrue(e1.startsWith("1\n") && e1.contains("Command rvaStopExportingSubjects failed: Error: subject X.Y is not exported"), e1);
        // An empty password must be refused by the daemon, and its refusal text is passed through.
        String refused = tool("-url", rva, "setAdministratorLoginAndPassword", "admin", "");
        assertTrue(refused.startsWith("1\n") && refused.contains("failed: Refused: A user name and twice the same password are needed."), refused);

        String cache = start("rvcache", "-subject", "A.B:replace");
        // A.B is already cached from startup, so adding it again yields the daemon's warning,
        // which the tool still reports as a failure.
        String warning = tool("-url", cache, "addSubjectsMerge", "A.B");
        assertTrue(warning.startsWith("1\n") && warning.contains("Command addSubjectsMerge failed: Warning: subject A.B is cached already"), warning);
        // An empty group is rejected, though every other fault tolerance argument is valid.
        String error = tool("-url", cache, "setFaultToleranceParams", "7700", "", "", "20", "2.5", "8");
        assertTrue(error.startsWith("1\n") && error.contains("Command setFaultToleranceParams failed: Error: a fault tolerance group is needed"), error);
    }
}
