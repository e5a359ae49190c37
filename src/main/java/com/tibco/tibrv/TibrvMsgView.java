package com.tibco.tibrv;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Read-only view of the fields of an encoded TibrvMsg.
 *
 * <p>
 * All fields of the message are decoded once when the view is created and are kept in a list and in lookup maps by
 * field identifier and field name, so that fields can be read repeatedly using methods similar to those of TibrvMsg.
 * </p>
 *
 * <p>
 * To extract a TibrvMsgView object from a TibrvMsg, use the following:
 * 
 * <pre>
 * TibrvMsg msg = ...;
 * TibrvMsgView mirror = TibrvMsgView.extract(msg);
 * </pre>
 * </p>
 */
public class TibrvMsgView {
    /**
     * Second int of every encoded message. decode rejects a buffer whose header does not carry
     * this value.
     */
    private static int MAGIC_NUMBER = 0x9955EEAA;

    /**
     * A first byte below 120 is the length itself, while 121 and 122 announce a two- or four-byte
     * length that follows.
     */
    private static int TINY_LENGTH = 120;
    private static int SHORT_LENGTH = 121;
    /**
     * Lengths of 30000 and above are counted as needing the four-byte form.
     */
    private static int SHORT_LENGTH_MAX = 30000;
    private static int LONG_LENGTH = 122;

    private static int I16_BYTE_COUNT = 2;
    private static int I32_BYTE_COUNT = 4;

    /**
     * Shared by all views and used only inside a block synchronized on it.
     */
    private static final Inflater UNIQUE_INFLATER = new Inflater();

    /**
     * Field list.
     */
    private final List fields = new ArrayList(100);
    /**
     * Hashmap of fields by field id.
     */
    private final Map fieldsById = new HashMap(100);
    /**
     * Hashmap of fields by name.
     */
    private final Map fieldsByName = new HashMap(100);

    /**
     * Returns actual type determined by the length.
     * 
     * @param type
     *            type
     * @param length
     *            length
     * @return the type
     */
    public static short getActualType(short type, int length) throws TibrvException {
        // Maps a generic type code plus its byte width to a fixed-width code. A width not listed
        // for that code is rejected with INVALID_DATA, and every other code is returned unchanged.
        switch (type) {
        case 10:
            if (length == 2) {
                return 26;
            } else if (length == 4) {
                return 27;
            } else {
                throw new TibrvException("Invalid length of IP data field", TibrvStatus.INVALID_DATA);
            }
        case 11:
            if (length == 1) {
                return 14;
            } else if (length == 2) {
                return 16;
            } else if (length == 4) {
                return 18;
            } else if (length == 8) {
                return 20;
            } else {
                throw new TibrvException("Invalid length of integer field", TibrvStatus.INVALID_DATA);
            }
        case 12:
            if (length == 1) {
                return 15;
            } else if (length == 2) {
                return 17;
            } else if (length == 4) {
                return 19;
            } else if (length == 8) {
                return 21;
            } else {
                throw new TibrvException("Invalid length of unsigned integer field", TibrvStatus.INVALID_DATA);
            }
        case 13:
            if (length == 4) {
                return 24;
            } else if (length == 8) {
                return 25;
            } else {
                throw new TibrvException("Invalid length of real field", TibrvStatus.INVALID_DATA);
            }
        default:
            return type;
        }
    }

    /**
     * Returns the byte width of one element of a fixed-width type, and 0 for anything else.
     * readNumberArray divides by this value, so it must only be given types that have a width.
     */
    public static int getTypeLength(short TypeID) {
        switch (TypeID) {
        case 7:
        case 9:
        case 14:
        case 15:
        case 34:
        case 35:
            return 1;

        case 16:
        case 17:
        case 26:
        case 36:
        case 37:
            return 2;

        case 18:
        case 19:
        case 24:
        case 27:
        case 38:
        case 39:
        case 44:
            return 4;
        case 3:
        case 20:
        case 21:
        case 25:
        case 40:
        case 41:
        case 45:
            return 8;
        }
        return 0;
    }

    /**
     * Returns length of data length encoding.
     * 
     * @param length
     * @return length
     */
    private static final int getVariableLengthLength(int length) {
        // Gives the size of the length encoding for a given data length: one byte below 120, a
        // marker plus two bytes below 30000, and a marker plus four bytes otherwise.
        // readXmlDocument uses it to find how much of its total length the inflated-length value
        // took.
        if (length < TINY_LENGTH) {
            return 1;
        } else if (length < SHORT_LENGTH_MAX) {
            return 3;
        } else {
            return 5;
        }
    }

    /**
     * Verifies that a decoded length is not negative and does not exceed the remaining bytes of the buffer.
     * 
     * @param buffer
     *            data buffer
     * @param length
     *            decoded length
     * @return the length
     * @throws TibrvException
     *             if the length does not fit the buffer
     */
    private static int checkLength(ByteBuffer buffer, int length) throws TibrvException {
        // Returning the length lets callers wrap a readVariableLength call inline. Every byte
        // count checked here is known to fit before an array of that size is allocated.
        if ((length < 0) || (length > buffer.remaining())) {
            throw new TibrvException("Corrupted message buffer", TibrvStatus.INVALID_MSG);
        }
        return length;
    }

    private static native ByteBuffer tibrvMsg_GetByteBuffer(long handle, TibrvMsgView msgView) throws TibrvException;

    public static TibrvMsgView extract(TibrvMsg msg) throws TibrvException {
        TibrvMsgView view = new TibrvMsgView(0);
        // ByteBuffer.wrap starts in big-endian order, so no explicit order is needed here. Handle
        // 0 keeps the constructor away from native code.
        view.decode(ByteBuffer.wrap(msg.getAsBytes()));
        return view;
    }

    /**
     * Builds a reflective wrapper for a message.
     * 
     * @param handle
     *            native message handle, or 0 for an empty view
     * @throws TibrvException
     *             on error
     */
    private TibrvMsgView(long handle) throws TibrvException {
        super();

        // Handle 0 builds an empty view for the caller to fill. Any other handle is decoded
        // through native code immediately.
        if (handle != 0) {
            this.decode(handle);
        }
    }

    /**
     * Returns number of entry items in message.
     * 
     * @return Number of fields.
     */
    public final synchronized int getNumFields() {
        // Counts every decoded field, including fields with null data whose lookup throws.
        return this.fields.size();
    }

