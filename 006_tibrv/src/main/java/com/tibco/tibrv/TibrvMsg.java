package com.tibco.tibrv;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;

/**
  * A message carries data fields between programs. Each field has a name,
  * an identifier, a data type and data. The supported data types are
  * given by the type constants of this class.
  */
public class TibrvMsg
    implements Disposable
{
    /**
     * Pool size passed to TibrvMsgPool (0x200 = 512) unless the maxMsgPool system property read in
     * the static block overrides it. The value is read only once, during class initialisation, so
     * assigning this field later does not resize the pool.
     */
    static public int DEFAULT_MSG_POOL_SIZE = 0x200;
    
    /**
      * Pool of Tibrv Msg objects
      */
    private static TibrvMsgPool MSG_OBJECT_POOL;

    /**
     * Used by the C API. For internal use only.
     *
     * @param msg internal handle 
     * @return TibrvMsg instance 
     */
    static TibrvMsg getMsg(long msg)
    {
        // Native code reaches Java wrappers through here; the wrapper for the handle comes from
        // the shared pool.
        return MSG_OBJECT_POOL.get(msg);
    }

    /**
     * Native message pointer. 0 means no native message is attached. dispose sets it to 0 so that
     * finalize does not destroy the same native message a second time.
     */
    long handle; // pointer

    /** Specifies that the field data type is determined by the API.*/
    public final static short DEFAULT  = ((short)0);
    /** Specifies that the field data type is a TibrvMsg message.*/
    public final static short MSG      = ((short)(1));
    /** Specifies that the field data type is a TibrvDate.*/
    public final static short DATETIME = ((short)(3));
    /** Specifies that the field data type is a Java byte array.*/
    public final static short OPAQUE   = ((short)(7));
    /** Specifies that the field data type is a Java String.*/
    public final static short STRING   = ((short)(8));
    /** Specifies that the field data type is a Java Boolean.*/
    public final static short BOOL     = ((short)(9));
    /** Specifies that the field data type is a Java signed int byte (Byte).*/
    public final static short I8       = ((short)(14));
    /** Specifies that the field data type is a Java unsigned int byte (Byte).*/
    public final static short U8       = ((short)(15));
    /** Specifies that the field data type is a Java signed short (Short).*/
    public final static short I16      = ((short)(16));
    /** Specifies that the field data type is a Java unsigned short (Integer).*/
    public final static short U16      = ((short)(17));
    /** Specifies that the field data type is a Java signed int (Integer).*/
    public final static short I32      = ((short)(18));
    /** Specifies that the field data type is a Java unsigned int (Long).*/
    public final static short U32      = ((short)(19));
    /** Specifies that the field data type is a Java signed long (Long).*/
    public final static short I64      = ((short)(20));
    /** Specifies that the field data type is a Java unsigned long (Long).*/
    public final static short U64      = ((short)(21));
    /** for internal use */
    protected final static short NONE  = ((short)(22));
    /** Specifies that the field data type is a Java float (Float).*/
    public final static short F32      = ((short)(24));
    /** Specifies that the field data type is a Java double (Double).*/
    public final static short F64      = ((short)(25));
    /** Specifies that the field data type is a TibrvIPPort.*/
    public final static short IPPORT16 = ((short)(26));
    /** Specifies that the field data type is a TibrvIPAddr.*/
    public final static short IPADDR32 = ((short)(27));
    /**
     * INETADDR is a Java-side code for InetAddress values. With DEFAULT type, add converts such
     * data to IPADDR32 before it reaches native code, and get returns null for this code.
     */
    public final static short INETADDR = ((short)(28));

/** Specifies an encrypted field; reading or writing such a field fails.
@deprecated Deprecated feature
 */
    public final static short ENCRYPTED     = ((short)(32));

    /** Specifies that the field data type is a array of Java signed int byte (Byte).*/
    public final static short I8ARRAY   = ((short)(34));
    /** Specifies that the field data type is a array of Java unsigned int byte (Short).*/
    public final static short U8ARRAY   = ((short)(35));
    /** Specifies that the field data type is a array of Java signed short (Short).*/
    public final static short I16ARRAY  = ((short)(36));
    /** Specifies that the field data type is a array of Java unsigned short (Integer).*/
    public final static short U16ARRAY  = ((short)(37));
    /** Specifies that the field data type is a array of Java signed int (Integer).*/
    public final static short I32ARRAY  = ((short)(38));
    /** Specifies that the field data type is a array of Java unsigned int (Long).*/
    public final static short U32ARRAY  = ((short)(39));
    /** Specifies that the field data type is a array of Java signed long (Long).*/
    public final static short I64ARRAY  = ((short)(40));
    /** Specifies that the field data type is a array of Java unsigned long (Long).*/
    public final static short U64ARRAY  = ((short)(41));
    /** Specifies that the field data type is a array of Java float (Float).*/
    public final static short F32ARRAY  = ((short)(44));
    /** Specifies that the field data type is a array of Java double (Double).*/
    public final static short F64ARRAY  = ((short)(45));
    /** Specifies that the field data type is a TibrvXml.
    */
    public final static short XML      = ((short)(47));

    /** Specifies that the field data type is a array of Java String.
    */
    public final static short STRINGARRAY = ((short)(48));

    /** Specifies that the field data type is a array of TibrvMsg messages.
    */
    public final static short MSGARRAY = ((short)(49));

    /** Specifies first number in the range of reserved user types.*/
    public final static short USER_FIRST = ((short)(128));
    /** Specifies last number in the range of reserved user types.*/
    public final static short USER_LAST  = ((short)(255));

    /*-- internal types --*/
    
    /** reserved for internal use */
    protected final static short RESERVED  = ((short)(127));
    /** for internal use */
    protected final static short SUBJECT  = ((short)(2));
    /** for internal use */
    protected final static short  IPDATA  = ((short)(10));
    /** for internal use */
    protected final static short  INT     = ((short)(11));
    /** for internal use */
    protected final static short  UINT    = ((short)(12));
    /** for internal use */
    protected final static short  REAL    = ((short)(13));
    
    /** long mask for an unsigned int */
    protected static final long U32MASK = 0xffffffffL;

    /**
     * Length of the byte buffer used to read subjects when UTF-8 is not the encoding. The setters
     * derive their limits from it: 255 - 61 = 194 characters for send subjects and 255 - 56 = 199
     * for reply subjects.
     */
    static final int SUBJECT_MAX = 255;
    static final int FIRST_INSTANCE = 1;

    /**
     * Order matters. Tibrv is initialised first and the pool is created second, because
     * isUTF8Encoding and getStringEncoding read state held in Tibrv.
     */
    static
    {
        // make sure the Tibrv class is initialized first
        try
        {
            // A class literal alone does not run Tibrv's static initialiser. Class.forName with
            // the name does, so Tibrv is fully set up before the pool below exists.
            String className = Tibrv.class.getName();
            Class.forName(className);
        }
        catch(ClassNotFoundException ignored)
        {
        }

        // Integer.getInteger falls back to DEFAULT_MSG_POOL_SIZE when the property is missing or
        // is not a valid integer.
        MSG_OBJECT_POOL = 
            new TibrvMsgPool(Integer.getInteger(
                "com.tibco.tibrv.maxMsgPool", DEFAULT_MSG_POOL_SIZE));
    }

    // buffer for reading subjects when UTF-8 is not the string encoding
    byte[] subjectBytes;

    /**
     * Chooses between the two native paths used throughout this class. In UTF-8 mode, names,
     * string values and subjects go to native code as Java Strings. Otherwise they are first
     * turned into bytes with Tibrv.encodeString.
     */
    static final boolean isUTF8Encoding(){return Tibrv.charsetUTF8;}

    /**
      * Gets default string encoding.
      *
      * @return default string encoding
      */
    public final static String getStringEncoding()
    {
        // The setting is held in Tibrv and is shared by every message in the process.
        return Tibrv.charsetName;
    }
    
    /**
      * Sets default string encoding.
      *
      * @param encoding string encoding of java.lang.String
      *
      * @throws UnsupportedEncodingException on failure
      */
    public final static synchronized void setStringEncoding(String encoding) 
        throws UnsupportedEncodingException
    {
        // Delegates to Tibrv, so a change here applies to every message, not only to new ones.
        Tibrv.setStringEncoding(encoding);
    }

    /*------------------
      Object Converters
      ------------------*/
      
    private static Hashtable encoders = null; 
    
    /**
     * A separate lock object is used because the encoders table itself is created and dropped.
     * Registration and both lookups all synchronise on this object.
     */
    private static Object encoderLock = new Object();

    public static String DEFAULT_ENCODING = "8859_1";
    
    /**
     * Registers or removes the encoder/decoder pair for one user type. The type must lie in
     * USER_FIRST..USER_LAST (128..255); anything else throws IllegalArgumentException. Passing
     * both handlers as null unregisters the type. Passing only one of them as null registers the
     * type with that side missing: a missing encoder makes add/update fail with code 31, and a
     * missing decoder makes get fail with code 31.
     */
    public static void setHandlers(short type,
                                   TibrvMsgEncoder encoder,
                                   TibrvMsgDecoder decoder)
    {
        if (!isUserType(type))
            throw new IllegalArgumentException("Specified type not in range of" +
                                               " user types: " + type);
        
        synchronized(encoderLock)
        {
            // Removal path. A type that was never registered is ignored silently.
            // tibrvMsg_SetOpaqueHandlers is called only on registration, never here.
            if((encoder == null) && (decoder == null))
            {
                if (encoders != null)
                    encoders.remove(new Short(type));
                    
                // drop the table once no user types are registered
                if(encoders != null && encoders.isEmpty())
                    encoders = null;
                    
                return;
            }
            
            // A fresh holder is stored on every call, so registering a type again replaces both
            // handlers rather than merging them with the old pair.
            TibrvImplMsgEnc enc = new TibrvImplMsgEnc();
            enc.encoder = encoder;
            enc.decoder = decoder;
            if (encoders == null)
                encoders = new Hashtable();
            // Keys are Short objects. Short.equals compares values, so the new Short instances
            // created in getEncoder and getDecoder find this entry.
            encoders.put(new Short(type), enc);
            
            // Runs only after the entry is stored, and still inside encoderLock. getEncoder and
            // getDecoder take the same lock.
            tibrvMsg_SetOpaqueHandlers(type);
        }
    } 
    
    /**
     * Returns null both when no user type is registered at all (the table has been dropped) and
     * when this type has no encoder.
     */
    public static TibrvMsgEncoder getEncoder(short type)
    {
        synchronized(encoderLock)
        {
            TibrvImplMsgEnc enc;
            if (encoders != null)
            {
                enc = (TibrvImplMsgEnc)encoders.get(new Short(type));
                return (enc != null)? enc.encoder : null;
            }
            
            return null;
        }
    } 
    
    /**
     * Same lookup as getEncoder. A null result here is what getUserTypeField reports as error 31.
     */
    public static TibrvMsgDecoder getDecoder(short type)
    {
        synchronized(encoderLock)
        {
            TibrvImplMsgEnc enc;
            if (encoders != null)
            {
                enc = (TibrvImplMsgEnc)encoders.get(new Short(type));
                return (enc != null) ? enc.decoder : null;
            }
            
            return null;
        }
    } 

    /**
     * Creates a new empty message. 
     */
    public TibrvMsg()
    {
        // Each new TibrvMsg owns a fresh native message. It is released by dispose, or by finalize
        // if dispose was never called.
        handle = tibrvMsg_Create();
    }
    
   /**
    * Copy constructor.
    * Creates a deep copy of existing message. 
    * @param msg source message
    */
    public TibrvMsg(TibrvMsg msg)
        throws TibrvException
    {
        // Null is rejected up front; otherwise reading msg.handle would throw
        // NullPointerException.
        if(msg == null) 
            throw new IllegalArgumentException("Null parameter");
        // The new object holds only the handle returned here; msg keeps its own handle.
        handle = tibrvMsg_CreateCopy(msg.handle, msg);
    }
    
    /**
     * Creates a new message from an array of included bytes. 
     *
     * @param bytes new message data
     * @throws TibrvException on failure
     */
    public TibrvMsg(byte[] bytes)
        throws TibrvException
    {
        // Rejects null before any native call.
        if(bytes == null) 
            throw new IllegalArgumentException("Null parameter");
        // The explicit length tells native code how many bytes of the array to read.
        handle = tibrvMsg_CreateFromBytes(bytes, 
            (bytes == null) ? -1 : bytes.length);
    }
        
    /**
     * Private constructor using handle. 
     * For internal use only.
     * @param msg internal handle
     */
    TibrvMsg(long msg)
    {
        // No native message is created here. dispose or finalize on this object destroys the
        // native message whose handle was passed in.
        handle = msg;
    }

    /**
     * Gets envelope. For internal use only.
     * @return internal handle
     */
    long getEnvelope()
        throws TibrvException
    {
        // Returns the raw native handle of the envelope, not a TibrvMsg wrapper.
        return tibrvMsg_GetEnvelope(handle, this);
    }

    /**
     * Destroys the native message with the given handle.
     *
     * @see #dispose
     */
    static void destroy(long msg)
    {
        // Passes null instead of a wrapper. This releases a bare handle, and no wrapper's handle
        // field is cleared.
        tibrvMsg_Destroy(msg, null);
    }
    
    /**
     * Disposes the message and returns it to the object pool. 
     *
     * @see #destroy
     */
    public synchronized void dispose()
    {
        // The check makes repeated dispose calls skip the native destroy.
        if (handle != 0) 
        {
            tibrvMsg_Destroy(handle, this);
            handle = 0;
        }
        // Cached subjects are cleared before the object goes back to the pool, so a reused wrapper
        // never reports the subjects of the message it held before.
        sendSubject = null;
        replySubject = null;
        // After this call the object sits in the shared pool, so it should not be used afterwards.
        MSG_OBJECT_POOL.put(this);
    }
    
    /**
      * Checks for valid handle and calls native destroy method.
      */
    protected void finalize() 
    {
        // Only a message that was never disposed still holds a non-zero handle here. Disposed
        // messages had their handle zeroed, so the native message is not destroyed twice.
        if (handle != 0)
            tibrvMsg_Destroy(handle, this);
    }

    /**
     * Clears the message fields.
     *
     * @see #dispose
     */
    public final synchronized void reset()
    {
        // The cached UTF-8 subjects are cleared together with the native reset. Otherwise
        // getSendSubject and getReplySubject would keep returning the old values.
        tibrvMsg_Reset(handle, this);
        sendSubject = null;
        replySubject = null;
    }

    /**
     * Gets internal handle. For internal use only.
     * @return internal handle
     */
    long getHandle()
    {
        // Raw pointer; it is 0 after dispose.
        return handle;
    }

    /**
     * Gets the name of the data type.
     *
     * @param type message field type
     * @return type's name
     */
    public static String getTypeName(short type)
    {
        // Maps each known type code to the name of its constant. User types 128..255 are shown as
        // an offset, for example 130 -> "USER_FIRST+2". Every other code, including the internal
        // reserved ones, yields "INVALID".
        switch (type)
        {
            case DEFAULT:
                return "DEFAULT";
            case MSG:
                return "MSG";
            case DATETIME:
                return "DATETIME";
            case I8:
                return "I8";
            case U8:
                return "U8";
            case I16:
                return "I16";
            case U16:
                return "U16";
            case I32:
                return "I32";
            case U32:
                return "U32";
            case I64:
                return "I64";
            case U64:
                return "U64";
            case F32:
                return "F32";
            case F64:
                return "F64";
            case STRING:
                return "STRING";
            case OPAQUE:
                return "OPAQUE";
            case BOOL:
                return "BOOL";
            case IPPORT16:
                return "IPPORT16";
            case IPADDR32:
                return "IPADDR32";
            case ENCRYPTED:
                return "ENCRYPTED";
            case U8ARRAY:
                return "U8ARRAY";
            case I8ARRAY:
                return "I8ARRAY";
            case U16ARRAY:
                return "U16ARRAY";
            case I16ARRAY:
                return "I16ARRAY";
            case U32ARRAY:
                return "U32ARRAY";
            case I32ARRAY:
                return "I32ARRAY";
            case U64ARRAY:
                return "U64ARRAY";
            case I64ARRAY:
                return "I64ARRAY";
            case F32ARRAY:
                return "F32ARRAY";
            case F64ARRAY:
                return "F64ARRAY";
            case XML:
                return "XML";
            case STRINGARRAY:
                return "STRINGARRAY";
            case MSGARRAY:
                return "MSGARRAY";
        }
        
        if (isUserType(type))
        {
            // The offset form does not depend on which handler is registered. For example, 255 ->
            // "USER_FIRST+127".
            return "USER_FIRST+" + (type - USER_FIRST);
        }
        
        return "INVALID";
    }
    
    /**
     * Gets the type of the object.
     *
     * @param object object for which the type is to be determined
     * @return object's data type, as specified in the {@link #getTypeName}
     * method
     */
    static final short getObjectType(Object object)
    {
        // Null and every unlisted class map to DEFAULT (0). add and update reject DEFAULT as
        // "Invalid type of data object" (code 34), unless a user type was given.
        if (object == null)
            return DEFAULT;

        if (object instanceof String)
            return STRING;

        if (object instanceof TibrvMsg)
            return MSG;

        // A byte[] is classed as OPAQUE, not I8ARRAY. To store an I8ARRAY field, pass that type
        // explicitly; convertType then returns the same array.
        if (object instanceof byte[])
            return OPAQUE;
            
        if (object instanceof TibrvXml)
            return XML;

        // Both TibrvDate and java.util.Date map to DATETIME. The add and update helpers turn a
        // Date into a TibrvDate at write time.
        if (object instanceof TibrvDate)
            return DATETIME;

        if (object instanceof java.util.Date)
            return DATETIME;

        if (object instanceof TibrvIPAddr)
            return IPADDR32;

        // InetAddress gets its own code so that add can convert it to IPADDR32. None of the add or
        // update helpers has an INETADDR case.
        if (object instanceof InetAddress)
            return INETADDR;

        if (object instanceof TibrvIPPort)
            return IPPORT16;

        if (object instanceof Boolean)
            return BOOL;

        // Boxed integers always map to the signed types. An unsigned field (U8, U16, U32, U64)
        // needs its type passed explicitly, or one of the addU* or updateU* methods.
        if (object instanceof Byte)
            return I8;

        if (object instanceof Short)
            return I16;

        if (object instanceof Integer)
            return I32;

        if (object instanceof Long)
            return I64;

        if (object instanceof Float) 
            return F32;

        if (object instanceof Double) 
            return F64;
            
        // There is no mapping for boolean[] or char[]. Such arrays fall through to DEFAULT and are
        // rejected.
        if (object instanceof short[])
            return I16ARRAY;
            
        if (object instanceof int[])
            return I32ARRAY;
            
        if (object instanceof long[])
            return I64ARRAY;
            
        if (object instanceof float[])
            return F32ARRAY;
            
        if (object instanceof double[])
            return F64ARRAY;

        // Object arrays other than String[] and TibrvMsg[] are not recognised.
        if (object instanceof String[])
            return STRINGARRAY;

        if (object instanceof TibrvMsg[])
            return MSGARRAY;

      // if none of the above, then return DEFAULT type
        return DEFAULT;
    }

    /**
     * The range is inclusive, so both 128 and 255 are valid user types.
     */
    final static boolean isUserType(short type)
    {
        return (type >= USER_FIRST) && (type <= USER_LAST);
    }

  /**
    * Tries to convert Object to alternate type.
    */
    static final Object convertType(
        Object object, short targetType, short sourceType)
    {
        // Returns the value converted to targetType, or null when the pair has no conversion; add
        // and update turn null into TibrvException(38). Integer narrowing uses plain Java casts
        // and keeps only the low bits: Integer 300 to I8 gives 44, and Long 70000 to I16 gives
        // 4464. A Boolean becomes 1 or 0.
        switch (targetType)
        {
            case I8:
                switch(sourceType)
                {
                    case I16: // short
                        return new Byte((byte)((Short)object).shortValue());
                    case I32: // int
                        return new Byte((byte)((Integer)object).intValue());
                    case I64: // long
                        return new Byte((byte)((Long)object).longValue());
                    case I8: // byte
                    case U8: // Byte
                        // The same instance is returned; no copy is made.
                        return object;
                    case BOOL: // Boolean
                        return new Byte(((Boolean)object).booleanValue()?
                            ((byte)1):((byte)0));
                }
                return null;
            // U8 uses the same Byte representation as I8, because the U8 add and update calls take
            // a byte. Narrowing works the same way, and the stored bits are identical.
            case U8:
                switch(sourceType)
                {
                    case I8: // byte
                    case U8: // Byte
                        return object;
                    case I16: // short
                        return new Byte((byte)((Short)object).shortValue());
                    case I32: // int
                        return new Byte((byte)((Integer)object).intValue());
                    case I64: // long
                        return new Byte((byte)((Long)object).longValue());
                    case BOOL: // Boolean
                        return new Byte(((Boolean)object).booleanValue()?
                            ((byte)1):((byte)0));
                }
                return null;
            case I16:
                switch(sourceType)
                {
                    case I8: // byte
                        return new Short((short)((Byte)object).byteValue());
                    case I32: // int
                        return new Short((short)((Integer)object).intValue());
                    case I64: // long
                        return new Short((short)((Long)object).longValue());
                    case I16: // short
                    case U16: // Short
                        return object;
                    case IPPORT16: // TibrvIPPort
                        // The port is cast to short, so ports above 32767 become negative: 65535
                        // gives -1, with the same 16 bits.
                        return new Short((short)((TibrvIPPort)object).getPort());
                    case BOOL: // Boolean
                        return new Short(((Boolean)object).booleanValue()?
                            ((short)1):((short)0));
                }
                return null;
            // U16 is written from a Short, so values are narrowed to 16 bits: Integer 40000
            // becomes -25536, with the same bits.
            case U16:
                switch(sourceType)
                {
                    case I8: // byte
                        return new Short((short)((Byte)object).byteValue());
                    case I16: // short
                    case U16: // Short
                        return object;
                    case I32: // int
                        return new Short((short)((Integer)object).intValue());
                    case I64: // long
                        return new Short((short)((Long)object).longValue());
                    case IPPORT16: // TibrvIPPort
                        return new Short((short)((TibrvIPPort)object).getPort());
                    case BOOL: // Boolean
                        return new Short(((Boolean)object).booleanValue()?
                            ((short)1):((short)0));
                }
                return null;
            case I32:
                switch(sourceType)
                {
                    case I8: // byte
                        return new Integer((int)((Byte)object).byteValue());
                    case I16: // short
                        return new Integer((int)((Short)object).shortValue());
                    case I64: // long
                        return new Integer((int)((Long)object).longValue());
                    case I32: // int
                    case U32: // Integer
                        return object;
                    case IPADDR32: // TibrvIPAddr
                        return new Integer((int)((TibrvIPAddr)object).getAddr());
                    case IPPORT16: // TibrvIPPort
                        return new Integer((int)((TibrvIPPort)object).getPort());
                    case BOOL: // Boolean
                        return new Integer(((Boolean)object).booleanValue()?
                            ((int)1):((int)0));
                }
                return null;
            // U32 is written from an Integer. A Long above 2147483647 keeps only its low 32 bits
            // and turns negative.
            case U32:
                switch(sourceType)
                {
                    case I8: // byte
                        return new Integer((int)((Byte)object).byteValue());
                    case I16: // short
                        return new Integer((int)((Short)object).shortValue());
                    case I32: // int
                    case U32: // Integer
                        return object;
                    case I64: // long
                        return new Integer((int)((Long)object).longValue());
                    case IPADDR32: // TibrvIPAddr
                        return new Integer((int)((TibrvIPAddr)object).getAddr());
                    case IPPORT16: // TibrvIPPort
                        return new Integer((int)((TibrvIPPort)object).getPort());
                    case BOOL: // Boolean
                        return new Integer(((Boolean)object).booleanValue()?
                            ((int)1):((int)0));
                }
                return null;
            case I64:
                switch(sourceType)
                {
                    case I8: // byte
                        return new Long((long)((Byte)object).byteValue());
                    case I16: // short
                        return new Long((long)((Short)object).shortValue());
                    case I32: // int
                        return new Long((long)((Integer)object).intValue());
                    case I64: // long
                    case U64: // Long
                        return object;
                    case IPADDR32: // TibrvIPAddr
                        // The mask keeps only the low 32 bits, so the result lies in
                        // 0..4294967295. An address held as int -1 becomes 4294967295, not -1.
                        return new Long((long)
                            (((long)((TibrvIPAddr)object).getAddr()) & U32MASK));
                    case IPPORT16: // TibrvIPPort
                        return new Long((long)((TibrvIPPort)object).getPort());
                    case BOOL: // Boolean
                        return new Long(((Boolean)object).booleanValue()?
                            ((long)1):((long)0));
                }
                return null;
            case U64:
                switch(sourceType)
                {
                    case I8: // byte
                        return new Long((long)((Byte)object).byteValue());
                    case I16: // short
                        return new Long((long)((Short)object).shortValue());
                    case I32: // int
                        return new Long((long)((Integer)object).intValue());
                    case I64: // long
                    case U64: // Long
                        return object;
                    case IPADDR32: // TibrvIPAddr
                        return new Long((long)
                            (((long)((TibrvIPAddr)object).getAddr()) & U32MASK));
                    case IPPORT16: // TibrvIPPort
                        return new Long((long)((TibrvIPPort)object).getPort());
                    case BOOL: // Boolean
                        return new Long(((Boolean)object).booleanValue()?
                            ((long)1):((long)0));
                }
                return null;
            case F32:
                switch(sourceType)
                {
                    case I8: // byte
                        return new Float((float)((Byte)object).byteValue());
                    case I16: // short
                        return new Float((float)((Short)object).shortValue());
                    case I32: // int
                        return new Float((float)((Integer)object).intValue());
                    case I64: // long
                        // A long above 2^24 in magnitude may not be exactly representable as a
                        // float and gets rounded.
                        return new Float((float)((Long)object).longValue());
                    case F64: // Double
                        // Double to Float rounds to the nearest float. Values beyond the float
                        // range become infinity.
                        return new Float((float)((Double)object).doubleValue());
                    case BOOL: // Boolean
                        return new Float(((Boolean)object).booleanValue()?
                            ((float)1.0):((float)0.0));
                }
                return null;
            case F64:
                switch(sourceType)
                {
                    case I8: // byte
                        return new Double((double)((Byte)object).byteValue());
                    case I16: // short
                        return new Double((double)((Short)object).shortValue());
                    case I32: // int
                        return new Double((double)((Integer)object).intValue());
                    case I64: // long
                        return new Double((double)((Long)object).longValue());
                    case F32: // Float
                        return new Double((double)((Float)object).floatValue());
                    case BOOL: // Boolean
                        return new Double(((Boolean)object).booleanValue()?
                            ((double)1.0):((double)0.0));
                }
                return null;
            // Only integer sources convert to BOOL. Floating-point and non-numeric sources yield
            // null.
            case BOOL:
                switch(sourceType)
                {
                    // Only exact zero is false. For example, Integer 256 is true even though its
                    // low byte is 0.
                    case I8: // byte
                        return new Boolean(((Byte)object).byteValue() != 0);
                    case I16: // short
                        return new Boolean(((Short)object).shortValue() != 0);
                    case I32: // int
                        return new Boolean(((Integer)object).intValue() != 0);
                    case I64: // long
                        return new Boolean(((Long)object).longValue() != 0);
                }
                return null;
            // Nothing converts to DATETIME, INETADDR or STRING. Such fields can only be written
            // from data that already has that type.
            case DATETIME:
                return null;
            case INETADDR:
                return null;
            case IPADDR32:
                switch(sourceType)
                {
                    case I32: // int
                        return new TibrvIPAddr(((Integer)object).intValue());
                    case I64: // long
                        // Only the low 32 bits of the Long are used.
                        return new TibrvIPAddr(((Long)object).intValue());
                    case INETADDR: // InetAddress
                        byte[] addr = ((InetAddress)object).getAddress();
                        // Only 4-byte (IPv4) addresses convert. 16-byte addresses yield null, and
                        // the add then fails with code 38.
                        if (addr.length != 4)
                            return null; // IP6 addresses are not supported
                        else
                        {
                            int intAddr = ((addr[0] & 0xff) << 0)
                                        | ((addr[1] & 0xff) << 8)
                                        | ((addr[2] & 0xff) << 16)
                                        | ((addr[3] & 0xff) << 24);
                            return new TibrvIPAddr(intAddr);
                        }
                        
                }
                return null;
            case IPPORT16:
                switch(sourceType)
                {
                    case I16: // short
                        return new TibrvIPPort(((Short)object).shortValue());
                    case I32: // int
                        return new TibrvIPPort(((Integer)object).intValue());
                    case I64: // long
                        return new TibrvIPPort(((Long)object).intValue());
                }
                return null;
            case STRING:
                return null;
            case OPAQUE:
            // OPAQUE and I8ARRAY share the byte[] representation, so a byte[] is returned
            // unchanged for both.
            case I8ARRAY:
                switch(sourceType)
                {
                    case OPAQUE: // byte[]
                        return object;
                    case I16ARRAY: // short[]
                        // Each element keeps only its low 8 bits: short 300 becomes 44.
                        byte[] byteVector = new byte[((short[])object).length];
                        for (int i=0; i<byteVector.length; i++)
                            byteVector[i] = (byte)((short[])object)[i];
                        return byteVector;
                    case I32ARRAY: // int[]
                        byteVector = new byte[((int[])object).length];
                        for (int i=0; i<byteVector.length; i++)
                            byteVector[i] = (byte)((int[])object)[i];
                        return byteVector;
                    case I64ARRAY: // long[]
                        byteVector = new byte[((long[])object).length];
                        for (int i=0; i<byteVector.length; i++)
                            byteVector[i] = (byte)((long[])object)[i];
                        return byteVector;
                }
                return null;
            // U8ARRAY uses short[], matching the array type the U8 array add and update calls
            // take.
            case U8ARRAY:
                switch(sourceType)
                {
                    case OPAQUE: // byte[]
                        // The cast from byte sign-extends: byte 0xFF becomes short -1, not 255.
                        short[] shortVector = new short[((byte[])object).length];
                        for (int i=0; i<shortVector.length; i++)
                            shortVector[i] = (short)((byte[])object)[i];
                        return shortVector;
                    case I16ARRAY: // short[]
                        shortVector = new short[((short[])object).length];
                        for (int i=0; i<shortVector.length; i++)
                            shortVector[i] = ((short[])object)[i];
                        return shortVector;
                    case I32ARRAY: // int[]
                        shortVector = new short[((int[])object).length];
                        for (int i=0; i<shortVector.length; i++)
                            shortVector[i] = (short)((int[])object)[i];
                        return shortVector;
                    case I64ARRAY: // long[]
                        shortVector = new short[((long[])object).length];
                        for (int i=0; i<shortVector.length; i++)
                            shortVector[i] = (short)((long[])object)[i];
                        return shortVector;
                }
                return null;
            case I16ARRAY:
                switch(sourceType)
                {
                    case OPAQUE: // byte[]
                        short[] shortVector = new short[((byte[])object).length];
                        for (int i=0; i<shortVector.length; i++)
                            shortVector[i] = (short)((byte[])object)[i];
                        return shortVector;
                    case I32ARRAY: // int[]
                        shortVector = new short[((int[])object).length];
                        for (int i=0; i<shortVector.length; i++)
                            shortVector[i] = (short)((int[])object)[i];
                        return shortVector;
                    case I64ARRAY: // long[]
                        shortVector = new short[((long[])object).length];
                        for (int i=0; i<shortVector.length; i++)
                            shortVector[i] = (short)((long[])object)[i];
                        return shortVector;
                }
                return null;
            // U16ARRAY uses int[], matching the array type the U16 array add and update calls
            // take.
            case U16ARRAY:
                switch(sourceType)
                {
                    case OPAQUE: // byte[]
                        int[] intVector = new int[((byte[])object).length];
                        for (int i=0; i<intVector.length; i++)
                            intVector[i] = ((byte[])object)[i];
                        return intVector;
                    case I16ARRAY: // short[]
                        intVector = new int[((short[])object).length];
                        for (int i=0; i<intVector.length; i++)
                            intVector[i] = ((short[])object)[i];
                        return intVector;
                    case I32ARRAY: // int[]
                        // The caller's int[] is returned itself, not a copy.
                        return object;
                    case I64ARRAY: // long[]
                        intVector = new int[((long[])object).length];
                        // Each long keeps only its low 32 bits.
                        for (int i=0; i<intVector.length; i++)
                            intVector[i] = (int)((long[])object)[i];
                        return intVector;
                }
                return null;
            case I32ARRAY:
                switch(sourceType)
                {
                    case OPAQUE: // byte[]
                        int[] intVector = new int[((byte[])object).length];
                        for (int i=0; i<intVector.length; i++)
                            intVector[i] = ((byte[])object)[i];
                        return intVector;
                    case I16ARRAY: // short[]
                        intVector = new int[((short[])object).length];
                        for (int i=0; i<intVector.length; i++)
                            intVector[i] = ((short[])object)[i];
                        return intVector;
                    case I64ARRAY: // long[]
                        intVector = new int[((long[])object).length];
                        for (int i=0; i<intVector.length; i++)
                            intVector[i] = (int)((long[])object)[i];
                        return intVector;
                }
                return null;
            case U32ARRAY:
            // U32ARRAY, I64ARRAY and U64ARRAY all use long[], so one set of conversions serves all
            // three.
            case I64ARRAY:
            case U64ARRAY:
                switch(sourceType)
                {
                    case OPAQUE: // byte[]
                        long[] longVector = new long[((byte[])object).length];
                        for (int i=0; i<longVector.length; i++)
                            longVector[i] = ((byte[])object)[i];
                        return longVector;
                    case I16ARRAY: // short[]
                        longVector = new long[((short[])object).length];
                        for (int i=0; i<longVector.length; i++)
                            longVector[i] = ((short[])object)[i];
                        return longVector;
                    case I32ARRAY: // int[]
                        longVector = new long[((int[])object).length];
                        for (int i=0; i<longVector.length; i++)
                            longVector[i] = ((int[])object)[i];
                        return longVector;
                    case I64ARRAY: // long[]
                        // The caller's long[] is returned itself, not a copy.
                        return object;
                }
                return null;
            case F32ARRAY:
                switch(sourceType)
                {
                    case OPAQUE: // byte[]
                        float[] floatVector = new float[((byte[])object).length];
                        for (int i=0; i<floatVector.length; i++)
                            floatVector[i] = ((byte[])object)[i];
                        return floatVector;
                    case I16ARRAY: // short[]
                        floatVector = new float[((short[])object).length];
                        for (int i=0; i<floatVector.length; i++)
                            floatVector[i] = ((short[])object)[i];
                        return floatVector;
                    case I32ARRAY: // int[]
                        floatVector = new float[((int[])object).length];
                        for (int i=0; i<floatVector.length; i++)
                            floatVector[i] = ((int[])object)[i];
                        return floatVector;
                    case I64ARRAY: // long[]
                        // Longs above 2^24 in magnitude may be rounded when stored as float.
                        floatVector = new float[((long[])object).length];
                        for (int i=0; i<floatVector.length; i++)
                            floatVector[i] = ((long[])object)[i];
                        return floatVector;
                    case F64ARRAY: // double[]
                        // Each double is rounded to float; values out of range become infinity.
                        floatVector = new float[((double[])object).length];
                        for (int i=0; i<floatVector.length; i++)
                            floatVector[i] = (float)((double[])object)[i];
                        return floatVector;
                }
                return null;
            case F64ARRAY:
                switch(sourceType)
                {
                    case OPAQUE: // byte[]
                        double[] doubleVector = new double[((byte[])object).length];
                        for (int i=0; i<doubleVector.length; i++)
                            doubleVector[i] = ((byte[])object)[i];
                        return doubleVector;
                    case I16ARRAY: // short[]
                        doubleVector = new double[((short[])object).length];
                        for (int i=0; i<doubleVector.length; i++)
                            doubleVector[i] = ((short[])object)[i];
                        return doubleVector;
                    case I32ARRAY: // int[]
                        doubleVector = new double[((int[])object).length];
                        for (int i=0; i<doubleVector.length; i++)
                            doubleVector[i] = ((int[])object)[i];
                        return doubleVector;
                    case I64ARRAY: // long[]
                        doubleVector = new double[((long[])object).length];
                        for (int i=0; i<doubleVector.length; i++)
                            doubleVector[i] = ((long[])object)[i];
                        return doubleVector;
                    case F32ARRAY: // float[]
                        doubleVector = new double[((float[])object).length];
                        for (int i=0; i<doubleVector.length; i++)
                            doubleVector[i] = ((float[])object)[i];
                        return doubleVector;
                }
                return null;
        }
        
        // User types are never converted. add and update send them to the registered encoder
        // before convertType would be reached.
        if (isUserType(targetType))
        {
          // nothing can be converted to the user type 
            return null;
        }
        
        return null;
    }
    
    /**
     * Dumps message fields to the string.
     *
     * @return String containing the message fields
     */
    public synchronized String toString()
    {
        // toString cannot declare the checked TibrvException, so a failure is returned as text
        // instead of thrown.
        try
        {
            return Tibrv.decodeString(
                tibrvMsg_ConvertToString(handle, this));
        }
        catch(TibrvException e)
        {
            return "Unable to convert: " + e.toString();
        }
    }

    /*-----------------
     * Send/Reply/Inbox 
     *-----------------*/
    
    /**
     * Sets subject for sending.
     *
     * @param subject message's subject
     */
    public synchronized void setSendSubject(String subject) 
        throws TibrvException 
    {
        // The length is counted in chars, not encoded bytes. More than 194 characters (SUBJECT_MAX
        // - 61) fails with code 20. A null subject skips the check.
        if (subject != null && subject.length() > SUBJECT_MAX - 61)
            throw new TibrvException(20);
        // Cleared before the native call, so even if the call throws, the next getSendSubject
        // reads from native code rather than returning a stale cache.
        sendSubject = null;
            
        // A null subject takes the byte path even in UTF-8 mode. The length passed is -1 when the
        // encoded array is null.
        if(isUTF8Encoding() && subject != null)
            tibrvMsg_SetSendStringSubject(handle, subject, this);
        else
        {
            byte[] array = Tibrv.encodeString(subject);
            tibrvMsg_SetSendSubject(handle, array, 
                (array == null)?-1:array.length, this);
        }    
    }
      
      // for internal library use only
    private TibrvEvent event = null;
    protected void setEvent(TibrvEvent event){this.event=event;}
    
    /**
     * Gets current instance of event.
     */
    public TibrvEvent getEvent()
    {
        return tibrvMsg_GetEvent(handle);
    }
    
    /**
     * Gets the subject a message was sent to.
     *
     * @return subject
     */
    public String getSendSubject()
    {
        synchronized(this)
        {
            // In UTF-8 mode the subject is fetched once and cached until setSendSubject, reset or
            // dispose clears it.
            if(isUTF8Encoding())
            {
                if(sendSubject == null)
                    sendSubject = tibrvMsg_GetSendSubjectUTF8(handle, this);
                    
                return sendSubject;
            }
            
            // The 255-byte buffer is created on first use and kept per message; the send and reply
            // getters share it. synchronized(this) keeps two readers of one message from filling
            // it at the same time.
            if (subjectBytes == null)
                subjectBytes = new byte[SUBJECT_MAX];
            int length = tibrvMsg_GetSendSubject(handle, subjectBytes, this);
            
            // A returned length of 0 is reported as null.
            if (length == 0)
                return null;
            else
                return Tibrv.decodeString(subjectBytes, length);
        }      
    }
    
    // cached send subject in UTF-8 mode
    String sendSubject = null;

    /**
     * Sets the subject to which replies should be sent.
     *
     * @param subject message reply subject
     */
    public synchronized void setReplySubject(String subject) 
        throws TibrvException
    {
        // Reply subjects allow up to 199 characters (SUBJECT_MAX - 56), counted in chars; longer
        // ones fail with code 20. A null subject skips the check.
        if (subject != null && subject.length() > SUBJECT_MAX - 56)
            throw new TibrvException(20);
        // Cleared before the native call, for the same reason as in setSendSubject.
        replySubject = null;
                
        if(isUTF8Encoding() && subject != null)
            tibrvMsg_SetReplyStringSubject(handle, subject, this);    
        else
        {
            byte[] array = Tibrv.encodeString(subject);
            tibrvMsg_SetReplySubject(handle, array, 
                (array == null)?-1:array.length, this);
        }    
    }
    
    /**
     * Gets the subject expecting a response.
     *
     * @return subject to which replies should be sent
     * @see #setReplySubject
     */
    public String getReplySubject()
    {
        synchronized(this)
        {
            // Cached like the send subject; cleared by setReplySubject, reset and dispose.
            if(isUTF8Encoding())
            {
                if(replySubject == null)
                    replySubject = tibrvMsg_GetReplySubjectUTF8(handle, this);
                    
                return replySubject;    
            }
            if (subjectBytes == null)
                subjectBytes = new byte[SUBJECT_MAX];
            int length = tibrvMsg_GetReplySubject(handle, subjectBytes, this);
                
            if (length == 0)
                return null;
            else
                return Tibrv.decodeString(subjectBytes, length);
        }
    }
    
    // cached reply subject in UTF-8 mode
    String replySubject = null;

    /**
     * Gets the number of fields in the message. 
     *
     * @return number of fields
     */
    public final synchronized int getNumFields()
    {
        return tibrvMsg_GetNumFields(handle, this);
    }

    /*--------------
      Field Getters 
      --------------*/

    /**
     * Gets the total size of message. 
     *
     * @return message size in bytes
     */
    public final synchronized int getByteSize()
        throws TibrvException
    {
        return (int)tibrvMsg_GetByteSize(handle, this);
    }
    
    /**
     * Gets the message as bytes. 
     *
     * @return message data
     */
    public final synchronized byte[] getAsBytes()
        throws TibrvException
    {
        return tibrvMsg_GetAsBytes(handle, this);
    }
    
    /**
     * Reads the item at itemIndex as a Java object chosen by type. Each unsigned integer type is
     * returned in a wider Java type than its signed counterpart: U8 as Short, U16 as Integer, U32
     * as Long. U64 shares Long with I64. DEFAULT, INETADDR and unknown codes give null, ENCRYPTED
     * throws code 910, and user types go to the registered decoder.
     */
    static Object get(long msg, short type, int itemIndex, TibrvMsg m)
        throws TibrvException
    {
        switch (type)
        {
            case TibrvMsg.I8:
                return new Byte(tibrvMsg_GetI8(msg, itemIndex, m));
            case TibrvMsg.U8:
                return new Short(tibrvMsg_GetU8(msg, itemIndex, m));
            case TibrvMsg.I16:
                return new Short(tibrvMsg_GetI16(msg, itemIndex, m));
            case TibrvMsg.U16:
                return new Integer(tibrvMsg_GetU16(msg, itemIndex, m));
            case TibrvMsg.I32:
                return new Integer(tibrvMsg_GetI32(msg, itemIndex, m));
            case TibrvMsg.U32:
                return new Long(tibrvMsg_GetU32(msg, itemIndex, m));
            case TibrvMsg.I64:
                return new Long(tibrvMsg_GetI64(msg, itemIndex, m));
            case TibrvMsg.U64:
                return new Long(tibrvMsg_GetU64(msg, itemIndex, m));
            case TibrvMsg.F32:
                return new Float(tibrvMsg_GetF32(msg, itemIndex, m));
            case TibrvMsg.F64:
                return new Double(tibrvMsg_GetF64(msg, itemIndex, m));
            case TibrvMsg.STRING:
                 return getStringField(msg, itemIndex, m);
            // The element count comes from native code first and sizes the result. Each element is
            // decoded with Tibrv.decodeString on both encoding paths.
            case TibrvMsg.STRINGARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    // The count is cast to int, so it must fit into an int.
                    String[] subList = new String[(int)n];
                    byte[][] array = tibrvMsg_GetStringArray(msg, itemIndex, m);
                    for(int i = 0; i < n; i++)
                    {
                        subList[i] = Tibrv.decodeString(array[i]);
                    }
                    return subList;
                }    
            case TibrvMsg.MSG:
                {
                    // The child handle is detached, then wrapped through the pool. The returned
                    // TibrvMsg is a separate object from this message's wrapper.
                    long child = tibrvMsg_GetMsg(msg, itemIndex, m);
                    tibrvMsg_Detach(child);
                    return TibrvMsg.getMsg(child);
                }    
            case TibrvMsg.MSGARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    // All handles are fetched into a long[] first; then each one is detached and
                    // wrapped through getMsg, in the same order.
                    long[] childArray = new long[(int)n];
                    TibrvMsg[] subList = new TibrvMsg[(int)n];
                    tibrvMsg_GetMsgArray(msg, itemIndex, childArray, m);
                    for(int i = 0; i < n; i++)
                    {
                        tibrvMsg_Detach(childArray[i]);
                        subList[i] = TibrvMsg.getMsg(childArray[i]);
                    }
                    return subList;
                }    
            case TibrvMsg.XML:
                return getXmlField(msg, itemIndex, m);
            case TibrvMsg.OPAQUE: 
                return getOpaqueField(msg, itemIndex, m);
            // Each array case sizes the Java array from tibrvMsg_GetFieldCount and lets native
            // code fill it. An empty field gives a zero-length array.
            case TibrvMsg.I8ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    byte[] byteVector = new byte[(int)n];
                    tibrvMsg_GetI8Array(msg, itemIndex, byteVector, m);
                    return byteVector;
                }
            // U8ARRAY is read into short[] and U16ARRAY into int[], one size wider than the
            // matching signed arrays.
            case TibrvMsg.U8ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    short[] shortVector = new short[(int)n];
                    tibrvMsg_GetU8Array(msg, itemIndex, shortVector, m);
                    return shortVector;
                }
            case TibrvMsg.I16ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    short[] shortVector = new short[(int)n];
                    tibrvMsg_GetI16Array(msg, itemIndex, shortVector, m);
                    return shortVector;
                }
            case TibrvMsg.U16ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    int[] intVector = new int[(int)n];
                    tibrvMsg_GetU16Array(msg, itemIndex, intVector, m);
                    return intVector;
                }
            case TibrvMsg.I32ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    int[] intVector = new int[(int)n];
                    tibrvMsg_GetI32Array(msg, itemIndex, intVector, m);
                    return intVector;
                }
            case TibrvMsg.U32ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    long[] longVector = new long[(int)n];
                    tibrvMsg_GetU32Array(msg, itemIndex, longVector, m);
                    return longVector;
                }
            case TibrvMsg.I64ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    long[] longVector = new long[(int)n];
                    tibrvMsg_GetI64Array(msg, itemIndex, longVector, m);
                    return longVector;
                }
            case TibrvMsg.U64ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    long[] longVector = new long[(int)n];
                    tibrvMsg_GetU64Array(msg, itemIndex, longVector, m);
                    return longVector;
                }
            case TibrvMsg.F32ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    float[] floatVector = new float[(int)n];
                    tibrvMsg_GetF32Array(msg, itemIndex, floatVector, m);
                    return floatVector;
                }
            case TibrvMsg.F64ARRAY:
                {
                    // get element count
                    long n = tibrvMsg_GetFieldCount(msg, itemIndex, m);
                    double[] doubleVector = new double[(int)n];
                    tibrvMsg_GetF64Array(msg, itemIndex, doubleVector, m);
                    return doubleVector;
                }
            case TibrvMsg.IPPORT16: 
                return new TibrvIPPort(tibrvMsg_GetIPPort16(msg, itemIndex, m));
            case TibrvMsg.IPADDR32: 
                return new TibrvIPAddr(tibrvMsg_GetIPAddr32(msg, itemIndex, m));
            // No value is read for INETADDR. With DEFAULT type, add stores InetAddress data as
            // IPADDR32.
            case TibrvMsg.INETADDR: 
                return null;
            case TibrvMsg.BOOL:
                return new Boolean(tibrvMsg_GetBool(msg, itemIndex, m));
            case TibrvMsg.DATETIME: 
                // Seconds and nanoseconds come from two separate native calls and are combined
                // here.
                return new TibrvDate(tibrvMsg_GetDateSec(msg, itemIndex, m),
                                     tibrvMsg_GetDateNSec(msg, itemIndex, m));
            case TibrvMsg.DEFAULT:
                // without a type, we can not do a meaningful get on a field.
                return null;
            case TibrvMsg.ENCRYPTED:
                throw new TibrvException("Deprecated feature", 910);
        }
        
        if (isUserType(type))
        {
            return getUserTypeField(msg, type, itemIndex, m);
        }

        // if type is not recognized, then return null
        return null;
    }
    
    static byte[] getOpaqueField(long msg, int itemIndex, TibrvMsg m)
        throws TibrvException
    {
        // get "byte size"
        long n = tibrvMsg_GetFieldSize(msg, itemIndex, m);
        // The size comes from the field, so an empty opaque field gives a zero-length array, not
        // null.
        byte[] byteVector = new byte[(int)n];
        tibrvMsg_GetOpaque(msg, itemIndex, byteVector, m);
        return byteVector;
    }

    static String getStringField(long msg, int itemIndex, TibrvMsg m)
        throws TibrvException
    {
        // In UTF-8 mode native code builds the String directly, so no size query or byte buffer is
        // needed.
        if(isUTF8Encoding())
        {
            String str = tibrvMsg_GetStringUTF8(msg, itemIndex, m); 
            return str;
        }
        
        // get "byte size" without the terminating zero
        long n = tibrvMsg_GetFieldSize(msg, itemIndex, m) - 1;
        // For example, "hello" has a field size of 6 including the terminator, so a 5-byte buffer
        // is read. An empty string has size 1 and gives a 0-byte buffer.
        byte[] byteVector = new byte[(int)n];
        tibrvMsg_GetString(msg, itemIndex, byteVector, m);
        return Tibrv.decodeString(byteVector);
    }

    static TibrvXml getXmlField(long msg, int itemIndex, TibrvMsg m)
        throws TibrvException
    {
        // get "byte size"
        long n = tibrvMsg_GetFieldSize(msg, itemIndex, m);
        byte[] byteVector = new byte[(int)n];
        tibrvMsg_GetXml(msg, itemIndex, byteVector, m);
        return new TibrvXml(byteVector);
    }
    
    static Object getUserTypeField(long msg, short type, int itemIndex, TibrvMsg m)
        throws TibrvException
    {
        // Checked before any native read, so a missing decoder fails with code 31 and the field is
        // not touched. The type is masked to 0..255 for the message.
        if (getDecoder(type) == null)
            throw new TibrvException(
                "Encoder does not exist for type=" + (type & 0xFF),
                31);
        // get "byte size"
        long n = tibrvMsg_GetFieldSize(msg, itemIndex, m);
        byte[] byteVector = new byte[(int)n];
        tibrvMsg_GetUserType(msg, itemIndex, byteVector, m);
        // The decoder is looked up a second time. Its result is returned as given, including null.
        return getDecoder(type).decode(type, byteVector);
    }

    /**
     * Gets a field from the message. If there is more than one instance of a 
     * field, it gets the first instance.
     *
     * @param name       field name
     * @return field object, null if name does not exist or not initialized
     */
    public synchronized Object get(String name)
        throws TibrvException
    {
        // Identifier 0 selects the field by name alone.
        return get(name, 0);
    }

    /**
     * Gets an unnamed field from the message by identifier.
     *
     * @param index      field identifier
     * @return field object, null if the field does not exist or not initialized
     */
    public synchronized Object get(int index)
        throws TibrvException
    {
        // A null name means the field is looked up by identifier only.
        return get((String)null, index);
    }

    /**
     * Gets a field from the message by name and identifier.
     *
     * @param name       field name
     * @param fieldIndex field identifier
     * @return field object, null if name does not exist or not initialized
     */
    public synchronized Object get(String name, int fieldIndex)
        throws TibrvException
    {
        long fti = 0;
        // A non-null name in UTF-8 mode goes to native code as a String. A null name always takes
        // the byte path, with length -1 when the encoded array is null.
        if(isUTF8Encoding() && null != name)
            fti = tibrvMsg_GetFieldTypeAndIndexUTF(handle, name, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            // fieldIndex is cast to short, so identifiers 32768..65535 reach native code as
            // negative shorts with the same 16 bits (40000 -> -25536).
            fti = tibrvMsg_GetFieldTypeAndIndex(handle, array, 
                (array == null) ? -1 : array.length, (short)fieldIndex, this);
        }    
        // if the field is not found or not initialized, then return null
        if (fti == 0)
            return null;
        // otherwise, decode the type information
        short type      = (short)((fti & 0xFFFFFFFF00000000L) >> 32);
        // The native result packs the type into the high 32 bits and the item index into the low
        // 32 bits. For example, type I32 (18) at item 3 arrives as 0x0000001200000003.
        int   itemIndex = (int)(fti & 0x00000000FFFFFFFFL);
        // get the field object as decoded from the decode logic above
        return get(handle, type, itemIndex, this);
    }
    
    /**
     * Gets a field from the message. If there is more than one instance of
     * field, gets the first instance of that field.
     *
     * @param name       field name
     * @return field data, null if name does not exist or not initialized
     */
    public synchronized TibrvMsgField getField(String name)
        throws TibrvException
    {
        return getField(name, 0);
    }

    /**
     * Gets an unnamed field from the message by identifier.
     *
     * @param index      field identifier
     * @return field data, null if the field does not exist or not initialized
     * @see #getFieldByIndex
     */
    public synchronized TibrvMsgField getField(int index)
        throws TibrvException
    {
        return getField((String)null, index);
    }
    
    /**
     * Gets a field from the message by name and identifier.
     *
     * @param name       field name
     * @param fieldIndex field identifier
     * @return field data, null if name does not exist or not initialized
     */
    public synchronized TibrvMsgField getField(String name, int fieldIndex)
        throws TibrvException
    {
        long fti = 0;
        if(isUTF8Encoding() && null != name)
            fti = tibrvMsg_GetFieldTypeAndIndexUTF(handle, name, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            fti = tibrvMsg_GetFieldTypeAndIndex(handle, array, 
                (array == null) ? -1 : array.length, (short)fieldIndex, this);
        }            
        // if the field is not found or not initialized, then return null
        if (fti == 0)
            return null;
        // otherwise, decode the type information
        short type      = (short)((fti & 0xFFFFFFFF00000000L) >> 32);
        // The packing is the same as in get. The returned TibrvMsgField carries the fieldIndex
        // that was requested, not an identifier read back from the message. getFieldByIndex and
        // getFieldInstance read the stored identifier instead.
        int   itemIndex = (int)(fti & 0x00000000FFFFFFFFL);
        // get the field object from itemIndex
        Object data = get(handle, type, itemIndex, this);
        // wrap field object into TibrvMsgField and return it
        return new TibrvMsgField(name, data, type, fieldIndex);
    }
    
    /**
     * Gets a field from the message by its position. The index is in the
     * range from {@code 0} to {@code N-1}, where {@code N} is the number of
     * fields in the message {@link #getNumFields}. The returned field
     * carries the field's own identifier.
     * 
     * @param index the index of the field
     * @return field data
     * @throws ArrayIndexOutOfBoundsException if the index is out of range
     * @throws TibrvException if an error occurs or the field can not be decoded
     * @see #getField(int)
     */
    public synchronized TibrvMsgField getFieldByIndex(int index)
        throws TibrvException
    {
        // A DEFAULT type from native code is taken to mean the position does not exist, and is
        // turned into ArrayIndexOutOfBoundsException.
        short type = tibrvMsg_GetFieldType(handle, index, this);
        if (type == TibrvMsg.DEFAULT)
            throw new ArrayIndexOutOfBoundsException("Field index out of range");

        // The stored identifier is read back, so the returned field carries the message's own id.
        int fieldId = tibrvMsg_GetFieldId(handle, index, this);
        
        String name;
        // Field names are read as bytes and decoded here on both encoding paths.
        name = Tibrv.decodeString(tibrvMsg_GetFieldName(handle, index, this));

        Object data = get(handle, type, index, this);
        TibrvMsgField msgField = new TibrvMsgField(name, data, type, fieldId);
        // A null value means get could not produce one, for example for INETADDR, an unknown code,
        // or a decoder that returned null. It is reported as code 41.
        if (msgField.data == null)
        {
            throw new TibrvException("Decoder failed for " + 
                msgField.toString(), 41);
        }    
            
        return msgField;
    }
    
    
    /**
     * Gets the given instance of a named field from the message.
     * 
     * @param name The name of the field.
     * @param instance Specifies the instance number of the field. For the
     *        first field, specifies {@code 1}, etc.
     *
     * @return field data if the name exists, {@code null} otherwise
     */
    public synchronized TibrvMsgField getFieldInstance(String name, int instance)
        throws TibrvException
    {
        // Instances are numbered from 1. Zero and negative values are rejected before any native
        // call.
        if (instance < 1)
            throw new IllegalArgumentException("Invalid instance index");
        
        long fti = 0;
        
        if(isUTF8Encoding() && null != name)
            fti = tibrvMsg_GetFieldInstanceTypeAndIndexUTF(handle, instance, name, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            fti = tibrvMsg_GetFieldInstanceTypeAndIndex(handle, instance, array, 
                (array == null) ? -1 : array.length, this);
        }    
            
        // if the field is not found or not initialized, then return null
        if (fti == 0)
            return null;
        // otherwise, decode the type information
        short type      = (short)((fti & 0xFFFFFFFF00000000L) >> 32);
        // Here the low word is the position index, which is used for both the id read and the
        // value read below.
        int   fieldIndex = (int)(fti & 0x00000000FFFFFFFFL);
        // get the field id of the found field
        int fieldId = tibrvMsg_GetFieldId(handle, fieldIndex, this);
        // get the field object from itemIndex
        Object data = get(handle, type, fieldIndex, this);
        // wrap field object into TibrvMsgField and return it
        TibrvMsgField msgField = new TibrvMsgField(name, data, type, fieldId);
        // As in getFieldByIndex, a field that is found but cannot be decoded raises code 41
        // instead of returning null.
        if (msgField.data == null)
        {
            throw new TibrvException("Decoder failed for " + 
                msgField.toString(), 41);
        }    
        
        return msgField;
    }
    
    /**
     * Gets a Boolean field from the message.
     *
     * @param name       field name
     * @param fieldIndex index
     * @return field data
     */
    public synchronized boolean getBoolean(String name, int fieldIndex)
        throws TibrvException
    {
        // The typed getters do no Java-side lookup or conversion. How a field stored with another
        // type is handled is left to the native call.
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetBoolUTF(handle, name, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            return tibrvMsg_GetBool(handle, array, 
                (array == null) ? -1 : array.length, (short)fieldIndex, this);
        }
    }
    
    /**
     * Gets an 8-bit integer field from the message.
     *
     * @param name       field name
     * @param fieldIndex index
     * @return field data
     */
    public synchronized byte getByte(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetI8UTF(handle, name, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            return tibrvMsg_GetI8(handle, array, 
                (array == null) ? -1 : array.length, (short)fieldIndex, this);
        }
    }
    
    /**
     * Gets a 16-bit integer field from the message.
     *
     * @param name       field name
     * @param fieldIndex index
     * @return field data
     */
    public synchronized short getShort(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetI16UTF(handle, name, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            return tibrvMsg_GetI16(handle, array, 
                (array == null) ? -1 : array.length, (short)fieldIndex, this);
        }
    }
    
    /**
     * Gets a 32-bit integer field from the message.
     *
     * @param name       field name
     * @param fieldIndex index
     * @return field data
     */
    public synchronized int getInt(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetI32UTF(handle, name, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            return tibrvMsg_GetI32(handle, array, 
                (array == null) ? -1 : array.length, (short)fieldIndex, this);
        }
    }

    /**
     * Gets a 64-bit integer field from the message.
     *
     * @param name       field name
     * @param fieldIndex index
     * @return field data
     */
    public synchronized long getLong(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetI64UTF(handle, name, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            return tibrvMsg_GetI64(handle, array, 
                (array == null) ? -1 : array.length, (short)fieldIndex, this);
        }    
    }
    
    /**
     * Gets a float field from the message.
     *
     * @param name       field name
     * @param fieldIndex index
     * @return field data
     */
    public synchronized float getFloat(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetF32UTF(handle, name, (short)fieldIndex, this);
            
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_GetF32(handle, array, 
            (array == null) ? -1 : array.length, (short)fieldIndex, this);
    }
    
    /**
     * Gets a double field from the message.
     *
     * @param name       field name
     * @param fieldIndex index
     * @return field data
     */
    public synchronized double getDouble(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetF64UTF(handle, name, (short)fieldIndex, this);
            
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_GetF64(handle, array, 
            (array == null) ? -1 : array.length, (short)fieldIndex, this);
    }
    
