package com.tibco.tibrv;

import java.io.ByteArrayOutputStream;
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

/*
 * class TibrvMsg
 *
 * A Rendezvous message: an ordered list of fields, each with an optional name,
 * an optional numeric id, a type and data.
 *
 * A message created from bytes keeps the wire buffer and decodes it into
 * fields on first access. Field ids must be in the range 0..65535, and a field
 * with a non-zero id must have a name. Field names can be up to 252 characters.
 *
 * Custom datatypes use type codes from USER_FIRST to USER_LAST; encoders and
 * decoders for them are registered globally with setHandlers().
 */
public class TibrvMsg
{

    //#################################################
    //             Public constants
    //#################################################

    /** Wildcard type.
      */
    public static final short DEFAULT = 0;

    /** Field contains message data.
      */
    public static final short MSG = 1;

    /** Field contains time of very high precision.
      */
    public static final short DATETIME = 3;

    /** Field contains opaque.
      */
    public static final short OPAQUE = 7;

    /** Field contains string data.
      */
    public static final short STRING = 8;

    /** Field contains boolean data.
      */
    public static final short BOOL = 9;

    /** Field contains byte data.
      */
    public static final short I8 = 14;

    /** Field contains unsigned byte data.
      */
    public static final short U8 = 15;

    /** Field contains short data.
      */
    public static final short I16 = 16;

    /** Field contains unsigned short data.
      */
    public static final short U16 = 17;

    /** Field contains integer data.
      */
    public static final short I32 = 18;

    /** Field contains unsigned integer data.
      */
    public static final short U32 = 19;

    /** Field contains long data.
      */
    public static final short I64 = 20;

    /** Field contains unsigned long data.
      */
    public static final short U64 = 21;

    /** Field contains float (32-bit IEEE) data.
      */
    public static final short F32 = 24;

    /** Field contains double (64-bit IEEE) data.
      */
    public static final short F64 = 25;

    /** Field contains TCP/IP port data.
      */
    public static final short IPPORT16 = 26;

    /** Field contains TCP/IP address data.
      */
    public static final short IPADDR32 = 27;

    /** Field contains encrypted message
      */
    public static final short ENCRYPTED = 32;
    
    protected static final short NONE  = 22;

    public static final short I8ARRAY  = 34;
    public static final short U8ARRAY  = 35;
    public static final short I16ARRAY = 36;
    public static final short U16ARRAY = 37;
    public static final short I32ARRAY = 38;
    public static final short U32ARRAY = 39;
    public static final short I64ARRAY = 40;
    public static final short U64ARRAY = 41;

    public static final short F32ARRAY = 44;
    public static final short F64ARRAY = 45;

    public static final short XML = 47;
    public static final short STRINGARRAY = 48;
    public static final short MSGARRAY = 49;

    /** Start of user defined types.
      */
    public static final short USER_FIRST = 128;

    /** Last of user defined types.
      */
    public static final short USER_LAST = 255;

    protected static final short RESERVED    = 127;

    protected static final short SUBJECT    = 2;

    /* wire types that are converted to concrete types when read */
    protected static final short IPDATA     = 10;
    protected static final short INT        = 11;
    protected static final short UINT       = 12;
    protected static final short REAL       = 13;

    //#################################################
    //             Static Variables
    //#################################################

    // Hashtable of types and encoders, indexed by Short types
    private static Hashtable _encoders = null;
    private static Object _encoderLock = new Object();

    //#################################################
    //             Methods for handling encoding  
    //#################################################

    /**
      * Only user types can have encoders. For a given user type this
      * method registers given encoder and decoder instead of previous
      * encoder and decoder registered for this type.
      * <p>
      * To clear encoder and decoder registrations for the type, one
      * should call setHandlers() with both encoder and decoder set
      * to null.
      * <p>
      * @param type a type in the range USER_FIRST..USER_LAST
      * @param encoder for encoding data of the type
      * @param decoder for decoding data of the type
      * @exception IllegalArgumentException if type is not in User-range
      */
    public static void setHandlers( short type, TibrvMsgEncoder encoder, TibrvMsgDecoder decoder )
    {
        if( !isUserType(type) ) {
            throw new IllegalArgumentException( "Specified type not in range of user types: "+type );
        }

        synchronized( _encoderLock ) {
            if( encoder==null && decoder==null ) {
                if( _encoders!=null ) {
                    _encoders.remove( new Short(type) );
                }
                if( _encoders!=null && _encoders.isEmpty() ) {
                    _encoders = null;
                }
                return;
            }

            TibrvImplMsgEnc enc = new TibrvImplMsgEnc();
            enc.encoder = encoder;
            enc.decoder = decoder;
            if( _encoders == null ) {
                _encoders = new Hashtable();
            }
            _encoders.put( new Short(type), enc );
        }
    }

    /**
      * Get current Encoder for the specified type.
      * @return registered encoder or null if no encoders registered for the type
      */
    public static TibrvMsgEncoder getEncoder( short type )
    {
        if( _encoders!=null ) {
            TibrvImplMsgEnc enc = (TibrvImplMsgEnc)(_encoders.get( new Short(type) ));
            if( enc!= null ) {
                return enc.encoder;
            }
        }
        return null;
    }

    /**
      * @return registered decoder or null if no encoders registered for the type
      */
    public static TibrvMsgDecoder getDecoder( short type )
    {
        if( _encoders!=null ) {
            TibrvImplMsgEnc enc = (TibrvImplMsgEnc)(_encoders.get( new Short(type) ));
            if( enc!= null ) {
                return enc.decoder;
            }
        }
        return null;
    }

    //#################################################
    //           Construction
    //#################################################

    /**
      * Default constructor for TibrvMsg.
      * Creates an empty message.
      */
    public TibrvMsg()
    {
        super();

    }

    /**
      * Constructor from another message.
      * The new message is built from the wire bytes of the other message.
      *
      * @param msg the other TibrvMsg object that will serve as the source of a new message buffer
      * @exception TibrvException
      */
    public TibrvMsg( TibrvMsg msg )
    throws TibrvException
    {
        super();

        checkNull(msg);
        byte[] bytes = msg.getAsBytes();
        cacheBytes( bytes, 0, bytes.length );
    }

    /**
      * Constructor from byte array.
      * The array is used as the message buffer.
      *
      * @param data byte array with the message data used as a source of a new message buffer
      * @exception TibrvException
      */
    public TibrvMsg( byte[] data )
    throws TibrvException
    {
        super();

        checkNull(data);
        cacheBytes( data, 0, data.length );
    }

    /**
      * Constructor
      * Initializes the internal state of the object.
      * <p>
      * If send subject, reply subject or envelope were set in original object
      * their bytes are passed as corresponding parameters. If the value for that
      * header value (subject or envelope) was not available, null value is passed
      * for the parameter.
      *
      * @param bytes actual message bytes data
      * @exception TibrvException
      *
      */
    protected TibrvMsg( byte[] bytes, byte[] bSendSubject, byte[] bReplySubject, byte[] bEnvelope)
    throws TibrvException
    {

        cacheBytes( bytes, 0, bytes.length );

        if( bSendSubject != null ) {
            setSendSubject( TibrvImplMsgBuffer.stringFromBytes( bSendSubject, 0, bSendSubject.length, _encoding ) );
        }

        if( bReplySubject != null ) {
            setReplySubject( TibrvImplMsgBuffer.stringFromBytes( bReplySubject, 0, bReplySubject.length, _encoding ) );
        }

        if( bEnvelope != null ) {
            _envelope = new TibrvMsg( bEnvelope );
        }
    }

    /**
      * Constructor from section of byte array.
      * Makes a copy of the section of the byte[] buffer unless it spans the whole array.
      *
      * @param data byte array with the message data used as a source of a new message buffer
      * @param offset offset in array with data
      * @param numBytes number of bytes from the byte array to use
      * @exception TibrvException
      *
      */
    protected TibrvMsg( byte[] data, int offset, int numBytes )
    throws TibrvException
    {
        super();
        
        checkNull(data);
        cacheBytes( data, offset, numBytes );
    }

    

    /**
      * Clears message buffer and its contents,
      * including subjects and envelope.
      */
    public final synchronized void reset()
    {
        clear();

        _sendSubject = null;
        _replySubject = null;
        _envelope = null;
    }

    /**
      * Get string name of a TibrvMsg type.
      *
      * @param type one of registered types or a type in the custom data type range
      *
      */
    public static String getTypeName( short type )
    {
        return TibrvImplMsgUtil.getTypeName(type);
    }

    //#################################################
    //           Printable form of fields
    //#################################################

    /**
      * Prepares a printable form of a message's field list.
      * Parses all fields of the message appending them to
      * the specified StringBuffer.
      * <p>
      * Before actual creation of string form, performs a
      * self-check of the underlying message buffer. If the
      * buffer is corrupted, prints a notification, and does not
      * retrieve any data from the underlying message buffer.
      * <p>
      * This helper method is called by toString()
      */
    void dumpToBuffer( StringBuffer sb )
    {
        try {
            check();
        } catch( TibrvException e ) {
            sb.append( "[Corrupted message buffer, conversion failed]" );
            return;
        }

        if( _fields==null || _fields.size()==0 ) {
            sb.append( "{ }" );
            return;
        }

        sb.append( "{" );

        // for each field in the message vector
        for( int idx=0; idx<_fields.size(); ++idx ) {
            TibrvMsgField fld = (TibrvMsgField)(_fields.elementAt( idx ));
            Object fldData = fld.data;
            short fldType  = fld.type;

            // print field header
            if( fld.name!=null ) {
                sb.append( " "+fld.name );
            }
            else if( fld.id==0 ) {
                sb.append( " <null>" );
            }
            if( fld.id!=0 ) {
                sb.append( "(" ).append( String.valueOf(fld.id) ).append( ")" );
            }
            sb.append( "=" );

            // if field data not recovered
            if( fldData==null ) {
                sb.append( "[NO DECODER OR DECODER FAILED FOR TYPE ").append( fldType&0xFF ).append( "]" );
            }

            // print data at the field
            else if( fldData instanceof TibrvMsg ) { // msg
                TibrvMsg sub = (TibrvMsg)fldData;
                sub.dumpToBuffer( sb );
            }
            else if( fldData instanceof String ) { // string
                sb.append( "\"" ).append( fldData.toString() ).append( "\"" );
            }
            else if( fldData instanceof byte[] ) { // opaque or byte array
                byte[] ary = (byte[])fldData;
                if( fldType!=DEFAULT && fldType!=OPAQUE ) {
                    if( fldType == I8ARRAY ) {
                        sb.append( "[I8: "+ary.length+" elements]" );
                    }
                    else if( fldType == U8ARRAY ) {
                        sb.append( "[U8: "+ary.length+" elements]" );
                    }
                    else {
                        sb.append( "[NO CONVERSION]" );
                    }
                }
                else {
                    sb.append( "["+ary.length+" opaque bytes]" );
                }
            }
            else if( fldData instanceof short[] ) { // short
                short[] ary = (short[])fldData;
                if( fldType!=DEFAULT && fldType!=I16ARRAY ) {
                    if( fldType == U16ARRAY ) {
                        sb.append( "[U16: "+ary.length+" elements]" );
                    }
                    else {
                        sb.append( "[NO CONVERSION]" );
                    }
                }
                else {
                    sb.append( "[I16: "+ary.length+" elements]" );
                }
            }
            else if( fldData instanceof int[] ) { // int
                int[] ary = (int[])fldData;
                if( fldType!=DEFAULT && fldType!=I32ARRAY ) {
                    if( fldType == U32ARRAY ) {
                        sb.append( "[U32: "+ary.length+" elements]" );
                    }
                    else {
                        sb.append( "[NO CONVERSION]" );
                    }
                }
                else {
                    sb.append( "[I32: "+ary.length+" elements]" );
                }
            }
            else if( fldData instanceof long[] ) { // long
                long[] ary = (long[])fldData;
                if( fldType!=DEFAULT && fldType!=I64ARRAY ) {
                    if( fldType == U64ARRAY ) {
                        sb.append( "[U64: "+ary.length+" elements]" );
                    }
                    else {
                        sb.append( "[NO CONVERSION]" );
                    }
                }
                else {
                    sb.append( "[I64: "+ary.length+" elements]" );
                }
            }
            else if( fldData instanceof float[] ) { // float
                float[] ary = (float[])fldData;
                if( fldType!=DEFAULT && fldType!=F32ARRAY ) {
                    if( fldType == F64ARRAY ) {
                        sb.append( "[F64: "+ary.length+" elements]" );
                    }
                    else {
                        sb.append( "[NO CONVERSION]" );
                    }
                }
                else {
                    sb.append( "[F32: "+ary.length+" elements]" );
                }
            }
            else if( fldData instanceof double[] ) { // double
                double[] ary = (double[])fldData;
                if( fldType!=DEFAULT && fldType!=F64ARRAY ) {
                    if( fldType == F32ARRAY ) {
                        sb.append( "[F32: "+ary.length+" elements]" );
                    }
                    else {
                        sb.append( "[NO CONVERSION]" );
                    }
                }
                else {
                    sb.append( "[F64: "+ary.length+" elements]" );
                }
            }
            else if( fldData instanceof String[] ) { // string vector
                String[] ary = (String[])fldData;
                if( fldType!=DEFAULT && fldType!=STRINGARRAY ) {
                    sb.append( "[NO CONVERSION]" );
                }
                else {
                    sb.append( "[STRING: "+ary.length+" elements]" );
                }
            }
            else if( fldData instanceof TibrvMsg[] ) { // msg vector
                TibrvMsg[] ary = (TibrvMsg[])fldData;
                if( fldType!=DEFAULT && fldType!=MSGARRAY ) {
                    sb.append( "[NO CONVERSION]" );
                }
                else {
                    sb.append( "[MSG: "+ary.length+" elements]" );
                }
            }

            // unrecognized object
            else {
                sb.append( fldData.toString() );
            }
        }

        sb.append( " }" );
    }