    /**
     * Returns value of a specified field, with automatic resolution of object types.
     * <p>
     * The object type depends on the wire type. User types are decoded with the registered decoder.
     * </p>
     * <p>
     * If multiple fields have the same field name, the first instance is returned. Use the entries returned by
     * <code>getFieldInstance</code> to obtain values of other instances.
     * </p>
     * 
     * <p>
     * If field does not exist, the method returns null.
     * </p>
     * 
     * @param id
     *            entry id
     * @return Field value, or null if field does not exist.
     * @throws TibrvException
     *             on any error.
     */
    public synchronized Object get(int id) throws TibrvException {
        return this.get(null, id);
    }

    /**
     * Returns value of a specified field, with automatic resolution of object types.
     * <p>
     * The object type depends on the wire type. User types are decoded with the registered decoder.
     * </p>
     * <p>
     * If multiple fields have the same field name, the first instance is returned. Use the entries returned by
     * <code>getFieldInstance</code> to obtain values of other instances.
     * </p>
     * 
     * <p>
     * If field does not exist, the method returns null.
     * </p>
     * 
     * @param name
     *            Field name.
     * @return Field value, or null if field does not exist.
     * @throws TibrvException
     *             on any error.
     */
    public synchronized Object get(String name) throws TibrvException {
        return this.get(name, 0);
    }

    /**
     * Returns value of a specified field, with automatic resolution of object types.
     * <p>
     * The field is looked up both by field identifier and by name. If both find a field, the value of the field found
     * by name is returned. If neither finds a match, the method returns null.
     * </p>
     * <p>
     * The object type depends on the wire type. User types are decoded with the registered decoder.
     * </p>
     * <p>
     * If multiple fields have the same field name, the first instance is returned. Use the entries returned by
     * <code>getFieldInstance</code> to obtain values of other instances.
     * </p>
     * 
     * 
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * 
     * @param name
     *            Entry name, or null if entry name does not exist.
     * 
     * @return Field value, or null if field does not exist.
     * 
     * @throws TibrvException
     *             on any error.
     */
    public synchronized Object get(String name, int id) throws TibrvException {
        Object result = null;
        TibrvMsgField field;

        if (this.fields.size() > 0) {
            field = this.getFieldById(id);

            if (field != null) {
                result = field.data;
            }

            // Unlike getField, a match by name here replaces a match by id.
            field = this.getFieldByName(name);

            if (field != null) {
                result = field.data;
            }
        }

        return result;
    }

