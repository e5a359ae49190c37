/*
 * Tests data descriptors and composite data. It checks which descriptors count as open data,
 * defaults and value choices, order-independent equality and the constructions that must be
 * refused. It then checks a CompositeData round trip through serialization and a TibrvMsg's bytes,
 * and the reported component name and version.
 */
package COM.TIBCO.hawk.talon;

import static org.junit.jupiter.api.Assertions.*;

import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvMsg;

import org.junit.jupiter.api.Test;

class TalonTest
{
    @Test
    void descriptorsDescribeOpenDataChoicesAndDefault() throws Exception
    {
        // The descriptor has default 2, legal choices 1 to 3 and a single value choice 2. The
        // default must match the declared type Integer.
        DataDescriptor level = new DataDescriptor("level", Integer.class, "log level", new Integer(2),
            new Object[] { new Integer(1), new Integer(2), new Integer(3) }, new Object[] { new Integer(2) });
        assertTrue(level.isOpenData());
        assertEquals(new Integer(2), level.getDefault());
        assertEquals(3, level.getLegalValueChoices().length);
        assertEquals(new Integer(2), level.getValueChoices()[0]);
        // Descriptors of tabular or composite data are not open data, while a composite descriptor
        // built from plain descriptors is.
        assertFalse(new DataDescriptor("t", TabularData.class, null).isOpenData());
        assertFalse(new DataDescriptor("c", CompositeData.class, null).isOpenData());
        // A String default for an Integer descriptor is rejected.
        assertThrows(IllegalArgumentException.class, () -> new DataDescriptor("x", Integer.class, null, "2", null, null));

        DataDescriptor name = new DataDescriptor("name", String.class, null);
        CompositeDataDescriptor cdd = new CompositeDataDescriptor("row", "a row", new DataDescriptor[] { name, level });
        assertTrue(cdd.isOpenData());
        // Equality ignores the order of the element descriptors.
        assertEquals(cdd, new CompositeDataDescriptor("row", "a row", new DataDescriptor[] { level, name }));
        // A tabular element and a duplicated element name are both refused.
        assertThrows(IllegalArgumentException.class, () -> new CompositeDataDescriptor("row", null, new DataDescriptor[] { new DataDescriptor("t", TabularData.class, null) }));
        assertThrows(IllegalArgumentException.class, () -> new CompositeDataDescriptor("row", null, new DataDescriptor[] { name, name }));
    }

    @Test
    void compositeDataTravelsThroughATibrvMsg() throws Exception
    {
        CompositeData cd = new CompositeData(new DataElement[] { new DataElement("name", "cpu"),
            new DataElement("load", new Double(0.5)), new DataElement("none", null) });
        TibrvMsg msg = new TibrvMsg();
        msg.add("reply", Serialization.serialize(cd, false));
        // Reads from a message rebuilt from its raw bytes, so the whole wire path is exercised.
        // The element with a null value must survive as well.
        CompositeData back = (CompositeData) Serialization.deserialize((byte[]) new TibrvMsg(msg.getAsBytes()).get("reply"), false);
        assertEquals(cd, back);
        assertEquals(new Double(0.5), back.getValue("load"));
        assertEquals("cpu", back.getDataElements()[0].getValue());
        // An int array is not an accepted value, and names within one CompositeData must be
        // distinct.
        assertThrows(IllegalArgumentException.class, () -> new CompositeData(new DataElement[] { new DataElement("x", new int[0]) }));
        assertThrows(IllegalArgumentException.class,
            () -> new CompositeData(new DataElement[] { new DataElement("x", "1"), new DataElement("x", "2") }));
        assertEquals("talon", new ComponentVersion().getComponentInfo().get("Name"));
        assertEquals("3.13", new ComponentVersion().getComponentInfo().get("Version"));
    }
}
