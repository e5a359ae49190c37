package com.tibco.tibrv;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * TIB/Rendezvous message object, which is composed of typed data fields. A field may
 * carry a name and a numeric id. Custom encoders and decoders may be registered for
 * user-defined field types.
 */
public class TibrvMsg {

    // ****************************************************************************************
    // section: Types
    // ****************************************************************************************

    /** Indicates the field type should be inferred from the contents. Some field types can
     * not be inferred, such as 8-bit bool or unsigned, user types and encrypted data.
     */
    public final static short DEFAULT    = 0;
    /** Specifies embedded message data field type. */
    public final static short MSG        = 1;
    /** Specifies date/time data field type. */
    public final static short DATETIME   = 3;
    /** Specifies opaque data field type. */
    public final static short OPAQUE     = 7;
    /** Specifies string data field type. */
    public final static short STRING     = 8;
    /** Specifies 1-length boolean data field type. */
    public final static short BOOL       = 9;
    /** Specifies 8-bit signed integer type. */
    public final static short I8         = 14;
    /** Specifies 8-bit unsigned integer type. */
    public final static short U8         = 15;
    /** Specifies 16-bit signed integer type. */
    public final static short I16        = 16;
    /** Specifies 16-bit unsigned integer type. */
    public final static short U16        = 17;
    /** Specifies 32-bit signed integer type. */
    public final static short I32        = 18;
    /** Specifies 32-bit unsigned integer type. */
    public final static short U32        = 19;
    /** Specifies 64-bit signed integer type. */
    public final static short I64        = 20;
    /** Specifies 64-bit unsigned integer type. */
    public final static short U64        = 21;
    /** Specifies 32-bit floating point number type. */
    public final static short F32        = 24;
    /** Specifies 64-bit floating point number type. */
    public final static short F64        = 25;
    /** Specifies 16-bit IP port type. */
    public final static short IPPORT16   = 26;
    /** Specifies 32-bit IP address type. */
    public final static short IPADDR32   = 27;
    /** Specifies type used to send encrypted data. */
    public final static short ENCRYPTED  = 32;
    protected final static short NONE    = 22;
    /** Specifies 8-bit signed array type. */
    public final static short I8ARRAY    = 34;
    /** Specifies 8-bit unsigned array type. */
    public final static short U8ARRAY    = 35;
    /** Specifies 16-bit signed array type. */
    public final static short I16ARRAY   = 36;
    /** Specifies 16-bit unsigned array type. */
    public final static short U16ARRAY   = 37;
    /** Specifies 32-bit signed array type. */
    public final static short I32ARRAY   = 38;
    /** Specifies 32-bit unsigned array type. */
    public final static short U32ARRAY   = 39;
    /** Specifies 64-bit signed array type. */
    public final static short I64ARRAY   = 40;
    /** Specifies 64-bit unsigned array type. */
    public final static short U64ARRAY   = 41;
    /** Specifies 32-bit float array type. */
    public final static short F32ARRAY   = 44;
    /** Specifies 64-bit float array type. */
    public final static short F64ARRAY   = 45;
    /** Specifies XML wireformat type. */
    public final static short XML        = 47;
    /** Specifies start of range of reserved user types. */
    public final static short USER_FIRST = 0x0080;
    /** Specifies end of range of reserved user types. */
    public final static short USER_LAST  = 0x00FF;

    protected final static short RESERVED = 0x7F;

    /** specifies subject string used in "send to" messages. */
    protected static final short SUBJECT = 2;

    /** Specifies IP data field type. */
    protected final static short IPDATA  = 10;
    /** specifies signed integer subtype */
    protected final static short INT     = 11;
    /** specifies unsigned integer subtype */
    protected final static short UINT    = 12;
    /** specifies real number subtype */
    protected final static short REAL    = 13;


    // ****************************************************************************************
    // section: Supporting Definitions
    // ****************************************************************************************

    // binary handlers management
    private static Hashtable _encoders = null;
    private static Object _encoderLock = new Object ();

    // ****************************************************************************************
    // section: Variables
    // ****************************************************************************************

    private String _sendSubject;
    private String _replySubject;
    private byte[] _wireBuffer;
    private Vector _fields;
    private Hashtable _hashNames;
    private Hashtable _hashIDs;

    private static final String _noconv = "[NO CONVERSION]";
    /**
     * Stands for the null field name in _hashNames. It is never compared with real names, because
     * all of those are String keys.
     */
    private static final Integer _nullNameKey = new Integer(1);
    private TibrvMsg _envelope;

    static final String _ENC_NAME_CP1252 = "Cp1252";
    static final String _ENC_NAME_8859_1 = "8859_1";

    /**
     * Taken from the JVM-wide default when the message is created. Later calls to
     * setStringEncoding do not change existing messages.
     */
    private String _encoding = _defaultEncoding;
    /** Default string encoding, specific to this JVM instance.
      * If Java system property "file.encoding" can be read, its value is used.  
      * Otherwise, this class is initialized with setting DEFAULT_ENCODING. 
      */
    public static String DEFAULT_ENCODING = _ENC_NAME_8859_1;
    protected static String _defaultEncoding = DEFAULT_ENCODING;

    static {
        try {
            _defaultEncoding = java.lang.System.getProperty("file.encoding");
        }
        catch (SecurityException e) {
            _defaultEncoding = DEFAULT_ENCODING;
            System.err.println("\nTIB/Rendezvous: Browser's security settings preclude accessing Java System Property \"file.encoding\".");
            System.err.println("TIB/Rendezvous: Using default encoding " + _defaultEncoding + " instead.\n");
        }
        catch (Exception e) {
            _defaultEncoding = DEFAULT_ENCODING;
        }
    }

    /** get default string encoding, specific to this JVM instance */
    public static final String getStringEncoding() { return _defaultEncoding; }

    /** set default string encoding for this JVM instance
      * @exception java.io.UnsupportedEncodingException thrown if unsupported encoding
      */
    public static final synchronized void setStringEncoding(String enc) throws UnsupportedEncodingException { 
        // Encoding a sample string makes an unknown charset name fail here instead of at the first
        // send. A null encoding is stored without this check.
        if (enc != null) "abc".getBytes(enc);
        _defaultEncoding = enc;
    }

    // if enc is null, create string from character bytes using as few operations as possible;
    // otherwise use enc as the charset specifier.
    protected static final String stringFromBytes(byte[] bytes, int index, int len, String enc) 
        throws TibrvException
    {
        return TibrvImplMsgBuffer.stringFromBytes(bytes, index, len, enc);
    }

    // if enc is null, get character bytes using as few operations as possible;
    // otherwise use enc as the charset specifier.
    protected static final byte[] stringToBytes(String s, String enc, boolean terminate) 
        throws TibrvException
    {
        return TibrvImplMsgBuffer.stringToBytes(s, enc, terminate);
    }

    // converts using the current default string encoding
    protected static final byte[] defStringToBytes(String s, boolean terminate) throws TibrvException
    {
        return TibrvImplMsgBuffer.stringToBytes(s, _defaultEncoding, terminate);
    }
    
    // converts using the current default string encoding, without terminating zero
    protected static final byte[] defStringToBytes(String s) throws TibrvException
    {
        return TibrvImplMsgBuffer.stringToBytes(s, _defaultEncoding, false);
    }
    
    /** get a string that specifies the encoding currently used to encode character data in this message */
    public final String getMsgStringEncoding() { return _encoding; }

    /**
     * gets the TibrvMsg envelope for this message.
     * @return TibrvMsg if envelope exists or null if does not exist
     */
    protected final synchronized TibrvMsg getEnvelope() { 
        return _envelope; 
    }

    /**
     * gets the Tibrv message envelope for this message.
     * If the envelope does not exist, a new message is created.
     * @return TibrvMsg the Tibrv envelope of this message
     */
    protected final synchronized TibrvMsg getCreateEnvelope() { 
        // The envelope is created on first request and then kept for later calls.
        if (_envelope == null) _envelope = new TibrvMsg();
        return _envelope; 
    }




    // ****************************************************************************************
    // section: API - Supporting Methods
    // ****************************************************************************************

    // handlers

    /** Registers custom encoder and decoder objects for the user types (user should specify
     * types in the range USER_FIRST to USER_LAST inclusive). To remove the handlers for a type,
     * pass null for both the encoder and the decoder.
     * Thread-safe.
     * @param type the type specifier the encoder/decoder is for
     * @param enc encoder object, may be null
     * @param dec decoder object, may be null
     */
    public static void setHandlers(short type, TibrvMsgEncoder enc, TibrvMsgDecoder dec) {
        if (!isUserType(type))
            throw new IllegalArgumentException("Specified type not in range of user types: " + type);
        synchronized (_encoderLock) {
            if (enc != null || dec != null) {
                TibrvImplMsgEnc me = new TibrvImplMsgEnc();
                me.encoder = enc;
                me.decoder = dec;
                if (_encoders == null)
                    _encoders = new Hashtable ();
                // Registering replaces any handler pair already stored for the type. Passing null
                // for both encoder and decoder removes it.
                _encoders.put(new Short(type), me);
            }
            else {
                if (_encoders != null)
                    _encoders.remove(new Short(type));
                // The table is dropped when it becomes empty, so code elsewhere can test _encoders
                // for null to mean that no handlers are registered.
                if (_encoders != null && _encoders.isEmpty()) _encoders = null;
            }
        }
    }

    /** Retrieves the registered custom encoder for the given user type.
     * @param type the type to retrieve encoder for
     * @return custom encoder or null if no encoder registered or one registered but it is null
     */
    public static TibrvMsgEncoder getEncoder(short type) 
    {
        if (_encoders != null) {
            TibrvImplMsgEnc me = (TibrvImplMsgEnc)_encoders.get(new Short (type));
            if (me != null) return me.encoder;
        }
        return null;
    }


    /** Retrieves the registered custom decoder for the given user type.
     * @param type the type to retrieve decoder for
     * @return custom decoder or null if no decoder registered or one registered but it is null
     */
    public static TibrvMsgDecoder getDecoder(short type) 
    {
        if (_encoders != null) {
            TibrvImplMsgEnc me = (TibrvImplMsgEnc)_encoders.get(new Short (type));
            if (me != null) return me.decoder;
        }
        return null;
    }


    // ****************************************************************************************
    // section: API - Constructors
    // ****************************************************************************************

    /** Creates an empty TIB/Rendezvous message. */
    public TibrvMsg() {}

    /** Creates copy of source message.
     * @param src the source message to copy from
     * @exception TibrvException on output errors
     */
    public TibrvMsg(TibrvMsg src) throws TibrvException
    {
        // src.getAsBytes() may return src's cached array, so both messages can hold the same byte
        // array until each is parsed.
        checkNull(src);
        byte[] bytes = src.getAsBytes();
        cacheBytes(bytes, 0, bytes.length);
    }

    /** Creates message from array of bytes.
     * @param bytes the implied message in array of bytes format
     * @exception TibrvException corrupted input data
     */
    public TibrvMsg(byte[] bytes) throws TibrvException
    {
        checkNull(bytes);
        cacheBytes(bytes, 0, bytes.length);
    }

    // protected methods

    // creates a message from its bytes plus optional subject and envelope bytes
    protected TibrvMsg(byte[] bytes,
                       byte[] sendSubjBytes, byte[] replySubjBytes, byte[] envBytes
                       ) throws TibrvException
    {
        cacheBytes(bytes, 0, bytes.length);

        if (sendSubjBytes != null) {
            // Subjects are decoded with this message's encoding, which at this point equals the
            // JVM-wide default.
            setSendSubject(TibrvImplMsgBuffer.stringFromBytes(sendSubjBytes, 0, sendSubjBytes.length, _encoding));
        }

        if (replySubjBytes != null) {
            setReplySubject(TibrvImplMsgBuffer.stringFromBytes(replySubjBytes, 0, replySubjBytes.length, _encoding));
        }

        if (envBytes != null)
            _envelope = new TibrvMsg(envBytes);
    }

    // creates a message with a content from a portion of the input byte array
    protected TibrvMsg(byte[] bytes, int offset, int len) throws TibrvException
    {
        checkNull(bytes);
        cacheBytes(bytes, offset, len);
    }


    // ****************************************************************************************
    // section: API - Universal Methods
    // ****************************************************************************************

    public static String getTypeName(short type) {
        return TibrvImplMsgUtil.getTypeName(type);
    }
    