    /**
      * Prepares a printable form of a message's field list.
      * Calls the helper method dumpToBuffer and returns the string
      * form of the entire TibrvMsg.
      *
      */
    public synchronized String toString()
    {
        StringBuffer sb = new StringBuffer(32);
        dumpToBuffer(sb);
        return sb.toString();
    }

    //#################################################
    //           Subject Access
    //#################################################

    // send subject
    private String _sendSubject = null;

    /**
      * Sets a message's send subject and verifies that it is valid.
      *
      */
    public synchronized void setSendSubject( String subject )
    throws TibrvException
    {
        if( subject!=null ) {
            TibrvImplSubject.verify(subject);
        }
        _sendSubject = subject;
    }

    /**
      * Get message subject as bytes.
      *
      */
    protected synchronized byte[] getSendSubjectAsBytes()
    throws TibrvException
    {
        if( _sendSubject!=null ) {
            return TibrvImplMsgBuffer.stringToBytes( _sendSubject, _encoding, false );
        }
        return null;
    }

    /**
      * Get message reply subject as bytes.
      *
      */
    protected synchronized byte[] getReplySubjectAsBytes()
    throws TibrvException
    {
        if( _replySubject!=null ) {
            return TibrvImplMsgBuffer.stringToBytes( _replySubject, _encoding, false );
        }
        return null;
    }

    /**
      * Get a message's send subject.
      *
      */
    public String getSendSubject()
    {
        return _sendSubject;
    }

    // reply subject
    private String _replySubject = null;

    /**
      * Sets a message's reply subject and verifies that it is valid.
      *
      */
    public synchronized void setReplySubject( String subject )
    throws TibrvException
    {
        if( subject!=null ) {
            TibrvImplSubject.verify(subject);
        }
        _replySubject = subject;
    }

    /**
      * Extract a message's reply subject.
      *
      */
    public synchronized String getReplySubject()
    {
        return _replySubject;
    }

    //#################################################
    //           Data Access
    //#################################################

    /**
      * @return The current number of TibrvMsgFields for a TibrvMsg,
      *         or 0 if the message buffer is corrupted.
      */
    public final synchronized int getNumFields()
    {
        try {
            check();
        } catch( TibrvException e ) {
            return 0;
        }

        return (_fields!=null? _fields.size() : 0 );
    }

    /**
      * @return The message buffer as a byte[] array.
      * <p>
      * If the message still holds its wire buffer, that buffer is returned;
      * otherwise the fields are encoded into a new byte array.
      *
      * @exception TibrvException if the message is corrupted
      */
    public final synchronized byte[] getAsBytes()
    throws TibrvException
    {
        if( _wireBuffer != null ) {
            return _wireBuffer;
        }

        // create a placeholder for bytes
        TibrvImplMsgBuffer bb = new TibrvImplMsgBuffer();

        // write into temporary buffer
        bb.writeInt( 0 ); // uninitialized length
        bb.writeInt( 0x9955EEAA ); // message header marker
        writeFields( bb );

        // reallocate
        byte[] retVal = new byte[bb.offset];
        System.arraycopy( bb.bytes, 0, retVal, 0, bb.offset );
        intToBytes( bb.offset, retVal, 0 );
        return retVal;
    }

    /**
      * @return The size of the message buffer as an integer.
      *
      * @exception TibrvException if the message is corrupted
      */
    public final synchronized int getByteSize()
    throws TibrvException
    {
        return getAsBytes().length;
    }