/** Returns the field value as a Boolean.
    @param name field name
    @param fieldIndex index
    @return boolean field data
*/
    public synchronized boolean getAsBoolean(String name, int fieldIndex)
        throws TibrvException
    {
        // Uses the same native calls as getBoolean.
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetBoolUTF(handle, name, (short)fieldIndex, this);
            
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_GetBool(handle, array, 
            (array == null) ? -1 : array.length, (short)fieldIndex, this);
    }

    /** 
    Returns the field value as an 8-bit integer.
    @param name field name
    @param fieldIndex index
    @return byte field data
    */
    public synchronized byte getAsByte(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetI8UTF(handle, name, (short)fieldIndex, this);
            
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_GetI8(handle, array, 
            (array == null) ? -1 : array.length, (short)fieldIndex, this);
    }
    
    /**
     * Returns the field value as a 16-bit integer.
     *
     * @param name field name
     * @param fieldIndex index
     * @return short field data
     */
    public synchronized short getAsShort(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetI16UTF(handle, name, (short)fieldIndex, this);
            
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_GetI16(handle, array, 
            (array == null) ? -1 : array.length, (short)fieldIndex, this);
    }

    /**
     * Returns the field value as a 32-bit integer.
     *
     * @param name field name
     * @param fieldIndex index
     * @return int field data
     */
    public synchronized int getAsInt(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetI32UTF(handle, name, (short)fieldIndex, this);
            
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_GetI32(handle, array, 
            (array == null) ? -1 : array.length, (short)fieldIndex, this);
    }

    /**
     * Returns the field value as a 64-bit integer.
     *
     * @param name field name
     * @param fieldIndex index
     * @return long field data
     */
    public synchronized long getAsLong(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetI64UTF(handle, name, (short)fieldIndex, this);
            
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_GetI64(handle, array, 
            (array == null) ? -1 : array.length, (short)fieldIndex, this);
    }

    /**
     * Returns the field value as a float.
     *
     * @param name field name
     * @param fieldIndex index
     * @return float field data
     */
    public synchronized float getAsFloat(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetF32UTF(handle, name, (short)fieldIndex, this);
            
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_GetF32(handle, array, 
            (array == null) ? -1 : array.length, (short)fieldIndex, this);
    }

    /**
     * Returns the field value as a double.
     *
     * @param name field name
     * @param fieldIndex index
     * @return double field data
     */
    public synchronized double getAsDouble(String name, int fieldIndex)
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            return tibrvMsg_GetF64UTF(handle, name, (short)fieldIndex, this);
            
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_GetF64(handle, array, 
            (array == null) ? -1 : array.length, (short)fieldIndex, this);
    }
    
    
    
    /*---------------------
      Field Add/Update API
      ---------------------*/

    /**
    Removes a field from the message.
    @return true if field removed
    */
    public synchronized boolean removeField(String fieldName)
    {
        // Any TibrvException is swallowed and reported as false, so a failed removal looks the
        // same as a missing field.
        try
        {
            return removeField(fieldName, 0);
        }
        catch(TibrvException ignore)
        {
            return false;
        }
    }
    
    /**
      * Removes a field from the message by identifier.
      *
      * @param fieldIndex a field identifier
      * @return true if field removed
      */
    public synchronized boolean removeField(int fieldIndex)
    {
        try
        {
            return removeField(null, fieldIndex);
        }
        catch(TibrvException ignore)
        {
            return false;
        }
    }

    /**
     * Removes a field from the message.
     * @param name      field name
     * @param fieldIndex a field identifier
     * @return true if field removed
     * @throws TibrvException on failure
     */
    public synchronized boolean removeField(String name, int fieldIndex) throws TibrvException
    {
        // This overload always encodes the name to bytes, even in UTF-8 mode.
        byte[] array = Tibrv.encodeString(name);
        return tibrvMsg_RemoveFieldEx(handle, array, 
            (array == null)?-1:array.length, (short)fieldIndex, this);
    }

    /**
    Removes the given instance of a named field from the message.
    @param name The name of the field.
    @param instance Specifies the instance index of the field. For the
    first field, specifies {@code 1}, etc.    
    @return true if field instance removed
    */
    public synchronized boolean removeFieldInstance(String name, int instance)
    {
        // Instances are 1-based, and anything below 1 throws IllegalArgumentException. Native
        // failures, by contrast, are swallowed and reported as false.
        if (instance < 1)
            throw new IllegalArgumentException("Invalid instance index");
        
        byte[] array = Tibrv.encodeString(name);
        try
        {
            return tibrvMsg_RemoveFieldInstance(handle, array, 
                (array == null)?-1:array.length, instance, this);
        }
        catch(TibrvException ignore)
        {
            return false;
        }
    }

    /**
      * Adds the field to the message. 
      *
      * @param field field to be added
      */
    public synchronized void addField(TibrvMsgField field)
        throws TibrvException
    {
        // The field's own type and id are used, so a field read with getFieldByIndex can be added
        // back with the same type and identifier.
        add(field.name, field.data, field.type, field.id);
    }

    /**
      * Adds the field to the message. 
      *
      * @param name field name
      * @param data field data
      */
    public synchronized void add(String name, Object data) 
        throws TibrvException
    {
        // DEFAULT lets the Java class of data choose the field type. Id 0 means the field has no
        // identifier.
        add(name, data, DEFAULT, 0x00);
    }
    
    /**
      * Adds the field to the message. 
      *
      * @param name field name
      * @param data field data
      * @param type field type
      */
    public synchronized void add(String name, Object data, short type) 
        throws TibrvException
    {
        add(name, data, type, 0x00);
    }
    
    /**
     * Adds the field to the message. 
     * If {@code type} is {@link #DEFAULT}, the field type is determined by
     * the Java type of {@code data}; otherwise {@code data} is converted to
     * {@code type}. User types are encoded by the registered encoder.
     *
     * @param name field name
     * @param data field data
     * @param type field type
     * @param id field id
     * @throws TibrvException on failure
     */
    public synchronized void add(String name, Object data, short type, int id) 
        throws TibrvException
    {
        // Checks run in this order: null data, id in 0..65535, name longer than 252 characters
        // (code 30), then a non-zero id without a name (code 30). Only after these is the type
        // resolved.
        if (data == null) 
            throw new IllegalArgumentException("Field data is null");
            
        // Ids must fit in 16 bits because they reach native code as a short. 65535 is allowed and
        // is sent as -1 with the same bits.
        if (id < 0x00000000 || id > 0x0000FFFF)
            throw new IllegalArgumentException("Field id is out of range");

        // check for valid name length
        if((name != null) && (name.length() > 252))
            throw new TibrvException("Field name is too long", 30);
            
        // check that when id is specified name should not be null
        if ((id != 0) && (name == null))
            throw new TibrvException(
                "Field name must not be null if id is specified", 30);
            
        // determine the field type
        short objectType = getObjectType(data);
        // adding user type?
        if(isUserType(type))
        {
            // User types skip the objectType checks. Data of any class may be passed, as long as
            // the encoder accepts it.
            if (getEncoder(type) == null)
                throw new TibrvException(
                    "Encoder does not exist for type=" + (type & 0xFF),
                    31);

            // The catch below also wraps the TibrvException thrown in this block. So an encoder
            // that refuses the data is reported as code 40, with the code 34 exception as its
            // cause.
            try
            {
                if (!getEncoder(type).canEncode(type, data))
                    throw new TibrvException(
                        "Can not encode data for field type=" + (type & 0xFF),
                        34);
            }
            catch(Exception e)
            {
                throw new TibrvException(40, e);
            }    
            
            // User-type field names always go to native code as encoded bytes, even in UTF-8 mode.
            byte[] bytes = Tibrv.encodeString(name);
            // The encoder's byte[] is passed as given. A null result is sent with length -1.
            byte[] valueArray = getEncoder(type).encode(type, data);
            tibrvMsg_AddUserType(handle, type, bytes, 
                (bytes == null)?-1:bytes.length, valueArray, 
                (valueArray == null)?-1:valueArray.length, (short)id, this);
            return;
        }

        // checking object type
        if(objectType == 0)
            throw new TibrvException("Invalid type of data object", 
                34);
        
        // having extra type spec?
        if (type == DEFAULT)
        {
            // With DEFAULT, the class of data decides the type. An InetAddress is turned into
            // IPADDR32 because the write helpers below have no INETADDR case.
            type = objectType; // pick type by object type
            if (type == INETADDR)
            {
                type = IPADDR32;
                data = convertType(data, type, objectType);
                // Only IPv4 addresses convert; any other address fails with code 38.
                if (data == null)
                    throw new TibrvException(38);
            }
        }
        else
        {
            // check object type 
            if (type == objectType)
            {
                // nothing to do
            }
            else
            {
                // if conversion failed
                data = convertType(data, type, objectType);
                // Null means no conversion exists for this pair, for example a String with type
                // I32, and is reported as code 38.
                if (data == null)
                {
                    throw new TibrvException(38);
                }
            }
        }
        
        // name can be null for the 1st UNNAMED field
        if(isUTF8Encoding() && name != null)
            addUTFField(name, data, type, id);
        else
            addNonUTFField(name, data, type, id);
    }    
        
    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java Boolean field data
     */
    public synchronized void add(String name, boolean data) 
        throws TibrvException
    {
        // The value is boxed and passed with an explicit type, so the general add's checks and
        // conversion still apply.
        add(name, new Boolean(data), BOOL, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java byte field data
     */
    public synchronized void add(String name, byte data) 
        throws TibrvException
    {
        add(name, new Byte(data), I8, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java short field data
     */
    public synchronized void add(String name, short data) 
        throws TibrvException
    {
        add(name, new Short(data), I16, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java int field data
     */
    public synchronized void add(String name, int data) 
        throws TibrvException
    {
        add(name, new Integer(data), I32, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java long field data
     */
    public synchronized void add(String name, long data) 
        throws TibrvException
    {
        add(name, new Long(data), I64, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java float field data
     */
    public synchronized void add(String name, float data) 
        throws TibrvException
    {
        add(name, new Float(data), F32, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java double field data
     */
    public synchronized void add(String name, double data) 
        throws TibrvException
    {
        add(name, new Double(data), F64, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data field data
     */
    public synchronized void addU8(String name, byte data) 
        throws TibrvException
    {
        // The signed Java value is sent unchanged, with type U8. For example, byte -1 carries the
        // bits 0xFF.
        add(name, new Byte(data), U8, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data field data
     */
    public synchronized void addU16(String name, short data) 
        throws TibrvException
    {
        add(name, new Short(data), U16, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data field data
     */
    public synchronized void addU32(String name, int data) 
        throws TibrvException
    {
        // The signed int is sent unchanged, with type U32. For example, -1 carries the bits
        // 0xFFFFFFFF.
        add(name, new Integer(data), U32, 0);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data field data
     */
    public synchronized void addU64(String name, long data) 
        throws TibrvException
    {
        add(name, new Long(data), U64, 0);
    }
    
    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java Boolean field data
     * @param id field id
     */
    public synchronized void add(String name, boolean data, int id) 
        throws TibrvException
    {
        // The (short) cast turns ids 32768..65535 negative, so the range check in add rejects
        // them. For example, 40000 becomes -25536. The other primitive overloads with an id behave
        // the same way.
        add(name, new Boolean(data), BOOL, (short)id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java byte field data
     * @param id field id
     */
    public synchronized void add(String name, byte data, int id) 
        throws TibrvException
    {
        add(name, new Byte(data), I8, (short)id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java short field data
     * @param id field id
     */
    public synchronized void add(String name, short data, int id) 
        throws TibrvException
    {
        add(name, new Short(data), I16, (short)id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java int field data
     * @param id field id
     */
    public synchronized void add(String name, int data, int id) 
        throws TibrvException
    {
        add(name, new Integer(data), I32, (short)id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java long field data
     * @param id field id
     */
    public synchronized void add(String name, long data, int id) 
        throws TibrvException
    {
        add(name, new Long(data), I64, (short)id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java float field data
     * @param id field id
     */
    public synchronized void add(String name, float data, int id) 
        throws TibrvException
    {
        add(name, new Float(data), F32, (short)id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data Java double field data
     * @param id field id
     */
    public synchronized void add(String name, double data, int id) 
        throws TibrvException
    {
        add(name, new Double(data), F64, (short)id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data field data
     * @param id field id
     */
    public synchronized void addU8(String name, byte data, int id) 
        throws TibrvException
    {
        // Unlike the primitive add overloads, the id is passed as an int here, so the full
        // 0..65535 range is accepted.
        add(name, new Byte(data), U8, id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data field data
     * @param id field id
     */
    public synchronized void addU16(String name, short data, int id) 
        throws TibrvException
    {
        add(name, new Short(data), U16, id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data field data
     * @param id field id
     */
    public synchronized void addU32(String name, int data, int id) 
        throws TibrvException
    {
        add(name, new Integer(data), U32, id);
    }

    /**
     * Adds the field to the message. 
     *
     * @param name field name
     * @param data field data
     * @param id field id
     */
    public synchronized void addU64(String name, long data, int id) 
        throws TibrvException
    {
        add(name, new Long(data), U64, id);
    }
    
    /**
     * Updates value in the exiting field. 
     * If value was not added before, it will be added.
     * <p>
     * @param field field data
     */
    public synchronized void updateField(TibrvMsgField field)
        throws TibrvException
    {
        // A null field throws IllegalArgumentException. Null data is reported as code 34 before
        // the general update is reached.
        if(field == null) 
            throw new IllegalArgumentException("Null parameter");
        if(field.data == null)
            throw new TibrvException("field data is null", 
                34);
        update(field.name, field.data, field.type, field.id);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data field data
     */
    public synchronized void update(String name, Object data)
        throws TibrvException
    {
        // DEFAULT type and id 0, as in add.
        update(name, data, DEFAULT, 0x00);
    }
    
    /**
      * Updates value in the exiting field. 
      * If a value was not added before, it will be added.
      *
      * @param name field name
      * @param data field data
      * @param type field type
      */
    public synchronized void update(String name, Object data, short type)
        throws TibrvException
    {
        update(name, data, type, 0x00);
    }
    
    /**
      * Updates value in the exiting field. 
      * If a value was not added before, it will be added.
      *
      * @param name field name
      * @param data field data
      * @param type field type
      * @param id field id
      */
    public synchronized void update(
        String name, Object data, short type, int id) 
        throws TibrvException
    {
        // Only null data is rejected up front. The type is then resolved from data and the given
        // type, as in add.
        if(data == null)
            throw new IllegalArgumentException("Null parameter");

        // determine the field type
        short objectType = getObjectType(data);
        
        // The name is encoded before the encoder checks, and user-type names always go to native
        // code as bytes.
        if(isUserType(type))
        {
            byte[] bytes = Tibrv.encodeString(name);
            if (getEncoder(type) == null)
                throw new TibrvException(
                    "Encoder does not exist for type=" + (type & 0xFF),
                    31);
            // As in add, a refusal from canEncode is caught by this catch and rethrown as code 40.
            try
            {
                if (!getEncoder(type).canEncode(type, data))
                    throw new TibrvException(
                        "Can not encode data for field type=" + (type & 0xFF),
                        34);
            }
            catch(Exception e)
            {
                throw new TibrvException(40, e);
            }
            byte[] valueArray = getEncoder(type).encode(type, data);
            tibrvMsg_UpdateUserType(handle, type, bytes, 
                (bytes == null)?-1:bytes.length, valueArray, 
                (valueArray == null) ? -1 : valueArray.length, (short)id, this);
            return;
        }
        
        // checking object type
        if(objectType == 0)
            throw new TibrvException("Invalid type of data object", 
                34);
        
        // having extra type spec?
        if (type == DEFAULT)
        {
            type = objectType; // pick type by object type
        }
        else
        {
        // check value field
            if (type == objectType)
            {
                // nothing to do
            }
            else
            {
                // if conversion failed
                data = convertType(data, type, objectType);
                if (data == null)
                {
                    throw new TibrvException(38);
                }
            }
        }
        
        if(isUTF8Encoding() &&  name != null)
            updateUTFField(name, data, type, id);
        else
            updateNonUTFField(name, data, type, id);
    }    
    
    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java Boolean field data
     */
    public synchronized void update(String name, boolean data) 
        throws TibrvException
    {
        // Overload resolution picks update(String, boolean, int), so 0 is a field identifier and
        // the value goes straight to the typed native call without boxing. The other primitive
        // update overloads resolve the same way.
        update(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java byte field data
     */
    public synchronized void update(String name, byte data) 
        throws TibrvException
    {
        update(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java short field data
     */
    public synchronized void update(String name, short data) 
        throws TibrvException
    {
        update(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java int field data
     */
    public synchronized void update(String name, int data) 
        throws TibrvException
    {
        update(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java long field data
     */
    public synchronized void update(String name, long data) 
        throws TibrvException
    {
        update(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java float field data
     */
    public synchronized void update(String name, float data) 
        throws TibrvException
    {
        update(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java double field data
     */
    public synchronized void update(String name, double data) 
        throws TibrvException
    {
        update(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java byte field data
     */
    public synchronized void updateU8(String name, byte data) 
        throws TibrvException
    {
        // Resolves to updateU8(String, byte, int) with identifier 0.
        updateU8(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java short field data
     */
    public synchronized void updateU16(String name, short data) 
        throws TibrvException
    {
        updateU16(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java int field data
     */
    public synchronized void updateU32(String name, int data) 
        throws TibrvException
    {
        updateU32(name, data, 0);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java long field data
     */
    public synchronized void updateU64(String name, long data) 
        throws TibrvException
    {
        updateU64(name, data, 0);
    }
    
    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java Boolean field data
     * @param fieldIndex index
     */
    public synchronized void update(String name, boolean data, int fieldIndex) 
        throws TibrvException
    {
        // Typed updates call native code directly. There is no Java-side type check or conversion.
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateBoolUTF(
                handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateBool(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }    
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java byte field data
     * @param fieldIndex index
     */
    public synchronized void update(String name, byte data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)    
            tibrvMsg_UpdateI8UTF(handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateI8(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }    
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java short field data
     * @param fieldIndex index
     */
    public synchronized void update(String name, short data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateI16UTF(
                handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateI16(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java int field data
     * @param fieldIndex index
     */
    public synchronized void update(String name, int data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateI32UTF(
                handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateI32(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }    
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java long field data
     * @param fieldIndex index
     */
    public synchronized void update(String name, long data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateI64UTF(
                handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateI64(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }    
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java float field data
     * @param fieldIndex index
     */
    public synchronized void update(String name, float data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateF32UTF(
                handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateF32(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }    
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data Java double field data
     * @param fieldIndex index
     */
    public synchronized void update(String name, double data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateF64UTF(
                handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateF64(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }    
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data field data
     * @param fieldIndex index
     */
    public synchronized void updateU8(String name, byte data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateU8UTF(
                handle, name, data, (short)fieldIndex, this);
        byte[] array = Tibrv.encodeString(name);
        tibrvMsg_UpdateU8(handle, array, 
            (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data field data
     * @param fieldIndex index
     */
    public synchronized void updateU16(String name, short data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateU16UTF(
                handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateU16(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }    
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data field data
     * @param fieldIndex index
     */
    public synchronized void updateU32(String name, int data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateU32UTF(
                handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateU32(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }    
    }

    /**
     * Updates value in the exiting field. 
     * If a value was not added before, it will be added.
     *
     * @param name field name
     * @param data field data
     * @param fieldIndex index
     */
    public synchronized void updateU64(String name, long data, int fieldIndex) 
        throws TibrvException
    {
        if(isUTF8Encoding() && null != name)
            tibrvMsg_UpdateU64UTF(
                handle, name, data, (short)fieldIndex, this);
        else
        {
            byte[] array = Tibrv.encodeString(name);
            tibrvMsg_UpdateU64(handle, array, 
                (array == null) ? -1 : array.length, data, (short)fieldIndex, this);
        }    
    }

    /*------------------------------------
      Typed add/update helpers
      ------------------------------------*/

    // adds a field whose name is passed to native code as a Java String
    private void addUTFField(String name, Object data, short type, int id)
        throws TibrvException
    {
        // Writes a field whose type is already resolved, using the native calls that take the name
        // as a String. A type without a case here returns without writing anything and without
        // raising an error.
        switch (type)
        {
            case MSG:
                tibrvMsg_AddMsgUTF(handle, name, ((TibrvMsg)data).getHandle(),
                    (short)id, this, (TibrvMsg)data);
                return;
            case DATETIME:
                if (data instanceof TibrvDate)
                    tibrvMsg_AddDateTimeUTF(handle, name,
                        ((TibrvDate)data).getTimeSeconds(),
                        ((TibrvDate)data).getTimeNanoseconds(), (short)id, this);
                else
                {
                    // A java.util.Date is converted to TibrvDate here, so native code always
                    // receives seconds and nanoseconds.
                    TibrvDate date = new TibrvDate((Date)data);
                    tibrvMsg_AddDateTimeUTF(handle, name, date.getTimeSeconds(),
                        date.getTimeNanoseconds(), (short)id, this);
                }
                return;
            case OPAQUE:
                tibrvMsg_AddOpaqueUTF(handle, name, (byte[])data,
                    (data == null) ? -1 : ((byte[])data).length, (short)id, this);
                return;
            case STRING:
                tibrvMsg_AddStringUTF(handle, name, (String)data, (short)id, this);
                return;
            case BOOL:
                tibrvMsg_AddBoolUTF(handle, name,
                    ((Boolean)data).booleanValue(), (short)id, this);
                return;
            case I8:
                tibrvMsg_AddI8UTF(handle, name,
                    ((Byte)data).byteValue(), (short)id, this);
                return;
            case U8:
                tibrvMsg_AddU8UTF(handle, name,
                    ((Byte)data).byteValue(), (short)id, this);
                return;
            case I16:
                tibrvMsg_AddI16UTF(handle, name,
                    ((Short)data).shortValue(), (short)id, this);
                return;
            case U16:
                tibrvMsg_AddU16UTF(handle, name,
                    ((Short)data).shortValue(), (short)id, this);
                return;
            case I32:
                tibrvMsg_AddI32UTF(handle, name,
                    ((Integer)data).intValue(), (short)id, this);
                return;
            case U32:
                tibrvMsg_AddU32UTF(handle, name,
                    ((Integer)data).intValue(), (short)id, this);
                return;
            case I64:
                tibrvMsg_AddI64UTF(handle, name,
                    ((Long)data).longValue(), (short)id, this);
                return;
            case U64:
                tibrvMsg_AddU64UTF(handle, name,
                    ((Long)data).longValue(), (short)id, this);
                return;
            case F32:
                tibrvMsg_AddF32UTF(handle, name,
                    ((Float)data).floatValue(), (short)id, this);
                return;
            case F64:
                tibrvMsg_AddF64UTF(handle, name,
                    ((Double)data).doubleValue(), (short)id, this);
                return;
            case IPPORT16:
                // The port is cast to short: 65535 is sent as -1, with the same 16 bits.
                tibrvMsg_AddIPPort16UTF(handle, name,
                    (short)((TibrvIPPort)data).getPort(), (short)id, this);
                return;
            case IPADDR32:
                tibrvMsg_AddIPAddr32UTF(handle, name,
                    ((TibrvIPAddr)data).getAddr(), (short)id, this);
                return;
            case ENCRYPTED:
                throw new TibrvException("Deprecated feature", 910);
            case I8ARRAY:
                tibrvMsg_AddI8ArrayUTF(handle, name, (byte[])data,
                    (data != null) ? ((byte[])data).length : -1, (short)id, this);
                return;
            case U8ARRAY:
                tibrvMsg_AddU8ArrayUTF(handle, name, (short[])data,
                    (data != null) ? ((short[])data).length : -1, (short)id, this);
                return;
            case I16ARRAY:
                tibrvMsg_AddI16ArrayUTF(handle, name, (short[])data,
                    (data != null) ? ((short[])data).length : -1, (short)id, this);
                return;
            case U16ARRAY:
                tibrvMsg_AddU16ArrayUTF(handle, name, (int[])data,
                    (data != null) ? ((int[])data).length : -1, (short)id, this);
                return;
            case I32ARRAY:
                tibrvMsg_AddI32ArrayUTF(handle, name, (int[])data,
                    (data != null) ? ((int[])data).length : -1, (short)id, this);
                return;
            case U32ARRAY:
                tibrvMsg_AddU32ArrayUTF(handle, name, (long[])data,
                    (data != null) ? ((long[])data).length : -1, (short)id, this);
                return;
            case I64ARRAY:
                tibrvMsg_AddI64ArrayUTF(handle, name, (long[])data,
                    (data != null) ? ((long[])data).length : -1, (short)id, this);
                return;
            case U64ARRAY:
                tibrvMsg_AddU64ArrayUTF(handle, name, (long[])data,
                    (data != null) ? ((long[])data).length : -1, (short)id, this);
                return;
            case F32ARRAY:
                tibrvMsg_AddF32ArrayUTF(handle, name, (float[])data,
                    (data != null) ? ((float[])data).length : -1, (short)id, this);
                return;
            case F64ARRAY:
                tibrvMsg_AddF64ArrayUTF(handle, name, (double[])data,
                    (data != null) ? ((double[])data).length : -1, (short)id, this);
                return;
            case XML:
                {
                    byte[] bytes = ((TibrvXml)data).getBytes();
                    tibrvMsg_AddXmlUTF(handle, name, bytes,
                        (bytes == null) ? -1 : bytes.length, (short)id, this);
                    return;
                }
            case STRINGARRAY:
                {
                    // The element strings are encoded with Tibrv.encodeString even on this path;
                    // only the field name goes as a String.
                    String[] strings = (String[])data;
                    byte[][] values = null;
                    if (strings != null)
                    {
                        values = new byte[strings.length][];
                        for (int i = 0; i < strings.length; i++)
                            values[i] = Tibrv.encodeString(strings[i]);
                    }
                    tibrvMsg_AddStringArrayUTF(handle, name, values,
                        (strings != null) ? strings.length : -1, (short)id, this);
                    return;
                }
            case MSGARRAY:
                {
                    // Every element must be a TibrvMsg. A null element throws NullPointerException
                    // before any native call, and a disposed element contributes handle 0.
                    TibrvMsg[] msgs = (TibrvMsg[])data;
                    long[] handles = null;
                    if (msgs != null)
                    {
                        handles = new long[msgs.length];
                        for (int i = 0; i < msgs.length; i++)
                            handles[i] = msgs[i].getHandle();
                    }
                    tibrvMsg_AddMsgArrayUTF(handle, name, handles,
                        (msgs != null) ? msgs.length : -1, (short)id, this);
                    return;
                }
            // Reached only for types with no native mapping here. Nothing is written and no error
            // is raised.
            default:
                return;
        }
    }

    // adds a field whose name is passed to native code as encoded bytes
    private void addNonUTFField(String name, Object data, short type, int id)
        throws TibrvException
    {
        // The name is encoded once and reused by every case. A null array is sent with length -1.
        byte[] array = Tibrv.encodeString(name);
        switch (type)
        {
            case MSG:
                tibrvMsg_AddMsg(handle, array, (array == null) ? -1 : array.length,
                    ((TibrvMsg)data).getHandle(), (short)id, this, (TibrvMsg)data);
                return;
            case DATETIME:
                if (data instanceof TibrvDate)
                    tibrvMsg_AddDateTime(handle, array,
                        (array == null) ? -1 : array.length,
                        ((TibrvDate)data).getTimeSeconds(),
                        ((TibrvDate)data).getTimeNanoseconds(), (short)id, this);
                else
                {
                    TibrvDate date = new TibrvDate((Date)data);
                    tibrvMsg_AddDateTime(handle, array,
                        (array == null) ? -1 : array.length, date.getTimeSeconds(),
                        date.getTimeNanoseconds(), (short)id, this);
                }
                return;
            case OPAQUE:
                tibrvMsg_AddOpaque(handle, array, (array == null) ? -1 : array.length,
                    (byte[])data, (data == null) ? -1 : ((byte[])data).length,
                    (short)id, this);
                return;
            case STRING:
                {
                    // The value string is encoded the same way as the name.
                    byte[] value = Tibrv.encodeString((String)data);
                    tibrvMsg_AddString(handle, array,
                        (array == null) ? -1 : array.length, value,
                        (value == null) ? -1 : value.length, (short)id, this);
                    return;
                }
            case BOOL:
                tibrvMsg_AddBool(handle, array, (array == null) ? -1 : array.length,
                    ((Boolean)data).booleanValue(), (short)id, this);
                return;
            case I8:
                tibrvMsg_AddI8(handle, array, (array == null) ? -1 : array.length,
                    ((Byte)data).byteValue(), (short)id, this);
                return;
            case U8:
                tibrvMsg_AddU8(handle, array, (array == null) ? -1 : array.length,
                    ((Byte)data).byteValue(), (short)id, this);
                return;
            case I16:
                tibrvMsg_AddI16(handle, array, (array == null) ? -1 : array.length,
                    ((Short)data).shortValue(), (short)id, this);
                return;
            case U16:
                tibrvMsg_AddU16(handle, array, (array == null) ? -1 : array.length,
                    ((Short)data).shortValue(), (short)id, this);
                return;
            case I32:
                tibrvMsg_AddI32(handle, array, (array == null) ? -1 : array.length,
                    ((Integer)data).intValue(), (short)id, this);
                return;
            case U32:
                tibrvMsg_AddU32(handle, array, (array == null) ? -1 : array.length,
                    ((Integer)data).intValue(), (short)id, this);
                return;
            case I64:
                tibrvMsg_AddI64(handle, array, (array == null) ? -1 : array.length,
                    ((Long)data).longValue(), (short)id, this);
                return;
            case U64:
                tibrvMsg_AddU64(handle, array, (array == null) ? -1 : array.length,
                    ((Long)data).longValue(), (short)id, this);
                return;
            case F32:
                tibrvMsg_AddF32(handle, array, (array == null) ? -1 : array.length,
                    ((Float)data).floatValue(), (short)id, this);
                return;
            case F64:
                tibrvMsg_AddF64(handle, array, (array == null) ? -1 : array.length,
                    ((Double)data).doubleValue(), (short)id, this);
                return;
            case IPPORT16:
                tibrvMsg_AddIPPort16(handle, array, (array == null) ? -1 : array.length,
                    (short)((TibrvIPPort)data).getPort(), (short)id, this);
                return;
            case IPADDR32:
                tibrvMsg_AddIPAddr32(handle, array, (array == null) ? -1 : array.length,
                    ((TibrvIPAddr)data).getAddr(), (short)id, this);
                return;
            case ENCRYPTED:
                throw new TibrvException("Deprecated feature", 910);
            case I8ARRAY:
                tibrvMsg_AddI8Array(handle, array, (array == null) ? -1 : array.length,
                    (byte[])data, (data != null) ? ((byte[])data).length : -1,
                    (short)id, this);
                return;
            case U8ARRAY:
                tibrvMsg_AddU8Array(handle, array, (array == null) ? -1 : array.length,
                    (short[])data, (data != null) ? ((short[])data).length : -1,
                    (short)id, this);
                return;
            case I16ARRAY:
                tibrvMsg_AddI16Array(handle, array, (array == null) ? -1 : array.length,
                    (short[])data, (data != null) ? ((short[])data).length : -1,
                    (short)id, this);
                return;
            case U16ARRAY:
                tibrvMsg_AddU16Array(handle, array, (array == null) ? -1 : array.length,
                    (int[])data, (data != null) ? ((int[])data).length : -1,
                    (short)id, this);
                return;
            case I32ARRAY:
                tibrvMsg_AddI32Array(handle, array, (array == null) ? -1 : array.length,
                    (int[])data, (data != null) ? ((int[])data).length : -1,
                    (short)id, this);
                return;
            case U32ARRAY:
                tibrvMsg_AddU32Array(handle, array, (array == null) ? -1 : array.length,
                    (long[])data, (data != null) ? ((long[])data).length : -1,
                    (short)id, this);
                return;
            case I64ARRAY:
                tibrvMsg_AddI64Array(handle, array, (array == null) ? -1 : array.length,
                    (long[])data, (data != null) ? ((long[])data).length : -1,
                    (short)id, this);
                return;
            case U64ARRAY:
                tibrvMsg_AddU64Array(handle, array, (array == null) ? -1 : array.length,
                    (long[])data, (data != null) ? ((long[])data).length : -1,
                    (short)id, this);
                return;
            case F32ARRAY:
                tibrvMsg_AddF32Array(handle, array, (array == null) ? -1 : array.length,
                    (float[])data, (data != null) ? ((float[])data).length : -1,
                    (short)id, this);
                return;
            case F64ARRAY:
                tibrvMsg_AddF64Array(handle, array, (array == null) ? -1 : array.length,
                    (double[])data, (data != null) ? ((double[])data).length : -1,
                    (short)id, this);
                return;
            case XML:
                {
                    byte[] bytes = ((TibrvXml)data).getBytes();
                    tibrvMsg_AddXml(handle, array, (array == null) ? -1 : array.length,
                        bytes, (bytes == null) ? -1 : bytes.length, (short)id, this);
                    return;
                }
            case STRINGARRAY:
                {
                    String[] strings = (String[])data;
                    byte[][] values = null;
                    if (strings != null)
                    {
                        values = new byte[strings.length][];
                        for (int i = 0; i < strings.length; i++)
                            values[i] = Tibrv.encodeString(strings[i]);
                    }
                    tibrvMsg_AddStringArray(handle, array,
                        (array == null) ? -1 : array.length, values,
                        (strings != null) ? strings.length : -1, (short)id, this);
                    return;
                }
            case MSGARRAY:
                {
                    TibrvMsg[] msgs = (TibrvMsg[])data;
                    long[] handles = null;
                    if (msgs != null)
                    {
                        handles = new long[msgs.length];
                        for (int i = 0; i < msgs.length; i++)
                            handles[i] = msgs[i].getHandle();
                    }
                    tibrvMsg_AddMsgArray(handle, array,
                        (array == null) ? -1 : array.length, handles,
                        (msgs != null) ? msgs.length : -1, (short)id, this);
                    return;
                }
            // Reached only for types with no native mapping here. Nothing is written and no error
            // is raised.
            default:
                return;
        }
    }

    // updates a field whose name is passed to native code as encoded bytes
    private void updateNonUTFField(String name, Object data, short type, int id)
        throws TibrvException
    {
        // Same dispatch as addNonUTFField, but through the native update calls.
        byte[] array = Tibrv.encodeString(name);
        switch (type)
        {
            case MSG:
                tibrvMsg_UpdateMsg(handle, array, (array == null) ? -1 : array.length,
                    ((TibrvMsg)data).getHandle(), (short)id, this, (TibrvMsg)data);
                return;
            case DATETIME:
                if (data instanceof TibrvDate)
                    tibrvMsg_UpdateDateTime(handle, array,
                        (array == null) ? -1 : array.length,
                        ((TibrvDate)data).getTimeSeconds(),
                        ((TibrvDate)data).getTimeNanoseconds(), (short)id, this);
                else
                {
                    TibrvDate date = new TibrvDate((Date)data);
                    tibrvMsg_UpdateDateTime(handle, array,
                        (array == null) ? -1 : array.length, date.getTimeSeconds(),
                        date.getTimeNanoseconds(), (short)id, this);
                }
                return;
            case OPAQUE:
                tibrvMsg_UpdateOpaque(handle, array, (array == null) ? -1 : array.length,
                    (byte[])data, (data == null) ? -1 : ((byte[])data).length,
                    (short)id, this);
                return;
            case STRING:
                {
                    byte[] value = Tibrv.encodeString((String)data);
                    tibrvMsg_UpdateString(handle, array,
                        (array == null) ? -1 : array.length, value,
                        (value == null) ? -1 : value.length, (short)id, this);
                    return;
                }
            case BOOL:
                tibrvMsg_UpdateBool(handle, array, (array == null) ? -1 : array.length,
                    ((Boolean)data).booleanValue(), (short)id, this);
                return;
            case I8:
                tibrvMsg_UpdateI8(handle, array, (array == null) ? -1 : array.length,
                    ((Byte)data).byteValue(), (short)id, this);
                return;
            case U8:
                tibrvMsg_UpdateU8(handle, array, (array == null) ? -1 : array.length,
                    ((Byte)data).byteValue(), (short)id, this);
                return;
            case I16:
                tibrvMsg_UpdateI16(handle, array, (array == null) ? -1 : array.length,
                    ((Short)data).shortValue(), (short)id, this);
                return;
            case U16:
                tibrvMsg_UpdateU16(handle, array, (array == null) ? -1 : array.length,
                    ((Short)data).shortValue(), (short)id, this);
                return;
            case I32:
                tibrvMsg_UpdateI32(handle, array, (array == null) ? -1 : array.length,
                    ((Integer)data).intValue(), (short)id, this);
                return;
            case U32:
                tibrvMsg_UpdateU32(handle, array, (array == null) ? -1 : array.length,
                    ((Integer)data).intValue(), (short)id, this);
                return;
            case I64:
                tibrvMsg_UpdateI64(handle, array, (array == null) ? -1 : array.length,
                    ((Long)data).longValue(), (short)id, this);
                return;
            case U64:
                tibrvMsg_UpdateU64(handle, array, (array == null) ? -1 : array.length,
                    ((Long)data).longValue(), (short)id, this);
                return;
            case F32:
                tibrvMsg_UpdateF32(handle, array, (array == null) ? -1 : array.length,
                    ((Float)data).floatValue(), (short)id, this);
                return;
            case F64:
                tibrvMsg_UpdateF64(handle, array, (array == null) ? -1 : array.length,
                    ((Double)data).doubleValue(), (short)id, this);
                return;
            case IPPORT16:
                tibrvMsg_UpdateIPPort16(handle, array,
                    (array == null) ? -1 : array.length,
                    (short)(((TibrvIPPort)data).getPort() & 0xffff), (short)id, this);
                return;
            case IPADDR32:
                tibrvMsg_UpdateIPAddr32(handle, array,
                    (array == null) ? -1 : array.length,
                    ((TibrvIPAddr)data).getAddr(), (short)id, this);
                return;
            case ENCRYPTED:
                throw new TibrvException("Deprecated feature", 910);
            case I8ARRAY:
                tibrvMsg_UpdateI8Array(handle, array, (array == null) ? -1 : array.length,
                    (byte[])data, (data != null) ? ((byte[])data).length : -1,
                    (short)id, this);
                return;
            case U8ARRAY:
                tibrvMsg_UpdateU8Array(handle, array, (array == null) ? -1 : array.length,
                    (short[])data, (data != null) ? ((short[])data).length : -1,
                    (short)id, this);
                return;
            case I16ARRAY:
                tibrvMsg_UpdateI16Array(handle, array, (array == null) ? -1 : array.length,
                    (short[])data, (data != null) ? ((short[])data).length : -1,
                    (short)id, this);
                return;
            case U16ARRAY:
                tibrvMsg_UpdateU16Array(handle, array, (array == null) ? -1 : array.length,
                    (int[])data, (data != null) ? ((int[])data).length : -1,
                    (short)id, this);
                return;
            case I32ARRAY:
                tibrvMsg_UpdateI32Array(handle, array, (array == null) ? -1 : array.length,
                    (int[])data, (data != null) ? ((int[])data).length : -1,
                    (short)id, this);
                return;
            case U32ARRAY:
                tibrvMsg_UpdateU32Array(handle, array, (array == null) ? -1 : array.length,
                    (long[])data, (data != null) ? ((long[])data).length : -1,
                    (short)id, this);
                return;
            case I64ARRAY:
                tibrvMsg_UpdateI64Array(handle, array, (array == null) ? -1 : array.length,
                    (long[])data, (data != null) ? ((long[])data).length : -1,
                    (short)id, this);
                return;
            case U64ARRAY:
                tibrvMsg_UpdateU64Array(handle, array, (array == null) ? -1 : array.length,
                    (long[])data, (data != null) ? ((long[])data).length : -1,
                    (short)id, this);
                return;
            case F32ARRAY:
                tibrvMsg_UpdateF32Array(handle, array, (array == null) ? -1 : array.length,
                    (float[])data, (data != null) ? ((float[])data).length : -1,
                    (short)id, this);
                return;
            case F64ARRAY:
                tibrvMsg_UpdateF64Array(handle, array, (array == null) ? -1 : array.length,
                    (double[])data, (data != null) ? ((double[])data).length : -1,
                    (short)id, this);
                return;
            case XML:
                {
                    byte[] bytes = ((TibrvXml)data).getBytes();
                    tibrvMsg_UpdateXml(handle, array, (array == null) ? -1 : array.length,
                        bytes, (bytes == null) ? -1 : bytes.length, (short)id, this);
                    return;
                }
            case STRINGARRAY:
                {
                    String[] strings = (String[])data;
                    byte[][] values = null;
                    if (strings != null)
                    {
                        values = new byte[strings.length][];
                        for (int i = 0; i < strings.length; i++)
                            values[i] = Tibrv.encodeString(strings[i]);
                    }
                    tibrvMsg_UpdateStringArray(handle, array,
                        (array == null) ? -1 : array.length, values,
                        (strings != null) ? strings.length : -1, (short)id, this);
                    return;
                }
            case MSGARRAY:
                {
                    TibrvMsg[] msgs = (TibrvMsg[])data;
                    long[] handles = null;
                    if (msgs != null)
                    {
                        handles = new long[msgs.length];
                        for (int i = 0; i < msgs.length; i++)
                            handles[i] = msgs[i].getHandle();
                    }
                    tibrvMsg_UpdateMsgArray(handle, array,
                        (array == null) ? -1 : array.length, handles,
                        (msgs != null) ? msgs.length : -1, (short)id, this);
                    return;
                }
            default:
                return;
        }
    }

    // updates a field whose name is passed to native code as a Java String
    private void updateUTFField(String name, Object data, short type, int id)
        throws TibrvException
    {
        // Same dispatch as addUTFField, but through the update calls. A type without a case
        // returns without writing.
        switch (type)
        {
            case MSG:
                tibrvMsg_UpdateMsgUTF(handle, name, ((TibrvMsg)data).getHandle(),
                    (short)id, this, (TibrvMsg)data);
                return;
            case DATETIME:
                if (data instanceof TibrvDate)
                    tibrvMsg_UpdateDateTimeUTF(handle, name,
                        ((TibrvDate)data).getTimeSeconds(),
                        ((TibrvDate)data).getTimeNanoseconds(), (short)id, this);
                else
                {
                    TibrvDate date = new TibrvDate((Date)data);
                    tibrvMsg_UpdateDateTimeUTF(handle, name, date.getTimeSeconds(),
                        date.getTimeNanoseconds(), (short)id, this);
                }
                return;
            case OPAQUE:
                tibrvMsg_UpdateOpaqueUTF(handle, name, (byte[])data,
                    (data == null) ? -1 : ((byte[])data).length, (short)id, this);
                return;
            case STRING:
                tibrvMsg_UpdateStringUTF(handle, name, (String)data, (short)id, this);
                return;
            case BOOL:
                tibrvMsg_UpdateBoolUTF(handle, name,
                    ((Boolean)data).booleanValue(), (short)id, this);
                return;
            case I8:
                tibrvMsg_UpdateI8UTF(handle, name,
                    ((Byte)data).byteValue(), (short)id, this);
                return;
            case U8:
                tibrvMsg_UpdateU8UTF(handle, name,
                    ((Byte)data).byteValue(), (short)id, this);
                return;
            case I16:
                tibrvMsg_UpdateI16UTF(handle, name,
                    ((Short)data).shortValue(), (short)id, this);
                return;
            case U16:
                tibrvMsg_UpdateU16UTF(handle, name,
                    ((Short)data).shortValue(), (short)id, this);
                return;
            case I32:
                tibrvMsg_UpdateI32UTF(handle, name,
                    ((Integer)data).intValue(), (short)id, this);
                return;
            case U32:
                tibrvMsg_UpdateU32UTF(handle, name,
                    ((Integer)data).intValue(), (short)id, this);
                return;
            case I64:
                tibrvMsg_UpdateI64UTF(handle, name,
                    ((Long)data).longValue(), (short)id, this);
                return;
            case U64:
                tibrvMsg_UpdateU64UTF(handle, name,
                    ((Long)data).longValue(), (short)id, this);
                return;
            case F32:
                tibrvMsg_UpdateF32UTF(handle, name,
                    ((Float)data).floatValue(), (short)id, this);
                return;
            case F64:
                tibrvMsg_UpdateF64UTF(handle, name,
                    ((Double)data).doubleValue(), (short)id, this);
                return;
            case IPPORT16:
                // The mask and cast keep the low 16 bits; 65535 is sent as -1.
                tibrvMsg_UpdateIPPort16UTF(handle, name,
                    (short)(((TibrvIPPort)data).getPort() & 0xffff), (short)id, this);
                return;
            case IPADDR32:
                tibrvMsg_UpdateIPAddr32UTF(handle, name,
                    ((TibrvIPAddr)data).getAddr(), (short)id, this);
                return;
            case ENCRYPTED:
                throw new TibrvException("Deprecated feature", 910);
            case I8ARRAY:
                tibrvMsg_UpdateI8ArrayUTF(handle, name, (byte[])data,
                    (data != null) ? ((byte[])data).length : -1, (short)id, this);
                return;
            case U8ARRAY:
                tibrvMsg_UpdateU8ArrayUTF(handle, name, (short[])data,
                    (data != null) ? ((short[])data).length : -1, (short)id, this);
                return;
            case I16ARRAY:
                tibrvMsg_UpdateI16ArrayUTF(handle, name, (short[])data,
                    (data != null) ? ((short[])data).length : -1, (short)id, this);
                return;
            case U16ARRAY:
                tibrvMsg_UpdateU16ArrayUTF(handle, name, (int[])data,
                    (data != null) ? ((int[])data).length : -1, (short)id, this);
                return;
            case I32ARRAY:
                tibrvMsg_UpdateI32ArrayUTF(handle, name, (int[])data,
                    (data != null) ? ((int[])data).length : -1, (short)id, this);
                return;
            case U32ARRAY:
                tibrvMsg_UpdateU32ArrayUTF(handle, name, (long[])data,
                    (data != null) ? ((long[])data).length : -1, (short)id, this);
                return;
            case I64ARRAY:
                tibrvMsg_UpdateI64ArrayUTF(handle, name, (long[])data,
                    (data != null) ? ((long[])data).length : -1, (short)id, this);
                return;
            case U64ARRAY:
                tibrvMsg_UpdateU64ArrayUTF(handle, name, (long[])data,
                    (data != null) ? ((long[])data).length : -1, (short)id, this);
                return;
            case F32ARRAY:
                tibrvMsg_UpdateF32ArrayUTF(handle, name, (float[])data,
                    (data != null) ? ((float[])data).length : -1, (short)id, this);
                return;
            case F64ARRAY:
                tibrvMsg_UpdateF64ArrayUTF(handle, name, (double[])data,
                    (data != null) ? ((double[])data).length : -1, (short)id, this);
                return;
            case XML:
                {
                    byte[] bytes = ((TibrvXml)data).getBytes();
                    tibrvMsg_UpdateXmlUTF(handle, name, bytes,
                        (bytes == null) ? -1 : bytes.length, (short)id, this);
                    return;
                }
            case STRINGARRAY:
                {
                    String[] strings = (String[])data;
                    byte[][] values = null;
                    if (strings != null)
                    {
                        values = new byte[strings.length][];
                        for (int i = 0; i < strings.length; i++)
                            values[i] = Tibrv.encodeString(strings[i]);
                    }
                    tibrvMsg_UpdateStringArrayUTF(handle, name, values,
                        (strings != null) ? strings.length : -1, (short)id, this);
                    return;
                }
            case MSGARRAY:
                {
                    TibrvMsg[] msgs = (TibrvMsg[])data;
                    long[] handles = null;
                    if (msgs != null)
                    {
                        handles = new long[msgs.length];
                        for (int i = 0; i < msgs.length; i++)
                            handles[i] = msgs[i].getHandle();
                    }
                    tibrvMsg_UpdateMsgArrayUTF(handle, name, handles,
                        (msgs != null) ? msgs.length : -1, (short)id, this);
                    return;
                }
            default:
                return;
        }
    }
    
    /////////////////////////////////////
    ///// native functions
    ///////////////////////////////////
    
    private native TibrvEvent tibrvMsg_GetEvent(long msg);
    /**
     * Tells native code about a user type. Called only from setHandlers, after the handlers are
     * stored.
     */
    private native static void tibrvMsg_SetOpaqueHandlers(short type);
    private native static long tibrvMsg_Create();
    private native static long tibrvMsg_CreateFromBytes(byte[] array, int length)
        throws TibrvException;
    private native static long tibrvMsg_CreateCopy(
        long source, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_Detach(long msg);
    private native static long tibrvMsg_GetEnvelope(long msg, TibrvMsg m)
        throws TibrvException;
    /**
     * Package visible, unlike the other natives, so code outside this class in the package can
     * release a handle.
     */
    native static void tibrvMsg_Destroy(long msg, TibrvMsg m);
    private native static void tibrvMsg_Reset(long msg, TibrvMsg m);
    /**
     * Fills the caller's buffer and returns the number of bytes written. Callers treat 0 as no
     * subject.
     */
    private native static int tibrvMsg_GetSendSubject(
        long msg, byte[] array, TibrvMsg m);
    private native static void tibrvMsg_SetSendSubject(
        long msg, byte[] array, int length, TibrvMsg m)
        throws TibrvException;
    private native static int tibrvMsg_GetReplySubject(
        long msg, byte[] array, TibrvMsg m);
    private native static String tibrvMsg_GetReplySubjectUTF8(long handle, TibrvMsg m);
    private native static void tibrvMsg_SetReplySubject(
        long msg, byte[] array, int length, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_SetSendStringSubject(
        long msg, String subject, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_SetReplyStringSubject(
        long msg, String subject, TibrvMsg m)
        throws TibrvException;
    private native static byte[] tibrvMsg_ConvertToString(long msg, TibrvMsg m)
        throws TibrvException;
    private native static int tibrvMsg_GetNumFields(long msg, TibrvMsg m);
    private native static int tibrvMsg_GetByteSize(long msg, TibrvMsg m);
    private native static byte[] tibrvMsg_GetAsBytes(long msg, TibrvMsg m)
        throws TibrvException;
// field info
    private native static long tibrvMsg_GetFieldTypeAndIndex(
        long msg, byte[] array, int length, short index, TibrvMsg m)
        throws TibrvException;
    /**
     * Returns the same packed type/index long as tibrvMsg_GetFieldTypeAndIndex. instanceIndex is
     * 1-based.
     */
    private native static long tibrvMsg_GetFieldInstanceTypeAndIndex(
        long msg, int instanceIndex, byte[] array, int length, TibrvMsg m)
        throws TibrvException;
    /**
     * For string fields the size includes the terminating zero, which getStringField subtracts.
     */
    private native static long tibrvMsg_GetFieldSize(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    /**
     * Element count of an array field, used to size the Java array before the fill call.
     */
    private native static long tibrvMsg_GetFieldCount(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    /**
     * Callers treat a DEFAULT result as a position that does not exist.
     */
    private native static short tibrvMsg_GetFieldType(
        long handle, int itempIndex, TibrvMsg m)
        throws TibrvException;
     private native static int tibrvMsg_GetFieldId(
        long handle, int itempIndex, TibrvMsg m)
        throws TibrvException;
    private native static byte[] tibrvMsg_GetFieldName(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
// getters
    private native static long tibrvMsg_GetMsg(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static long tibrvMsg_GetDateSec(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static int tibrvMsg_GetDateNSec(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetOpaque(
        long msg, int itemIndex, byte[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetString(
        long msg, int itemIndex, byte[] array, TibrvMsg m)
        throws TibrvException;
    private native static boolean tibrvMsg_GetBool(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static boolean tibrvMsg_GetBool(
        long msg, byte[] array, int length, short itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static byte tibrvMsg_GetI8(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static byte tibrvMsg_GetI8(
        long msg, byte[] array, int length, short itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static short tibrvMsg_GetU8(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static short tibrvMsg_GetI16(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static short tibrvMsg_GetI16(
        long msg, byte[] array, int length, short itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static int tibrvMsg_GetU16(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static int tibrvMsg_GetI32(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static int tibrvMsg_GetI32(
        long msg, byte[] array, int length, short itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static long tibrvMsg_GetU32(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static long tibrvMsg_GetI64(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static long tibrvMsg_GetI64(
        long msg, byte[] array, int length, short itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static long tibrvMsg_GetU64(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static float tibrvMsg_GetF32(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static float tibrvMsg_GetF32(
        long msg, byte[] array, int length, short itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static double tibrvMsg_GetF64(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static double tibrvMsg_GetF64(
        long msg, byte[] array, int length, short itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static short tibrvMsg_GetIPPort16(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;
    private native static int tibrvMsg_GetIPAddr32(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;

    private native static void tibrvMsg_GetI8Array(
        long msg, int itemIndex, byte[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetU8Array(
        long msg, int itemIndex, short[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetI16Array(
        long msg, int itemIndex, short[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetU16Array(
        long msg, int itemIndex, int[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetI32Array(
        long msg, int itemIndex, int[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetU32Array(
        long msg, int itemIndex, long[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetI64Array(
        long msg, int itemIndex, long[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetU64Array(
        long msg, int itemIndex, long[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetF32Array(
        long msg, int itemIndex, float[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetF64Array(
        long msg, int itemIndex, double[] array, TibrvMsg m)
        throws TibrvException;
        
    private native static byte[][] tibrvMsg_GetStringArray(
        long msg, int itemIndex, TibrvMsg m)
        throws TibrvException;        

    private native static void tibrvMsg_GetMsgArray(
        long msg, int itemIndex, long[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetXml(
        long msg, int itemIndex, byte[] array, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_GetUserType(
        long msg, int itemIndex, byte[] array, TibrvMsg m)
        throws TibrvException;
// removers
    private native static boolean tibrvMsg_RemoveFieldEx(
        long msg, byte[] array, int length, short mode, TibrvMsg m)
        throws TibrvException;
    /**
     * instance is 1-based; the int from removeFieldInstance is widened to long here.
     */
    private native static boolean tibrvMsg_RemoveFieldInstance(
        long msg, byte[] array, int length, long instance, TibrvMsg m)
        throws TibrvException;
// add primitive
    private native static void tibrvMsg_AddMsg(
        long msg, byte[] array, int length, long value, short id, 
        TibrvMsg m, TibrvMsg valueMsg)
        throws TibrvException;
    private native static void tibrvMsg_AddDateTime(
        long msg, byte[] fieldName, int length, 
        long valueSec, int valueNSec, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddOpaque(
        long msg, byte[] fieldName, int length,
        byte[] byteArray, int byteArrayLength, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddString(
        long msg, byte[] name, int nameLength,
        byte[] value, int valueLength, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddBool(
        long msg, byte[] fieldName, int length, 
        boolean value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI8(
        long msg, byte[] fieldName, int length,
        byte value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU8(
        long msg, byte[] fieldName, int length,
        byte value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI16(
        long msg, byte[] fieldName, int length,
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU16(
        long msg, byte[] fieldName, int length,
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI32(
        long msg, byte[] fieldName, int length,
        int value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU32(
        long msg, byte[] fieldName, int length,
        int value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI64(
        long msg, byte[] fieldName, int length,
        long value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU64(
        long msg, byte[] fieldName, int length,
        long value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddF32(
        long msg, byte[] fieldName, int length,
        float value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddF64(
        long msg, byte[] fieldName, int length,
        double value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddIPPort16(
        long msg, byte[] fieldName, int length,
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddIPAddr32(
        long msg, byte[] fieldName, int length,
        int value, short id, TibrvMsg m)
        throws TibrvException;

// add array 
    private native static void tibrvMsg_AddI8Array(
        long msg, byte[] array, int length,
        byte[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU8Array(
        long msg, byte[] array, int length,
        short[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI16Array(
        long msg, byte[] array, int length,
        short[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU16Array(
        long msg, byte[] array, int length,
        int[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI32Array(
        long msg, byte[] array, int length,
        int[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU32Array(
        long msg, byte[] array, int length,
        long[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI64Array(
        long msg, byte[] array, int length,
        long[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU64Array(
        long msg, byte[] array, int length,
        long[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddF32Array(
        long msg, byte[] array, int length,
        float[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddF64Array(
        long msg, byte[] array, int length,
        double[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddStringArray(
        long msg, byte[] array, int length,
        byte[][] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;

    private native static void tibrvMsg_AddMsgArray(
        long msg, byte[] array, int length,
        long[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddXml(
        long msg, byte[] fieldName, int length,
        byte[] byteArray, int byteArrayLength, short id, TibrvMsg m)
        throws TibrvException;
    /**
     * fieldType carries the user type code, 128..255.
     */
    private native static void tibrvMsg_AddUserType(
        long msg, short fieldType, byte[] fieldName, int nameLength,
        byte[] byteArray, int byteArrayLength, short id, TibrvMsg m)
        throws TibrvException;

// update
    private native static void tibrvMsg_UpdateMsg(
        long msg, byte[] name, int nameLength, long value, short id, 
        TibrvMsg m, TibrvMsg valueMsg)
        throws TibrvException;
    private native static void tibrvMsg_UpdateDateTime(
        long handle, byte[] name, int nameLength, 
        long sec, int nsec, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateOpaque(
        long handle, byte[] name, int nameLength, 
        byte[] value, int valueLength, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateString(
        long handle, byte[] name, int nameLength, 
        byte[] value, int valueLength, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateBool(
        long handle, byte[] name, int nameLength, 
        boolean value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI8(
        long handle, byte[] name, int nameLength, 
        byte value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU8(
        long handle, byte[] name, int nameLength, 
        byte value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI16(
        long handle, byte[] name, int nameLength, 
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU16(
        long handle, byte[] name, int nameLength, 
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI32(
        long handle, byte[] name, int nameLength, 
        int value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU32(
        long handle, byte[] name, int nameLength, 
        int value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI64(
        long handle, byte[] name, int nameLength, 
        long value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU64(
        long handle, byte[] name, int nameLength, 
        long value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateF32(
        long handle, byte[] name, int nameLength, 
        float value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateF64(
        long handle, byte[] name, int nameLength, 
        double value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateIPPort16(
        long handle, byte[] name, int nameLength, 
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateIPAddr32(
        long handle, byte[] name, int nameLength, 
        int value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI8Array(
        long handle, byte[] name, int nameLength, 
        byte[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU8Array(
        long handle, byte[] name, int nameLength, 
        short[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI16Array(
        long handle, byte[] name, int nameLength, 
        short[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU16Array(
        long handle, byte[] name, int nameLength, 
        int[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI32Array(
        long handle, byte[] name, int nameLength, 
        int[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU32Array(
        long handle, byte[] name, int nameLength, 
        long[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI64Array(
        long handle, byte[] name, int nameLength, 
        long[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU64Array(
        long handle, byte[] name, int nameLength, 
        long[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateF32Array(
        long handle, byte[] name, int nameLength, 
        float[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateF64Array(
        long handle, byte[] name, int nameLength, 
        double[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateStringArray(
        long handle, byte[] name, int nameLength, 
        byte[][] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateMsgArray(
        long handle, byte[] name, int nameLength, 
        long[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateXml(
        long handle, byte[] name, int nameLength, 
        byte[] value, int valueLength, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateUserType(
        long handle, short fieldType, byte[] name, int nameLength, 
        byte[] value, int valueLength, short id, TibrvMsg m)
        throws TibrvException;        

        
    // current message subject in UTF-8
    private native static String tibrvMsg_GetSendSubjectUTF8(long msg, TibrvMsg m);
    
    private native static void tibrvMsg_UpdateMsgUTF(
        long msg, String name, long value, short id, 
        TibrvMsg m, TibrvMsg valueMsg)
        throws TibrvException;

    private native static void tibrvMsg_AddMsgUTF(
        long msg, String name, long value, short id, 
        TibrvMsg m, TibrvMsg valueMsg)
        throws TibrvException;
    
    private native static void tibrvMsg_UpdateXmlUTF(
        long handle, String name, byte[] value, int valueLength, short id, TibrvMsg m)
        throws TibrvException;
    
    private native static void tibrvMsg_UpdateUserTypeUTF(
        long handle, short fieldType, String name, byte[] value, int valueLength, short id, TibrvMsg m)
        throws TibrvException;
    
    private native static void tibrvMsg_AddXmlUTF(
        long msg, String name, byte[] byteArray, int byteArrayLength, short id, TibrvMsg m)
        throws TibrvException;
    
    private native static void tibrvMsg_AddI8ArrayUTF(
        long msg, String name, 
        byte[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddDateTimeUTF(
        long msg, String fieldName, 
        long valueSec, int valueNSec, short id, TibrvMsg m)
        throws TibrvException;
         
    private native static void tibrvMsg_AddOpaqueUTF(
        long msg, String fieldName, byte[] byteArray, int byteArrayLength, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddStringArrayUTF(
        long msg, String name, byte[][] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
    
    /**
     * Builds the Java String in native code. Used only when isUTF8Encoding is true.
     */
    private native static String tibrvMsg_GetStringUTF8(
        long handle, int itemIndex, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateMsgArrayUTF(
        long handle, String name, long[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateStringArrayUTF(
        long handle, String name, byte[][] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateI32ArrayUTF(
        long handle, String name, int[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateF32ArrayUTF(
        long handle, String name, float[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateF64ArrayUTF(
        long handle, String name, double[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateU64ArrayUTF(
        long handle, String name, long[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    
    private native static void tibrvMsg_UpdateU32ArrayUTF(
        long handle, String name, long[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    
    private native static void tibrvMsg_UpdateU16ArrayUTF(
        long handle, String name, int[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    
    private native static void tibrvMsg_UpdateI16ArrayUTF(
        long handle, String name, short[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateIPAddr32UTF(
        long handle, String name, int value, short id, TibrvMsg m)
        throws TibrvException;
    
    private native static void tibrvMsg_UpdateU8ArrayUTF(
        long handle, String name, short[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
    
    private native static void tibrvMsg_UpdateI8ArrayUTF(
        long handle, String name, byte[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateIPPort16UTF(
        long handle, String name, short value, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateF64UTF(
        long handle, String name, double value, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddF64ArrayUTF(
        long msg, String name, 
        double[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
 
    private native static void tibrvMsg_AddI64ArrayUTF(
        long msg, String name,
        long[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateI64ArrayUTF(
        long handle, String name, long[] value, int valueCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddStringUTF(
        long msg, String name, String value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddBoolUTF(
        long msg, String fieldName, 
        boolean value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI8UTF(
        long msg, String fieldName,
        byte value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU8UTF(
        long msg, String fieldName,
        byte value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI16UTF(
        long msg, String fieldName,
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU16UTF(
        long msg, String fieldName, 
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI32UTF(
        long msg, String fieldName,
        int value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU32UTF(
        long msg, String fieldName, 
        int value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddI64UTF(
        long msg, String fieldName,
        long value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddU64UTF(
        long msg, String fieldName,
        long value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddF32UTF(
        long msg, String fieldName,
        float value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddF64UTF(
        long msg, String fieldName, 
        double value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddIPPort16UTF(
        long msg, String fieldName,
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_AddIPAddr32UTF(
        long msg, String fieldName,
        int value, short id, TibrvMsg m)
        throws TibrvException;
        
        
    private native static void tibrvMsg_AddU8ArrayUTF(
        long msg, String name,
        short[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddI16ArrayUTF(
        long msg, String name,
        short[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddU16ArrayUTF(
        long msg, String name,
        int[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddI32ArrayUTF(
        long msg, String name,
        int[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddU32ArrayUTF(
        long msg, String name,
        long[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddU64ArrayUTF(
        long msg, String name, 
        long[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddF32ArrayUTF(
        long msg, String name,
        float[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddMsgArrayUTF(
        long msg, String name,
        long[] fieldValue, int itemCount, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_AddUserTypeUTF(
        long msg, short fieldType, String name, 
        byte[] byteArray, int byteArrayLength, short id, TibrvMsg m)
        throws TibrvException;        
        
    private native static void tibrvMsg_UpdateDateTimeUTF(
        long handle, String name, 
        long sec, int nsec, short id, TibrvMsg m)
        throws TibrvException;
        
    private native static void tibrvMsg_UpdateOpaqueUTF(
        long handle, String name, 
        byte[] value, int valueLength, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateStringUTF(
        long handle, String name, 
        String value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateBoolUTF(
        long handle, String name, 
        boolean value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI8UTF(
        long handle, String name, 
        byte value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU8UTF(
        long handle, String name, 
        byte value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI16UTF(
        long handle, String name, 
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU16UTF(
        long handle, String name, 
        short value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI32UTF(
        long handle, String name, 
        int value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU32UTF(
        long handle, String name, 
        int value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateI64UTF(
        long handle, String name, 
        long value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateU64UTF(
        long handle, String name, 
        long value, short id, TibrvMsg m)
        throws TibrvException;
    private native static void tibrvMsg_UpdateF32UTF(
        long handle, String name, 
        float value, short id, TibrvMsg m)
        throws TibrvException;
        
    /**
     * Returns the same packed type/index long as the byte-name variant; callers treat 0 as not
     * found.
     */
    private native static long tibrvMsg_GetFieldTypeAndIndexUTF(
        long msg, String name, short index, TibrvMsg m)
        throws TibrvException;
        
    private native static boolean tibrvMsg_GetBoolUTF(
        long msg, String name, short index, TibrvMsg m)
        throws TibrvException;
        
    private native static byte tibrvMsg_GetI8UTF(
        long msg, String name, short index, TibrvMsg m)
        throws TibrvException;
        
    private native static double tibrvMsg_GetF64UTF(
        long msg, String name, short index, TibrvMsg m)
        throws TibrvException;
        
    private native static float tibrvMsg_GetF32UTF(
        long msg, String name, short index, TibrvMsg m)
        throws TibrvException;
        
    private native static int tibrvMsg_GetI32UTF(
        long msg, String name, short index, TibrvMsg m)
        throws TibrvException;
        
    private native static long tibrvMsg_GetI64UTF(
        long msg, String name, short index, TibrvMsg m)
        throws TibrvException;
        
    private native static short tibrvMsg_GetI16UTF(
        long msg, String name, short index, TibrvMsg m)
        throws TibrvException;
        
    private native static long tibrvMsg_GetFieldInstanceTypeAndIndexUTF(
        long msg, int instanceIndex, String name, TibrvMsg m)
        throws TibrvException;
}