    /** Converts message into string for simple output. This method shows data field names and ids, if available;
     * however, field type and encoding are not displayed
     * @return string representation of this message
     */
    public synchronized String toString()
    {

        try {
            check();
        } catch (TibrvException e) {
            return "[Corrupted message buffer, conversion failed]";
        }

        if (_fields == null || _fields.size() == 0)
            return "{ }";

        String res = "{";
        for (int i = 0; i < _fields.size(); i++) {
            TibrvMsgField fld = (TibrvMsgField)_fields.elementAt(i);
            Object fldData = fld.data;
            short fldType = fld.type;

            if (fld.name != null)
                res += " " + fld.name;
            else
                if (fld.id == 0)
                    res += " " + "<null>";
            if (fld.id != 0)
                res += "(" + String.valueOf(fld.id) + ")";
            res += "=";

            if (fldData == null) {
                res += "[NO DECODER OR DECODER FAILED FOR TYPE " + (fldType & 0xFF) + "]";
            }
            else if (fldData instanceof String) {
                res += "\"" + fldData.toString() + "\"";
            }
            else if (fldData instanceof byte[]) {
                byte[] a = (byte[])fldData;
                if (fldType == DEFAULT || fldType == OPAQUE) {
                    res += "[" + a.length + " opaque bytes]";
                }
                else if (fldType == I8ARRAY) {
                    res += "[I8: " + a.length + " elements]";
                }
                else if (fldType == U8ARRAY) {
                    res += "[I8: " + a.length + " elements]";
                }
                else {
                    res += _noconv;
                }
            }
            else if (fldData instanceof short[]) {
                short[] a = (short[])fldData;
                if (fldType == DEFAULT || fldType == I16ARRAY) {
                    res += "[I16: " + a.length + " elements]";
                }
                else if (fldType == U16ARRAY) {
                    res += "[U16: " + a.length + " elements]";
                }
                else {
                    res += _noconv;
                }
            }
            else if (fldData instanceof int[]) {
                int[] a = (int[])fldData;
                if (fldType == DEFAULT || fldType == I32ARRAY) {
                    res += "[I32: " + a.length + " elements]";
                }
                else if (fldType == U32ARRAY) {
                    res += "[U32: " + a.length + " elements]";
                }
                else {
                    res += _noconv;
                }
            }
            else if (fldData instanceof long[]) {
                long[] a = (long[])fldData;
                if (fldType == DEFAULT || fldType == I64ARRAY) {
                    res += "[I64: " + a.length + " elements]";
                }
                else if (fldType == U64ARRAY) {
                    res += "[U64: " + a.length + " elements]";
                }
                else {
                    res += _noconv;
                }
            }
            else if (fldData instanceof float[]) {
                float[] a = (float[])fldData;
                if (fldType == DEFAULT || fldType == F32ARRAY) {
                    res += "[F32: " + a.length + " elements]";
                }
                else if (fldType == F64ARRAY) {
                    res += "[F64: " + a.length + " elements]";
                }
                else {
                    res += _noconv;
                }
            }
            else if (fldData instanceof double[]) {
                double[] a = (double[])fldData;
                if (fldType == DEFAULT || fldType == F64ARRAY) {
                    res += "[F64: " + a.length + " elements]";
                }
                else if (fldType == F32ARRAY) {
                    res += "[F32: " + a.length + " elements]";
                }
                else {
                    res += _noconv;
                }
            }
            else {
                res += fldData.toString();
            }
        }

        res += " }";
        return res;
    }

    /** Set a subject on the outgoing TIB/Rendezvous message.
     *
     * A non-null subject is verified; an invalid subject causes an exception.
     * 
     * @param subj String containing some valid subject.
     */
    public synchronized void setSendSubject(String subj) throws TibrvException
    {
        if (subj != null) TibrvImplSubject.verify(subj);
        _sendSubject = subj;
    }

    protected synchronized byte[] getSendSubjectAsBytes() throws TibrvException
    {
        if (_sendSubject != null) return TibrvImplMsgBuffer.stringToBytes(_sendSubject, _encoding, false);
        return null;
    }

    protected synchronized byte[] getReplySubjectAsBytes() throws TibrvException
    {
        if (_replySubject != null) return TibrvImplMsgBuffer.stringToBytes(_replySubject, _encoding, false);
        return null;
    }

    /**
     * Gets send subject for the outgoing TIB/Rendezvous message
     */
    public String getSendSubject()
    {
        return _sendSubject;
    }


    /** For request messages only, sets the reply subject for the outgoing message.
     *
     * A non-null reply subject is verified; an invalid subject causes an exception.
     */
    public synchronized void setReplySubject(String subj) throws TibrvException
    {
        if (subj != null) TibrvImplSubject.verify(subj);
        _replySubject = subj;
    }

    /**
     * For request messages only, gets the reply subject for the outgoing message.
     */
    public synchronized String getReplySubject()
    {
        return _replySubject;
    }

    /**
     * Gets number of fields in this message.
     */
    public final synchronized int getNumFields()
    {
        // A buffer that fails to parse reports 0 fields, the same as an empty message.
        try {
            check();
        } catch (TibrvException e) {
            return 0;
        }
        if (_fields != null) return _fields.size();
        return 0;
    }

    /**
     * Converts message to array of bytes
     * @return message in byte array format
     * @exception TibrvException on output errors
     */
    public final synchronized byte[] getAsBytes() throws TibrvException
    {
        // While the message has not been parsed, the cached array itself is returned, not a copy.
        // Writes to the result reach this message. The cached array can also be one a caller
        // passed to a constructor.
        if (_wireBuffer != null) return _wireBuffer;

        // get fields as wire data
        TibrvImplMsgBuffer wire = new TibrvImplMsgBuffer();
        wire.writeInt(0); // buffer length must come first
        wire.writeInt(0x9955EEAA); // message header magic code
        writeFields(wire);

        // pack the buffer into byte array
        byte[] wdata = wire.bytes;
        byte[] ret = new byte[wire.offset];
        System.arraycopy(wdata, 0, ret, 0, wire.offset);

        // length
        intToBytes(wire.offset, ret, 0);
        return ret;
    }

    // returns either the cached byte[] or the filled buffer, without copying it
    final synchronized Object getAsBytesRaw() throws TibrvException
    {
        if (_wireBuffer != null) {
            return _wireBuffer;
        }
        else {
            // get fields as wire data
            TibrvImplMsgBuffer wire = new TibrvImplMsgBuffer();
            wire.writeInt(0); // buffer length must come first
            wire.writeInt(0x9955EEAA); // message header magic code
            writeFields(wire);

            intToBytes(wire.offset, wire.bytes, 0);
            return wire;
        }
    }



    // ****************************************************************************************
    // section: API - Retrieval
    // ****************************************************************************************

    //// get object


    /** Retrieves data field from message.
     *
     * If multiple fields with the same name exist, the first one is returned.
     * If the field type is user-defined, the registered custom decoder will be used to decode the field.
     * @param name Field name.
     * @return The requested object or null if not found
     * @exception TibrvException on data decoding error
     */
    public synchronized Object get(String name) throws TibrvException
    {
        TibrvMsgField tmf = _getField(name);
        return tmf != null? tmf.data : null;
    }

    /** Retrieves data field from message by id.
     *
     * If the field type is user-defined, the registered custom decoder will be used to decode the field.
     * @param id Field id.
     * @return The requested object or null if not found
     * @exception TibrvException on data decoding error
     */
    public synchronized Object get(int id) throws TibrvException
    {
        TibrvMsgField tmf = _getField(null, id);
        return tmf != null? tmf.data : null;
    }

    /** Retrieves data field by name and id from message.
     *
     * If the field type is user-defined, the registered custom decoder will be used to decode the field.
     * @param name name
     * @param id id
     * @return The requested object or null if not found
     * @exception TibrvException on data decoding error
     */
    public synchronized Object get(String name, int id) throws TibrvException
    {
        TibrvMsgField tmf = _getField(name, id);
        return tmf != null? tmf.data : null;
    }

    /**
     * Retrieves field from message by the field name.
     * If multiple fields with the same name exist, the first one is returned.
     * If the field type is user-defined, the registered custom decoder will be used to decode the field.
     * @param name Field name.
     * @return The requested field or null if not found
     * @exception TibrvException on data decoding error
     */
    public synchronized TibrvMsgField getField(String name) throws TibrvException {
        TibrvMsgField tmf = _getField(name);
        return tmf != null? new TibrvMsgField(tmf) : null;
    }

    /** Retrieves field from message by id.
     *
     * If the field type is user-defined, the registered custom decoder will be used to decode the field.
     * @param id Field id.
     * @return The requested field or null if not found
     * @exception TibrvException on data decoding error
     */
    public synchronized TibrvMsgField getField(int id) throws TibrvException {
        TibrvMsgField tmf = _getField(null, id);
        return tmf != null? new TibrvMsgField(tmf) : null;
    }

    /** Retrieves field by name and id.
     *
     * If the field type is user-defined, the registered custom decoder will be used to decode the field.
     * @param name name
     * @param id id
     * @return The requested field or null if not found
     * @exception TibrvException on data decoding error
     */
    public synchronized TibrvMsgField getField(String name, int id) throws TibrvException {
        TibrvMsgField tmf = _getField(name, id);
        return tmf != null? new TibrvMsgField(tmf) : null;
    }


    /**
     * Retrieves a field by its index. Fields have a specific order within a message.
     * The index should be not less than zero but less than the number of fields in this message;
     * otherwise ArrayIndexOutOfBoundsException is thrown.
     * If the field type is user-defined, the registered custom decoder will be used to decode the field.
     * @param index The index of the field in the message.
     * @return The requested field
     * @exception TibrvException on data decoding error
     */
    public synchronized TibrvMsgField getFieldByIndex(int index) throws TibrvException
    {
        TibrvMsgField tmf = _getByIndex(index);
        if (tmf == null)
            throw new ArrayIndexOutOfBoundsException("Field index out of range");
        // A field whose data could not be decoded is returned by index only as an exception.
        if (tmf.data == null)
            throw new TibrvException("Decoder failed for " + tmf.toString(), 41);
        return new TibrvMsgField(tmf);
    }

    /** Retrieves field by name and instance index.
     *
     * If multiple fields with the same name exist and each should be automatically processed,
     * use iterator with the message.
     * Note, the instance index is one-based
     * If the field type is user-defined, the registered custom decoder will be used to decode the field.
     * @param name name
     * @param instance instance index
     * @return The requested field or null if no field exists at the index
     * @exception TibrvException on data decoding error
     */  
    public synchronized TibrvMsgField getFieldInstance(String name, int instance) throws TibrvException
    {
        if (instance < 1) throw new IllegalArgumentException("Invalid instance index");
        TibrvMsgField tmf = _getInstance(name, instance);
        if (tmf == null) return null;
        if (tmf.data == null)
            throw new TibrvException("Decoder failed for " + tmf.toString(), 41);
        return new TibrvMsgField(tmf);
    }



    //// Retrieve exact field


    /** Retrieves boolean data from message using specified field identification.
     *
     * This method can be used to obtain BOOLs. No automatic type conversion takes place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return boolean - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */
    public synchronized boolean getBoolean(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsBool(false, name, id);
    }

    /** Retrieves signed byte data from message using specified field identification.
     *
     * This method can be used to obtain BYTEs. No automatic type conversion takes place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return byte - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized byte getByte(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsByte(false, name, id);
    }

    /** Retrieves signed short data from message using specified field identification.
     *
     * This method can be used to obtain SHORTs. No automatic type conversion takes place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return short - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized short getShort(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsShort(false, name, id);
    }

    /** Retrieves signed int data from message using specified field identification.
     *
     * This method can be used to obtain INTs. No automatic type conversion takes place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return int - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized int getInt(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsInt(false, name, id);
    }

    /** Retrieves signed long data from message using specified field identification.
     *
     * This method can be used to obtain LONGs. No automatic type conversion takes place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return long - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized long getLong(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsLong(false, name, id);
    }

    /** Retrieves float data from message using specified field identification.
     *
     * This method can be used to obtain floats. No automatic type conversion takes place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return float - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized float getFloat(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsFloat(false, name, id);
    }

    /** Retrieves double data from message using specified field identification.
     *
     * This method can be used to obtain doubles. No automatic type conversion takes place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return double - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized double getDouble(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsDouble(false, name, id);
    }



    //// Retrieve converted field


    /** Retrieves boolean data from message using specified field identification.
     *
     * This method can be used to obtain BOOLs. Automatic type conversion may take place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return boolean - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */
    public synchronized boolean getAsBoolean(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsBool(true, name, id);
    }