    // fast accessor for encoding a sub-message: returns either the wire
    // byte array or the encoding buffer; callers must not modify it
    final synchronized Object getAsBytesRaw()
    throws TibrvException
    {
        if( _wireBuffer != null ) {
            return _wireBuffer;
        }

        // create a placeholder for bytes
        TibrvImplMsgBuffer bb = new TibrvImplMsgBuffer();

        // write into temporary buffer
        bb.writeInt( 0 ); // uninitialized length
        bb.writeInt( 0x9955EEAA ); // message header marker
        writeFields( bb );
        intToBytes( bb.offset, bb.bytes, 0 );

        return bb;
    }
    /**
      * Retrieves the data of a field (or its first instance, if there are multiple
      * instances) given its name. No conversion to another type is done.
      *
      * @param fieldName The name of the desired field.
      * @exception TibrvException
      * @return the field data, or null if no such field
      */
    public synchronized Object get( String fieldName )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( fieldName );
        if( fld != null ) {
            return fld.data;
        }
        return null;
    }

    /**
      * Retrieves the data of a field given its id.
      * No conversion to another type is done.
      * 
      * @param fieldID The ID of the desired field
      * @exception TibrvException
      * @return the field data, or null if no such field
      */
    public synchronized Object get( int fieldID )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( null, fieldID );
        if( fld != null ) {
            return fld.data;
        }
        return null;
    }

    /**
      * Retrieves the data of a field given its name and id; the id is
      * looked up first, then the name (first instance).
      * No conversion to another type is done.
      * 
      * @param fieldName The name of the desired field.
      * @param fieldID The ID of the desired field.
      * @exception TibrvException
      * @return the field data, or null if no such field
      */
    public synchronized Object get( String fieldName, int fieldID )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( fieldName, fieldID );
        if( fld != null ) {
            return fld.data;
        }
        return null;
    }

    /**
      * Retrieves a copy of the TibrvMsgField with the given name.
      * 
      * @param fieldName The name of the desired field.
      * @exception TibrvException
      * @return the requested TibrvMsgField object or null if no such field
      * 
      */
    public synchronized TibrvMsgField getField( String fieldName )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( fieldName );
        if( fld != null ) {
            return new TibrvMsgField( fld );
        }
        return null;
   }

    /**
      * Retrieves a copy of the TibrvMsgField with the given id.
      * 
      * @param fieldID The id (integer) of the desired field.
      * @exception TibrvException
      * @return the requested TibrvMsgField object or null if no such field
      * 
      */
    public synchronized TibrvMsgField getField( int fieldID )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( null, fieldID );
        if( fld != null ) {
            return new TibrvMsgField( fld );
        }
        return null;
    }


    /**
      * Retrieves a copy of the TibrvMsgField with the given name and id.
      * 
      * @param fieldName The name of the desired field.
      * @param fieldID The id (integer) of the desired field.
      * @exception TibrvException
      * @return the requested TibrvMsgField object or null if no such field
      * 
      */
    public synchronized TibrvMsgField getField( String fieldName, int fieldID )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( fieldName, fieldID );
        if( fld != null ) {
            return new TibrvMsgField( fld );
        }
        return null;
   }

    /**
      * Retrieve a copy of a field based on its zero-based position in the
      * message. Positions change as fields are added or removed.
      * 
      * @param index the positional index of the requested field
      * @exception TibrvException if the field could not be decoded
      * @exception ArrayIndexOutOfBoundsException if specified field is out of range
      * @return the requested TibrvMsgField object
      */
    public synchronized TibrvMsgField getFieldByIndex( int index)
    throws TibrvException
    {
        TibrvMsgField fld = _getByIndex( index );
        if( fld == null ) {
            throw new ArrayIndexOutOfBoundsException( "Field index out of range" );
        }
        if( fld.data == null ) {
            throw new TibrvException( "Decoder failed for "+fld.toString(), 41 );
        }
        return new TibrvMsgField( fld );
    }

    /**
      * Retrieve a copy of a field from the given message, 
      * based on the field's name and instance number.
      * 
      * @param fieldName the name of the field
      * @param instance one-based instance number (for example, 1, 2, 3)
      * @exception TibrvException if the field could not be decoded
      * @exception IllegalArgumentException if instance is less than 1
      * @return the requested field, or null if not found.
      */
    public synchronized TibrvMsgField getFieldInstance(
        String fieldName, int instance
    ) throws TibrvException
    {
        if( instance<1 ) {
            throw new IllegalArgumentException( "Invalid instance index" );
        }
        TibrvMsgField fld = _getInstance( fieldName, instance );
        if( fld == null ) {
            return null;
        }
        if( fld.data == null ) {
            throw new TibrvException( "Decoder failed for "+fld.toString(), 41 );
        }
        return new TibrvMsgField( fld );
    }


    //#################################################
    //           Typed data return (strict)
    //#################################################

    public synchronized boolean getBoolean( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsBool( false, name, id );
    }
    public synchronized byte getByte( String name, int id )
    throws TibrvException
    {
        checkId(id);
    	return _getAsByte(false, name, id);
    }
    public synchronized short getShort( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsShort( false, name, id );
    }
    public synchronized int getInt( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsInt( false, name, id );
    }
    public synchronized long getLong( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsLong( false, name, id );
    }
    public synchronized float getFloat( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsFloat( false, name, id );
    }
    public synchronized double getDouble( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsDouble( false, name, id );
    }

    //#################################################
    //           Data retrieval and conversion
    //#################################################

    public synchronized boolean getAsBoolean( String name, int id )
    throws TibrvException
    {
        checkId(id);
    	return _getAsBool( true, name, id );
    }

    public synchronized byte getAsByte( String name, int id )
    throws TibrvException
    {
        checkId(id);
    	return _getAsByte( true, name, id );
    }

    public synchronized short getAsShort( String name, int id )
    throws TibrvException
    {
    	checkId(id);
    	return _getAsShort( true, name, id );
    }

    public synchronized int getAsInt( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsInt( true, name, id );
    }

    public synchronized long getAsLong( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsLong( true, name, id );
    }

    public synchronized float getAsFloat( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsFloat( true, name, id );
    }

    public synchronized double getAsDouble( String name, int id )
    throws TibrvException
    {
        checkId(id);
        return _getAsDouble( true, name, id );
    }

    //#################################################
    //        Field removal
    //#################################################

    /**
      * Remove field by name
      *
      */
    public synchronized boolean removeField( String name )
    {
        try {
            return _removeImpl( name, 0 );
        } catch( TibrvException e ) { }
        return false;
    }

    /**
      * Remove field by its id
      *
      */
    public synchronized boolean removeField( int id )
    {
        try {
            return _removeImpl( null, id );
        } catch( TibrvException e ) { }
        return false;
    }

    /**
      * Remove field specified by name and id
      *
      */
    public synchronized boolean removeField( String name, int id )
    throws TibrvException
    {
        return _removeImpl( name, id );
    }

    /**
      * Remove specified field instance
      *
      *
      */
    public synchronized boolean removeFieldInstance( String name, int instance )
    {
        if( instance < 1 ) {
            throw new IllegalArgumentException( "Invalid instance index" );
        }
        return _removeInstance( name, instance );
    }

    //#################################################
    //        Field add
    //#################################################

    /**
      * Add (append) a TibrvMsgField object to a message.
      *
      */
    public synchronized void addField( TibrvMsgField field )
    throws TibrvException
    {
        checkNull(field);
        _addImpl( field.name, field.id, field.data, field.type, DEFAULT );
    }

    /**
      * Add field by name
      * (name could be null, 'id=0')
      *
      */
    public synchronized void add( String name, Object data )
    throws TibrvException
    {
        _addImpl( name, 0, data, DEFAULT, DEFAULT );
    }

    /**
      * Add field by name and type
      *
      * @param type field type of data
      */
    public synchronized void add( String name, Object data, short type )
    throws TibrvException
    {
        _addImpl( name, 0, data, type, DEFAULT );
    }

    /**
      * Add field by name, type and id
      *
      * @param type field type of data
      */
    public synchronized void add( String name, Object data, short type, int id )
    throws TibrvException
    {
        _addImpl( name, id, data, type, DEFAULT );
    }

    public synchronized void add( String name, boolean data )
    throws TibrvException
    {
        _addImpl( name, 0, new Boolean(data), BOOL, BOOL );
    }

    public synchronized void add( String name, byte data )
    throws TibrvException
    {
        _addImpl( name, 0, new Byte(data), I8, I8 );
    }

    public synchronized void add( String name, short data )
    throws TibrvException
    {
        _addImpl( name, 0, new Short(data), I16, I16 );
    }

    public synchronized void add( String name, int data )
    throws TibrvException
    {
        _addImpl( name, 0, new Integer(data), I32, I32 );
    }

    public synchronized void add( String name, long data )
    throws TibrvException
    {
        _addImpl( name, 0, new Long(data), I64, I64 );
    }

    public synchronized void add( String name, float data )
    throws TibrvException
    {
        _addImpl( name, 0, new Float(data), F32, F32 );
    }

    public synchronized void add( String name, double data )
    throws TibrvException
    {
        _addImpl( name, 0, new Double(data), F64, F64 );
    }

    public synchronized void addU8( String name, byte data )
    throws TibrvException
    {
        _addImpl( name, 0, new Byte(data), U8, I8 );
    }

    public synchronized void addU16( String name, short data )
    throws TibrvException
    {
        _addImpl( name, 0, new Short(data), U16, I16 );
    }

    public synchronized void addU32( String name, int data )
    throws TibrvException
    {
        _addImpl( name, 0, new Integer(data), U32, I32 );
    }

    public synchronized void addU64( String name, long data )
    throws TibrvException
    {
        _addImpl( name, 0, new Long(data), U64, I64 );
    }


    //#################################################
    //        Field add by id
    //#################################################

    public synchronized void add( String name, boolean data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Boolean(data), BOOL, BOOL );
    }
    public synchronized void add( String name, byte data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Byte(data), I8, I8 );
    }
    public synchronized void add( String name, short data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Short(data), I16, I16 );
    }
    public synchronized void add( String name, int data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Integer(data), I32, I32 );
    }
    public synchronized void add( String name, long data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Long(data), I64, I64 );
    }
    public synchronized void add( String name, float data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Float(data), F32, F32 );
    }
    public synchronized void add( String name, double data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Double(data), F64, F64 );
    }
    public synchronized void addU8( String name, byte data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Byte(data), U8, I8 );
    }
    public synchronized void addU16( String name, short data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Short(data), U16, I16 );
    }
    public synchronized void addU32( String name, int data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Integer(data), U32, I32 );
    }
    public synchronized void addU64( String name, long data, int id )
    throws TibrvException
    {
        _addImpl( name, id, new Long(data), U64, I64 );
    }

    //#################################################
    //        Field update
    //#################################################

    /**
      * Update existing or add field
      *
      */
    public synchronized void updateField( TibrvMsgField field )
    throws TibrvException
    {
        checkNull(field);
        if( field.data == null ) {
            throw new TibrvException( "field data is null", TibrvStatus.INVALID_DATA );
        }
        _updateImpl( field.name, field.id, field.data, field.type, DEFAULT );
    }

    /**
      * Update existing or add field by name
      *
      */
    public synchronized void update( String name, Object data )
    throws TibrvException
    {
        checkNull(data);
        _updateImpl( name, 0, data, DEFAULT, DEFAULT );
    }

    /**
      * Update existing or add field by name and type
      *
      */
    public synchronized void update( String name, Object data, short type )
    throws TibrvException
    {
        checkNull(data);
        _updateImpl( name, 0, data, type, DEFAULT );
    }

    /**
      * Update existing or add field by name, type and id
      *
      */
    public synchronized void update( String name, Object data, short type, int id )
    throws TibrvException
    {
        checkNull(data);

        _updateImpl( name, id, data, type, DEFAULT );
    }


    public synchronized void update( String name, boolean data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Boolean(data), DEFAULT, BOOL );
    }

    public synchronized void update( String name, byte data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Byte(data), DEFAULT, I8 );
    }

    public synchronized void update( String name, short data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Short(data), DEFAULT, I16 );
    }

    public synchronized void update( String name, int data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Integer(data), DEFAULT, I32 );
    }

    public synchronized void update( String name, long data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Long(data), DEFAULT, I64 );
    }

    public synchronized void update( String name, float data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Float(data), DEFAULT, F32 );
    }
    public synchronized void update( String name, double data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Double(data), DEFAULT, F64 );
    }

    public synchronized void updateU8( String name, byte data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Byte(data), U8, I8 );
    }

    public synchronized void updateU16( String name, short data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Short(data), U16, I16 );
    }

    public synchronized void updateU32( String name, int data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Integer(data), U32, I32 );
    }

    public synchronized void updateU64( String name, long data )
    throws TibrvException
    {
        _updateImpl( name, 0, new Long(data), U64, I64 );
    }

    //#################################################
    //        Field update by id
    //#################################################

    public synchronized void update( String name, boolean data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Boolean(data), DEFAULT, BOOL );
    }
    public synchronized void update( String name, byte data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Byte(data), DEFAULT, I8 );
    }
    public synchronized void update( String name, short data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Short(data), DEFAULT, I16 );
    }
    public synchronized void update( String name, int data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Integer(data), DEFAULT, I32 );
    }
    public synchronized void update( String name, long data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Long(data), DEFAULT, I64 );
    }
    public synchronized void update( String name, float data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Float(data), DEFAULT, F32 );
    }
    public synchronized void update( String name, double data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Double(data), DEFAULT, F64 );
    }
    public synchronized void updateU8( String name, byte data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Byte(data), U8, I8 );
    }
    public synchronized void updateU16( String name, short data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Short(data), U16, I16 );
    }
    public synchronized void updateU32( String name, int data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Integer(data), U32, I32 );
    }
    public synchronized void updateU64( String name, long data, int id )
    throws TibrvException
    {
        _updateImpl( name, id, new Long(data), U64, I64 );
    }


    //#################################################
    // Strict conversion
    //#################################################

    private final boolean _getAsBool( boolean convert, String name, int id )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( name, id );
        if( fld==null ) {
            throw new TibrvException( TibrvStatus.NOT_FOUND );
        }

        final Object obj = fld.data;
        short type;
        if( fld.type != DEFAULT ) {
            type = fld.type;
        }
        else {
            type = TibrvImplMsgUtil.getObjectType( obj );
        }
        if( type!=BOOL && type!=I8 && type!=U8 &&
            type!=I16 && type!=U16 &&
            type!=I32 && type!=U32 &&
            type!=I64 && type!=U64 ) {
            throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
        }
        if( convert || type==BOOL ) {
            if( obj instanceof Boolean ) {
                return ((Boolean)obj).booleanValue();
            }
            if( obj instanceof Number ) {
                return (((Number)obj).intValue()!=0);
            }
        }
        throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
    }

    private final byte _getAsByte( boolean convert, String name, int id )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( name, id );
        if( fld==null ) {
            throw new TibrvException( TibrvStatus.NOT_FOUND );
        }

        final Object obj = fld.data;
        short type;
        if( fld.type != DEFAULT ) {
            type = fld.type;
        }
        else {
            type = TibrvImplMsgUtil.getObjectType( obj );
        }
        if( type!=BOOL && type!=I8 && type!=U8 &&
            type!=I16 && type!=U16 &&
            type!=I32 && type!=U32 &&
            type!=I64 && type!=U64 &&
            type!=F32 && type!=F64 ) {
            throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
        }
        if( convert || type==I8 ) {
            if( obj instanceof Boolean ) {
                return (byte)(((Boolean)obj).booleanValue()? 1 : 0);
            }
            if( obj instanceof Number ) {
                return ((Number)obj).byteValue();
            }
        }
        throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
    }

    private final short _getAsShort( boolean convert, String name, int id )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( name, id );
        if( fld==null ) {
            throw new TibrvException( TibrvStatus.NOT_FOUND );
        }

        final Object obj = fld.data;
        short type;
        if( fld.type != DEFAULT ) {
            type = fld.type;
        }
        else {
            type = TibrvImplMsgUtil.getObjectType( obj );
        }
        if( type!=BOOL &&
            type!=IPPORT16 &&
            type!=I8 && type!=U8 &&
            type!=I16 && type!=U16 &&
            type!=I32 && type!=U32 &&
            type!=I64 && type!=U64 &&
            type!=F32 && type!=F64 ) {
            throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
        }
        if( convert || type==I16 ) {
            if( obj instanceof Boolean ) {
                return (short)(((Boolean)obj).booleanValue()? 1 : 0);
            }
            if( obj instanceof TibrvIPPort ) {
                return (short)(((TibrvIPPort)obj).getPort());
            }
            if( obj instanceof Number ) {
                return ((Number)obj).shortValue();
            }
        }
        throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
    }

    private final int _getAsInt( boolean convert, String name, int id )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( name, id );
        if( fld==null ) {
            throw new TibrvException( TibrvStatus.NOT_FOUND );
        }

        final Object obj = fld.data;
        short type;
        if( fld.type != DEFAULT ) {
            type = fld.type;
        }
        else {
            type = TibrvImplMsgUtil.getObjectType( obj );
        }
        if( type!=BOOL &&
            type!=IPPORT16 &&
            type!=IPADDR32 &&
            type!=I8 && type!=U8 &&
            type!=I16 && type!=U16 &&
            type!=I32 && type!=U32 &&
            type!=I64 && type!=U64 &&
            type!=F32 && type!=F64 ) {
            throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
        }
        if( convert || type==I32 ) {
            if( obj instanceof Boolean ) {
                return ((Boolean)obj).booleanValue()? 1 : 0;
            }
            if( obj instanceof TibrvIPPort ) {
                return ((TibrvIPPort)obj).getPort();
            }
            if( obj instanceof TibrvIPAddr ) {
                return ((TibrvIPAddr)obj).getAddr();
            }
            if( obj instanceof Number ) {
                return ((Number)obj).intValue();
            }
        }
        throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
    }

    private final long _getAsLong( boolean convert, String name, int id )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( name, id );
        if( fld==null ) {
            throw new TibrvException( TibrvStatus.NOT_FOUND );
        }

        final Object obj = fld.data;
        short type;
        if( fld.type != DEFAULT ) {
            type = fld.type;
        }
        else {
            type = TibrvImplMsgUtil.getObjectType( obj );
        }
        if( type!=BOOL &&
            type!=IPPORT16 &&
            type!=IPADDR32 &&
            type!=I8 && type!=U8 &&
            type!=I16 && type!=U16 &&
            type!=I32 && type!=U32 &&
            type!=I64 && type!=U64 &&
            type!=F32 && type!=F64 ) {
            throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
        }
        if( convert || type==I64 ) {
            if( obj instanceof Boolean ) {
                return ((Boolean)obj).booleanValue()? 1 : 0;
            }
            if( obj instanceof TibrvIPPort ) {
                return ((TibrvIPPort)obj).getPort();
            }
            if( obj instanceof TibrvIPAddr ) {
                return ((TibrvIPAddr)obj).getAddr();
            }
            if( obj instanceof Number ) {
                return ((Number)obj).longValue();
            }
        }
        throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
    }

    private final float _getAsFloat( boolean convert, String name, int id )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( name, id );
        if( fld==null ) {
            throw new TibrvException( TibrvStatus.NOT_FOUND );
        }

        final Object obj = fld.data;
        short type;
        if( fld.type != DEFAULT ) {
            type = fld.type;
        }
        else {
            type = TibrvImplMsgUtil.getObjectType( obj );
        }
        if( type!=BOOL &&
            type!=I8 && type!=U8 &&
            type!=I16 && type!=U16 &&
            type!=I32 && type!=U32 &&
            type!=I64 && type!=U64 &&
            type!=F32 && type!=F64 ) {
            throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
        }
        if( convert || type==F32 ) {
            if( obj instanceof Boolean ) {
                return (((Boolean)obj).booleanValue()? 1 : 0);
            }
            if( obj instanceof Number ) {
                return ((Number)obj).floatValue();
            }
        }
        throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
    }

    private final double _getAsDouble( boolean convert, String name, int id )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( name, id );
        if( fld==null ) {
            throw new TibrvException( TibrvStatus.NOT_FOUND );
        }

        final Object obj = fld.data;
        short type;
        if( fld.type != DEFAULT ) {
            type = fld.type;
        }
        else {
            type = TibrvImplMsgUtil.getObjectType( obj );
        }
        if( type!=BOOL &&
            type!=I8 && type!=U8 &&
            type!=I16 && type!=U16 &&
            type!=I32 && type!=U32 &&
            type!=I64 && type!=U64 &&
            type!=F32 && type!=F64 ) {
            throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
        }
        if( convert || type==F64 ) {
            if( obj instanceof Boolean ) {
                return ((Boolean)obj).booleanValue()? 1 : 0;
            }
            if( obj instanceof Number ) {
                return ((Number)obj).doubleValue();
            }
        }
        throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
    }

    //#################################################
    //               Implementation
    //#################################################

    private final void _addImpl(
        String name, int id, Object data, short type, short orig_type
) throws TibrvException
    {
        if( data == null ) {
            throw new IllegalArgumentException( "Field data is null" );
        }
        if( id<0 || id>65535 ) {
            throw new IllegalArgumentException( "Field id is out of range" );
        }
        if( name!=null && name.length()>252 ) {
            throw new TibrvException( "Field name is too long", TibrvStatus.INVALID_NAME );
        }
        check();

        // conversion
        _addField( name, id, data, type, checkConvert( data, type, orig_type ) );
    }

    private final void _updateImpl(
        String name, int id, Object data, short type, short orig_type
    ) throws TibrvException
    {
        if( data == null ) {
            throw new IllegalArgumentException( "Field data is null" );
        }
        if( id<0 || id>65535 ) {
            throw new IllegalArgumentException( "Field id is out of range" );
        }
        if( name!=null && name.length()>252 ) {
            throw new TibrvException( "Field name is too long", TibrvStatus.INVALID_NAME );
        }
        check();

        // update
        _updateField( name, id, data, type, orig_type );
    }

    //
    // data type has been checked
    // id range has been checked
    // name has been checked for length
    //
    final void _addField( String name, int id, Object data, short type, short orig_type )
    throws TibrvException
    {
        if( id!=0 && name==null ) {
            throw new TibrvException( "Field name must not be null if id is specified", TibrvStatus.INVALID_NAME );
        }
        check();

        if( _fields==null ) {
            _fields = new Vector();
        }

        short cType  = type;
        short cOType = orig_type;

        if( !isUserType(type) && orig_type==DEFAULT ) {
            if( data != null ) {
                cOType = TibrvImplMsgUtil.getObjectType( data );
                if( cOType == DEFAULT ) {
                    throw new TibrvException( "Invalid field data", TibrvStatus.INVALID_DATA );
                }
            }
        }

        if( cType == DEFAULT ) {
            cType = cOType;
        }

        TibrvMsgField fld = new TibrvMsgField(
           name, data, cType, id );

        // add id to hash
        if( id!=0 ) {
            _buildHashIDs();
            if( !_addHashID( fld ) ) {
                throw new TibrvException( TibrvStatus.ID_IN_USE );
            }
        }

        // only if hash name was already built
        if( _hashNames!=null ) {
            _addHashName( fld );
        }

        // append
        _fields.addElement( fld );
    }

    //
    // data type has been checked
    // id range has been checked
    // name has been checked for length
    // data is not null
    //
    final void _updateField( String name, int id, Object data, short type, short orig_type )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( name, id );

        // if field not found, add the new field
        if( fld==null ) {
            if( id!=0 && name==null ) {
                throw new TibrvException( TibrvStatus.NOT_FOUND );
            }
            _addImpl( name, id, data, type, orig_type );
            return;
        }

        short cType  = type;
        short cOType = orig_type;

        if( !isUserType(type) && orig_type==DEFAULT ) {
            if( data != null ) {
                cOType = TibrvImplMsgUtil.getObjectType( data );
                if( cOType == DEFAULT ) {
                    throw new TibrvException( "Invalid update data", TibrvStatus.INVALID_DATA );
                }
            }
        }

        // field type
        short fType = fld.type;
        if( fType == DEFAULT ) {
            fType = TibrvImplMsgUtil.getObjectType( fld.data );
        }
        if( fType == DEFAULT ) {
            throw new TibrvException( TibrvStatus.INVALID_TYPE );
        }

        // a typed update must match the field type,
        // otherwise the data type must convert to it
        if( cType != DEFAULT ) {
            if( cType != fType ) {
                throw new TibrvException( TibrvStatus.INVALID_TYPE );
            }
        }
        else {
            if( !TibrvImplMsgUtil.canConvertType( cOType, fType ) ) {
                throw new TibrvException( TibrvStatus.INVALID_TYPE );
            }
        }

        // handle user types
        if( isUserType(cType) ) {
            if( _encoders==null ) {
                throw new TibrvException( TibrvStatus.INVALID_TYPE );
            }
            TibrvImplMsgEnc enc = (TibrvImplMsgEnc)(_encoders.get( new Short(cType) ));
            if( enc == null ) {
                throw new TibrvException( TibrvStatus.INVALID_TYPE );
            }
            try {
                if( !enc.encoder.canEncode( cType, data ) ) {
                    throw new TibrvException( "Invalid update data", TibrvStatus.INVALID_DATA );
                }
            }
            catch( Exception e ) {
                throw new TibrvException( TibrvStatus.ENCODER_FAILED, e );
            }
        }

        fld.data = data;
    }

    // returns the field itself (callers copy it where needed)
    private final TibrvMsgField _getField( String name )
    throws TibrvException
    {
        check();

        if( _fields==null || _fields.size()==0 ) {
            return null;
        }

        Object key = _nameKey(name);

        // get hash
        if( _hashNames==null ) {
            _buildHashNames();
        }
        Object e = _hashNames.get( key );
        if( e==null ) {
            return null;
        }

        // get the field
        TibrvMsgField field = null;
        if( e instanceof TibrvMsgField ) {
            field = (TibrvMsgField)e;
        }
        else if( e instanceof Vector ) {
            Vector v = (Vector)e;
            if( v.size()<2 ) {
                throw new InternalError( "<2 fields in _getField" );
            }
            field = (TibrvMsgField)(v.elementAt(0));
        }
        else {
            throw new InternalError( "invalid object in _fields" );
        }

        // make sure we do not return fields whose decoding failed
        if( field != null && field.data == null ) {
            throw new TibrvException( "Decoder failed for "+field.toString(), 41 );
        }

        return field;
    }

    // looks up by id first, then by name
    private final TibrvMsgField _getField( String name, int id )
    throws TibrvException
    {
        check();

        if( _fields==null || _fields.size()==0 ) {
            return null;
        }

        Object key = null;

        // get by id first
        if( id>0 ) {
            // get id hash
            if( _hashIDs != null ) {
                Object fld = _hashIDs.get( new Integer(id) );
                if( fld != null ) {
                    TibrvMsgField field = (TibrvMsgField)fld;
                    if( field.data == null ) {
                        throw new TibrvException( "Decoder failed for "+field.toString(), 41 );
                    }
                    return field;
                }
            }
            if( name==null ) {
                return null;
            }
        }

        // get by name
        key = _nameKey(name);

        // get hash
        if( _hashNames==null ) {
            _buildHashNames();
        }
        Object e = _hashNames.get( key );
        if( e==null ) {
            return null;
        }

        // get the field
        TibrvMsgField field = null;
        if( e instanceof TibrvMsgField ) {
            field = (TibrvMsgField)e;
        }
        else if( e instanceof Vector ) {
            Vector v = (Vector)e;
            if( v.size()<2 ) {
                throw new InternalError( "<2 fields in _getField" );
            }
            field = (TibrvMsgField)(v.elementAt(0));
        }
        else {
            throw new InternalError( "invalid object in _fields" );
        }

        // make sure we do not return fields whose decoding failed
        if( field != null ) {
            if( field.data == null ) {
                throw new TibrvException( "Decoder failed for "+field.toString(), 41 );
            }

            // check id for consistency
            if( field.id > 0 && id > 0 && field.id != id ) {
                throw new TibrvException( TibrvStatus.ID_CONFLICT );
            }
        }

        return field;
    }

    private final void _buildHashNames()
    {
        if( _fields==null ) {
            _fields = new Vector();
        }
        if( _hashNames==null ) {
            _hashNames = new Hashtable();
            for( int i=0; i<_fields.size(); ++i ) {
                _addHashName( (TibrvMsgField)(_fields.elementAt(i)) );
            }
        }
    }

    private final void _addHashName( TibrvMsgField field )
    {
        Object key = _nameKey(field.name);
        Object e = _hashNames.get( key );
        if( e == null ) {
            _hashNames.put( key, field );
        }
        else if( e instanceof TibrvMsgField ) {
            Vector vect = new Vector();
            vect.addElement( e );
            vect.addElement( field );
            _hashNames.put( key, vect );
        }
        else if( e instanceof Vector ) {
            ((Vector)e).addElement( field );
        }
        else {
            throw new InternalError( "Error 200" );
        }
    }

    private final void _buildHashIDs()
    {
        if( _fields==null ) {
            _fields = new Vector();
        }
        if( _hashIDs==null ) {
            _hashIDs = new Hashtable();
            // add fields to hash but only if we have unique ID!=0
            for( int i=0; i<_fields.size(); ++i ) {
                if( !_addHashID( (TibrvMsgField)(_fields.elementAt(i)) ) ) {
                    // should not be possible
                    throw new InternalError( "Repeating field id in buildHashIDs" );
                }
            }
        }
    }

    private final boolean _addHashID( TibrvMsgField field )
    {
        if( field.id==0 ) {
            return true;
        }

        Integer key = new Integer(field.id);
        if( _hashIDs.containsKey( key ) ) {
            return false;
        }
        _hashIDs.put( key, field );
        return true;
    }

    private final TibrvMsgField _getByIndex( int index )
    throws TibrvException
    {
        check();
        if( _fields!=null && index>=0 && index<_fields.size() ) {
            return (TibrvMsgField)(_fields.elementAt(index));
        }
        return null;
    }

    private final TibrvMsgField _getInstance( String name, int instance )
    throws TibrvException
    {
        check();
        if( _fields==null || _fields.size()==0 ) {
            return null;
        }

        // get the hash
        _buildHashNames();
        Object fld = _hashNames.get( _nameKey(name) );
        if( fld==null ) {
            return null;
        }

        // convert to zero-based indexing
        // and return the field
        TibrvMsgField retVal = null;
        --instance;
        if( fld instanceof TibrvMsgField ) {
            if( instance==0 ) {
                retVal = (TibrvMsgField)fld;
            }
        }
        else {
            Vector v = (Vector)fld;
            if( v.size()<2 ) {
                throw new InternalError( "Error 203" );
            }
            if( instance>=0 && instance<v.size() ) {
                retVal = (TibrvMsgField)(v.elementAt(instance));
            }
        }

        return retVal;
    }

    //
    // remove field by name or ID or combination of both
    // at least one of them should be present for a
    // successful removal
    //
    private boolean _removeImpl( String name, int id )
    throws TibrvException
    {
        TibrvMsgField fld = _getField( name, id );
        if( fld==null ) {
            return false;
        }
        _remove( fld );
        return true;
    }

    //
    // remove field instance by name and instance number
    //
    private boolean _removeInstance( String name, int instance )
    {
        try {
            TibrvMsgField fld = _getInstance( name, instance );
            if( fld==null ) {
                return false;
            }
            _remove(fld);
            return true;
        }
        catch( TibrvException e ) {}
        return false;
    }

    //
    // remove particular field from everywhere
    //
    private void _remove( TibrvMsgField field )
    {
        if( _fields==null ) {
            return;
        }

        // remove from hash IDs
        if( field.id!=0 && _hashIDs!=null ) {
            _hashIDs.remove( new Integer(field.id) );
        }

        // remove from hash names
        if( _hashNames!=null ) {
            Object key = _nameKey(field.name);
            Object e = _hashNames.get( key );
            if( e!=null ) {
                if( e instanceof TibrvMsgField ) {
                    _hashNames.remove( key );
                }
                else if( e instanceof Vector ) {
                    Vector v = (Vector)e;
                    if( v.size()<2 ) {
                        throw new InternalError( "fields vector" );
                    }
                    v.removeElement(field);
                    if( v.size()==1 ) {
                        _hashNames.put( key, v.firstElement() );
                    }
                }
                else {
                    throw new InternalError( "wrong object in hashNames" );
                }
            }
        }

        // remove from vector
        _fields.removeElement(field);
    }

    private final Object _nameKey(String name)
    {
        if(name!=null) {
            return name;
        }
        return _nullNameKey;
    }

    //
    // Constant key to be used to represent null names
    // in the hash of fields, since java hashes do not
    // accept null key.
    //
    private static final Integer _nullNameKey = new Integer(1);

    //#################################################
    // Internal data
    //#################################################

    // data
    private byte[]      _wireBuffer = null;
    private Vector      _fields  = null;

    // name resolution
    private Hashtable _hashNames = null;
    private Hashtable _hashIDs = null;

    //#################################################
    // Data caching from bytes
    //#################################################

    private void cacheBytes( byte[] bytes, int offset, int size  )
    throws TibrvException
    {
        // pre-parse input buffer
        TibrvImplMsgBuffer bb = new TibrvImplMsgBuffer( bytes, offset, size );

        try {
            int msgSize = bb.readInt();
            int hdr = bb.readInt();
            if( msgSize > size ) {
                throw new TibrvException( "Invalid buffer length", TibrvStatus.INVALID_MSG );
            }
            if( hdr != 0x9955EEAA ) {
                throw new TibrvException( "Invalid message header", TibrvStatus.INVALID_MSG );
            }
        }
        catch( Exception e ) {
            throw new TibrvException( "Corrupted message buffer", TibrvStatus.INVALID_MSG );
        }

        // share the array when it is used whole
        if( bytes.length == size && offset ==0 ) {
            _wireBuffer = bytes;
        } else {
            _wireBuffer = new byte[size];
            System.arraycopy( bytes, offset, _wireBuffer, 0, size );
        }
    }

    // check message buffer
    private final void check()
    throws TibrvException
    {
        byte[] buffer = null;

        try {
            // if there are data cached in _wireBuffer
            // we must parse and convert them into
            // internal representation of tree
            if( _wireBuffer != null ) {
                buffer = _wireBuffer;
                _wireBuffer = null;
                extractFromBytes( buffer, 0, buffer.length );
            }
        }

        // keep the wire buffer if the fields could not be
        // extracted from it
        catch( Exception e ) {
            clear();
            _wireBuffer = buffer;
            throw new TibrvException( "Corrupted message buffer", TibrvStatus.INVALID_MSG, e );
        }
    }

    // clear all fields including wire data
    private synchronized void clear()
    {
        _fields = null;
        _wireBuffer = null;
        _hashNames = null;
        _hashIDs = null;
    }

    // checks if type can be specified for such data
    private static final short checkConvert( Object data, short type, short orig_type )
    throws TibrvException
    {
        // parameters validation
        if( isUserType(type) ) {
            // for user types the data check should be made by
            // encoder through canEncode() methods
            int canEncode = -1;
            if( _encoders!=null ) {
                TibrvImplMsgEnc enc = (TibrvImplMsgEnc)(_encoders.get( new Short(type) ));
                if( enc!=null && enc.encoder!=null ) {
                    try {
                        canEncode = (enc.encoder.canEncode( type, data )? 1 : 0);
                    }
                    catch( Exception e ) {
                        throw new TibrvException( TibrvStatus.ENCODER_FAILED, e );
                    }
                }
            }

            if( canEncode < 0 ) {
                throw new TibrvException(
                    "Encoder does not exist for type="+(type&0xFF),
                    31
                );
            }
            else if( canEncode == 0 ) {
                throw new TibrvException(
                    "Can not encode data for field type="+(type&0xFF),
                    34
                );
            }
            return type;
        }
        else {
            if( !TibrvImplMsgUtil.isValidType(type) ) {
                throw new TibrvException( TibrvStatus.INVALID_TYPE );
            }
        }

        short objType = orig_type;
        // no valid object_type from type, must check
        if( objType == DEFAULT ) {
            objType = TibrvImplMsgUtil.getObjectType( data );
            if( objType == DEFAULT ) {
                throw new TibrvException( "Invalid type of data object", TibrvStatus.INVALID_DATA );
            }
        }

        // check for type broadening
        if( type != DEFAULT ) {
            if( !TibrvImplMsgUtil.canConvertType( objType, type ) ) {
                throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
            }
        }

        return objType;
    }

    private final void checkNull( Object o ) {
        if( o==null ) {
            throw new IllegalArgumentException( "Null parameter" );
        }
    }

    private final void checkId( int id ) {
        if( id<0 || id>65535 ) {
            throw new IllegalArgumentException( "Field id is out of range" );
        }
    }

    //#################################################
    // Object from/to bytes construction
    //#################################################

    //
    // This method is taking care about error handling: it
    // catches runtime/other exceptions and makes them
    // TibrvExceptions, thus limiting exceptions that can
    // be produced by this API
    //
    private void extractFromBytes( byte[] bytes, int offset, int length )
    throws TibrvException
    {
        try {
            if( _fields==null ) {
                _fields = new Vector();
            }
            extractFromBytesImpl( bytes, offset, length );
        }
        catch( Exception e ) {
            throw new TibrvException(
                "Can not recover message from bytes", TibrvStatus.INVALID_MSG, e
            );
        }
    }

    //
    // Parse message bytes into fields
    //
    private void extractFromBytesImpl( byte[] bytes, int offset, int len  )
    throws EOFException, TibrvException
    {
        clear();

        // pre-parse input buffer
        TibrvImplMsgBuffer bb = new TibrvImplMsgBuffer( bytes, offset, len );

        // read size (len==MessageSize)
        int size = bb.readInt();
        int hdr = bb.readInt();
        if( size > bytes.length ) {
            throw new TibrvException( "Invalid buffer length", TibrvStatus.INVALID_MSG );
        }
        if( hdr != 0x9955EEAA ) {
            throw new TibrvException( "Invalid message header", TibrvStatus.INVALID_MSG );
        }

        // read data and add fields one by one
        readFields( bb, offset + size );
    }

    // we expect to operate with current fields of message cleared up
    private void readFields( TibrvImplMsgBuffer bb, int maxoff )
    throws TibrvException, EOFException
    {
        TibrvMsgField fld = new TibrvMsgField();
        while( bb.offset<maxoff ) {
            if( !readField(bb,fld) ) {
                break;
            }
            _addField( fld.name, fld.id, fld.data, fld.type, fld.type );
        }
    }

    // read a new field at the specified buffer; return false if end of buffer
    // was reached
    private boolean readField( TibrvImplMsgBuffer bb, TibrvMsgField fld )
    throws TibrvException, EOFException
    {
        if( bb.offset >= bb.buflen ) {
            return false;
        }

        fld.data = null;
        fld.id  = 0;
        fld.name  = null;
        fld.type = DEFAULT;

        // read name
        int length = bb.readUnsignedByte();
        if( length>0 ) {
            // a null-terminated name followed by two id bytes
            if( length>2 && bb.bytes[bb.offset+length-3]==(byte)'\0' ) {
                fld.name = bb.readString( length-2, _encoding );
                final int iid = bb.readShort();
                fld.id = iid&0xFFFF;
            }
            else {
                fld.name = bb.readString( length, _encoding );
            }
        }

        // read data
        readData(bb,fld);

        return true;
    }

    // write all fields to the specified buffer
    private void writeFields( TibrvImplMsgBuffer bb )
    throws TibrvException
    {
        if( _fields!=null ) {
            int count = _fields.size();
            for( int idx=0; idx<count; ++idx ) {
                writeFieldImpl( bb, (TibrvMsgField)(_fields.elementAt(idx)) );
            }
        }
    }

    // write one field to the specified buffer
    private void writeFieldImpl( TibrvImplMsgBuffer bb, TibrvMsgField fld )
    throws TibrvException
    {
        // check data type
        if( fld.data==null ) {
            throw new TibrvException(
                "Field data is null in field "+fld.toString(), 34
            );
        }
        short ucType = DEFAULT;

        // check type of the object and compare it with field type
        if( isUserType(fld.type) ) {
            ucType = fld.type;
        }
        else {
            ucType = TibrvImplMsgUtil.getObjectType( fld.data );
            if( ucType==DEFAULT ) {
                throw new TibrvException( TibrvStatus.INVALID_DATA );
            }
        }

        // Write field header
        int writtenName = 0;
        int pad = fld.id>0 ? 2 : 0;

        // frame (remember offset of frame length byte)
        int flOffset = bb.getOffset();
        bb.writeByte((byte)0);

        // write name first if specified
        if( fld.name!=null ) {
            byte[] buf = bb.writeString( fld.name, _encoding, false );
            if( buf == null ) {
                writtenName = fld.name.length()+1;
            }
            else {
                writtenName = buf.length+1;

                bb.write( buf );
                bb.writeByte((byte)'\0');
            }
        }

        // check if name fits the protocol
        if( writtenName > 252 ) {
            throw new TibrvException( TibrvStatus.INVALID_NAME );
        }

        // frame (implant encoded byte length)
        bb.mark();
        bb.setOffset(flOffset);
        bb.writeByte((byte)(writtenName+pad));
        bb.resetmark();

        // write id
        if( fld.id>0 ) {
            bb.writeShort(fld.id);
        }

        // write type
        if( fld.type==SUBJECT ) {
            bb.writeByte((byte)fld.type);
            writeSubject( bb, (String)(fld.data), _encoding );
            return;
        }
        else {
            short fldType = fld.type;
            if( fldType == DEFAULT ) {
                fldType = ucType;
            }
            if( !writeData( bb, fld, ucType, fldType ) ) {
                throw new TibrvException( TibrvStatus.CONVERSION_FAILED );
            }
        }
    }

    // read field data
    private void readData( TibrvImplMsgBuffer bb, TibrvMsgField fld ) 
    throws TibrvException, EOFException
    {
        // read type
        final int wireType = bb.readUnsignedByte();
        fld.type = (short)wireType;

        // read data
        fld.data = null;

        // read user types:
        //  - with a registered decoder, decode the data block
        //  - if no decoder - just skip entire block
        if( isUserType(fld.type) ) {

            final int USize = readVarSize( bb );

            if( _encoders!=null ) {
                TibrvImplMsgEnc enc = (TibrvImplMsgEnc)(_encoders.get( new Short(fld.type) ));
                if( enc!= null && enc.decoder!=null ) {
                    // decode
                    checkRemaining( bb, USize );
                    final byte[] data = new byte[USize];

                    bb.readFully(data);
                    try {
                        fld.data = enc.decoder.decode( fld.type, data );
                    }
                    catch( Exception e ) {
                        throw new TibrvException( TibrvStatus.DECODER_FAILED, e );
                    }
                    // return
                    return;
                }
            }
            bb.skip( USize );
            return;
        }

        // ************************************
        // read the data of several standard types
        // ************************************

        switch( wireType ) {

            // message
            case MSG:
                fld.data = readMsg( bb );
                return;
                
            // subject
            case SUBJECT:
                fld.data = readSubject( bb, _encoding );
                return;
                
            // IP data; concrete type depends on size
            case IPDATA:
                {
                    final int size = readVarSize( bb );
                    fld.type = TibrvImplMsgUtil.type5to6( (short)wireType, size );
                    fld.data = readIPData( bb, fld.type, size );
                }
                return;

            // DATETIME
            case DATETIME:
                fld.data = readDate( bb );
                return;

            // string
            case STRING:
                fld.data = bb.readString( readVarSize( bb ), _encoding );
                return;

            case ENCRYPTED:
                fld.data = readEncrypted( bb );
                return;

            // booleans
            case BOOL:
                fld.data = readBool( bb );
                return;

            // XML data segment
            case XML:
                fld.data = readXml( bb );
                return;

            // numbers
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
                fld.data = readNumber( bb, (short)wireType, readVarSize(bb) );
                return;

            // Data arrays or opaque data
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
            case STRINGARRAY:
            case MSGARRAY:
                fld.data = readArray( bb, (short)wireType, _encoding );
                return;

            // IP address and port
            case IPADDR32:
            case IPPORT16:
                {
                    final int size = readVarSize( bb );
                    fld.data = readIPData( bb, fld.type, size );
                }
                return;

            // generic numbers; concrete type depends on size
            case INT:
            case UINT:
            case REAL:
                {
                    final int size = readVarSize( bb );
                    fld.type = TibrvImplMsgUtil.type5to6( (short)wireType, size );
                    fld.data = readNumber( bb, fld.type, size );
                }
                return;

            // unknown type: skip its data
            default:
                int fldSize = readVarSize(bb);
                bb.skip(fldSize);
        }
    }

    // number of bytes used to encode a variable size
    private static final int getVarSizeLen (int dataLength)
    {
        return (dataLength< 0x78 ? 1 : (dataLength<0x7530? 3 : 5));
    }

    private static final void writeVarSize(TibrvImplMsgBuffer bb, int size)
    {
        if( size < 0x78 ) {
            bb.writeByte( (byte)(size) );
        } else if( size < 0x7530 ) {
            bb.writeByte( (byte)0x79 );
            bb.writeShort( (short)(size+2) );
        } else {
            bb.writeByte( (byte)0x7a );
            bb.writeInt( size+4 );
        }
    }

    // a size read from the buffer must not exceed the bytes left in it
    private static final void checkRemaining( TibrvImplMsgBuffer bb, int count )
    throws TibrvException
    {
        if( count<0 || count > bb.buflen - bb.offset ) {
            throw new TibrvException( "Invalid buffer length", TibrvStatus.INVALID_MSG );
        }
    }

      private static final int readVarSize(TibrvImplMsgBuffer bb)
      throws EOFException
    {
        final int svar = bb.readUnsignedByte();

        if( svar == 0x79 ) {
            return bb.readShort()-2;
        }
        if( svar == 0x7a ) {
            return bb.readInt()-4;
        }
        return svar;
    }

    //
    // writeXml
    // writes xml data compressed
    //
    private static final void writeXml(TibrvImplMsgBuffer bb, TibrvXml xml)
    throws TibrvException
    {
        byte[] bytes = xml.getBytes();
        int realSize = bytes.length;

        Deflater compres = new Deflater(Deflater.DEFAULT_COMPRESSION);

        final byte[] buf = new byte[((int)(realSize*1.001)+12)+256];

        compres.setInput(bytes);
        compres.finish();

        int compSize = compres.deflate(buf);

        if( compSize<=0 ) {
            throw new TibrvException(TibrvStatus.INVALID_DATA);
        }

        writeVarSize( bb, getVarSizeLen(realSize)+compSize );
        writeVarSize( bb, realSize );
        bb.write( buf, 0, compSize );
    }

    private static TibrvXml readXml( TibrvImplMsgBuffer bb )
    throws TibrvException, EOFException
    {
        final int compSize = readVarSize(bb);
        boolean noComp = false;

        int realSize = readVarSize(bb);

        // if no compression
        if( realSize==0 ) {
            realSize = compSize-1;
            noComp=true;
        }

        if( noComp ) {
            checkRemaining( bb, realSize );
            final byte[] bytes = new byte[realSize];
            bb.readFully( bytes );
            return new TibrvXml(bytes);
        }

        if( realSize<0 ) {
            throw new TibrvException(TibrvStatus.CORRUPT_MSG);
        }

        try {
            // subtract headers from comp size
            final int _compSize = compSize - getVarSizeLen( realSize );
            checkRemaining( bb, _compSize );

            Inflater uncompressor = new Inflater();

            // uncompress in chunks, up to the announced size
            uncompressor.setInput( bb.bytes, bb.offset, _compSize );
            bb.offset += _compSize;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            int wasInflated = 0;
            while( wasInflated < realSize ) {
                int n = uncompressor.inflate( chunk, 0, Math.min( chunk.length, realSize-wasInflated ) );
                if( n<=0 ) {
                    break;
                }
                out.write( chunk, 0, n );
                wasInflated += n;
            }

            if( wasInflated != realSize ) {
                throw new TibrvException(TibrvStatus.CORRUPT_MSG);
            }
            return new TibrvXml( out.toByteArray() );
        }
        catch( DataFormatException e ) {
            throw new TibrvException(TibrvStatus.CORRUPT_MSG,e);
        }
    }
    //
    // write Msg data type
    // encodes sub-message as stand-alone message
    //
    private static final void writeMsg(TibrvImplMsgBuffer bb, TibrvMsg submsg)
    throws TibrvException
    {
        final Object obj = submsg.getAsBytesRaw();

        bb.writeByte( (byte)'z' );
        if( obj instanceof byte[] ) {
            byte[] bytes = (byte[])obj;
            bb.write( bytes, 0, bytes.length );            
        }
        else {
            TibrvImplMsgBuffer ss = (TibrvImplMsgBuffer)obj;
            bb.write( ss.bytes, 0, ss.offset );
        }
    }

    //
    // decodes subfield of the message
    //
    private static TibrvMsg readMsg(  TibrvImplMsgBuffer bb )
    throws TibrvException, EOFException
    {
        // must be z
        final int b = bb.readUnsignedByte();
        if( b!='z' ) {
            throw new TibrvException( "Invalid message header", TibrvStatus.INVALID_MSG );
        }

        // retrieve size
        bb.mark();
        int msgSize = bb.readInt();
        bb.resetmark();
        checkRemaining( bb, msgSize );

        final TibrvMsg aMessage = new TibrvMsg(bb.bytes, bb.offset, msgSize);
        bb.offset += msgSize;
        return aMessage;
    }

    //
    // encodes submsgs
    //
    private static final void writeMsgArray( TibrvImplMsgBuffer bb, TibrvMsg[] submsg )
    throws TibrvException
    {
        final int count = submsg.length;

        // get aggregated size first
        int size = 0;
        for( int i=0; i<count; ++i ) {
            size += submsg[i].getByteSize();
        }

        // write size
        writeVarSize( bb, size+TibrvImplMsgUtil.getTypeSize(U32) );
        writeInt(   bb, count, U32 );

        // write submsgs
        for( int i=0; i<count; ++i ) {
            final Object obj = submsg[i].getAsBytesRaw();
            if( obj instanceof byte[] ) {
                byte[] bytes = (byte[])obj;
                bb.write( bytes, 0, bytes.length );
            }
            else {
                TibrvImplMsgBuffer ss = (TibrvImplMsgBuffer)obj;
                bb.write( ss.bytes, 0, ss.offset );
            }
        }
    }

    //
    // decodes array of submsgs
    //
    private static TibrvMsg[] readMsgArray( TibrvImplMsgBuffer bb )
    throws TibrvException, EOFException
    {
        // number of elements
        final int count = bb.readInt();
        checkRemaining( bb, count );

        final TibrvMsg[] msg = new TibrvMsg[count];

        // retrieve sub-msgs
        for( int i=0; i<msg.length; ++i ) {
            // retrieve submsg size
            bb.mark();
            final int size = bb.readInt();
            bb.resetmark();
            checkRemaining( bb, size );

            msg[i] = new TibrvMsg(bb.bytes, bb.offset, size);
            bb.offset+=size;
        }
        return msg;
    }

    //
    // DATETIME: low 32 bits of seconds, then 8 more bits of seconds
    // and 24 bits of microseconds
    //
    private static final void writeDate(TibrvImplMsgBuffer bb,Date _date)
    throws TibrvException
    {
        TibrvDate date;

        if(_date instanceof TibrvDate) {
            date = (TibrvDate)_date;
        }
        else {
            try {
               date = new TibrvDate(_date);
            }
            catch( IllegalArgumentException e ) {
               throw new TibrvException( "Date out of range", TibrvStatus.INVALID_DATA );
            }
        }

        // actual write
        long secs  = date.getTimeSeconds();
        int usecs = date.getTimeNanoseconds()/1000;

        int  seclo = (int)(secs);
        int  sechi = (int)(((secs & 0x00FF00000000L) >> 8) | (usecs & 0x00FFFFFF));

        writeVarSize(bb, 8);
        bb.writeInt( seclo );
        bb.writeInt( sechi );
    }

    private static final TibrvDate readDate(  TibrvImplMsgBuffer bb )
    throws TibrvException, EOFException
    {
        final int size = readVarSize( bb );
        if( size != 8 ) {
            throw new TibrvException( "Wrong length of DATETIME data", TibrvStatus.INVALID_DATA );
        }
        final int   seclo = bb.readInt();
        final int   sechi = bb.readInt();

        final long   secs  = ((long)(sechi & 0xFF000000) << 8) | (seclo & 0xFFFFFFFFL);
        return new TibrvDate(secs,(int)((sechi & 0xFFFFFF)*1000L));
    }

    private static final void writeString(
        TibrvImplMsgBuffer bb, String str, String encoding
    ) throws TibrvException
    {
        // write straight, converting on-the-fly
        final int len = str.length()+1;
        int  offset = bb.getOffset();

        writeVarSize( bb, len );
        byte[] buf = bb.writeString( str, encoding, true /*writeOnly*/ );
        if( buf == null ) {
            return;
        }
        bb.setOffset(offset);
        writeVarSize( bb, buf.length+1 );
        bb.write(buf);
        bb.writeByte((byte)'\0');
    }

    private static final void writeStringArray(
        TibrvImplMsgBuffer bb, String[] str, String encoding
    ) throws TibrvException
    {
        int totalLen = TibrvImplMsgUtil.getTypeSize(U32);
        final byte[][] buffers = new byte[str.length][];

        for( int i=0; i<str.length; ++i ) {
            buffers[i] = TibrvImplMsgBuffer.stringToBytes( str[i], encoding, true );
            totalLen  += buffers[i].length+1;
        }

        writeVarSize( bb, totalLen );
        writeInt( bb, str.length, U32 );

        for( int i=0; i<buffers.length; ++i ) {
            bb.write( buffers[i] );
            bb.writeByte((byte)'\0');
        }
    }

    private static final String readSubject(
        TibrvImplMsgBuffer bb, String encoding
    ) throws EOFException, TibrvException
    {
        final int lenS = readVarSize(bb);
        checkRemaining( bb, lenS );
        final int count = bb.readUnsignedByte();

        final StringBuffer sb = new StringBuffer(lenS);
        for( int i=0; i<count; ++i ) {
            final String sp = readSubjectPart( bb, encoding );
            if( sb.length()>0 ) {
                sb.append( "." );
            }
            sb.append(sp);
        }
        return sb.toString();
    }

    private static final String readSubjectPart(
        TibrvImplMsgBuffer bb, String encoding
    ) throws EOFException, TibrvException
    {
        final int size = bb.readUnsignedByte();
        if( size>1 ) {
            return bb.readString( size-1, encoding );
        }
        throw new TibrvException( "Invalid subject in the message", TibrvStatus.INVALID_MSG );
    }

    private static final void writeSubject(
        TibrvImplMsgBuffer bb, String subject, String encoding
    ) throws TibrvException
    {
        // count number of parts
        final StringTokenizer st = new StringTokenizer( subject, "." );
        final int count = st.countTokens();

        final int sLen = subject.length();

        String part = null;
        int totalNameLen = 0;
        // length of all parts without the dots
        final int nameLen = sLen - (count-1);
        int totalLen = 1 + nameLen + 2*count;

        int olen = 0;

        int poff;

        // will write pure byte length, so that total size can be computed.
        bb.writeByte((byte)0x79);
        int soff = bb.getOffset();
        bb.writeShort((short)(totalLen+2)); // +1 - count, +count - length, +count-null

        // write count
        bb.writeByte((byte)count);

        // write each piece
        for( int idx=0; idx<count; ++idx ) {
            part = st.nextToken();
            olen = part.length();

            poff = bb.getOffset(); // write pos offset

            bb.writeByte((byte)(olen+2)); // +1 - length, +1-null

            byte[] buf = bb.writeString( part, encoding, false );

            if( buf!=null ) {
                olen = buf.length;

                // fix pos
                bb.setOffset( poff );

                // write again
                bb.writeByte((byte)(olen+2));
                bb.write( buf );

                // write null
                bb.writeByte((byte)'\0');
                
                if( olen>127 ) {
                    throw new TibrvException( TibrvStatus.INVALID_SUBJECT );
                }
            }

            // add to name size
            totalNameLen += olen;
        }

        // correct length if counted differently
        if( nameLen != totalNameLen ) {
            // go back and correct
            
            bb.mark();
            bb.setOffset(soff);
            
            totalLen = 1 + totalNameLen + 2*count;
            // rewrite the total length
            bb.writeShort((short)(totalLen+2)); // +1 - count, +count - length, +count-null
            
            bb.resetmark();
        }
        if( totalLen > 255 ) {
            throw new TibrvException( TibrvStatus.INVALID_SUBJECT );
        }
    }

    
    //
    // read IP port or IP address data
    //
    private static final Object readIPData(
        TibrvImplMsgBuffer bb, short type, int size
    ) throws TibrvException, EOFException
    {
        final byte[] bytes = new byte[4];
        switch( type ) {
            case IPPORT16:
                bytes[0] = bb.readByte();
                bytes[1] = bb.readByte();
                return new TibrvIPPort( bytes[0], bytes[1] );

            case IPADDR32:
                bytes[0] = bb.readByte();
                bytes[1] = bb.readByte();
                bytes[2] = bb.readByte();
                bytes[3] = bb.readByte();
                return new TibrvIPAddr(bytes);
        }

        throw new TibrvException( "Corrupted message buffer", TibrvStatus.INVALID_MSG );
    }

    private static final Object readBool(  TibrvImplMsgBuffer bb )
    throws TibrvException, EOFException
    {
        int size = readVarSize( bb );
        if( size != 1 ) {
            throw new TibrvException( "Wrong length of BOOL data", TibrvStatus.INVALID_DATA );
        }
        return new Boolean(bb.readByte()!=0);
    }

    private static final Object readNumber(
        TibrvImplMsgBuffer bb, short type, int size
    ) throws TibrvException, EOFException
    {
        switch( type ) {
          case I8:
            return new Byte(bb.readByte());

          case U8:
            return new Short((short)bb.readUnsignedByte());

          case I16:
            return new Short(bb.readShort());

          case U16:
            return new Integer((int)bb.readShort()&0xFFFF);

          case I32:
              return new Integer(bb.readInt());

          case U32:
              return new Long((long)bb.readInt()&0xFFFFFFFFL);

          case I64:
	      case U64:
              return new Long(bb.readLong());

          case F32:
            return new Float(bb.readFloat());

          case F64:
            return new Double(bb.readDouble());
        }
        throw new TibrvException( "Corrupted message buffer", TibrvStatus.INVALID_MSG );
    }

    //
    // reads array by converting to new buffer
    // checks sum length
    //
    private static Object readArray(
        TibrvImplMsgBuffer bb, short type, String encoding
    ) throws TibrvException, EOFException
    {
        final int byteLen = readVarSize( bb );
        checkRemaining( bb, byteLen );
        final int size    = TibrvImplMsgUtil.getTypeSize(type);
        int length = 0;

        if( type==STRINGARRAY || type==MSGARRAY ) {
            length = byteLen;
        }
        else if( byteLen%size != 0 ) {
            throw new TibrvException( "Invalid array length", TibrvStatus.INVALID_MSG );
        }
        else {
            length = byteLen/size;
        }

        switch(type) {
          case I8ARRAY:
          case OPAQUE:
          {
            // read bytes as is
            final byte[] data = new byte[length];
            bb.readFully(data);
            return data;
          }

          case U8ARRAY:
            {
            final short[] data = new short[length];
            for( int i=0; i<length; ++i ) {
                data[i] = (short)(bb.readUnsignedByte());
            }
            return data;
          }

          case I16ARRAY:
          {
            final short[] data = new short[length];
            for( int i=0; i<data.length; ++i ) {
                data[i] = bb.readShort();
            }
            return data;
          }

          case U16ARRAY:
          {
            final int[] data = new int[length];
            for( int i=0; i<data.length; ++i ) {
                data[i] = bb.readShort()&0xFFFF;
            }
            return data;
          }

          case I32ARRAY:
          {
            final int[] data = new int[length];
            for( int i=0; i<data.length; ++i ) {
                data[i] = bb.readInt();
            }
            return data;
          }

          case U32ARRAY:
          {
            final long[] data = new long[length];
            for( int i=0; i<data.length; ++i ) {
                data[i] = (long)bb.readInt()&0xFFFFFFFFL;
            }
            return data;
          }

          case I64ARRAY:
          {
            final long[] data = new long[length];
            for( int i=0; i<data.length; ++i ) {
                data[i] = bb.readLong();
            }
            return data;
          }

          case U64ARRAY:
          {
            // use signed
            final long[] data = new long[length];
            for( int i=0; i<data.length; ++i ) {
                data[i] = bb.readLong();
            }
            return data;
          }

          case F32ARRAY:
          {
            final float[] data = new float[length];
            for( int i=0; i<data.length; ++i ) {
                data[i] = bb.readFloat();
            }
            return data;
          }

          case F64ARRAY:
          {
            final double[] data = new double[length];
            for( int i=0; i<data.length; ++i ) {
                data[i] = bb.readDouble();
            }
            return data;
          }

          case STRINGARRAY:
          {
            // null separated fields, last finishes with null
            return bb.readStringArray(byteLen,encoding);
          }

          case MSGARRAY:
          {
            // count followed by messages
            return readMsgArray( bb );
          }
        }
        throw new TibrvException( "Invalid array type", TibrvStatus.INVALID_MSG );
    }

    private static final TibrvEncrypted readEncrypted(
        TibrvImplMsgBuffer bb
    ) throws TibrvException, EOFException
    {
        // skip the leading 'z' byte, then check encrypted message marker
        bb.readUnsignedByte();
        bb.mark();
        int bufSize = bb.readInt();
        int magic = bb.readInt();
        if( magic!=0x9955EEBB ) {
            throw new TibrvException( "Error unpacking message", TibrvStatus.INVALID_MSG );
        }

        // reset
        bb.resetmark();
        checkRemaining( bb, bufSize );

        // copy bytes
        byte[] data = new byte[bufSize];
        bb.readFully(data,0,bufSize);

        return new TibrvEncrypted(data);
    }
    private static final void writeEncrypted(
        TibrvImplMsgBuffer bb, TibrvEncrypted data
    ) throws TibrvException
    {
        byte[] buf = data.contents;
        bb.writeByte((byte)'z');
        bb.write(buf);
    }
    
    //
    // Write field data, converting it to the wire type
    //
    private boolean writeData(
        TibrvImplMsgBuffer bb,TibrvMsgField fld, 
        final short ucType,final short writeType
    ) throws TibrvException
    {
        Object data = fld.data;

        // byte for writeType
        bb.writeByte((byte)TibrvImplMsgUtil.type6to5(writeType));

        // handle user types
        if( isUserType(writeType) ) {

            // need for encoder to be present
            if( _encoders==null ) {
                return false;
            }
            TibrvImplMsgEnc enc = (TibrvImplMsgEnc)(_encoders.get( new Short(writeType) ));

            // encode
            byte[] enoData = null;
            if( enc!=null && enc.encoder!=null ) {
                try {
                    enoData = enc.encoder.encode( writeType, data );
                }
                catch( Exception e ) {
                    throw new TibrvException( TibrvStatus.ENCODER_FAILED, e );
                }
            }

            if( enoData==null ) {
                // was not even able to encode it
                throw new TibrvException(
                    "Encoder not found or failed for field: "+
                    "name="+fld.name+" "+
                    "id="+fld.id+
                    "type="+(writeType&0xFF),
                    40
                );
            }

            writeVarSize( bb, enoData.length );
            if( enoData.length>0 ) {
                bb.write( enoData );
            }
            return true;
        }

        final short objType = ucType;

        final int size = TibrvImplMsgUtil.getTypeSize(writeType);

        switch( objType ) {

            //   DATETIME
            case DATETIME:
                switch(writeType) {
                  case DATETIME: // as is
                    writeDate( bb, (Date)data );
                    return true;
                  default:
                    return false;
                }

            // opaque bytes, written as the element type of writeType
            case OPAQUE:
                {
                    // accepted signed and unsigned bytes
                    final short subType = TibrvImplMsgUtil.getElementType(writeType);
                    if( subType==DEFAULT ) {
                        return false;
                    }
                    {
                        final byte[] scaled = (byte[])data;
                        writeVarSize( bb, size*scaled.length );
                        if( size==1 ) { // no point writing byte-by-byte
                            bb.write(scaled);
                            return true;
                        }
                        for( int _i=0; _i<scaled.length; ++_i ) {
                            if( !writeByte( bb, scaled[_i], subType ) ) {
                                return false;
                            }
                        }	
                    }
                    return true;
                }
                // BOOL
            case BOOL:
                writeVarSize( bb, size );
                return writeBool( bb, ((Boolean)data).booleanValue(), writeType );

                // ENCRYPTED
            case ENCRYPTED:
                switch(writeType) {
                  case ENCRYPTED: // as is
                    writeEncrypted( bb, (TibrvEncrypted)data );
                    return true;
                  default:
                    return false;
                }

                // numbers
            case I8:
                writeVarSize( bb, size );
                return writeByte( bb, ((Byte)data).byteValue(), writeType );

            case I16:
                writeVarSize( bb, size );
                return writeShort( bb, ((Short)data).shortValue(), writeType );

            case I32:
                writeVarSize( bb, size );
                return writeInt( bb, ((Integer)data).intValue(), writeType );

            case I64:
                writeVarSize( bb, size );
                return writeLong( bb, ((Long)data).longValue(), writeType );

            case F32:
                writeVarSize( bb, size );
                return writeFloat( bb, ((Float)data).floatValue(), writeType );

            case F64:
                writeVarSize( bb, size );
                return writeDouble( bb, ((Double)data).doubleValue(), writeType );

                // string
            case STRING:
                switch(writeType) {
                    case STRING:
                        writeString( bb, (String)data, _encoding );
                        return true;

                    default:
                        return false;
                }

            case I16ARRAY:

                {
                    final short subType = TibrvImplMsgUtil.getElementType(writeType);
                    if( subType==DEFAULT ) {
                        return false;
                    }
                    {
                        final short[] scaled = (short[])data;
                        writeVarSize( bb, size*scaled.length );
                        for( int _i=0; _i<scaled.length; ++_i ) {
                            if( !writeShort( bb, scaled[_i], subType ) ) {
                                return false;
                            }
                        }
                        return true;
                    }
                }

            case I32ARRAY:

                {
                    final short subType = TibrvImplMsgUtil.getElementType(writeType);
                    if( subType==DEFAULT ) {
                        return false;
                    }
                    {
                        final int[] scaled = (int[])data;
                        writeVarSize( bb, size*scaled.length );
                        for( int _i=0; _i<scaled.length; ++_i ) {
                            if( !writeInt( bb, scaled[_i], subType ) ) {
                                return false;
                            }
                        }
                        return true;
                    }
                }

            case I64ARRAY:

                {
                    final short subType = TibrvImplMsgUtil.getElementType(writeType);
                    if( subType==DEFAULT ) {
                        return false;
                    }
                    {
                        final long[] scaled = (long[])data;
                        writeVarSize( bb, size*scaled.length );
                        for( int _i=0; _i<scaled.length; ++_i ) {
                            if( !writeLong( bb, scaled[_i], subType ) ) {
                                return false;
                            }
                        }
                        return true;
                    }
                }

            case F32ARRAY:

                {
                    final short subType = TibrvImplMsgUtil.getElementType(writeType);
                    if( subType==DEFAULT ) {
                        return false;
                    }
                    {
                        final float[] scaled = (float[])data;
                        writeVarSize( bb, size*scaled.length );
                        for( int _i=0; _i<scaled.length; ++_i ) {
                            if( !writeFloat( bb, scaled[_i], subType ) ) {
                                return false;
                            }
                        }
                        return true;
                    }
                }

            case F64ARRAY:

                {
                    final short subType = TibrvImplMsgUtil.getElementType(writeType);
                    if( subType==DEFAULT ) {
                        return false;
                    }
                    {
                        final double[] scaled = (double[])data;
                        writeVarSize( bb, size*scaled.length );
                        for( int _i=0; _i<scaled.length; ++_i ) {
                            if( !writeDouble( bb, scaled[_i], subType ) ) {
                                return false;
                            }
                        }
                        return true;
                    }
                }


            // XML
            case XML:
                // only XML to XML
                switch( writeType ) {
                  case XML:
                    writeXml( bb, (TibrvXml)data );
                    return true;
                  default:
                    return false;
                }

            // string array
            case STRINGARRAY:

                {
                    final short subType = TibrvImplMsgUtil.getElementType(writeType);
                    if( subType==DEFAULT ) {
                        return false;
                    }
                    {
                        // get elements
                        final String[] strings = (String[])data;
                        writeStringArray( bb, strings, _encoding );
                        return true;
                    }
                }

                // ip things
            case IPADDR32:
                {
                    // an InetAddress is accepted as IP address data
                    if( data instanceof InetAddress ) {
                        data = new TibrvIPAddr( ((InetAddress)data).getAddress() );
                    }
                    int I32data = ((TibrvIPAddr)data).getAddr();
                    long U32data = (long)I32data&0xFFFFFFFFL;

                    writeVarSize( bb, size );
                    switch( writeType ) {
                        case I32:
                        case U32:
                        case IPADDR32:
                            bb.writeInt( I32data );
                            break;

                        case I64:
                        case U64:
                            bb.writeLong( U32data );
                            break;

                        default:
                            return false;
                    }
                }
                return true;

            case IPPORT16:
                {
                    int I32data = ((TibrvIPPort)data).getPort();
                    short I16data = (short)(I32data&0xFFFF);
                    writeVarSize( bb, size );
                    switch( writeType ) {
                        case I16:
                        case U16:
                        case IPPORT16:
                            bb.writeShort( I16data );
                            break;

                        case I32:
                        case U32:
                            bb.writeInt( I32data );
                            break;

                        case I64:
                        case U64:
                            bb.writeLong( I32data );
                            break;

                        default:
                            return false;
                    }
                }
                return true;

                // sub-messages
            case MSG:
                switch(writeType) {
                    case MSG:
                        writeMsg( bb, (TibrvMsg)data );
                        return true;
                    default:
                        return false;
                }

                // sub-message array
            case MSGARRAY:

                {
                    final short subType = TibrvImplMsgUtil.getElementType(writeType);
                    if( subType==DEFAULT ) {
                        return false;
                    }
                    {
                        final TibrvMsg[] messages = (TibrvMsg[])data;
                        writeMsgArray( bb, messages );
                        return true;
                    }
                }

        }
        return false;
    }

    //
    // Write number scalars
    //
    private static final boolean writeBool(
        TibrvImplMsgBuffer bb,boolean data, short writeType
    )
    {
        final int data32 = data? 1 : 0;

        switch( writeType ) {

            case BOOL:
                bb.writeByte( (byte)(data? 1:0) );
                return true;

            case I8:
            case U8:
                bb.writeByte( (byte)(data32) );
                return true;

            case I16:
            case U16:
                bb.writeShort( (short)(data32) );
                return true;

            case I32:
            case U32:
                bb.writeInt( data32 );
                return true;


            case I64:
            case U64:
                bb.writeLong( (long)data32 );
                return true;

            case F32:
                bb.writeFloat( (float)(data32) );
                return true;

            case F64:
                bb.writeDouble( (double)(data32) );
                return true;
        }
        return false;
    }

    private static final boolean writeByte(
        TibrvImplMsgBuffer bb,byte data, short writeType
    )
    {
        switch( writeType ) {

            case BOOL:
                bb.writeByte( (byte)(data==0? 0:1) );
                return true;

            case I8:
            case U8:
                bb.writeByte( (byte)(data) );
                return true;
            case I16:
            case U16:
                bb.writeShort( (short)(data) );
                return true;

            case I32:
            case U32:
                bb.writeInt( (int)(data) );
                return true;

            case I64:
            case U64:
                bb.writeLong( (long)(data) );
                return true;

            case F32:
                bb.writeFloat( (float)(data) );
                return true;

            case F64:
                bb.writeDouble( (float)(data) );
                return true;
        }
        return false;
    }

    private static final boolean writeShort(
        TibrvImplMsgBuffer bb,short data, short writeType
    )
    {
        switch( writeType ) {

            case BOOL:
                bb.writeByte( (byte)(data!=0? 1:0) );
                return true;

            case I8:
            case U8:
                bb.writeByte( (byte)(data) );
                return true;

            case I16:
            case U16:
            case IPPORT16:
                bb.writeShort( (short)(data) );
                return true;

            case I32:
            case U32:
                bb.writeInt( (int)(data) );
                return true;

            case I64:
            case U64:
                bb.writeLong( (long)(data) );
                return true;

            case F32:
                bb.writeFloat( (float)(data) );
                return true;

            case F64:
                bb.writeDouble( (float)(data) );
                return true;
        }
        return false;
    }

    private static final boolean writeInt(
        TibrvImplMsgBuffer bb,int data, short writeType
    )
    {
        switch( writeType ) {

            case BOOL:
                bb.writeByte( (byte)(data!=0? 1:0) );
                return true;

            case I8:
            case U8:
                bb.writeByte( (byte)(data) );
                return true;

            case I16:
                bb.writeShort( (short)(data) );
                return true;

            case U16:
                bb.writeShort( (short)(data&0xFFFF) );
                return true;

            case I32:
            case U32:
            case IPADDR32:
                bb.writeInt( (int)(data) );
                return true;

            case I64:
                bb.writeLong( (long)(data) );
                return true;

            case U64:
                bb.writeLong( (long)(data) );
                return true;

            case F32:
                bb.writeFloat( (float)(data) );
                return true;

            case F64:
                bb.writeDouble( (double)(data) );
                return true;

            case IPPORT16:
                bb.writeShort( (short)(data&0xFFFF) );
                return true;
        }
        return false;
    }

    private static final boolean writeLong(
        TibrvImplMsgBuffer bb,long data, short writeType
    )
    {
        switch( writeType ) {

            case BOOL:
                bb.writeByte( (byte)(data!=0? 1:0) );
                return true;

            case I8:
            case U8:
                bb.writeByte( (byte)(data) );
                return true;

            case I16:
            case U16:
            case IPPORT16:
                bb.writeShort( (short)(data) );
                return true;

            case I32:
            case U32:
            case IPADDR32:
                bb.writeInt( (int)(data) );
                return true;

            case I64:
                bb.writeLong( (long)(data) );
                return true;

            case U64:
                bb.writeLong( (long)(data) );
                return true;

            case F32:
                bb.writeFloat( (float)(data) );
                return true;

            case F64:
                bb.writeDouble( (double)(data) );
                return true;
        }
        return false;
    }

    private static final boolean writeFloat(
        TibrvImplMsgBuffer bb,float data, short writeType
    ) {
        switch( writeType ) {
            case F32:
                bb.writeFloat( (float)(data) );
                return true;

            case F64:
                bb.writeDouble( (float)(data) );
                return true;
        }
        return false;
    }

    private static final boolean writeDouble(
        TibrvImplMsgBuffer bb,double data, short writeType
    ) {
        switch( writeType ) {
            case F32:
                bb.writeFloat( (float)(data) );
                return true;

            case F64:
                bb.writeDouble( (double)(data) );
                return true;
        }
        return false;
    }

    //
    // integer to byte array (big endian)
    //
    final static void intToBytes( int i, byte[] b, final int off )
    {
        for( int _t=0; _t<4; ++_t ) {
            b[_t+off] = (byte)((i >>> (8 * (3-_t)))&0x000000FF);
        }
    }
    
    //#################################################
    // IPC data type encapsulation
    //#################################################

    final static boolean isUserType(final short type)
    {
        return (type<USER_FIRST || type>USER_LAST)? false : true;
    }

    //#################################################
    //        Encoding usage support 
    //#################################################

    static final String _ENC_NAME_CP1252 = "Cp1252";
    static final String _ENC_NAME_8859_1 = "8859_1";
    
    // encoding used for handling strings in message
    private String _encoding = _defaultEncoding;

    /**
     * Encoding used when the "file.encoding" system property
     * can not be read.
     */
    public static String DEFAULT_ENCODING = "8859_1";

    protected static String _defaultEncoding;

    static {

        // default to the JVM's file encoding
        _defaultEncoding = DEFAULT_ENCODING;
        try {
            _defaultEncoding = System.getProperty("file.encoding");
        }
        catch( SecurityException e ) {
            // provide useful message, because otherwise the
            // user will not realize that the encoding has changed
            _defaultEncoding = DEFAULT_ENCODING;
            System.err.println(
                "\n"+"TIB/Rendezvous: "+
                "Browser's security settings preclude accessing Java System Property "+
                "\"file.encoding\"."
            );
            System.err.println(
                "TIB/Rendezvous: "+
                "Using default encoding "+_defaultEncoding+
                " instead."+"\n"
            );
        }
        catch( Exception e ) {
            _defaultEncoding = DEFAULT_ENCODING;
        }
    }

    /**
      * Get default global message string encoding.
      *
      * @return default string encoding
      * @see #setStringEncoding(String encoding)
      */
    public final static String getStringEncoding()
    {
        return _defaultEncoding;
    }
    
    /**
      * Set default global message string encoding.
      * <p>
      * Messages created afterwards use this encoding for their strings.
      * <p>
      * Throws java.io.UnsupportedEncodingException if the encoding
      * is not supported; null is accepted.
      *
      * @param encoding encoding name in java style, e.g. "Cp1252", "Shift_JIS", "Big5"
      * @see #getStringEncoding()
      */
    public final static synchronized void setStringEncoding( String encoding )
    throws UnsupportedEncodingException
    {
        if( encoding!= null ) {
            // throws if the encoding is not supported
            "abc".getBytes(encoding);
        }
        _defaultEncoding = encoding;
    }

    /**
      * Create string in specified encoding.
      */
    protected final static String stringFromBytes(
        byte[] bytes, int offset, int count, String encoding
    ) throws TibrvException
    {
        return TibrvImplMsgBuffer.stringFromBytes( bytes, offset, count, encoding );
    }

    /**
      * Make bytes from string with specified encoding.
      */
    protected final static byte[] stringToBytes( String str, String encoding, boolean writeOnly )
    throws TibrvException
    {
        return TibrvImplMsgBuffer.stringToBytes(str,encoding,writeOnly);
    }
    protected final static byte[] defStringToBytes( String str, boolean writeOnly )
    throws TibrvException
    {
        return TibrvImplMsgBuffer.stringToBytes(str,_defaultEncoding,writeOnly);
    }
    protected final static byte[] defStringToBytes( String str )
    throws TibrvException
    {
        return TibrvImplMsgBuffer.stringToBytes(str,_defaultEncoding,false);
    }

    /**
      * Get encoding of this object.
      * @return string encoding of this message
      */
    public final String getMsgStringEncoding()
    {
        return _encoding;
    }

    // optional envelope message
    protected final synchronized TibrvMsg getEnvelope()
    {
        return _envelope;
    }
    protected final synchronized TibrvMsg getCreateEnvelope()
    {
        if( _envelope==null ) {
            _envelope = new TibrvMsg(); // empty message
        }
        return _envelope;
    }

    private TibrvMsg _envelope = null;
}
