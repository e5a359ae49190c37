/*
 * Tests the library lifecycle when only the Java implementation is loaded: open, version and
 * banner, what close does to objects that already exist, refusal before open, and refusal of
 * native-only transports.
 */
package com.tibco.tibrv;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class TibrvTest
{
    @Test
    public void opensAndClosesTheJavaImplementation() throws Exception
    {
        Tibrv.open();
        assertTrue(Tibrv.isValid());
        assertFalse(Tibrv.isNativeImpl());
        // The load failure is kept; the same exception object is attached as internal when a
        // native-only transport is refused below.
        assertNotNull(Tibrv.getLoadLibException());
        assertEquals("8.3.0", Tibrv.getVersion());
        assertTrue(tibrvj_id.banner.contains("Version " + Tibrv.getVersion()));
        TibrvQueue queue = new TibrvQueue();
        TibrvListener listener = new TibrvListener(queue, (l, m) -> {}, Tibrv.processTransport(), "a.b", null);
        // close invalidates the queue and listener created while the library was open, and
        // processTransport returns null afterwards.
        Tibrv.close();
        assertFalse(Tibrv.isValid());
        assertFalse(queue.isValid());
        assertFalse(listener.isValid());
        assertNull(Tibrv.processTransport());
    }

    @Test
    public void aClosedLibraryRefusesNewObjects()
    {
        // Depends on no earlier test leaving the library open; every test here closes what it
        // opens.
        TibrvException e = assertThrows(TibrvException.class, () -> new TibrvQueue());
        assertEquals(TibrvStatus.NOT_INITIALIZED, e.error);
    }

    @Test
    public void nativeOnlyTransportsNeedTheNativeLibrary() throws Exception
    {
        Tibrv.open();
        try {
            TibrvException e = assertThrows(TibrvException.class, () -> new TibrvRvdTransport());
            assertEquals(TibrvStatus.NOT_PERMITTED, e.error);
            assertSame(Tibrv.getLoadLibException(), e.internal);
        }
        finally {
            Tibrv.close();
        }
    }
}