    /** Retrieves signed byte data from message using specified field identification.
     *
     * This method can be used to obtain BYTEs. Automatic type conversion may take place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return byte - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized byte getAsByte(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsByte(true, name, id);
    }

    /** Retrieves signed short data from message using specified field identification.
     *
     * This method can be used to obtain SHORTs and IPPORT16. Automatic type conversion may take place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return short - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized short getAsShort(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsShort(true, name, id);
    }

    /** Retrieves signed int data from message using specified field identification.
     *
     * This method can be used to obtain INTs and IPADDR32. Automatic type conversion may take place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return int - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized int getAsInt(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsInt(true, name, id);
    }

    /** Retrieves signed long data from message using specified field identification.
     *
     * This method can be used to obtain LONGs. Automatic type conversion may take place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return long - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized long getAsLong(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsLong(true, name, id);
    }

    /** Retrieves float data from message using specified field identification.
     *
     * This method can be used to obtain floats. Automatic type conversion may take place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return float - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized float getAsFloat(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsFloat(true, name, id);
    }

    /** Retrieves double data from message using specified field identification.
     *
     * This method can be used to obtain doubles. Automatic type conversion may take place within this method.
     * @param name - string - field name to be used as identifier to lookup the field. Identification by ID
     *  is used if name is null.
     * @param id - int - field id in the range 0..65535. The value of 0 indicates that there is no field id.
     *  Identification by name is used if id is zero, otherwise id identification is used to find a field
     *  with the given id, while its name is matched to the name.
     * @return double - Message data
     * @exception TibrvException - if no field is found, or if field has wrong value or a type
     */  
    public synchronized double getAsDouble(String name, int id) throws TibrvException
    {
        checkId(id);
        return _getAsDouble(true, name, id);
    }



    // ****************************************************************************************
    // section: API - Assignment
    // ****************************************************************************************

    //// Remove field

    /**
     * Remove field by name. If more than one field with the name exist, the first one is removed.
     */
    public synchronized boolean removeField(String name)
    {
        // Any lookup failure, including a corrupt buffer, is reported as false, not thrown.
        try {
            return _removeImpl(name, 0);
        } catch (TibrvException e) {
            return false;
        }
    }
    /**
     * Remove field by id (integer identifier).
     */
    public synchronized boolean removeField(int id)
    {
        try {
            return _removeImpl(null, id);
        } catch (TibrvException e) {
            return false;
        }
    }
    /**
     * Remove field with given name and id.
     *
     * Use methods addField/updateField to set name and id with the field.
     */
    public synchronized boolean removeField(String name, int id) throws TibrvException
    {
        // Unlike the other removals, failures here propagate to the caller.
        return _removeImpl(name, id);
    }
    /**
     * Remove field given by name and instance index (one-based).
     */
    public synchronized boolean removeFieldInstance(String name, int instance)
    {
        if (instance < 1) throw new IllegalArgumentException("Invalid instance index");
        return _removeInstance(name, instance);
    }


    //// Add fields


    // used when reading fields from bytes and by _addImpl; fidata may be null for undecoded fields
    final void _addField(String name, int id, Object fidata, short ftype, short enctype) throws TibrvException
    {
        if (id != 0 && name == null)
            throw new TibrvException("Field name must not be null if id is specified", 30);

        check(); // check message here so to see exceptions early

        if (_fields == null)
            _fields = new Vector ();

        // for non-builtin field types, derive enctype from the data field object if not given
        if (!isUserType(ftype) && enctype == 0 && fidata != null) {
            enctype = TibrvImplMsgUtil.getObjectType(fidata);
            if (enctype == 0)
                throw new TibrvException(
                                "Invalid field data", 34);
        }

        // field type defaults to the encoding type
        if (ftype == 0) 
            ftype = enctype;

        // all conditions must be satisfied at this point
        TibrvMsgField fld = new TibrvMsgField(name, fidata, ftype, id);
        // The id index is created when the first field with an id arrives. So whenever any field
        // has a nonzero id, _hashIDs is non-null.
        if (id != 0) {
            _buildHashIDs();
            // "if not added successfully" means there's already an item with this id
            if (!_addHashID(fld)) 
                throw new TibrvException(36);
        }
        // always build hash for names if these have been requested
        if (_hashNames != null) 
            _addHashName(fld);

        // all conditions are ok, add to the list of fields
        _fields.addElement(fld);
    }

    // this is an internal method that performs an update with the field
    // ftype 0 means the field type is auto-detected
    final void _updateField(String name, int id, Object data, short ftype, short enctype) throws TibrvException
    {
        // find (search by name and/or id)
        TibrvMsgField fld = _getField(name, id);

        if (fld == null) {
            if (id != 0 && name == null) {
                // id given without a name and not found
                throw new TibrvException(35);
            }
            // field doesn't exist, just add
            _addImpl(name, id, data, ftype, enctype);
            return;
        }

        // bail out now if data is incompatible with the field type:
        //   for non-builtin field types, derive enctype from the data if not given
        if (!isUserType(ftype) && enctype == 0) {
            enctype = TibrvImplMsgUtil.getObjectType(data);
            if (enctype == 0)
                throw new TibrvException(
                                "Invalid update data", 34);
        }

        short dbftyp = fld.type;
        // A field stored with DEFAULT type is compared using the type derived from its current
        // data.
        if (dbftyp == 0) {
            // for default field, assume that field type should match the type data can be converted to
            dbftyp = TibrvImplMsgUtil.getObjectType(fld.data);
        }
        if (dbftyp == 0) {
            throw new TibrvException(31);
        }
        
        // An explicit type must match the field exactly. Without one, the new data must only be
        // convertible to the field's type.
        if (ftype != 0) {
            // if user specifies update type, it must be the same type the field is
            if (ftype != dbftyp) {
                throw new TibrvException(31);
            }
        }
        else {
            // if ftype is not specified, i.e. auto-detection is enabled, check that data can be converted to field type
            if (!TibrvImplMsgUtil.canConvertType(enctype, dbftyp)) {
                throw new TibrvException(31);
            }
        }

        // user types need a registered encoder that accepts the data
        if (isUserType(ftype)) {
            if (_encoders == null)
                throw new TibrvException(31);
            TibrvImplMsgEnc me = (TibrvImplMsgEnc)_encoders.get(new Short (ftype));
            if (me == null)
                throw new TibrvException(31);
            try {
                if (!me.encoder.canEncode(ftype, data))
                    throw new TibrvException("Invalid update data", 34);
            }
            catch (Exception e) {
                throw new TibrvException(40, e);
            }
        }

        // all tests passed, can do the update
        fld.data = data;
    }



    //// Add field. add* means: if field with this name/id exists currently, a new one is added


    public synchronized void addField (TibrvMsgField fld) throws TibrvException { 
        checkNull(fld); _addImpl(fld.name, fld.id, fld.data, fld.type,  DEFAULT); 
    }
    public synchronized void add (String name, Object data) throws TibrvException { 
        _addImpl(name, 0, data, DEFAULT, DEFAULT); 
    }
    public synchronized void add (String name, Object data, short ftype) throws TibrvException { 
        _addImpl(name, 0, data, ftype,   DEFAULT); 
    }
    public synchronized void add (String name, Object data, short ftype, int id) throws TibrvException { 
        _addImpl(name, id, data, ftype,  DEFAULT); 
    }

    public synchronized void add (String name, boolean val) throws TibrvException { _addImpl(name, 0, new Boolean (val), BOOL, BOOL);
    }
    public synchronized void add (String name, byte val) throws TibrvException  {    _addImpl(name, 0, new Byte (val),  I8, I8);
    }
    public synchronized void add (String name, short val) throws TibrvException {    _addImpl(name, 0, new Short(val), I16, I16);
    }
    public synchronized void add (String name, int val) throws TibrvException { 	_addImpl(name, 0, new Integer(val), I32, I32);
    }
    public synchronized void add (String name, long val) throws TibrvException { 	_addImpl(name, 0, new Long(val), I64, I64);
    }
    public synchronized void add (String name, float val) throws TibrvException { _addImpl(name, 0, new Float(val), F32, F32);
    }
    public synchronized void add (String name, double val) throws TibrvException {  _addImpl(name, 0, new Double(val), F64, F64);
    }
    public synchronized void addU8 (String name, byte val) throws TibrvException {  _addImpl(name, 0, new Byte (val),  U8,  I8);
    }
    public synchronized void addU16 (String name, short val) throws TibrvException { _addImpl(name, 0, new Short(val),  U16, I16);
    }
    public synchronized void addU32 (String name, int val) throws TibrvException {  _addImpl(name, 0, new Integer(val), U32, I32);
    }
    public synchronized void addU64 (String name, long val) throws TibrvException {     _addImpl(name, 0, new Long(val),    U64, I64);
    }

    public synchronized void add (String name, boolean val, int id) throws TibrvException { _addImpl(name, id, new Boolean (val), BOOL, BOOL);
    }
    public synchronized void add (String name, byte val, int id) throws TibrvException  {    _addImpl(name, id, new Byte (val),  I8, I8);
    }
    public synchronized void add (String name, short val, int id) throws TibrvException {    _addImpl(name, id, new Short(val), I16, I16);
    }
    public synchronized void add (String name, int val, int id) throws TibrvException { 	_addImpl(name, id, new Integer(val), I32, I32);
    }
    public synchronized void add (String name, long val, int id) throws TibrvException { 	_addImpl(name, id, new Long(val),   I64, I64);
    }
    public synchronized void add (String name, float val, int id) throws TibrvException { _addImpl(name, id, new Float(val),  F32, F32);
    }
    public synchronized void add (String name, double val, int id) throws TibrvException {  _addImpl(name, id, new Double(val), F64, F64);
    }
    public synchronized void addU8 (String name, byte val, int id) throws TibrvException {  _addImpl(name, id, new Byte (val),  U8,  I8);
    }
    public synchronized void addU16 (String name, short val, int id) throws TibrvException { _addImpl(name, id, new Short(val),  U16, I16);
    }
    public synchronized void addU32 (String name, int val, int id) throws TibrvException {  _addImpl(name, id, new Integer(val), U32, I32);
    }
    public synchronized void addU64 (String name, long val, int id) throws TibrvException {     _addImpl(name, id, new Long(val),  U64, I64);
    }


    //// Update (set) field. The first field which is found is set to be value


    public synchronized void updateField (TibrvMsgField fld) throws TibrvException 
        { 
            checkNull(fld); 
            if (fld.data==null) throw new TibrvException("field data is null", 34);
            _updateImpl(fld.name, fld.id, fld.data, fld.type, DEFAULT); 
        }
    public synchronized void update (String name, Object data) throws TibrvException 
        { 
            checkNull(data); 
            _updateImpl(name, 0, data, DEFAULT, DEFAULT); 
        }
    public synchronized void update (String name, Object data, short ftype) throws TibrvException 
        { 
            checkNull(data); 
            _updateImpl(name, 0, data, ftype, DEFAULT); 
        }
    public synchronized void update (String name, Object data, short ftype, int id) throws TibrvException 
        { 
            checkNull(data); 
            _updateImpl(name, id, data, ftype, DEFAULT); 
        }

    public synchronized void update (String name, boolean val) throws TibrvException { _updateImpl(name, 0, new Boolean (val), DEFAULT, BOOL);
    }
    public synchronized void update (String name, byte val) throws TibrvException  {    _updateImpl(name, 0, new Byte (val), DEFAULT, I8);
    }
    public synchronized void update (String name, short val) throws TibrvException {    _updateImpl(name, 0, new Short(val), DEFAULT, I16);
    }
    public synchronized void update (String name, int val) throws TibrvException { 	_updateImpl(name, 0, new Integer(val), DEFAULT, I32);
    }
    public synchronized void update (String name, long val) throws TibrvException { 	_updateImpl(name, 0, new Long(val), DEFAULT, I64);
    }
    public synchronized void update (String name, float val) throws TibrvException { _updateImpl(name, 0, new Float(val), DEFAULT, F32);
    }
    public synchronized void update (String name, double val) throws TibrvException {  _updateImpl(name, 0, new Double(val), DEFAULT, F64);
    }
    public synchronized void updateU8 (String name, byte val) throws TibrvException {  _updateImpl(name, 0, new Byte (val), U8, I8);
    }
    public synchronized void updateU16 (String name, short val) throws TibrvException { _updateImpl(name, 0, new Short(val), U16, I16);
    }
    public synchronized void updateU32 (String name, int val) throws TibrvException {  _updateImpl(name, 0, new Integer(val), U32, I32);
    }
    public synchronized void updateU64 (String name, long val) throws TibrvException {   _updateImpl(name, 0, new Long(val), U64, I64);
    }

