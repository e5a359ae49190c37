/*
 * Turns objects into Java serialization bytes and back. When deserialize is called with safe set,
 * it installs a class filter before reading.
 */
package COM.TIBCO.hawk.util.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of the objects Hawk carries in TibrvMsg byte array fields.
 * A safe read accepts only Java's own and Hawk's classes.
 */
public class Serialization
{
    /**
     * Patterns are tried left to right and the first match decides: java and COM.TIBCO.hawk
     * packages with their subpackages pass, and the final !* rejects every other class.
     */
    private static final ObjectInputFilter SAFE =
        ObjectInputFilter.Config.createFilter("java.**;COM.TIBCO.hawk.**;!*");

    public static byte[] serialize(Object obj, boolean safe) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        // Closing flushes the stream's buffered data before toByteArray copies the bytes; reading
        // them earlier could yield a truncated stream.
        out.close();
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data, boolean safe)
        throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        // The filter has to be set before readObject, as ObjectInputStream requires; a rejected
        // class makes readObject throw InvalidClassException.
        if (safe)
            in.setObjectInputFilter(SAFE);
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
