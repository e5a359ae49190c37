/*
 * Tests the agent identifiers and the event messages built on them. The first test runs the main
 * methods of AgentID and AgentInstanceID and counts their "Passed" lines. The second sends an
 * AgentInstanceID through both its message forms, the current and the old one, and checks the
 * values that come back, the arguments it refuses and a message of another class. The third puts
 * serialized data of an unrelated class into "sdata" and expects fromTibrvMsg to refuse it.
 */
package COM.TIBCO.hawk.console.nest.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class AgentIdsTest
{
    /**
     * Collects what main prints by replacing System.out; the finally block restores it even if
     * main throws.
     */
    private static String output(Runnable main)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void testMainsPassTheirChecks()
    {
        String ids = output(() -> AgentID.main(new String[0]));
        // The limit -1 keeps a trailing empty piece, so pieces minus one counts every "Passed":
        // "Passed a Passed" splits into 3 pieces, giving 2.
        assertEquals(2, ids.split("Passed", -1).length - 1, ids);
        String instances = output(() -> AgentInstanceID.main(new String[0]));
        assertEquals(2, instances.split("Passed", -1).length - 1, instances);
        assertFalse(instances.contains("Failed") || instances.contains("Exception"), instances);
    }

    @Test
    void agentInstanceIdSurvivesTibrvMsgBothForms() throws Exception
    {
        AgentInstanceID aiid = new AgentInstanceID("n", "host.example", "dom", 77, 3);
        // Converting to bytes and building a new message from them is the form the message has on
        // the wire.
        AgentInstanceID back = AgentInstanceID.fromTibrvMsg(new com.tibco.tibrv.TibrvMsg(aiid.toTibrvMsg().getAsBytes()));
        // A message in the old layout must still be read, with the same heartbeat interval and
        // agent id.
        AgentInstanceID legacy = AgentInstanceID.fromTibrvMsg(new com.tibco.tibrv.TibrvMsg(aiid.toTibrvMsgOld().getAsBytes()));
        assertEquals(aiid, back);
        assertEquals(aiid, legacy);
        assertEquals(3, legacy.getHBInterval());
        assertEquals(new AgentID("n", "host.example", "dom"), legacy.getAgentID());
        // Zero for both numeric arguments must be rejected by the constructor.
        assertThrows(IllegalArgumentException.class, () -> new AgentInstanceID("n", "h", "d", 0, 0));
        assertThrows(IllegalArgumentException.class,
            () -> AgentInstanceID.fromTibrvMsg(new AgentExpiredMsg(aiid, false).toTibrvMsg()));
    }

    @Test
    void messagesOfTheBusReadOnlyJavaAndHawkClasses() throws Exception
    {
        // A serialized object of an unrelated class, put into "sdata" of otherwise valid messages.
        byte[] other = COM.TIBCO.hawk.util.serialize.Serialization.serialize(
            new javax.security.auth.x500.X500Principal("CN=other"), false);
        com.tibco.tibrv.TibrvMsg expired = new com.tibco.tibrv.TibrvMsg();
        expired.add("sdata", other);
        expired.add("classname", AgentExpiredMsg.class.getName());
        // The classname field matches, so the refusal here comes from deserialization, as
        // InvalidClassException.
        assertThrows(java.io.InvalidClassException.class, () -> AgentExpiredMsg.fromTibrvMsg(expired));
        com.tibco.tibrv.TibrvMsg status = new com.tibco.tibrv.TibrvMsg();
        status.add("sdata", other);
        // RuleBaseStatus reads "sdata" without a classname check, so deserialization alone must
        // refuse the foreign class.
        assertThrows(java.io.InvalidClassException.class, () -> RuleBaseStatus.fromTibrvMsg(status));
    }
}