    public synchronized void update (String name, boolean val, int id) throws TibrvException { _updateImpl(name, id, new Boolean (val), DEFAULT, BOOL);
    }
    public synchronized void update (String name, byte val, int id) throws TibrvException  {    _updateImpl(name, id, new Byte (val), DEFAULT, I8);
    }
    public synchronized void update (String name, short val, int id) throws TibrvException {    _updateImpl(name, id, new Short(val), DEFAULT, I16);
    }
    public synchronized void update (String name, int val, int id) throws TibrvException { 	_updateImpl(name, id, new Integer(val), DEFAULT, I32);
    }
    public synchronized void update (String name, long val, int id) throws TibrvException { 	_updateImpl(name, id, new Long(val), DEFAULT, I64);
    }
    public synchronized void update (String name, float val, int id) throws TibrvException { _updateImpl(name, id, new Float(val), DEFAULT, F32);
    }
    public synchronized void update (String name, double val, int id) throws TibrvException {  _updateImpl(name, id, new Double(val), DEFAULT, F64);
    }
    public synchronized void updateU8 (String name, byte val, int id) throws TibrvException {  _updateImpl(name, id, new Byte (val), U8, I8);
    }
    public synchronized void updateU16 (String name, short val, int id) throws TibrvException { _updateImpl(name, id, new Short(val), U16, I16);
    }
    public synchronized void updateU32 (String name, int val, int id) throws TibrvException {  _updateImpl(name, id, new Integer(val), U32, I32);
    }
    public synchronized void updateU64 (String name, long val, int id) throws TibrvException {   _updateImpl(name, id, new Long(val), U64, I64);
    }


    


    // ****************************************************************************************
    // section: private methods
    // ****************************************************************************************

    ////  Get* methods


    private final boolean _getAsBool(boolean conv, String name, int id) throws TibrvException
    {
        TibrvMsgField fld = _getField(name, id);
        if (fld == null)
            throw new TibrvException(35);

        Object fdata = fld.data;
        short ftype = fld.type;
        if (ftype == DEFAULT)
            ftype = TibrvImplMsgUtil.getObjectType(fdata);

        if (!(ftype==BOOL || ftype==I8 || ftype==U8
              || ftype==I16 || ftype==U16 || ftype==I32 || ftype==U32
              || ftype==I64 || ftype==U64))
            throw new TibrvException(38);

        // With conversion, a number counts as false only when its int value is 0.
        if (conv || ftype==BOOL) {
            if (fdata instanceof Boolean)
                return ((Boolean)fdata).booleanValue();
            if (fdata instanceof Number) {
                if (((Number)fdata).intValue() == 0) return false;
                return true;
            }
        }

        throw new TibrvException(38);
    }

    private final byte _getAsByte(boolean conv, String name, int id) throws TibrvException
    {
        TibrvMsgField fld = _getField(name, id);
        if (fld == null)
            throw new TibrvException(35);

        Object fdata = fld.data;
        short ftype = fld.type;
        if (ftype == DEFAULT)
            ftype = TibrvImplMsgUtil.getObjectType(fdata);

        if (!(ftype==BOOL || ftype==I8 || ftype==U8
              || ftype==I16 || ftype==U16 || ftype==I32 || ftype==U32
              || ftype==I64 || ftype==U64 || ftype==F32 || ftype==F64))
            throw new TibrvException(38);

        // With conversion, wider numbers are truncated by byteValue, so 300 comes back as 44.
        if (conv || ftype==I8) {
            if (fdata instanceof Boolean)
                return ((Boolean)fdata).booleanValue()? (byte)1 : 0;
            if (fdata instanceof Number)
                return ((Number)fdata).byteValue();
        }

        throw new TibrvException(38);
    }

    private final short _getAsShort(boolean conv, String name, int id) throws TibrvException
    {
        TibrvMsgField fld = _getField(name, id);
        if (fld == null)
            throw new TibrvException(35);

        Object fdata = fld.data;
        short ftype = fld.type;
        if (ftype == DEFAULT)
            ftype = TibrvImplMsgUtil.getObjectType(fdata);

        if (!(ftype==BOOL || ftype==IPPORT16 
              ||  ftype==I8 || ftype==U8
              || ftype==I16 || ftype==U16 || ftype==I32 || ftype==U32
              || ftype==I64 || ftype==U64 || ftype==F32 || ftype==F64))
            throw new TibrvException(38);

        if (conv || ftype==I16) {
            if (fdata instanceof Boolean)
                return ((Boolean)fdata).booleanValue()? (short)1 : 0;
            // A port is returned through its int value cast to short, so ports above 32767 come
            // back negative.
            if (fdata instanceof TibrvIPPort)
                return (short)(((TibrvIPPort)fdata).getPort());
            if (fdata instanceof Number)
                return ((Number)fdata).shortValue();
        }
            
        throw new TibrvException(38);
    }

    private final int _getAsInt(boolean conv, String name, int id) throws TibrvException
    {
        TibrvMsgField fld = _getField(name, id);
        if (fld == null)
            throw new TibrvException(35);

        Object fdata = fld.data;
        short ftype = fld.type;
        if (ftype == DEFAULT)
            ftype = TibrvImplMsgUtil.getObjectType(fdata);

        if (!(ftype==BOOL || ftype==IPPORT16 || ftype==IPADDR32
              ||  ftype==I8 || ftype==U8 || ftype==I16 || ftype==U16
              || ftype==I32 || ftype==U32 || ftype==I64 || ftype==U64 
              || ftype==F32 || ftype==F64))
            throw new TibrvException(38);

        // Without conversion only an I32 field is accepted. A U32 field read with conversion is
        // truncated: 4000000000 comes back as -294967296.
        if (conv || ftype==I32) {
            if (fdata instanceof Boolean)
                return ((Boolean)fdata).booleanValue()? (int)1 : 0;
            if (fdata instanceof TibrvIPPort)
                return (int)(((TibrvIPPort)fdata).getPort());
            if (fdata instanceof TibrvIPAddr)
                return (int)(((TibrvIPAddr)fdata).getAddr());
            if (fdata instanceof Number)
                return ((Number)fdata).intValue();
        }

        throw new TibrvException(38);
    }

    private final long _getAsLong(boolean conv, String name, int id) throws TibrvException
    {
        TibrvMsgField fld = _getField(name, id);
        if (fld == null)
            throw new TibrvException(35);

        Object fdata = fld.data;
        short ftype = fld.type;
        if (ftype == DEFAULT)
            ftype = TibrvImplMsgUtil.getObjectType(fdata);

        if (!(ftype==BOOL || ftype==IPPORT16 || ftype==IPADDR32
              ||  ftype==I8 || ftype==U8 || ftype==I16 || ftype==U16
              || ftype==I32 || ftype==U32 || ftype==I64 || ftype==U64 
              || ftype==F32 || ftype==F64))
            throw new TibrvException(38);

        if (conv || ftype==I64) {
            if (fdata instanceof Boolean)
                return ((Boolean)fdata).booleanValue()? (long)1 : 0;
            if (fdata instanceof TibrvIPPort)
                return (long)(((TibrvIPPort)fdata).getPort());
            if (fdata instanceof TibrvIPAddr)
                return (long)(((TibrvIPAddr)fdata).getAddr());
            if (fdata instanceof Number)
                return ((Number)fdata).longValue();
        }

        throw new TibrvException(38);
    }

    private final float _getAsFloat(boolean conv, String name, int id) throws TibrvException
    {
        TibrvMsgField fld = _getField(name, id);
        if (fld == null)
            throw new TibrvException(35);

        Object fdata = fld.data;
        short ftype = fld.type;
        if (ftype == DEFAULT)
            ftype = TibrvImplMsgUtil.getObjectType(fdata);

        if (!(ftype==BOOL 
              ||  ftype==I8 || ftype==U8 || ftype==I16 || ftype==U16
              || ftype==I32 || ftype==U32 || ftype==I64 || ftype==U64 
              || ftype==F32 || ftype==F64))
            throw new TibrvException(38);

        if (conv || ftype==F32) {
            if (fdata instanceof Boolean)
                return ((Boolean)fdata).booleanValue()? (float)1 : 0;
            if (fdata instanceof Number)
                return ((Number)fdata).floatValue();
        }

        throw new TibrvException(38);
    }

    private final double _getAsDouble(boolean conv, String name, int id) throws TibrvException
    {
        TibrvMsgField fld = _getField(name, id);
        if (fld == null)
            throw new TibrvException(35);

        Object fdata = fld.data;
        short ftype = fld.type;
        if (ftype == DEFAULT)
            ftype = TibrvImplMsgUtil.getObjectType(fdata);

        if (!(ftype==BOOL 
              ||  ftype==I8 || ftype==U8 || ftype==I16 || ftype==U16
              || ftype==I32 || ftype==U32 || ftype==I64 || ftype==U64 
              || ftype==F32 || ftype==F64))
            throw new TibrvException(38);

        if (conv || ftype==F64) {
            if (fdata instanceof Boolean)
                return ((Boolean)fdata).booleanValue()? (double)1 : 0;
            if (fdata instanceof Number)
                return ((Number)fdata).doubleValue();
        }

        throw new TibrvException(38);
    }





    ////  Guts of update


    // checks msg, valid name, id, and data
    // for the builtin subtype constants, data obj types are: ftype OPAQUE <-> byte[], type STRING <-> String, etc.
    // ftype is the requested field type, enctype is the type of the data object:
    // ftype specifies the field type when adding and is followed by setting data of the same type
    //   example: ftype=U8 will work only if data is of type Byte (or if to be auto-converted, Integer may be used)
    // for encoding purpose, even declared as U8, the data is stored locally as signed byte value (an object of class Byte)
    //   example: ftype=U8, data=Byte(-1) would have wireformat == 255, java-value == -1
    private final void _addImpl(String name, int id, Object data, short ftype, short enctype) throws TibrvException
    {
        if (data==null)
            throw new IllegalArgumentException("Field data is null");
        if (id<0 || id>0xFFFF)
            throw new IllegalArgumentException("Field id is out of range");
        if (name!=null && name.length()>252)
            throw new TibrvException("Field name is too long", 30);
            
        check(); // check message here so to see exceptions early

        // conversion of the field type is user-based
        _addField(name, id, data, ftype, checkConvert(data, ftype, enctype));
    }

    // checks msg, valid name, id, and data
    // if field is found, it's set; if not, then it is added
    private final void _updateImpl(String name, int id, Object data, short ftype, short enctype) throws TibrvException
    {
        if (data==null)
            throw new IllegalArgumentException("Field data is null");
        if (id<0 || id>0xFFFF)
            throw new IllegalArgumentException("Field id is out of range");
        if (name!=null && name.length()>252)
            throw new TibrvException("Field name is too long", 30);
            
        check(); // check message here so to see exceptions early

        // conversion of the field type is user-based
        _updateField(name, id, data, ftype, enctype);
    }

    /**
     * Hashtable cannot hold null keys, so fields without a name are indexed under _nullNameKey.
     */
    private final TibrvMsgField _getField(String name) throws TibrvException {
        check();
        if (_fields == null || _fields.size()==0) return null;
        Object key = _nameKey(name);
        if (_hashNames==null) _buildHashNames();
        Object o = _hashNames.get(key);
        if (o==null) return null;
        TibrvMsgField fld;
        if (o instanceof TibrvMsgField) fld = (TibrvMsgField)o;
        else if (o instanceof Vector) {
            Vector v = (Vector)o;
            if (v.size()<2) throw new InternalError("<2 fields in _getField");
            fld = (TibrvMsgField)v.elementAt(0);
        }
        else throw new InternalError("invalid object in _fields");

        if ((fld!=null) && (fld.data==null)) throw new TibrvException("Decoder failed for "+fld.toString(), 41);
        return fld;
    }

