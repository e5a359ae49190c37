/*
 * Tests how TibrvMsg is encoded, updated and checked for subjects. A message holding one field of
 * each supported kind is turned into bytes with getAsBytes and rebuilt by the byte constructor.
 * Every field is then checked by type and value, including nested messages and message arrays, and
 * TibrvMsgView is read from the original. Field update and removal are checked through the same
 * byte round trip. Subject validation and wildcard matching are checked directly against
 * TibrvImplSubject.
 */
package com.tibco.tibrv;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class TibrvMsgTest
{
    @Test
    public void fieldsOfEachTypeSurviveTheBytes() throws Exception
    {
        TibrvMsg inner = new TibrvMsg();
        inner.add("n", 7);
        TibrvMsg msg = new TibrvMsg();
        msg.add("bool", true);
        msg.add("i8", (byte) 1);
        msg.add("i16", (short) 2);
        msg.add("i32", 3);
        msg.add("i64", 4L);
        msg.add("f32", 1.5f);
        msg.add("f64", 2.25);
        // addU32 must keep the field type U32. The assertion below checks the field's type code,
        // because the value alone would not show it.
        msg.addU32("u32", 9);
        msg.add("str", "text");
        msg.add("opaque", new byte[] {1, 2, 3});
        msg.add("i32s", new int[] {1, 2});
        msg.add("f64s", new double[] {0.5});
        msg.add("strs", new String[] {"a", "b"});
        msg.add("msgs", new TibrvMsg[] {inner});
        msg.add("inner", inner);
        msg.add("date", new TibrvDate(new Date(1000000L)));
        msg.add("addr", new TibrvIPAddr(InetAddress.getByName("127.0.0.1")));
        msg.add("port", new TibrvIPPort(7500));
        msg.add("xml", new TibrvXml("<a/>".getBytes()));

        // The copy is built only from the encoded bytes, so each later assertion tests that
        // field's encode and decode path.
        TibrvMsg copy = new TibrvMsg(msg.getAsBytes());
        assertEquals(msg.getNumFields(), copy.getNumFields());
        assertEquals(Boolean.TRUE, copy.get("bool"));
        assertEquals(Byte.valueOf((byte) 1), copy.get("i8"));
        assertEquals(Short.valueOf((short) 2), copy.get("i16"));
        assertEquals(3, copy.get("i32"));
        assertEquals(4L, copy.get("i64"));
        assertEquals(1.5f, copy.get("f32"));
        assertEquals(2.25, copy.get("f64"));
        assertEquals(TibrvMsg.U32, copy.getField("u32").type);
        assertEquals("text", copy.get("str"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) copy.get("opaque"));
        assertArrayEquals(new int[] {1, 2}, (int[]) copy.get("i32s"));
        assertArrayEquals(new double[] {0.5}, (double[]) copy.get("f64s"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) copy.get("strs"));
        assertEquals(7, ((TibrvMsg[]) copy.get("msgs"))[0].get("n"));
        assertEquals(7, ((TibrvMsg) copy.get("inner")).get("n"));
        assertEquals(1000000L, ((TibrvDate) copy.get("date")).getTime());
        assertEquals("127.0.0.1", ((TibrvIPAddr) copy.get("addr")).getAsString());
        assertEquals(7500, ((TibrvIPPort) copy.get("port")).getPort());
        // Decoded address and port values must hash the same as the originals.
        assertEquals(msg.get("addr").hashCode(), copy.get("addr").hashCode());
        assertEquals(msg.get("port").hashCode(), copy.get("port").hashCode());
        assertArrayEquals("<a/>".getBytes(), ((TibrvXml) copy.get("xml")).getBytes());
        // toString shows string values in quotes, as in str="text".
        assertTrue(copy.toString().contains("str=\"text\""));

        // The view extracted from the original message must show the same field count and the same
        // typed values.
        TibrvMsgView view = TibrvMsgView.extract(msg);
        assertEquals(msg.getNumFields(), view.getNumFields());
        assertEquals(3, view.getAsInt("i32", 0));
        assertEquals(2.25, view.getAsDouble("f64", 0));
    }

    @Test
    public void fieldsAreUpdatedAndRemoved() throws Exception
    {
        TibrvMsg msg = new TibrvMsg();
        msg.add("a", 1);
        msg.add("b", "x");
        // update replaces the existing a and adds c, which did not exist. removeField returns true
        // only when it removed a field, so the second call on b returns false.
        msg.update("a", 2);
        msg.update("c", "new");
        assertTrue(msg.removeField("b"));
        assertFalse(msg.removeField("b"));
        TibrvMsg copy = new TibrvMsg(msg.getAsBytes());
        assertEquals(2, copy.get("a"));
        assertNull(copy.get("b"));
        assertEquals("new", copy.get("c"));
    }

    @Test
    public void subjectsFollowTheRules() throws Exception
    {
        TibrvMsg msg = new TibrvMsg();
        msg.setSendSubject("a.b.*.>");
        // Each of these is refused with INVALID_SUBJECT: empty, an empty element between dots, a
        // leading or trailing dot, and a 256-character subject.
        for (String bad : new String[] {"", "a..b", ".a", "a.", "x".repeat(256)}) {
            TibrvException e = assertThrows(TibrvException.class, () -> msg.setSendSubject(bad));
            assertEquals(TibrvStatus.INVALID_SUBJECT, e.error);
        }
        // Each case is the sent subject, the listened subject and the expected match. * matches
        // exactly one element and > matches one or more trailing ones, so a.> matches a.b.c but
        // not a, and a.* does not match a.b.c.
        String[][] cases = {
            {"a.b", "a.b", "true"}, {"a.b", "a.c", "false"}, {"a.b", "a", "false"},
            {"a.b", "a.*", "true"}, {"a.b.c", "a.*", "false"}, {"a.b.c", "*.b.*", "true"},
            {"a.b.c", "a.>", "true"}, {"a", "a.>", "false"}, {"a.b", ">", "true"},
        };
        for (String[] c : cases) {
            TibrvImplSubjData sent = new TibrvImplSubjData();
            TibrvImplSubjData listened = new TibrvImplSubjData();
            // createSubjData returns true when a subject parses; both sides must parse before
            // subjectMatch compares them.
            assertTrue(TibrvImplSubject.createSubjData(c[0], sent));
            assertTrue(TibrvImplSubject.createSubjData(c[1], listened));
            assertEquals(Boolean.valueOf(c[2]), TibrvImplSubject.subjectMatch(sent, listened), c[0] + " ~ " + c[1]);
        }
    }
}