    /**
     * Gets a boolean value from a message field. If type mismatch occurs, the behavior is defined as follows:
     * <ul>
     * <li>Boolean - if false, returns false, otherwise returns true</li>
     * <li>Numeric value - if its long value is zero, returns false, otherwise returns true</li>
     * <li>Otherwise - exception is thrown.</li>
     * </ul>
     * 
     * @param fieldName
     *            Field name.
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * @return The field value.
     * @throws TibrvException
     *             on error.
     */
    public synchronized boolean getAsBoolean(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);

        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        // A stored type of 0 defers to the type reported for the data object.
        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        // Only type 9, read by readBoolean, and the numeric codes built by readNumber pass.
        // Arrays, strings, messages, IP values and type 32 are refused.
        if (actualType != 9 && actualType != 14 && actualType != 15
                && actualType != 16 && actualType != 17 && actualType != 18
                && actualType != 19 && actualType != 20 && actualType != 21
                && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        Object data = field.data;

        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue();
        } else if (data instanceof Number) {
            // The conversion goes through longValue, so a fractional value such as 0.5 truncates
            // to 0 and yields false.
            return ((Number) data).longValue() != 0;
        } else {
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }
    }

    /**
     * Gets a 8-bit signed integer value from a message field. If type mismatch occurs, the behavior is defined as
     * follows:
     * <ul>
     * <li>Boolean - if false, returns 0, otherwise returns 1</li>
     * <li>Numeric value - returns appropriate value</li>
     * <li>Otherwise - exception is thrown.</li>
     * </ul>
     * 
     * @param fieldName
     *            Field name.
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * @return The field value.
     * @throws TibrvException
     *             on error.
     */
    public synchronized byte getAsByte(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);

        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 14 && actualType != 15
                && actualType != 16 && actualType != 17 && actualType != 18
                && actualType != 19 && actualType != 20 && actualType != 21
                && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        Object data = field.data;

        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue() ? (byte) 1 : (byte) 0;
        } else if (data instanceof Number) {
            // byteValue keeps only the low eight bits. For example, 300 becomes 44 and 200 becomes
            // -56.
            return ((Number) data).byteValue();
        } else {
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }
    }

    /**
     * Gets a 64-bit double-precision floating-point value from a message field. If type mismatch occurs, the behavior is
     * defined as follows:
     * <ul>
     * <li>Boolean - if false, returns 0.0, otherwise returns 1.0</li>
     * <li>Integer value - returns appropriate value</li>
     * <li>Floating-point value of all precisions - returns appropriate value</li>
     * <li>Otherwise - exception is thrown.</li>
     * </ul>
     * 
     * @param fieldName
     *            Field name.
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * @return The field value.
     * @throws TibrvException
     *             on error.
     */
    public synchronized double getAsDouble(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);

        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 14 && actualType != 15
                && actualType != 16 && actualType != 17 && actualType != 18
                && actualType != 19 && actualType != 20 && actualType != 21
                && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        Object data = field.data;

        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue() ? 1.0 : 0.0;
        } else if (data instanceof Number) {
            return ((Number) data).doubleValue();
        } else {
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }
    }

    /**
     * Gets a 32-bit single-precision floating-point value from a message field. If type mismatch occurs, the behavior is
     * defined as follows:
     * <ul>
     * <li>Boolean - if false, returns 0.0, otherwise returns 1.0</li>
     * <li>Integer value of all widths - returns appropriate value</li>
     * <li>Floating-point value of all precisions - returns appropriate value</li>
     * <li>Otherwise - exception is thrown.</li>
     * </ul>
     * 
     * @param fieldName
     *            Field name.
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * @return The field value.
     * @throws TibrvException
     *             on error.
     */
    public synchronized float getAsFloat(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);

        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 14 && actualType != 15
                && actualType != 16 && actualType != 17 && actualType != 18
                && actualType != 19 && actualType != 20 && actualType != 21
                && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        Object data = field.data;

        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue() ? 1.0f : 0.0f;
        } else if (data instanceof Number) {
            return ((Number) data).floatValue();
        } else {
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }
    }

    /**
     * Gets a 32-bit integer value from a message field. If type mismatch occurs, the behavior is defined as follows:
     * <ul>
     * <li>Boolean - if false, returns 0, otherwise returns 1</li>
     * <li>IP Address - returns address value as 32-bit integer</li>
     * <li>IP Port - returns port number as 32-bit integer</li>
     * <li>Numeric value - returns appropriate value</li>
     * <li>Otherwise - exception is thrown.</li>
     * </ul>
     * 
     * @param fieldName
     *            Field name.
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * @return The field value.
     * @throws TibrvException
     *             on error.
     */
    public synchronized int getAsInt(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);

        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        // Besides the numeric codes, 26 and 27 are accepted and converted from the port and
        // address objects below.
        if (actualType != 9 && actualType != 26 && actualType != 27
                && actualType != 14 && actualType != 15 && actualType != 16
                && actualType != 17 && actualType != 18 && actualType != 19
                && actualType != 20 && actualType != 21 && actualType != 24
                && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        Object data = field.data;

        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue() ? 1 : 0;
        } else if (data instanceof TibrvIPAddr) {
            return ((TibrvIPAddr) data).getAddr();
        } else if (data instanceof TibrvIPPort) {
            return ((TibrvIPPort) data).getPort();
        } else if (data instanceof Number) {
            return ((Number) data).intValue();
        } else {
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }
    }

    /**
     * Gets a 64-bit integer value from a message field. If type mismatch occurs, the behavior is defined as follows:
     * <ul>
     * <li>Boolean - if false, returns 0, otherwise returns 1</li>
     * <li>IP Address - returns address value as 32-bit integer</li>
     * <li>IP Port - returns port number as 32-bit integer</li>
     * <li>Numeric value - returns appropriate value</li>
     * <li>Otherwise - exception is thrown.</li>
     * </ul>
     * 
     * @param fieldName
     *            Field name.
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * @return The field value.
     * @throws TibrvException
     *             on error.
     */
    public synchronized long getAsLong(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);

        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 26 && actualType != 27
                && actualType != 14 && actualType != 15 && actualType != 16
                && actualType != 17 && actualType != 18 && actualType != 19
                && actualType != 20 && actualType != 21 && actualType != 24
                && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        Object data = field.data;

        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue() ? 1 : 0;
        } else if (data instanceof TibrvIPAddr) {
            return ((TibrvIPAddr) data).getAddr();
        } else if (data instanceof TibrvIPPort) {
            return ((TibrvIPPort) data).getPort();
        } else if (data instanceof Number) {
            return ((Number) data).longValue();
        } else {
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }
    }

    /**
     * Gets a 16-bit signed integer value from a message field. If type mismatch occurs, the behavior is defined as
     * follows:
     * <ul>
     * <li>Boolean - if false, returns 0, otherwise returns 1</li>
     * <li>IP Port - returns port number as 16-bit integer</li>
     * <li>Numeric value - returns appropriate value</li>
     * <li>Otherwise - exception is thrown.</li>
     * </ul>
     * 
     * @param fieldName
     *            Field name.
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * @return The field value.
     * @throws TibrvException
     *             on error.
     */
    public synchronized short getAsShort(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);

        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        // Of the IP codes only 26 is accepted here.
        if (actualType != 9 && actualType != 26 && actualType != 14
                && actualType != 15 && actualType != 16 && actualType != 17
                && actualType != 18 && actualType != 19 && actualType != 20
                && actualType != 21 && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        Object data = field.data;

        if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue() ? (short) 1 : (short) 0;
        } else if (data instanceof TibrvIPPort) {
            // The port is narrowed to short, so ports above 32767 come back negative. For example,
            // 40000 becomes -25536.
            return (short) ((TibrvIPPort) data).getPort();
        } else if (data instanceof Number) {
            return ((Number) data).shortValue();
        } else {
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }
    }

    /**
     * Extracts a boolean field value from the message.
     * 
     * @param fieldName
     *            field name
     * @param id
     *            field id
     * @return value
     * 
     * @throws TibrvException
     *             on error.
     */
    public synchronized boolean getBoolean(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);
        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 14 && actualType != 15
                && actualType != 16 && actualType != 17 && actualType != 18
                && actualType != 19 && actualType != 20 && actualType != 21
                && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        return ((Boolean) field.data).booleanValue();
    }

    /**
     * Extracts a byte field value from the message.
     * 
     * @param fieldName
     *            field name
     * @param id
     *            field id
     * @return value
     * 
     * @throws TibrvException
     *             on error.
     */
    public synchronized byte getByte(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);
        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 14 && actualType != 15
                && actualType != 16 && actualType != 17 && actualType != 18
                && actualType != 19 && actualType != 20 && actualType != 21
                && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        return ((Number) field.data).byteValue();
    }

    /**
     * Extracts a double field value from the message.
     * 
     * @param fieldName
     *            field name
     * @param id
     *            field id
     * @return value
     * 
     * @throws TibrvException
     *             on error.
     */
    public synchronized double getDouble(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);
        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 14 && actualType != 15
                && actualType != 16 && actualType != 17 && actualType != 18
                && actualType != 19 && actualType != 20 && actualType != 21
                && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        return ((Number) field.data).doubleValue();
    }

    /**
     * Returns a field of a specified field identifier.
     * 
     * <p>
     * If field does not exist, the method returns null.
     * </p>
     * 
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * 
     * @return The field, or null if field does not exist.
     * 
     * @throws TibrvException
     *             on any problems decoding the message
     */
    public synchronized TibrvMsgField getField(int id) throws TibrvException {
        return this.getField(null, id);
    }

    /**
     * Returns a field of a specified field name.
     * 
     * <p>
     * If field does not exist, the method returns null.
     * </p>
     * 
     * @param name
     *            Entry name, or null if entry name does not exist.
     * 
     * @return The field, or null if field does not exist.
     * 
     * @throws TibrvException
     *             on any error.
     */
    public synchronized TibrvMsgField getField(String name) throws TibrvException {
        return this.getField(name, 0);
    }

    /**
     * Returns a field of a specified field name or identifier.
     * 
     * <p>
     * Look up of a field is done first using field identifier. If the identifier fails to find a match, look up by name
     * is tried. If both methods fail to find a match, the method returns null.
     * </p>
     * 
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * 
     * @param name
     *            Entry name, or null if entry name does not exist.
     * 
     * @return The field, or null if field does not exist.
     * 
     * @throws TibrvException
     *             on any error.
     */
    public synchronized TibrvMsgField getField(String name, int id) throws TibrvException {
        // An empty view returns null without any lookup.
        if (this.fields.size() > 0) {
            TibrvMsgField field = this.getFieldById(id);

            if (field != null) {
                return field;
            }

            field = this.getFieldByName(name);

            if (field != null) {
                return field;
            }
        }

        return null;
    }

    /**
     * Returns field by index.
     * 
     * @param index
     *            field location
     * @return field
     * @throws TibrvException
     *             on error
     * @throws ArrayIndexOutOfBoundsException
     *             if index is bad
     */
    public synchronized TibrvMsgField getFieldByIndex(int index) throws TibrvException {
        // The range check only applies to a non-empty view. An empty view returns null for any
        // index.
        if (this.fields.size() > 0) {
            if ((index < 0) || (index >= this.fields.size())) {
                throw new ArrayIndexOutOfBoundsException("Field index out of range");
            }

            TibrvMsgField field = (TibrvMsgField) this.fields.get(index);

            if (field != null) {
                if (field.data == null) {
                    throw new TibrvException("Decoder failed for field " + field.toString(), 41);
                }
                return field;
            }
        }

        return null;
    }

    /**
     * Returns a specific instance of a field by its name. This is useful when the message contains multiple fields with
     * the same name.
     * 
     * <p>
     * If field does not exist, the method returns null.
     * </p>
     * 
     * @param name
     *            Entry name.
     * @param instance
     *            instance of field to return. First field instance is 1. Must be 1 or higher.
     * @return the field, or null.
     * @throws TibrvException
     *             on error.
     */
    public synchronized TibrvMsgField getFieldInstance(String name, int instance) throws TibrvException {
        if (this.fields.size() > 0) {
            // Likewise, instance is only validated once the view has fields.
            if (instance < 1) {
                throw new IllegalArgumentException("Invalid instance index");
            }

            // Instances count from 1, so instance 1 is list index 0. A name with a single field
            // only matches instance 1.
            int i = instance - 1;
            TibrvMsgField field = null;

            Object obj = this.fieldsByName.get(name);

            if (obj != null) {
                if (obj instanceof TibrvMsgField) {
                    // only one field
                    if (i == 0) {
                        field = (TibrvMsgField) obj;
                    }
                } else if (obj instanceof ArrayList) {
                    // multiple field instances
                    ArrayList list = (ArrayList) obj;

                    if (list.size() < 2) {
                        throw new InternalError("Field list for specified name contains less than 2 elements.");
                    }
                    if ((i >= 0) && (i < list.size())) {
                        field = (TibrvMsgField) list.get(i);
                    }
                } else {
                    throw new InternalError("Invalid object in field map for specified name.");
                }
            }

            if (field != null) {
                if (field.data == null) {
                    throw new TibrvException("Decoder failed for field " + field.toString(), 41);
                }
                return field;
            }
        }

        return null;
    }

    /**
     * Extracts a 32-bit single precision float field value from the message.
     * 
     * @param fieldName
     *            field name
     * @param id
     *            field id
     * @return value
     * 
     * @throws TibrvException
     *             on error.
     */
    public synchronized float getFloat(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);
        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 14 && actualType != 15
                && actualType != 16 && actualType != 17 && actualType != 18
                && actualType != 19 && actualType != 20 && actualType != 21
                && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        return ((Number) field.data).floatValue();
    }

    /**
     * Extracts a 32-bit integer field value from the message.
     * 
     * @param fieldName
     *            field name
     * @param id
     *            field id
     * @return value
     * 
     * @throws TibrvException
     *             on error.
     */
    public synchronized int getInt(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);
        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 26 && actualType != 27
                && actualType != 14 && actualType != 15 && actualType != 16
                && actualType != 17 && actualType != 18 && actualType != 19
                && actualType != 20 && actualType != 21 && actualType != 24
                && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        return ((Number) field.data).intValue();
    }

    /**
     * Extracts a 64-bit signed integer field value from the message.
     * 
     * @param fieldName
     *            field name
     * @param id
     *            field id
     * @return value
     * 
     * @throws TibrvException
     *             on error.
     */
    public synchronized long getLong(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);
        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 26 && actualType != 27
                && actualType != 14 && actualType != 15 && actualType != 16
                && actualType != 17 && actualType != 18 && actualType != 19
                && actualType != 20 && actualType != 21 && actualType != 24
                && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        return ((Number) field.data).longValue();
    }

    /**
     * Extracts a 16-bit signed integer field value from the message.
     * 
     * @param fieldName
     *            field name
     * @param id
     *            field id
     * @return value
     * 
     * @throws TibrvException
     *             on error.
     */
    public synchronized short getShort(String fieldName, int id) throws TibrvException {
        TibrvMsgField field = this.getField(fieldName, id);
        if (field == null) {
            // field does not currently exist
            throw new TibrvException(TibrvStatus.NOT_FOUND);
        }

        short actualType = (field.type != 0) ? field.type : TibrvImplMsgUtil.getObjectType(field.data);

        if (actualType != 9 && actualType != 26 && actualType != 14
                && actualType != 15 && actualType != 16 && actualType != 17
                && actualType != 18 && actualType != 19 && actualType != 20
                && actualType != 21 && actualType != 24 && actualType != 25) {
            // field exists but data type is not supported
            throw new TibrvException(TibrvStatus.CONVERSION_FAILED);
        }

        return ((Number) field.data).shortValue();
    }

    /**
     * Decodes the message.
     * 
     * @param data
     *            message byte buffer
     * @throws TibrvException
     *             on error
     */
    private void decode(byte[] data) throws TibrvException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        this.decode(buffer);

        buffer = null;
    }

    /**
     * Decodes the message.
     * 
     * @param data
     *            message byte buffer
     * @throws TibrvException
     *             on error
     */
    private void decode(ByteBuffer data) throws TibrvException {
        // read header
        try {
            // The leading length word is not checked. Decoding runs until no bytes remain, so the
            // buffer must end where the message ends.
            data.getInt(); // skip message length

            if (data.getInt() != MAGIC_NUMBER) {
                throw new TibrvException("Invalid message header", TibrvStatus.INVALID_MSG);
            }
        } catch (Exception e) {
            // The catch also takes the header-mismatch exception thrown above, so both cases
            // surface with this one message.
            throw new TibrvException("Corrupted message buffer", TibrvStatus.INVALID_MSG);
        }

        // Each iteration consumes exactly one field. Fields are appended in wire order, and that
        // order fixes both index and instance numbering.
        while (data.hasRemaining()) {
            this.decodeField(data);
        }
    }

    /**
     * Decodes all fields of a native message, reading its encoded form through a byte buffer.
     * 
     * @param handle
     *            native message handle
     * @exception com.tibco.tibrv.TibrvException
     *                on any error.
     */
    private void decode(long handle) throws TibrvException {
        ByteBuffer buffer = tibrvMsg_GetByteBuffer(handle, this);
        // The byte order is set so all multi-byte reads are big-endian, as in decode(byte[]).
        buffer.order(ByteOrder.BIG_ENDIAN);

        this.decode(buffer);

        buffer = null;
    }

    private void decodeField(ByteBuffer dataBuffer) throws TibrvException {
        String name = null;
        int id = 0;

        // decode field name and ID
        int temp = this.readUnsignedByte(dataBuffer);

        if (temp > 0) {
            // The name byte counts the name, its null terminator and an optional two-byte id. When
            // the byte three before the end of that span is zero, it is the terminator, and the
            // last two bytes are the id. For example, 7 covers a four-character name, its
            // terminator and the id. A count of 2 or less cannot hold an id.
            if ((temp > 2) && (dataBuffer.get((dataBuffer.position() + temp) - 3) == 0)) {
                // id found
                name = this.readString(dataBuffer, temp - 2, Tibrv.charsetName);
                // The id is read unsigned, so it ranges from 0 to 65535. An id of 0 means the
                // field has none, and it is then left out of the id map.
                id = dataBuffer.getShort() & 0xFFFF;
            } else {
                // no id
                name = this.readString(dataBuffer, temp, Tibrv.charsetName);
            }
        }

        if ((id != 0) && (name == null)) {
            throw new TibrvException("Field name must not be null if id is specified", TibrvStatus.INVALID_NAME);
        }

        Object data = null; // stays null for unknown types
        short type = (short) this.readUnsignedByte(dataBuffer);

        if (TibrvMsg.isUserType(type)) {
            // user type
            int dataLength = TibrvMsgView.checkLength(dataBuffer, this.readVariableLength(dataBuffer));

            // dataLength has already been checked against the remaining bytes, so this allocation
            // and copy stay in bounds.
            byte[] encodedData = new byte[dataLength];
            dataBuffer.get(encodedData, 0, dataLength);

            // A user type without a registered decoder fails the whole message with code 31. Its
            // encoded bytes have already been consumed by then.
            if (TibrvMsg.getDecoder(type) == null) {
                throw new TibrvException("Codec does not exist for type = " + (type & 0xff), 31);
            }

            // call decoder
            data = TibrvMsg.getDecoder(type).decode(type, encodedData);
        } else {
            // fixed base type
            switch (type) {
            case 1:
                data = this.readSubmessage(dataBuffer);
                break;

            case 2:
                data = this.readSubject(dataBuffer);
                break;

            case 3:
                data = this.readDate(dataBuffer);
                break;

            case 7:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
                data = this.readNumberArray(dataBuffer, type);
                break;

            case 8:
                data = this.readString(dataBuffer,
                        TibrvMsgView.checkLength(dataBuffer, this.readVariableLength(dataBuffer)), Tibrv.charsetName);
                break;

            case 9:
                data = this.readBoolean(dataBuffer);
                break;

            case 10:
                // The encoded length picks the concrete type: 2 bytes gives 26, read as a port,
                // and 4 bytes gives 27, read as an address. The field keeps the resolved type, not
                // 10.
                type = TibrvMsgView.getActualType(type, this.readVariableLength(dataBuffer));
                data = this.readIpData(dataBuffer, type);
                break;

            case 11:
            case 12:
            case 13:
                // Likewise the width picks the concrete numeric type. For example, 11 with length
                // 4 becomes 18, and 13 with length 8 becomes 25. The field stores the resolved
                // type, so the accessors never see 11, 12 or 13.
                type = TibrvMsgView.getActualType(type, this.readVariableLength(dataBuffer));
                data = this.readNumber(dataBuffer, type);
                break;

            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
                // the type already fixes the size; skip the length
                this.readVariableLength(dataBuffer);
                data = this.readNumber(dataBuffer, type); // reads data value only
                break;

            case 26:
            case 27:
                // the type already fixes the size; skip the length
                this.readVariableLength(dataBuffer);
                data = this.readIpData(dataBuffer, type); // reads data value only
                break;

            case 32:
                data = this.readBoolean(dataBuffer);
                break;

            case 47:
                data = this.readXmlDocument(dataBuffer);
                break;

            case 48:
                data = this.readStringArray(dataBuffer, Tibrv.charsetName);
                break;

            case 49:
                data = this.readMessageArray(dataBuffer);
                break;

            default:
                break;
            }
        }

        // construct the field
        TibrvMsgField field = new TibrvMsgField(name, data, type, id);

        // add to lists
        this.fields.add(field);

        if (field.id != 0) {
            Integer fieldID = new Integer(field.id);

            // A repeated id rejects the whole message, because the exception ends decoding.
            if (this.fieldsById.containsKey(fieldID)) {
                throw new TibrvException("36 (name = " + name + ", id = " + id + ")");
            }

            this.fieldsById.put(fieldID, field);
        }

        // a name maps to a single field, or to a list once it occurs more than once
        Object obj = this.fieldsByName.get(field.name);

        // A name maps either to one field or, from its second occurrence on, to a list of at least
        // two fields in message order. getFieldByName and getFieldInstance rely on this shape and
        // raise InternalError for anything else. Fields decoded without a name are stored under
        // the null key, which HashMap accepts.
        if (obj == null) {
            this.fieldsByName.put(field.name, field);
        } else if (obj instanceof TibrvMsgField) {
            List list = new ArrayList(2);
            list.add(obj);
            list.add(field);
            this.fieldsByName.put(field.name, list);
        } else if (obj instanceof ArrayList) {
            ((ArrayList) obj).add(field);
        } else {
            throw new InternalError("Corrupted message structure");
        }

        field = null;
    }

    @SuppressWarnings("unused")
    private void dumpByteBuffer(ByteBuffer data) {
        // clear resets the position to 0 and the limit to the capacity. This prints the whole
        // backing store and leaves the buffer rewound, so a call in the middle of decoding
        // restarts reading at byte 0.
        data.clear();
        byte[] tmpBuffer = new byte[data.capacity()];
        data.get(tmpBuffer, 0, tmpBuffer.length);

        StringBuilder builder = new StringBuilder(tmpBuffer.length * 2);
        for (int i = 0; i < tmpBuffer.length; i++) {
            builder.append(String.format("%02x", tmpBuffer[i]));
        }
        System.out.println(builder.toString());
        data.clear();
    }

    /**
     * Returns a field of a specified field identifier.
     * 
     * <p>
     * If field does not exist, the method returns null.
     * </p>
     * 
     * @param id
     *            Entry id, or 0 if entry id does not exist.
     * 
     * @return The field, or null if field does not exist.
     * 
     * @throws TibrvException
     *             on any error.
     */
    private TibrvMsgField getFieldById(int id) throws TibrvException {
        TibrvMsgField field = null;

        // Ids of 0 or below never match, and this is how the name-only overloads skip the id
        // lookup.
        if (id > 0) {
            field = (TibrvMsgField) this.fieldsById.get(new Integer(id));

            // Same rule as in getFieldByName: a listed field with null data throws code 41 rather
            // than being returned.
            if ((field != null) && (field.data == null)) {
                throw new TibrvException("Decoder failed for field " + field.toString(), 41);
            }
        }

        return field;
    }

    /**
     * Returns a field of a specified field name.
     * 
     * <p>
     * If the message contains multiple fields with the same name, the first instance is returned.
     * </p>
     * <p>
     * If field does not exist, the method returns null.
     * </p>
     * 
     * @param name
     *            Entry name, or null if entry name does not exist.
     * @return The field, or null.
     * @throws TibrvException
     *             on error.
     */
    private TibrvMsgField getFieldByName(String name) throws TibrvException {
        TibrvMsgField field = null;

        // A null name finds the fields that were decoded without a name, because they are stored
        // under the null key.
        Object obj = this.fieldsByName.get(name);

        if (obj != null) {
            if (obj instanceof TibrvMsgField) {
                field = (TibrvMsgField) obj;
            } else if (obj instanceof ArrayList) {
                ArrayList list = (ArrayList) obj;

                if (list.size() < 2) {
                    throw new InternalError("Field list for specified name contains less than 2 elements.");
                }

                field = (TibrvMsgField) list.get(0);
            } else {
                throw new InternalError("Invalid object in field list for specified name.");
            }
        }

        // A listed field with null data throws code 41 here, which differs from the null returned
        // for a missing field. Null data comes from an unknown wire type, an unsupported charset
        // or a decoder returning null.
        if ((field != null) && (field.data == null)) {
            throw new TibrvException("Decoder failed for field " + field.toString(), 41);
        }

        return field;
    }

    /**
     * Decodes Boolean field data.
     * 
     * @param buffer
     *            data buffer
     * @return decoded value
     * @throws TibrvException
     *             on decoding error.
     */
    private Boolean readBoolean(ByteBuffer buffer) throws TibrvException {
        int length = this.readVariableLength(buffer);

        // The length must be exactly one byte, and any nonzero value counts as true.
        if (length != 1) {
            throw new TibrvException("Invalid length of BOOL data", TibrvStatus.INVALID_DATA);
        }

        return new Boolean(buffer.get() != 0);
    }

    /**
     * Decodes DATETIME field data.
     * 
     * @param buffer
     *            data buffer
     * @return decoded value
     * @throws TibrvException
     *             on decoding error.
     */
    private TibrvDate readDate(ByteBuffer buffer) throws TibrvException {
        int length = this.readVariableLength(buffer);

        if (length != 8) {
            throw new TibrvException("Invalid length of DATETIME data", TibrvStatus.INVALID_DATA);
        }

        // For example, a second word of 0x01000005 adds 2^32 seconds and 5000 nanoseconds.
        int firstLong = buffer.getInt();
        int secondLong = buffer.getInt();

        // seconds: low 32 bits from the first word, top byte of the second word above them;
        // the low 24 bits of the second word are microseconds, converted to nanoseconds
        return new TibrvDate(((long) firstLong & 0xFFFFFFFFL)
                | (((long) (secondLong & 0xFF000000)) << 8), (int) ((secondLong & 0xFFFFFFL) * 1000));
    }

    /**
     * IP-specific decoder.
     * 
     * @param buffer
     *            data buffer
     * @return the data object
     */
    private Object readIpData(ByteBuffer buffer, short type) throws TibrvException {
        // Values are read byte by byte in buffer order. Only codes 26 and 27 are accepted, and
        // these are the two results getActualType gives for code 10.
        byte[] address = new byte[4];

        switch (type) {
        case 26:
            address[0] = buffer.get();
            address[1] = buffer.get();

            return new TibrvIPPort(address[0], address[1]);

        case 27:
            address[0] = buffer.get();
            address[1] = buffer.get();
            address[2] = buffer.get();
            address[3] = buffer.get();

            return new TibrvIPAddr(address);
        default:
            throw new TibrvException("Corrupted message structure", TibrvStatus.INVALID_MSG);
        }
    }

    /**
     * Decodes message array.
     * 
     * @param buffer
     *            data buffer
     * @return decoded value
     * @throws TibrvException
     *             on decoding error.
     */
    private TibrvMsg[] readMessageArray(ByteBuffer buffer) throws TibrvException {
        int arrayLength = this.readVariableLength(buffer);

        // The declared byte count must fit before the limit. For example, position 100, limit 150
        // and length 60 are rejected.
        if ((arrayLength < 0) || (buffer.position() + arrayLength > buffer.limit())) {
            throw new TibrvException("Invalid length in message array");
        }

        int nItems = buffer.getInt();

        // Each element holds at least its four-byte length, so a count above remaining / 4 cannot
        // fit. It is rejected before the array is allocated.
        if ((nItems < 0) || (nItems > buffer.remaining() / I32_BYTE_COUNT)) {
            throw new TibrvException("Invalid length in message array");
        }

        TibrvMsg[] msgArray = new TibrvMsg[nItems];

        for (int i = 0; i < nItems; i++) {
            // Each length is read without consuming it, as in readSubmessage, so each copy keeps
            // its own length word.
            buffer.mark();
            int msgLength = buffer.getInt();
            buffer.reset();

            TibrvMsgView.checkLength(buffer, msgLength);

            byte[] submessage = new byte[msgLength];
            buffer.get(submessage, 0, msgLength);

            msgArray[i] = new TibrvMsg(submessage);
        }

        return msgArray;
    }

    /**
     * Numeric integer or floating-point decoder.
     * 
     * @param buffer
     *            data buffer
     * @param type
     *            field type
     * @exception com.tibco.tibrv.TibrvException
     *                on error
     */
    private Number readNumber(ByteBuffer buffer, short type) throws TibrvException {
        switch (type) {
        case 14:
            return new Byte(buffer.get());

        case 15:
            // Unsigned values are masked into a wider wrapper, so a byte 0xFF of type 15 becomes
            // 255. Types 17 and 19 keep their full unsigned range in Integer and Long.
            return new Short((short) this.readUnsignedByte(buffer));

        case 16:
            return new Short(buffer.getShort());

        case 17:
            return new Integer(buffer.getShort() & 0xFFFF);

        case 18:
            return new Integer(buffer.getInt());

        case 19:
            return new Long(buffer.getInt() & 0xFFFFFFFFL);

        case 20:
        case 21:
            return new Long(buffer.getLong());

        case 24:
            return new Float(buffer.getFloat());

        case 25:
            return new Double(buffer.getDouble());

        default:
            throw new TibrvException("Corrupted message buffer", TibrvStatus.INVALID_MSG);
        }
    }

    /**
     * Numeric array decoder.
     * 
     * @param buffer
     *            data buffer
     * @param type
     *            field type
     * @exception com.tibco.tibrv.TibrvException
     *                on error
     */
    private Object readNumberArray(ByteBuffer buffer, short type) throws TibrvException {
        int length = TibrvMsgView.checkLength(buffer, this.readVariableLength(buffer));
        // decodeField only passes array types that getTypeLength sizes, so n is never 0 here.
        int n = TibrvMsgView.getTypeLength(type);

        // For example, 12 bytes of type 38 give 3 ints. 10 bytes would leave a partial element and
        // are rejected.
        if (length % n != 0) {
            throw new TibrvException("Invalid array length", TibrvStatus.INVALID_MSG);
        }

        int nItems = length / n;
        int i;

        switch (type) {
        case 7:
        case 34:
            byte[] byteArray = new byte[nItems];
            buffer.get(byteArray, 0, nItems);

            return byteArray;

        case 35:
            short[] shortArray = new short[nItems];

            for (i = 0; i < nItems; i++) {
                // Unsigned elements are widened into the next larger primitive so values above the
                // signed range stay positive. For example, the byte 0xFF becomes 255. Types 37 and
                // 39 do the same with int and long.
                shortArray[i] = (short) this.readUnsignedByte(buffer);
            }

            return shortArray;

        case 36:
            shortArray = new short[nItems];

            for (i = 0; i < nItems; i++) {
                shortArray[i] = buffer.getShort();
            }

            return shortArray;

        case 37:
            int[] intArray = new int[nItems];

            for (i = 0; i < nItems; i++) {
                intArray[i] = buffer.getShort() & 0xFFFF;
            }

            return intArray;

        case 38:
            intArray = new int[nItems];

            for (i = 0; i < nItems; i++) {
                intArray[i] = buffer.getInt();
            }

            return intArray;

        case 39:
            long[] longArray = new long[nItems];

            for (i = 0; i < nItems; i++) {
                longArray[i] = (long) (buffer.getInt() & 0xFFFFFFFFL);
            }

            return longArray;

        case 40:
        case 41:
            longArray = new long[nItems];

            for (i = 0; i < nItems; i++) {
                longArray[i] = buffer.getLong();
            }

            return longArray;

        case 44:
            float[] floatArray = new float[nItems];

            for (i = 0; i < nItems; i++) {
                floatArray[i] = buffer.getFloat();
            }

            return floatArray;

        case 45:
            double[] doubleArray = new double[nItems];

            for (i = 0; i < nItems; i++) {
                doubleArray[i] = buffer.getDouble();
            }

            return doubleArray;

        default:
            throw new TibrvException("Invalid array type", TibrvStatus.INVALID_MSG);
        }
    }

    /**
     * String field decoder.
     * 
     * @param buffer
     *            data buffer
     * @param length
     *            string length including the null terminator
     * @param charsetName
     *            charset name
     * @return the string, or null if the charset is not supported
     */
    private String readString(ByteBuffer buffer, int length, String charsetName) {
        // length counts the terminator, so a length of 0 or 1 still consumes one byte and yields
        // an empty string.
        if (length <= 1) {
            // empty string
            buffer.get(); // remove the null terminator

            return new String();
        }

        // length includes the null terminator
        byte[] temp = new byte[length - 1];
        buffer.get(temp, 0, temp.length);

        buffer.get(); // remove the null terminator

        String stringValue = null;

        try {
            // An unsupported charset prints the trace and returns null, which makes later lookups
            // of the field throw code 41.
            stringValue = new String(temp, charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return stringValue;
    }

    /**
     * Array of Strings decoder
     * 
     * @param data
     *            data buffer
     * @param defaultEncoding
     *            charset name
     * @return String[] characters
     * @throws TibrvException
     */
    private String[] readStringArray(ByteBuffer data, String defaultEncoding) throws TibrvException {
        String[] strArray;
        int start;
        int length;

        length = this.readVariableLength(data);

        if ((length < 0) || (data.position() + length > data.limit())) {
            throw new TibrvException("Invalid length in message array");
        }

        // The payload starts with a four-byte element count, so the bytes left for the strings are
        // length minus 4.
        length -= TibrvMsgView.getTypeLength((short) 18);

        int numItems = data.getInt();

        // Each element needs at least its terminator byte, which bounds the count before
        // allocation.
        if ((numItems < 0) || (numItems > data.remaining())) {
            throw new TibrvException("Invalid length in message array");
        }

        strArray = new String[numItems];

        for (int i = 0; i < numItems; i++) {
            // The search for each element's terminator is bounded by the payload size. The string
            // and its terminator are consumed only when a terminator is found.
            for (int j = 0; j < length; j++) {
                if (data.get(data.position() + j) == 0) { // looking for null term
                    // here we have the length of the string
                    strArray[i] = this.readStringArrayElement(data, j, defaultEncoding);
                    data.get(); // skip the null character

                    break;
                }
            }
        }

        return strArray;
    }

    /**
     * Decodes one element of an array of Strings.
     * 
     * @param data
     * @param length
     * @return String
     */
    private String readStringArrayElement(ByteBuffer data, int length, String defaultEncoding) {
        // length doesn't include terminating null character
        byte[] strBytes = new byte[length];
        data.get(strBytes, 0, strBytes.length);

        String value;

        try {
            // As in readString, an unsupported charset leaves this element null.
            value = new String(strBytes, 0, strBytes.length, defaultEncoding);
        } catch (UnsupportedEncodingException wex) {
            value = null;
        }

        return value;
    }

    /**
     * Decodes subject name.
     * 
     * @param buffer
     *            data buffer
     * @return decoded value
     */
    private String readSubject(ByteBuffer buffer) {
        int length = this.readVariableLength(buffer);
        // Components follow as one-byte lengths, each followed by a terminated label, and are
        // joined with dots. For example, the labels "a" and "bc" give "a.bc". length only sizes
        // the buffer.
        int numComponents = this.readUnsignedByte(buffer);

        StringBuffer subjectName = new StringBuffer(length);
        int labelLength;
        String label;

        for (int i = 0; i < numComponents; i++) {
            labelLength = this.readUnsignedByte(buffer);

            label = this.readString(buffer, labelLength, Tibrv.charsetName);

            if (subjectName.length() > 0) {
                subjectName.append(".");
            }

            subjectName.append(label);
        }

        return subjectName.toString();
    }

    /**
     * Decodes a submessage field.
     * 
     * @param buffer
     *            data buffer
     * @return decoded value
     * @throws TibrvException
     */
    private TibrvMsg readSubmessage(ByteBuffer buffer) throws TibrvException {
        if (this.readUnsignedByte(buffer) != TibrvMsgView.LONG_LENGTH) {
            // Submessages always use the four-byte length form, and any other marker is rejected.
            throw new TibrvException("Invalid field structure", TibrvStatus.INVALID_MSG);
        }

        // the submessage starts with its own length, which is kept in the copied bytes
        buffer.mark();
        int length = buffer.getInt();
        buffer.reset();

        TibrvMsgView.checkLength(buffer, length);

        byte[] encodedMessage = new byte[length];
        buffer.get(encodedMessage, 0, length);

        return new TibrvMsg(encodedMessage);
    }

    /**
     * Reads an unsigned byte.
     */
    private int readUnsignedByte(ByteBuffer data) {
        return data.get() & 0xFF;
    }

    /**
     * Returns length of data portion by decoding the length encoding.
     * 
     * @param buffer
     *            data buffer
     * @return length
     */
    private final int readVariableLength(ByteBuffer buffer) {
        int value = this.readUnsignedByte(buffer);

        // The two- and four-byte forms count the width of the length word itself, so 2 or 4 is
        // subtracted. For example, marker 121 followed by 12 gives 10 data bytes. The short is
        // read signed and the subtraction can go below zero (121 followed by 1 gives -1), which is
        // why checkLength also rejects negative lengths. Any first byte other than 121 and 122 is
        // taken as the length itself.
        if (value == SHORT_LENGTH) {
            // need to re-read using S16
            return buffer.getShort() - I16_BYTE_COUNT;
        } else if (value == LONG_LENGTH) {
            // need to re-read using U32
            return buffer.getInt() - I32_BYTE_COUNT;
        } else {
            // no change
            return value;
        }
    }

    /**
     * Decodes XML document.
     * 
     * @param buffer
     *            data buffer
     * @throws TibrvException
     * @return decoded field
     */
    private TibrvXml readXmlDocument(ByteBuffer buffer) throws TibrvException {
        boolean plain = false;
        byte[] inflated;

        // an inflated length of 0 marks an uncompressed document
        int totalLength = this.readVariableLength(buffer);
        int inflatedLength = this.readVariableLength(buffer);

        if (inflatedLength == 0) {
            // In the plain form the inflated length is the single byte 0, so the document is
            // totalLength - 1 bytes. For example, a total of 50 leaves 49.
            inflatedLength = totalLength - 1;
            plain = true;
        }

        if (plain) {
            // no compression
            TibrvMsgView.checkLength(buffer, inflatedLength);
            inflated = new byte[inflatedLength];
            buffer.get(inflated, 0, inflatedLength);
        } else {
            if (inflatedLength < 0) {
                throw new TibrvException(TibrvStatus.CORRUPT_MSG);
            }

            // For example, an inflated length of 1000 takes a three-byte encoding, so a total of
            // 203 leaves 200 deflated bytes.
            int deflatedLength = TibrvMsgView.checkLength(buffer,
                    totalLength - TibrvMsgView.getVariableLengthLength(inflatedLength));

            byte[] deflated = new byte[deflatedLength];
            buffer.get(deflated, 0, deflatedLength);

            ByteArrayOutputStream out = new ByteArrayOutputStream(deflatedLength);
            // inflatedLength is at least 1 here, because 0 selects the plain branch and negatives
            // throw, so the chunk is never empty. The 4096 cap bounds the buffer for large
            // documents.
            byte[] chunk = new byte[Math.min(inflatedLength, 4096)];

            // The inflater is static and shared by all views, so every use holds its lock. The
            // reset drops any state left by the previous document.
            synchronized (UNIQUE_INFLATER) {
                UNIQUE_INFLATER.reset();
                UNIQUE_INFLATER.setInput(deflated);

                try {
                    // inflate returns 0 when it needs more input or has finished, and the loop
                    // stops then. Each request is capped so no more than inflatedLength bytes are
                    // produced.
                    while (out.size() < inflatedLength) {
                        int count = UNIQUE_INFLATER.inflate(chunk, 0,
                                Math.min(chunk.length, inflatedLength - out.size()));
                        if (count <= 0) {
                            break;
                        }
                        out.write(chunk, 0, count);
                    }
                } catch (DataFormatException e) {
                    throw new TibrvException(TibrvStatus.CORRUPT_MSG);
                }
            }

            // Truncated or mismatched compressed data ends here as CORRUPT_MSG rather than
            // yielding a short document.
            if (out.size() != inflatedLength) {
                throw new TibrvException(TibrvStatus.CORRUPT_MSG);
            }

            inflated = out.toByteArray();
        }

        return new TibrvXml(inflated);
    }

    @SuppressWarnings("unused")
    private void validateByteBuffer(ByteBuffer data) throws TibrvException {
        // This rewinds the buffer in the same way as dumpByteBuffer, and the whole capacity is
        // parsed as one message.
        data.clear();
        byte[] tempBuffer = new byte[data.capacity()];
        data.get(tempBuffer, 0, tempBuffer.length);
        data.clear();

        System.out.println((new TibrvMsg(tempBuffer)).toString());
    }
}