    /**
     * Looks up by id first, then falls back to the first field with the name. If the name match
     * carries a different nonzero id, that is an error. A name match with id 0 is returned even
     * when an id was asked for.
     */
    private final TibrvMsgField _getField(String name, int id) throws TibrvException {
        check();
        if (_fields == null || _fields.size()==0) return null;

        Object key = null;
        if (id>0) {
            // If _hashIDs is still null, no field has an id, so the id cannot match.
            if (_hashIDs!=null) {
                Object o = _hashIDs.get(new Integer (id));
                if (o!=null) {
                    TibrvMsgField fld = (TibrvMsgField)o;
                    if (fld.data==null)
                        throw new TibrvException("Decoder failed for "+fld.toString(), 41);
                    return fld;
                }
            }
            if (name==null) return null; // id is given but not found, name==null can't match anything else
        }

        key = _nameKey(name);
        if (_hashNames==null) _buildHashNames();
        Object o = _hashNames.get(key);
        if (o==null) return null;
        TibrvMsgField fld;
        if (o instanceof TibrvMsgField) fld = (TibrvMsgField)o;
        else if (o instanceof Vector) {
            Vector v = (Vector)o;
            if (v.size()<2) throw new InternalError("<2 fields in _getField");
            fld = (TibrvMsgField)v.elementAt(0);
        }
        else throw new InternalError("invalid object in _fields");

        if (fld!=null) {
            if (fld.data==null)
                throw new TibrvException("Decoder failed for "+fld.toString(), 41);
            if (fld.id>0 && id>0) {
                if (fld.id!=id) throw new TibrvException(37);
            }
        }
        return fld;
    }

    private final void _buildHashNames() {
        if (_fields == null) _fields = new Vector();
        if (_hashNames != null) {
            return;
        }
        _hashNames = new Hashtable();
        for (int i=0;i<_fields.size();i++) {
            TibrvMsgField fld = (TibrvMsgField)_fields.elementAt(i);
            _addHashName(fld);
        }
    }

    /**
     * Each name maps to a single field, or to a Vector of two or more fields in insertion order
     * once the name repeats. Callers rely on the Vector never having fewer than two entries.
     */
    private final void _addHashName(TibrvMsgField fld) {
        Object key = _nameKey(fld.name);
        Object o = _hashNames.get(key);
        if (o==null) {
            _hashNames.put(key, fld);
        }
        else if (o instanceof TibrvMsgField) {
            TibrvMsgField tmp = (TibrvMsgField)o;
            Vector v = new Vector ();
            v.addElement(tmp);
            v.addElement(fld);
            _hashNames.put(key, v);
        }
        else if (o instanceof Vector) {
            Vector v = (Vector)o;
            v.addElement(fld);
        }
        else throw new InternalError("Error 200");
    }

    private final void _buildHashIDs() {
        if (_fields == null) _fields = new Vector();
        if (_hashIDs != null) {
            return;
        }
        _hashIDs = new Hashtable();
        for (int i=0;i<_fields.size();i++) {
            TibrvMsgField fld = (TibrvMsgField)_fields.elementAt(i);
            // Ids are unique in _fields because _addField rejects duplicates, so a repeat here
            // means the index and the list disagree.
            if (!_addHashID(fld))
                throw new InternalError("Repeating field id in buildHashIDs");
        }
    }
    private final boolean _addHashID(TibrvMsgField fld) {
        // Fields with id 0 have no id and are never indexed.
        if (fld.id == 0) return true;
        Integer fldid = new Integer (fld.id);
        if (_hashIDs.containsKey(fldid)) return false;
        _hashIDs.put(fldid, fld);
        return true;
    }

    private final TibrvMsgField _getByIndex(int idx) throws TibrvException {
        check();
        if (_fields == null) return null;
        if (idx<0 || idx >= _fields.size()) return null;
        return (TibrvMsgField)_fields.elementAt(idx);
    }

    private final TibrvMsgField _getInstance(String name, int instance) throws TibrvException {
        check();
        if (_fields == null || _fields.size()==0) return null;
        _buildHashNames();
        Object key = _nameKey(name);
        Object o = _hashNames.get(key);
        if (o==null) return null;
        TibrvMsgField fld = null;
        // With a single field under the name, only instance 1 matches. An instance past the end
        // gives null.
        instance--; // convert the one-based instance to a zero-based index
        if (o instanceof TibrvMsgField) {
            if (instance == 0)
                fld = (TibrvMsgField)o;
        }
        else {
            Vector v = (Vector)o;
            if (v.size()<2) throw new InternalError("Error 203");
            if (instance >= 0 && instance < v.size())
                fld = (TibrvMsgField)v.elementAt(instance);
        }
        return fld;
    }

    private boolean _removeImpl(String name, int id) throws TibrvException 
    {
        TibrvMsgField fld = _getField(name, id);
        if (fld==null) return false;
        _remove(fld);
        return true;
    }

    private boolean _removeInstance(String name, int instance) 
    {
        try {
            TibrvMsgField fld = _getInstance(name, instance);
            if (fld==null) return false;
            _remove(fld);
            return true;
        }
        catch (TibrvException e) {
            return false;
        }
    }

    private void _remove(TibrvMsgField fld) 
    {
        if (_fields == null) return;

        if (fld.id!=0 && _hashIDs!=null) {
            Object idkey = new Integer (fld.id);
            _hashIDs.remove(idkey);
        }
        if (_hashNames!=null) {
            Object key = _nameKey(fld.name);
            Object val = _hashNames.get(key);
            if (val!=null) {
                if (val instanceof TibrvMsgField) {
                    _hashNames.remove(key);
                }
                else if (val instanceof Vector) {
                    Vector v = (Vector)val;
                    if (v.size()<2) throw new InternalError("fields vector");
                    v.removeElement(fld);
                    // When a repeated name drops to one field, its entry goes back to the
                    // single-field form, keeping the two-or-more rule for Vectors.
                    if (v.size()==1) _hashNames.put(key, v.firstElement());
                }
                else throw new InternalError("wrong object in hashNames");
            }
        }
        _fields.removeElement(fld);
    }

    private final Object _nameKey(String name) {
        if (name!=null) return name;
        return _nullNameKey;
    }




    ////  Protected


    private void cacheBytes(byte[] buf, int offset, int len) throws TibrvException
    {
        // check overall length and the message type
        TibrvImplMsgBuffer reader = new TibrvImplMsgBuffer(buf, offset, len);
        try {
            int blen = reader.readInt();
            int mcode = reader.readInt();
            if (blen > len) {
                throw new TibrvException("Invalid buffer length", 42);
            }
            if (mcode != 0x9955EEAA) {
                throw new TibrvException("Invalid message header", 42);
            }
        }
        catch (Exception e) {
            throw new TibrvException("Corrupted message buffer", 42);
        }

        // A whole array passed from offset zero is kept by reference, not copied, so the caller
        // must not change it afterwards. A slice is always copied into an array of exactly len
        // bytes.
        if (buf.length == len && offset == 0) {
            _wireBuffer = buf;
        }
        else {
            _wireBuffer = new byte[len];
            System.arraycopy(buf, offset, _wireBuffer, 0, len);
        }
    }

    /**
     * Parses the cached wire bytes into fields the first time they are needed. While _wireBuffer
     * is non-null the message has no parsed fields, so every read or change must call this first.
     * A buffer that cacheBytes accepted can still fail here, because only its header was checked.
     */
    private final void check() throws TibrvException
    {
        byte[] buf = null;
        try {
            if (_wireBuffer == null) 
                return;

            // The buffer is detached before parsing because readFromBytes adds fields through
            // _addField, which calls check() again. Without this, that inner call would see the
            // buffer still cached and start parsing again without end.
            buf = _wireBuffer; // save
            _wireBuffer = null;
            readFromBytes(buf, 0, buf.length);
        }
        catch (Exception e) {
            // On failure the partial field list is dropped and the original bytes are put back.
            // Every later access then retries the parse and fails the same way, and never sees a
            // half-filled message.
            clear(); // dispose fields, if they were allocated
            _wireBuffer = buf; // restore
            throw new TibrvException("Corrupted message buffer", 42, e);
        }
    }

    private synchronized void clear() {
        _fields = null;
        _wireBuffer = null;
        _hashNames = null;
        _hashIDs = null;
    }

    // checks error preconditions, returns converted type; throws Exception on error
    // for the "internal" types, how data argument relates to type argument please see in _addImpl
    private static final short checkConvert(Object data, short ftype, short enctype) throws TibrvException {

        if (isUserType(ftype)) { // must have registered handler for this type
            boolean cbcanenc = false;
            boolean canenc = false;
            if (_encoders != null) {
                TibrvImplMsgEnc me = (TibrvImplMsgEnc)_encoders.get(new Short (ftype));
                if (me != null && me.encoder != null) {
                    cbcanenc = true;
                	try { canenc = me.encoder.canEncode(ftype, data); }
                	catch (Exception e) { throw new TibrvException(40, e); }
                }
            }
            if (!cbcanenc) throw new TibrvException("Encoder does not exist for type=" + (ftype & 0xFF), 
                                                    31);
            if (!canenc) throw new TibrvException("Can not encode data for field type=" + (ftype & 0xFF), 
                                                  34);
            // user types keep the requested type
            return ftype;
        } else {
            if (!TibrvImplMsgUtil.isValidType(ftype))
                throw new TibrvException(31);
            if (enctype == 0) {
                // if enctype==0, derive encoding type from the data field object
                enctype = TibrvImplMsgUtil.getObjectType(data);
                if (enctype == 0) throw new TibrvException("Invalid type of data object", 
                                                           34);
            }
            // if ftype != 0, check that data can be converted to it
            if (ftype != 0 && !TibrvImplMsgUtil.canConvertType(enctype, ftype))
                throw new TibrvException(38);
        }
        // return enctype = decoding type
        return enctype;
    }

    private final void checkNull(Object data) {
        if (data==null) throw new IllegalArgumentException("Null parameter");
    }

    private final void checkId(int id) {
        if (id<0 || id>0xFFFF) throw new IllegalArgumentException("Field id is out of range");
    }


    //// Packing to a binary format


    // buffer format:
    //    bytes[0..3] - buffer length
    //    bytes[4..7] - magic code: 0x 99 55 EE AA
    //    bytes[8..] - fields
    private void readFromBytes(byte[] buf, int offset, int len) throws TibrvException
    {
        try {
            if (_fields == null)
                _fields = new Vector ();
            readFromBytesImpl(buf, offset, len);
        }
        catch (Exception e) {
            throw new TibrvException("Can not recover message from bytes", 42, e );
        }
    }

    private void readFromBytesImpl(byte[] buf, int offset, int len) throws EOFException, TibrvException
    {
        clear();
        TibrvImplMsgBuffer reader = new TibrvImplMsgBuffer(buf, offset, len);
        int blen = reader.readInt();
        int mcode = reader.readInt();
        if (blen > buf.length) {
            throw new TibrvException("Invalid buffer length", 42);
        }
        if (mcode != 0x9955EEAA) {
            throw new TibrvException("Invalid message header", 42);
        }
        readFields(reader, offset+blen);
    }

    /**
     * One TibrvMsgField is reused for every field read. This works only because _addField builds a
     * new field object from the values passed to it.
     */
    private void readFields(TibrvImplMsgBuffer reader, int endpos) throws TibrvException, EOFException
    {
        TibrvMsgField field = new TibrvMsgField();
        while (reader.offset < endpos) {
            if (!readField(reader, field)) {
                // reached end of buffer prematurely
                return;
            }
            // read field -> add it to this message (allow internal types)
            _addField(field.name, field.id, field.data, field.type, field.type);
        }
    }

    // a field format:
    //   bytes[0] - length of name field (zero-terminated name plus 2 bytes of id, if present), zero if no name
    //   [bytes 1..] - name, zero-terminated
    //   [2 bytes] - id, present if the length is greater than 2 and the name's terminating zero
    //      is followed by exactly 2 bytes
    //   data follows
    // field.data == null means the data could not be decoded (for example, no decoder for a user type)
    private boolean readField(TibrvImplMsgBuffer rd, TibrvMsgField fld) throws TibrvException, EOFException
    {
        if (rd.offset >= rd.buflen) {
            return false;
        }

        fld.data = null;
        fld.id = 0;
        fld.name = null;
        fld.type = DEFAULT;

        int flen = rd.readUnsignedByte(); // the length of name field (zero if no name)

        if (flen > 0) {
            // there is name or/and id
            if (flen > 2) {
                // With an id, the field bytes are the name, its terminating zero and two id bytes,
                // so the zero sits three bytes before the end. For name "ab" with id 5, flen is 5,
                // the bytes are 'a' 'b' 0 0x00 0x05, and index 2 is zero. For "abc" with no id,
                // flen is 4 and index 1 is 'b'.
                if (rd.bytes[rd.offset + flen - 3] == 0) {
                    // there is id
                    fld.name = rd.readString(flen-2, _encoding); // name without the id bytes
                    fld.id = rd.readShort() & 0xFFFF; // 2 more bytes for id
                }
                else {
                    fld.name = rd.readString(flen, _encoding);
                }
            }
            else {
                fld.name = rd.readString(flen, _encoding);
            }
        }
        readData(rd, fld);
        return true;
    }

    private void writeFields(TibrvImplMsgBuffer wr) throws TibrvException
    {
        if (_fields!=null) {
            int sz = _fields.size();
            for (int i = 0; i<sz; i++) {
                TibrvMsgField fld = (TibrvMsgField)_fields.elementAt(i);
                writeFieldImpl(wr, fld);
            }
        }
    }

    private void writeFieldImpl(TibrvImplMsgBuffer wr, TibrvMsgField fld) throws TibrvException
    {
        // A field with null data, left by a failed or missing decoder, cannot be written.
        if (fld.data==null)
            throw new TibrvException("Field data is null in field "+fld.toString(), 34);
        short dt;
        if (isUserType(fld.type)) {
            dt = fld.type;
        }
        else {
            // For built-in types the wire encoding is chosen from the Java class of the stored
            // object. The declared field type is only the conversion target.
            dt = TibrvImplMsgUtil.getObjectType(fld.data);
            if (dt == 0) throw new TibrvException(34);
        }

        // reserve name field length byte
        int flen = 0;
        int flenorig = 0;
        int fid = 0;

        if (fld.id > 0) fid = 2;

        // zero saved length: it may remain zero
        int flenofs = wr.getOffset();
        wr.writeByte(flenorig);
        // write field name, if any
        if (fld.name!=null) {
            byte[] nmbuf = wr.writeString(fld.name, _encoding, false);
            if (nmbuf == null) {
                flen = fld.name.length() + 1; // optimized path: name already written
            }
            else {
                flen = nmbuf.length + 1; // slow path: write the converted bytes
                wr.write(nmbuf);
                wr.writeByte(0);
            }
        }

        // The name plus its terminating zero is limited to 252 bytes, so that adding the 2 id
        // bytes still fits the single unsigned length byte (at most 254).
        if (flen > 252) {
            throw new TibrvException(30);
        }

        // The length byte was written as a zero placeholder before the name. Once the name's byte
        // length is known, the code jumps back, patches that byte with the name length plus 2 when
        // an id is present, and returns to the end. For "price" with id 7 the byte becomes 8.
        wr.mark();
        wr.setOffset(flenofs);
        flen += fid;
        wr.writeByte((byte)flen);
        wr.resetmark();

        if (fld.id > 0) {
            wr.writeShort(fld.id);
        }

        // SUBJECT field goes as message string
        if (fld.type == SUBJECT) {
            wr.writeByte((byte)(fld.type));
            writeSubject(wr, (String)fld.data, _encoding);
            return;
        }

        // if Field type is not set, set it to derived data type
        short fvt = fld.type;
        if (fvt == DEFAULT) fvt = dt;

        // when we are here, the datatype is set
        if (!writeData(wr, fld, dt, fvt)) {
            throw new TibrvException(38);
        }

    }

    private boolean writeData(TibrvImplMsgBuffer wr, TibrvMsgField fld, 
                              short dataType, short reqType) 
        throws TibrvException
    {
        Object fldata = fld.data;

        // length and value markers
        wr.writeByte((byte)TibrvImplMsgUtil.type6to5(reqType));
        if (isUserType(reqType)) {
            if (_encoders == null) return false;
            TibrvImplMsgEnc me = (TibrvImplMsgEnc)_encoders.get(new Short (reqType));
            byte[] dbuf = null;
            if (me != null && me.encoder != null) {
                try { dbuf = me.encoder.encode(reqType, fldata); }
                catch (Exception e) { throw new TibrvException(40, e); }
            }
            if (dbuf == null) throw new TibrvException("Encoder not found or failed for field: name=" + fld.name
                                                       + " id=" + fld.id + "type=" + (reqType & 0xFF), 
                                                       40);
            // write user data length, data
            writeVarSize(wr, dbuf.length);
               if (dbuf.length > 0)
                wr.write(dbuf); 
            return true;
        }
        else {
            // write field data as array of bytes
            int sz = TibrvImplMsgUtil.getTypeSize(reqType);
            switch (dataType) {
                case MSG: 
                    switch (reqType) {
                        case MSG: 
                            writeMsg(wr, (TibrvMsg)fldata); 
                            return true;
                        default:
                            return false;
                    }
                    
                case DATETIME: 
                    switch (reqType) {
                        case DATETIME: 
                            writeDate(wr, (Date)fldata); 
                            return true;
                        default:
                            return false;
                    }
                    
                case OPAQUE: {
                    short elt = TibrvImplMsgUtil.getElementType(reqType);
                    if (elt == 0) return false;
                    byte[] buf = (byte[])fldata;
                    // write the whole array length
                    writeVarSize(wr, sz * buf.length);
                    // When the declared element is wider than a byte, each byte is converted and
                    // written one by one. For a byte[] of 5 declared as I16ARRAY that means 10
                    // bytes.
                    if (sz != 1) {
                        for (int i = 0; i < buf.length; i++) {
                            if (!writeByte(wr, buf[i], elt)) return false;
                        }
                    } else {
                        wr.write(buf); 
                    }
                    return true;
                }
                    
                case STRING: 
                    switch (reqType) {
                        case STRING: 
                            writeString(wr, (String)fldata, _encoding); 
                            return true;
                        default:
                            return false;
                    }
                    
                case BOOL:   
                    writeVarSize(wr, sz);
                    return writeBool(wr, ((Boolean)fldata).booleanValue(), reqType);
                    
                case I8: 
                    writeVarSize(wr, sz);
                    return writeByte(wr, ((Byte)fldata).byteValue(), reqType);
                    
                case I16: 
                    writeVarSize(wr, sz);
                    return writeShort(wr, ((Short)fldata).shortValue(), reqType);
                    
                case I32: 
                    writeVarSize(wr, sz);
                    return writeInt(wr, ((Integer)fldata).intValue(), reqType);
                    
                case I64: 
                    writeVarSize(wr, sz);
                    return writeLong(wr, ((Long)fldata).longValue(), reqType);
                    
                case F32: 
                    writeVarSize(wr, sz);
                    return writeFloat(wr, ((Float)fldata).floatValue(), reqType);
                    
                case F64: 
                    writeVarSize(wr, sz);
                    return writeDouble(wr, ((Double)fldata).doubleValue(), reqType);
                    
                case IPPORT16: {
                    int port = ((TibrvIPPort)fldata).getPort();
                    short port16 = (short) (port & 0xFFFF);
                    // write data length
                    writeVarSize(wr, sz);
                    switch (reqType) {
                        case IPPORT16: 
                        case I16: 
                        case U16: 
                            wr.writeShort(port16);
                            break;
                        case I32: 
                        case U32: 
                            wr.writeInt(port);
                            break;
                        case I64: 
                        case U64: 
                            wr.writeLong((long)port);
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
                    
                case IPADDR32: {
                    // create TibrvIPAddr in case of InetAddress
                    if (fldata instanceof InetAddress)
                        fldata = new TibrvIPAddr(((InetAddress)fldata).getAddress());
                    final int addr = ((TibrvIPAddr)fldata).getAddr();
                    // Widening to 64 bits zero-extends the address, so 0x80000001 is written as
                    // 2147483649 rather than as a negative number.
                    final long laddr = addr & 0xFFFFFFFFL;
                    // fill buffer
                    writeVarSize(wr, sz);
                    switch (reqType) {
                        case IPADDR32: 
                        case I32: 
                        case U32: 
                            wr.writeInt(addr);
                            break;
                        case I64: 
                        case U64: 
                            wr.writeLong(laddr);
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
                    
                case XML: 
                    switch (reqType) {
                        case XML: 
                            writeXml(wr, (TibrvXml)fldata); 
                            return true;
                        default:
                            return false;
                    }
                    
                case ENCRYPTED: 
                    switch (reqType) {
                        case ENCRYPTED: 
                            writeEncrypted(wr, (TibrvEncrypted)fldata); 
                            return true;
                        default:
                            return false;
                    }
                    
                case I16ARRAY: {
                    short elt = TibrvImplMsgUtil.getElementType(reqType);
                    if (elt == 0) return false;
                    short[] buf = (short[])fldata;
                    // write the whole array length
                    writeVarSize(wr, sz * buf.length);
                    for (int i = 0; i < buf.length; i++) {
                        if (!writeShort(wr, buf[i], elt)) return false;
                    }
                    return true;
                }
                    
                case I32ARRAY: {
                    short elt = TibrvImplMsgUtil.getElementType(reqType);
                    if (elt == 0) return false;
                    int[] buf = (int[])fldata;
                    // write the whole array length
                    writeVarSize(wr, sz * buf.length);
                    for (int i = 0; i < buf.length; i++) {
                        if (!writeInt(wr, buf[i], elt)) return false;
                    }
                    return true;
                }
                    
                case I64ARRAY: {
                    short elt = TibrvImplMsgUtil.getElementType(reqType);
                    if (elt == 0) return false;
                    long[] buf = (long[])fldata;
                    // write the whole array length
                    writeVarSize(wr, sz * buf.length);
                    for (int i = 0; i < buf.length; i++) {
                        if (!writeLong(wr, buf[i], elt)) return false;
                    }
                    return true;
                }
                    
                case F32ARRAY: {
                    short elt = TibrvImplMsgUtil.getElementType(reqType);
                    if (elt == 0) return false;
                    float[] buf = (float[])fldata;
                    // write the whole array length
                    writeVarSize(wr, sz * buf.length);
                    for (int i = 0; i < buf.length; i++) {
                        if (!writeFloat(wr, buf[i], elt)) return false;
                    }
                    return true;
                }
                    
                case F64ARRAY: {
                    short elt = TibrvImplMsgUtil.getElementType(reqType);
                    if (elt == 0) return false;
                    double[] buf = (double[])fldata;
                    // write the whole array length
                    writeVarSize(wr, sz * buf.length);
                    for (int i = 0; i < buf.length; i++) {
                        if (!writeDouble(wr, buf[i], elt)) return false;
                    }
                    return true;
                }
                    
                default:
                    return false;
            }
        }

    }

    private void readData(TibrvImplMsgBuffer rd, TibrvMsgField fld) 
        throws TibrvException, EOFException
    {
        short dt;

        dt = (short)(rd.readUnsignedByte());
        fld.type = dt;
        fld.data = null;

        // A user type with no registered decoder is skipped over. The field keeps a null data
        // value, so later lookups of it throw "Decoder failed" and writeFieldImpl refuses to write
        // it.
        if (isUserType(dt)) {
            int sz = readVarSize(rd);
            checkAvailable(rd, sz);
            if (_encoders != null) {
                TibrvImplMsgEnc me = (TibrvImplMsgEnc)_encoders.get(new Short(dt));
                if (me != null && me.decoder != null) {
                    byte[] buf = new byte[sz];
                    rd.readFully(buf);
                    try { fld.data = me.decoder.decode(dt, buf); }
                    catch (Exception e) { throw new TibrvException(41, e); }
                    return;
                }
            }
            // no encoder or decoder, just skip over the data
            rd.skip(sz);
            return;
        }

        switch (dt) {
            case MSG: fld.data = readMsg(rd);           break;
            // Generic wire types carry only a size. type5to6 turns the generic type plus size into
            // the concrete field type that is stored and decoded.
            case IPDATA: 
                {
                    // sz is not used by readIPData, the type itself is enough to make size what it should be
                    int sz = readVarSize(rd);
                    fld.type = TibrvImplMsgUtil.type5to6(dt, sz);
                    fld.data = readIPData(rd, fld.type, sz);
                    break; 
                }
            case DATETIME: fld.data = readDate(rd);     break;
            case STRING: {
                int sz = readVarSize(rd);
                checkAvailable(rd, sz);
                fld.data = rd.readString(sz, _encoding);
                break; 
            }
            case SUBJECT: {
                fld.data = readSubject(rd, _encoding);
                break;
            }
            case BOOL: fld.data = readBool(rd);         break;
            case INT: 
            case UINT: 
            case REAL: 
                {
                    int sz = readVarSize(rd);
                    fld.type = TibrvImplMsgUtil.type5to6(dt, sz);
                    fld.data = readNumber(rd, fld.type, sz);
                    break;
                }
            case I8:
            case U8:
            case I16:
            case U16: 
            case I32:
            case U32:
            case I64:
            case U64:
            case F32:
            case F64:
                {
                    // sz is not used by readNumber, the type itself is enough to make size what it should be
                    int sz = readVarSize(rd);
                    fld.data = readNumber(rd, dt, sz);
                    break;
                }
            case IPPORT16: 
            case IPADDR32:
                {
                    int sz = readVarSize(rd);
                    fld.data = readIPData(rd, fld.type, sz);
                    break;
                }
            case OPAQUE:
            case I8ARRAY:
            case U8ARRAY:
            case I16ARRAY:
            case U16ARRAY:
            case I32ARRAY:
            case U32ARRAY:
            case I64ARRAY:
            case U64ARRAY:
            case F32ARRAY:
            case F64ARRAY:
                fld.data = readArray(rd, dt);
                break;
            case ENCRYPTED: fld.data = readEncrypted(rd);  break;
            case XML:    fld.data = readXml(rd);           break;
            // Unknown types are skipped by their size, leaving the field with null data, like an
            // undecodable user type.
            default: rd.skip(readVarSize(rd)); return; // skip fields of unknown type
        }
    }

    // read/write variable-length size to/from the buffer
    private static final int getVarSizeLen(int sz) 
    {
        if (sz < 0x78) return 1;
        if (sz < 0x7530) return 3;
        return 5;
    }
    /**
     * Sizes below 0x78 take one byte. Larger sizes take a marker byte (0x79 then a short, or 0x7A
     * then an int), and the stored value includes the width of that number. For example, 100 is
     * written as the single byte 0x64, 200 as 0x79 then 202, and 40000 as 0x7A then 40004.
     * readVarSize subtracts 2 or 4 again.
     */
    private static final void writeVarSize(TibrvImplMsgBuffer wr, int sz) 
    {
        if (sz < 0x78) {
            wr.writeByte((byte)sz);
        } else if (sz < 0x7530) {
            wr.writeByte((byte)0x79);
            wr.writeShort((short)sz + 2);
        } else {
            wr.writeByte((byte)0x7A);
            wr.writeInt(sz + 4);
        }
    }
    /**
     * A first byte other than 0x79 or 0x7A is the size itself. The writer never emits a one-byte
     * size of 0x78 or above, so the two marker values cannot be mistaken for sizes.
     */
    private static final int readVarSize(TibrvImplMsgBuffer rd) throws EOFException
    {
        int x = rd.readUnsignedByte();
        if (x == 0x79) return rd.readShort() - 2;
        if (x == 0x7A) return rd.readInt() - 4;
        return x;
    }

    // verifies that a size read from the buffer is not negative and does not exceed the remaining bytes
    private static final void checkAvailable(TibrvImplMsgBuffer rd, int sz) throws TibrvException
    {
        // Guards every length taken from the wire before it is used to allocate or read. The bound
        // is the bytes remaining in the backing array from the current offset.
        if (sz < 0 || sz > rd.bytes.length - rd.offset)
            throw new TibrvException("Corrupted message buffer", 42);
    }


    //// XML specific type
    private static final void writeXml(TibrvImplMsgBuffer wr, TibrvXml xml) 
        throws TibrvException
    {
        byte[] buf = xml.getBytes();
        int inlen = buf.length;
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);

        // allocate output array large enough for the compressed data
        byte[] obuf = new byte[(int)(inlen*1.001) + 12 + 256];

        deflater.setInput(buf);
        deflater.finish();
        int outlen = deflater.deflate(obuf);
        if (outlen <= 0) 
            throw new TibrvException(34);

        // The outer size counts the inner size prefix plus the compressed bytes. For 1000 XML
        // bytes compressing to 300, the outer size is 3+300=303 and the inner size is 1000.
        writeVarSize(wr, getVarSizeLen(inlen) + outlen);
        writeVarSize(wr, inlen); // write uncompressed size
        wr.write(obuf, 0, outlen);
    }

    private static TibrvXml readXml(TibrvImplMsgBuffer rd) 
        throws TibrvException, EOFException
    {
        boolean raw = false;
        int xmllen = readVarSize(rd);
        int outlen = readVarSize(rd);
        // An inner size of zero marks uncompressed data. The raw length is then the outer size
        // minus the one byte that the zero itself occupied.
        if (outlen == 0) {
            // uncompressed size of zero marks raw (uncompressed) data
            outlen = xmllen - 1;
            raw = true;
            checkAvailable(rd, outlen);
        }
        else {
            // The compressed byte count is the outer size minus the width of the inner size field,
            // matching what writeXml wrote. For 303 and 1000 it is 300.
            int inlen = xmllen - getVarSizeLen(outlen);
            checkAvailable(rd, inlen);
            // deflate cannot expand data by more than a factor of 1032
            if (outlen < 0 || (long)outlen > (long)inlen * 1032L)
                throw new TibrvException(45);
        }
        byte[] obuf = new byte[outlen];
        if (raw) {
            // 'raw' data, no compression
            rd.readFully(obuf); // size obuf == outlen
        }
        else {
            // compressed data
            try {
                int inlen = xmllen - getVarSizeLen(outlen);
                Inflater inf = new Inflater();
                inf.setInput(rd.bytes, rd.offset, inlen);
                // The reader is advanced past the compressed bytes whether or not inflate consumes
                // them all. The next field therefore starts where the writer ended this one.
                rd.offset += inlen;
                int actuallen = inf.inflate(obuf);
                // A mismatch between the declared and the inflated length is treated as corrupt
                // data.
                if (actuallen != outlen) {
                    throw new TibrvException(45);
                }
            }
            catch (DataFormatException dfe) {
                throw new TibrvException(45, dfe);
            }
        }
        return new TibrvXml(obuf); // may throw TibrvException

    }



    //// Message specific type


    private static final void writeMsg(TibrvImplMsgBuffer wr, TibrvMsg msg) 
        throws TibrvException
    {
        // Either a cached byte[] or a filled TibrvImplMsgBuffer comes back. For the buffer, only
        // bytes up to its offset are valid, because its array may be larger.
        Object rawbuf = msg.getAsBytesRaw(); // avoids copying the message buffer
        wr.writeByte((byte)0x7A); // "message" type marker
        if (rawbuf instanceof byte[]) {
            // message contains its data in byte[]
            byte[] mdata = (byte[])rawbuf;
            wr.write(mdata, 0, mdata.length);
        }
        else {
            TibrvImplMsgBuffer bbuf = (TibrvImplMsgBuffer)rawbuf;
            wr.write(bbuf.bytes, 0, bbuf.offset);
        }
    }

    private static TibrvMsg readMsg(TibrvImplMsgBuffer rd) 
        throws TibrvException, EOFException
    {
        // field data of encapsulated message should start with the 0x7A marker byte
        if (rd.readUnsignedByte() != 0x7A) 
            throw new TibrvException("Invalid message header", 42);
        // Peeks at the nested message's length without consuming it. That length counts its own 4
        // bytes and the header, so mlen spans the whole nested buffer.
        rd.mark(); // remember the offset of the message length
        int mlen = rd.readInt();
        rd.resetmark(); // .. go back
        checkAvailable(rd, mlen);
        // The nested message copies its slice and is only header-checked here. Its fields stay
        // undecoded until it is first accessed.
        TibrvMsg msg = new TibrvMsg(rd.bytes, rd.offset, mlen); // check for validity/correctness and length
        rd.offset += mlen; // adjust offset
        return msg; // actual TibrvMsg object is constructed lazily
    }



    //// Date specific type


    private static final void writeDate(TibrvImplMsgBuffer wr, Date date) 
        throws TibrvException
    {
        TibrvDate d = null;
        if (date instanceof TibrvDate) {
            d = (TibrvDate)(date);
        }
        else {
            try { d = new TibrvDate(date); }
            catch (IllegalArgumentException e) {
                throw new TibrvException("Date out of range",
                                         34);
            }
        }
        writeVarSize(wr, 8);
        // first int: low 32 bits of seconds;
        // second int: bits 32..39 of seconds in the top byte, microseconds in the low 24 bits
        long secs = d.getTimeSeconds();
        // The microsecond count is at most 999999, which fits the 24 bits reserved for it in i2.
        int micr = d.getTimeNanoseconds() / 1000;
        int i1 = (int)(secs);
        // Seconds are kept as a 40-bit value. i1 holds the low 32 bits, and bits 32..39 move into
        // the top byte of i2 above a 24-bit microsecond count. For example, secs 0x123456789A and
        // 500000 micros give i1=0x3456789A and i2=0x1207A120.
        int i2 = (int)( ((secs & 0x00000000FF00000000L) >> 8) ) | (micr&0x00FFFFFF);
        wr.writeInt(i1);
        wr.writeInt(i2);
    }

    private static final TibrvDate readDate(TibrvImplMsgBuffer rd) 
        throws TibrvException, EOFException
    {
        int dsz = readVarSize(rd);
        // DATETIME data must be exactly the two 4-byte ints.
        if (dsz != 8)
            throw new TibrvException("Wrong length of DATETIME data", 34);
        final int i1 = rd.readInt();
        final int i2 = rd.readInt();
        // The top byte of i2 is sign-extended by the long cast and the ~0xFFFFFF mask. This
        // restores negative second counts written by writeDate, so the round trip covers a signed
        // 40-bit range of seconds.
        long secs = ((long)i1 & 0xFFFFFFFFL) | ( ((long)i2 & ~0xFFFFFF) << 8 );
        final int micros = (i2 & 0xFFFFFF);
        return new TibrvDate (secs,  // sec
                              (int)(1000L * micros));  // usec -> nsec
    }



    //// String-specific type

    private static final void writeString(TibrvImplMsgBuffer wr, String str, String enc) 
        throws TibrvException
    {
        // The length counts the terminating zero, so "abc" is written with size 4.
        int fldofs, sz = str.length() + 1; // pre-compute length for the optimized path

        // write String type length and value
        fldofs = wr.getOffset();
        writeVarSize(wr, sz);
        byte[] sbuf = wr.writeString(str, enc, true);

        if (sbuf == null) {
            // optimized path: string already written with the precomputed length
        } else {
            // slow path: rewrite the length and write the converted bytes
            wr.setOffset(fldofs);
            writeVarSize(wr, sbuf.length + 1);
            wr.write(sbuf);
            wr.writeByte(0); // terminating zero byte
        }
    }


    //// Subject type

    private static final String readSubject(TibrvImplMsgBuffer rd, String enc) 
        throws EOFException, TibrvException
    {
        int sz = readVarSize(rd);
        checkAvailable(rd, sz);
        int tk = rd.readUnsignedByte();
        StringBuffer subj = new StringBuffer (sz);
        // The first byte is the token count. The tokens are joined with dots to rebuild the
        // subject.
        for (int i=0; i < tk; i++) {
            String ss = readSubjectPart(rd,enc);
            if (subj.length() > 0) subj.append(".");
            subj.append(ss);
        }
        return subj.toString();
    }
    private static final String readSubjectPart(TibrvImplMsgBuffer rd, String enc) 
        throws EOFException, TibrvException
    {
        int sz = rd.readUnsignedByte();
        // a token length byte of 1 or less is invalid
        if (sz>1) {
            // The length byte counts two bytes beyond the token's characters. One of them is the
            // length byte itself, so sz-1 bytes remain to read.
            return rd.readString(sz-1, enc);
        } else {
            throw new TibrvException("Invalid subject in the message", 42);
        }
    }

    private static final void writeSubject(TibrvImplMsgBuffer wr, String subj, String enc) 
        throws TibrvException
    {
        int sz = 0; // total byte size of the tokens
        // StringTokenizer drops empty tokens, so "a..b" gives 2 tokens and origsz 3 while the
        // bytes written sum to 2. The mismatch is then corrected by the length rewrite below.
        StringTokenizer tk = new StringTokenizer (subj, ".");
        final int tkcnt = tk.countTokens();
        final int sbjlen = subj.length();
        int fldofs;
        // first, we assume optimized path (total byte length is equal to 16-bit character length);
        // token lengths then sum to the subject length minus the separators
        final int origsz = sbjlen - (tkcnt - 1);
        int total = 1 + origsz + 2 * tkcnt;
        wr.writeByte((byte)0x79); // subject will be encoded as a string
        fldofs = wr.getOffset();
        // The size always uses the 3-byte 0x79 form here. Patching it later in place therefore
        // never changes the width of what was already written after it.
        wr.writeShort((short) (total + 2)); // provide space for protocol overhead (2 bytes)
        wr.writeByte((byte)tkcnt);
        for (int i=0; i < tkcnt; i++) {
            String sn = tk.nextToken();
            int slen = sn.length();
            int strofs = wr.getOffset(); // offset where string starts
            wr.writeByte((byte)(slen + 2)); // provide space for protocol overhead (2 bytes)
            byte[] sbuf = wr.writeString(sn, enc, false); // use processed string buffer, if not null
            // When the encoding produced different bytes, the token is rewritten from its length
            // byte with the real byte count and an explicit terminating zero.
            if (sbuf != null) {
                slen = sbuf.length;
                wr.setOffset(strofs);
                wr.writeByte((byte)(slen + 2)); // provide space for protocol overhead (2 bytes)
                wr.write(sbuf);
                wr.writeByte(0); // terminating zero byte
                if (slen > 0x7F)  { 
                    throw new TibrvException(20);
                }
            }
            sz += slen; // total byte size of the tokens
        }
        if (origsz != sz) {
            // previous assumption about one byte per character was wrong, adjust data length
            wr.mark();
            wr.setOffset(fldofs);
            total = 1 + sz + 2 * tkcnt;
            wr.writeShort((short) (total + 2)); // provide space for protocol overhead (2 bytes)
            wr.resetmark();
        }
        // This check runs after all tokens are already in the buffer. When it fails, those bytes
        // stay in wr.
        if (total > 0xFF)  { 
            throw new TibrvException(20);
        }
    }

    //// IP - specific types

    private static final Object readIPData(TibrvImplMsgBuffer rd, short dt, int sz) 
        throws TibrvException, EOFException
    {
        byte[] ip = new byte[4];
        switch (dt) {
            case IPPORT16 : {
                ip[0] = rd.readByte();
                ip[1] = rd.readByte();
                return new TibrvIPPort (ip[0], ip[1]);
            }
            case IPADDR32 : {
                // The four address bytes are read in wire order and passed to TibrvIPAddr
                // together.
                ip[0] = rd.readByte();
                ip[1] = rd.readByte();
                ip[2] = rd.readByte();
                ip[3] = rd.readByte();
                return new TibrvIPAddr (ip);
            }
            default: throw new TibrvException("Corrupted message buffer", 42);
        }
    }



    //// Boolean-specific type


    private static final Object readBool(TibrvImplMsgBuffer rd) 
        throws TibrvException, EOFException
    {
        final int sz = readVarSize(rd);
        // BOOL data must be exactly one byte. Any nonzero byte reads as true.
        if (sz != 1) 
            throw new TibrvException("Wrong length of BOOL data", 34);
        final byte b = rd.readByte();
        return new Boolean (b != 0);
    }




    //// Number types


    private static final Object readNumber(TibrvImplMsgBuffer rd, short dt, int sz) 
        throws TibrvException, EOFException
    {
        switch (dt) {
            case I8: return new Byte (rd.readByte());
            case U8: return new Short ((short) rd.readUnsignedByte());
            case I16: return new Short (rd.readShort());
            case U16: return new Integer (rd.readShort() & 0xFFFF);
            case I32: return new Integer (rd.readInt());
            case U32: return new Long ((long)rd.readInt() & 0xFFFFFFFFL);
            case I64: case U64: return new Long (rd.readLong());
            case F32: return new Float (rd.readFloat());
            case F64: return new Double (rd.readDouble());
            default: throw new TibrvException("Corrupted message buffer", 42);
        }
    }

    // returns the array specific to this type (like byte[] for I8, short[] for U8, long[] for I64/U64)
    private static Object readArray(TibrvImplMsgBuffer rd, short arrt) 
        throws TibrvException, EOFException
    {
        final int totsz = readVarSize(rd);
        checkAvailable(rd, totsz);
        final int sz = TibrvImplMsgUtil.getTypeSize(arrt);
        // The total byte size must be a whole number of elements. For I32ARRAY a size of 12 gives
        // 3 elements, while 10 is rejected.
        if (totsz % sz != 0) throw new TibrvException("Invalid array length", 42);
        final int sz1 = totsz / sz;
        switch (arrt) {
            case OPAQUE: 
            case I8ARRAY: {
                byte[] a = new byte[sz1];
                rd.readFully(a);
                return a;
            }
            case U8ARRAY: {
                short[] a = new short[sz1];
                for ( int i=0; i < sz1; i++) {                    
                    short v = (short)rd.readUnsignedByte();
                    a[i] = v;
                }
                return a;
            }
            case I16ARRAY: {
                short[] a = new short[sz1];
                for ( int i=0; i < sz1; i++) {                    
                    short v = rd.readShort();
                    a[i] = v;
                }
                return a;
            }
            case U16ARRAY: {
                int[] a = new int[sz1];
                for ( int i=0; i < sz1; i++) {                    
                    int v = rd.readShort() & 0xFFFF;
                    a[i] = v;
                }
                return a;
            }
            case I32ARRAY: {
                int[] a = new int[sz1];
                for ( int i=0; i < sz1; i++) {                    
                    int v = rd.readInt();
                    a[i] = v;
                }
                return a;
            }
            case U32ARRAY: {
                long[] a = new long[sz1];
                for ( int i=0; i < sz1; i++) {                    
                    long v = (long)(rd.readInt()) & 0xFFFFFFFFL;
                    a[i] = v;
                }
                return a;
            }
            case I64ARRAY: 
            case U64ARRAY: {
                long[] a = new long[sz1];
                for ( int i=0; i < sz1; i++) {                    
                    long v = rd.readLong();
                    a[i] = v;
                }
                return a;
            }
            case F32ARRAY: {
                float[] a = new float[sz1];
                for ( int i=0; i < sz1; i++) {                    
                    float v = rd.readFloat();
                    a[i] = v;
                }
                return a;
            }
            case F64ARRAY: {
                double[] a = new double[sz1];
                for ( int i=0; i < sz1; i++) {                    
                    double v = rd.readDouble();
                    a[i] = v;
                }
                return a;
            }
            default: throw new TibrvException("Invalid array type", 42);
        }
    }

    //// Encrypted


    private static final TibrvEncrypted readEncrypted(TibrvImplMsgBuffer rd) 
        throws TibrvException, EOFException
    {
        rd.readUnsignedByte(); // skip the 0x7A marker byte
        // Peeks at the length and the 0x9955EEBB code, then rewinds. The copied bytes start at the
        // length field, so msglen covers the whole encrypted buffer.
        rd.mark();
        int msglen = rd.readInt(); // length of message
        final int msgmgc = rd.readInt(); // magic code 0x9955EEBB
        if (msgmgc != 0x9955EEBB) 
            throw new TibrvException("Error unpacking message", 42);
        rd.resetmark(); // reset to offset of message length
        checkAvailable(rd, msglen);

        byte[] msg = new byte[msglen];
        rd.readFully(msg, 0, msglen);
        return new TibrvEncrypted(msg);
    }

    private static final void writeEncrypted(TibrvImplMsgBuffer wr, TibrvEncrypted enc) 
        throws TibrvException
    {
        // The contents are written unchanged after the marker. readEncrypted expects them to begin
        // with their own length and the 0x9955EEBB code.
        byte[] rawmsg = enc.contents;
        wr.writeByte((byte)0x7A);
        wr.write(rawmsg);
    }




    private static final boolean writeBool(TibrvImplMsgBuffer wr, boolean dta, short rqttp) 
    {
        final int n = dta? 1: 0;
        switch (rqttp) {
            case BOOL: wr.writeByte((byte)(dta? 1: 0)); break;
            case I8: case U8: wr.writeByte((byte)n); break;
            case I16: case U16: wr.writeShort((short)n); break;
            case I32: case U32: wr.writeInt((int)n); break;
            case I64: case U64: wr.writeLong((long)n); break;
            case F32: wr.writeFloat((float)n); break;
            case F64: wr.writeDouble((double)n); break;
            default: return false;
        }
        return true;
    }

    private static final boolean writeByte(TibrvImplMsgBuffer wr, byte dta, short rqttp) 
    {
        switch (rqttp) {
            case BOOL: wr.writeByte((byte)(dta==0? 0: 1)); break;
            case I8: case U8: wr.writeByte(dta); break;
            case I16: case U16: wr.writeShort((short) dta); break;
            case I32: case U32: wr.writeInt((int) dta); break;
            case I64: case U64: wr.writeLong((long) dta); break;
            case F32: wr.writeFloat((float)dta); break;
            case F64: wr.writeDouble((double)dta); break;
            default: return false;
        }
        return true;
    }

    private static final boolean writeShort(TibrvImplMsgBuffer wr, short dta, short rqttp) 
    {
        switch (rqttp) {
            case BOOL: wr.writeByte((byte)(dta!=0? 1: 0)); break;
            case I8: case U8: wr.writeByte((byte)dta); break;
            case I16: case U16: case IPPORT16: wr.writeShort(dta); break;
            case I32: case U32: wr.writeInt((int) dta); break;
            case I64: case U64: wr.writeLong((long) dta); break;
            case F32: wr.writeFloat((float)dta); break;
            case F64: wr.writeDouble((double)dta); break;
            default: return false;
        }
        return true;
    }

    private static final boolean writeInt(TibrvImplMsgBuffer wr, int dta, short rqttp) 
    {
        switch (rqttp) {
            case BOOL: wr.writeByte((byte)(dta!=0? 1: 0)); break;
            case I8: case U8: wr.writeByte((byte)dta); break;
            case I16: wr.writeShort((short)dta); break;
            case U16: wr.writeShort((short)(dta & 0xffff)); break;
            case I32: case U32: case IPADDR32: wr.writeInt(dta); break;
            case I64: wr.writeLong((long)dta); break;
            case U64: wr.writeLong((long)dta); break;
            case F32: wr.writeFloat((float)dta); break;
            case F64: wr.writeDouble((double)dta); break;
            case IPPORT16: wr.writeShort((short)(dta & 0x0000ffff)); break;
            default: return false;
        }
        return true;
    }

    private static final boolean writeLong(TibrvImplMsgBuffer wr, long dta, short rqttp) 
    {
        switch (rqttp) {
            case BOOL: wr.writeByte((byte)(dta!=0? 1: 0)); break;
            case I8: case U8: wr.writeByte((byte)dta); break;
            case I16: case U16: case IPPORT16: wr.writeShort((short)dta); break;
            case I32: case U32: case IPADDR32: wr.writeInt((int)dta); break;
            case I64: wr.writeLong(dta); break;
            case U64: wr.writeLong(dta); break;
            case F32: wr.writeFloat((float)dta); break;
            case F64: wr.writeDouble((double)dta); break;
            default: return false;
        }
        return true;
    }

    private static final boolean writeFloat(TibrvImplMsgBuffer wr, float dta, short rqttp) 
    {
        switch (rqttp) {
            case F32: wr.writeFloat(dta); break;
            case F64: wr.writeDouble(dta); break;
            default: return false;
        }
        return true;
    }

    private static final boolean writeDouble(TibrvImplMsgBuffer wr, double dta, short rqttp) 
    {
        switch (rqttp) {
            case F32: wr.writeFloat((float)dta); break;
            case F64: wr.writeDouble(dta); break;
            default: return false;
        }
        return true;
    }




    ////  Utility


    static final void intToBytes(int x, byte[] rez, int ofs) {
        // Big-endian: 0x01020304 becomes the bytes 01 02 03 04 at ofs.
        for (int i = 0; i<4; i++) {
            rez [ofs+i] = (byte)((x >>> 8*(3-i)) & 0xFF);
        }
    }

    // returns true if type(t) is a user-defined type
    static final boolean isUserType(short t) {
        // Covers the whole range of types above 0x7F. Type bytes are read unsigned, so 0x80..0xFF
        // are exactly the user types.
        if (t>=0x80 && t<=0xFF) return true;
        return false;
    }

} // class TibrvMsg
