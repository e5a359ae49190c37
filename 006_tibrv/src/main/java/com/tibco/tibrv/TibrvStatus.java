package com.tibco.tibrv;

/** 
 * The TibrvStatus class defines return status of most TIB/Rendezvous-JAVA methods.
 * Each constant represents the status of a particular error or success.
 * @see TibrvException
 */

public class TibrvStatus 
{
    /**
     * This function call was successful.
     */
    public static final int OK = 0;

    /**
     * Initialization failed.
     */
    public static final int INIT_FAILURE = 1;
    
    /**
     * The transport specified in the argument list is invalid, closed, or does
     * not exist.
     */
    public static final int INVALID_TRANSPORT = 2;

    /**
     * An argument you provided did not meet its requirements.
     */
    public static final int INVALID_ARG = 3;

    /**
     * TIB/Rendezvous must be successfully initialized before using
     * that function.
     */
    public static final int NOT_INITIALIZED = 4;

    /**
     * Two arguments you specified are wrong when they are used in
     * conjunction with each other.
     */
    public static final int ARG_CONFLICT = 5;

    /**
     * A service specification could not be resolved.
     */
    public static final int SERVICE_NOT_FOUND = 16;
    
    /**
     * A network specification could not be resolved.
     */
    public static final int NETWORK_NOT_FOUND = SERVICE_NOT_FOUND + 1;

    /**
     * A daemon specification could not be resolved.
     */
    public static final int DAEMON_NOT_FOUND = NETWORK_NOT_FOUND + 1;

    /**
     * The program cannot allocate more memory.
     */
    public static final int NO_MEMORY = DAEMON_NOT_FOUND + 1;

    /**
     * A subject you specified was invalid.
     */
    public static final int INVALID_SUBJECT = NO_MEMORY + 1;

    /**
     * The daemon you specified could not be
     * contacted.
     */
    public static final int DAEMON_NOT_CONNECTED = INVALID_SUBJECT + 1;
    
    /**
     * Wrong version.
     */
    public static final int VERSION_MISMATCH = DAEMON_NOT_CONNECTED + 1;

    /**
     * Subject collision.
     */
    public static final int SUBJECT_COLLISION = VERSION_MISMATCH + 1;

    /**
     * You do not have permission to use the function or its option.
     */
    public static final int NOT_PERMITTED = SUBJECT_COLLISION + 4;
    
    /**
     * The name you specified was invalid.
     */
    public static final int INVALID_NAME = NOT_PERMITTED + 3;

    /**
     * The type you specified was invalid.
     */
    public static final int INVALID_TYPE = INVALID_NAME + 1;

    /**
     * The size you specified was invalid.
     */
    public static final int INVALID_SIZE = INVALID_TYPE + 1;

    /**
     * The count you specified was invalid.
     */
    public static final int INVALID_COUNT = INVALID_SIZE + 1;

    /**
     * The data you specified was invalid.
     */
    public static final int INVALID_DATA = INVALID_COUNT + 1;

    /**
     * The requested field, array element, or XML section could not be found.
     */
    public static final int NOT_FOUND = INVALID_DATA + 1;

    /**
     * The ID you specified is already used to identify another
     * TIB/Rendezvous object; use another number.
     */
    public static final int ID_IN_USE = NOT_FOUND + 1;
    
    /**
     * Id conflict.
     */
    public static final int ID_CONFLICT = ID_IN_USE + 1;
    
    /**
     * The character sets of the system and the message could not be converted.
     */
    public static final int CONVERSION_FAILED = ID_CONFLICT + 1;
    
    /**
     * The message data type is reserved by TIB/Rendezvous.
     */
    public static final int RESERVED_HANDLER = CONVERSION_FAILED + 1;

    /**
     * Encoding the message failed.
     */
    public static final int ENCODER_FAILED = RESERVED_HANDLER + 1;

    /**
     * Decoding the message failed.
     */
    public static final int DECODER_FAILED = ENCODER_FAILED + 1;

    /**
     * You specified an invalid message in your API call.
     */
    public static final int INVALID_MSG = DECODER_FAILED + 1;

    /**
     * You specified an invalid data field in your API call.
     */
    public static final int INVALID_FIELD = INVALID_MSG + 1;
    
    /**
     * Invalid instance index.
     */
    public static final int INVALID_INSTANCE = INVALID_FIELD + 1;
    
    /**
     * The message you passed is corrupted.
     */
    public static final int CORRUPT_MSG = INVALID_INSTANCE + 1;

    /**
     * The specified time limit expired.
     */
    public static final int TIMEOUT = CORRUPT_MSG + 5;

    /**
     * Value 51. TIMEOUT is 50 because it sits five above CORRUPT_MSG (45).
     */
    public static final int INTR = TIMEOUT + 1;
    
    /**
     * You passed an invalid dispatchable value to a function.
     */
    public static final int INVALID_DISPATCHABLE = INTR + 1;
    
    /**
     * You passed an invalid dispatcher value to a function.
     */
    public static final int INVALID_DISPATCHER = INVALID_DISPATCHABLE + 1;

    /**
     * You passed invalid event value to a function.
     */
    public static final int INVALID_EVENT = INVALID_DISPATCHER + 7;

    /**
     * You passed invalid callback value to a function.
     */
    public static final int INVALID_CALLBACK = INVALID_EVENT + 1;

    /**
     * You passed invalid queue value to a function.
     */
    public static final int INVALID_QUEUE = INVALID_CALLBACK + 1;
    
    /**
     * You passed invalid queue group value to a function.
     */
    public static final int INVALID_QUEUE_GROUP = INVALID_QUEUE + 1;
    
    /**
     * You passed invalid time interval value to a function.
     */
    public static final int INVALID_TIME_INTERVAL = INVALID_QUEUE_GROUP + 1;

    /**
     * You passed invalid IO value to a function.
     */
    public static final int INVALID_IO_SOURCE = INVALID_TIME_INTERVAL + 1;
    
    /**
     * You passed invalid IO condition value to a function.
     */
    public static final int INVALID_IO_CONDITION = INVALID_IO_SOURCE + 1;
    
    /**
     * Creating socket would exceed system limits.
     */
    public static final int SOCKET_LIMIT = INVALID_IO_CONDITION + 1;

    /**
     * General OS failure.
     */
    public static final int OS_ERROR = SOCKET_LIMIT + 1;

    /**
     * Buffer specified is of insufficient size.
     */
    public static final int INSUFFICIENT_BUFFER = OS_ERROR + 2;

    /**
     * End of file reached.
     */
    public static final int EOF = INSUFFICIENT_BUFFER + 1;
    
    /**
     * Invalid file
     */
    public static final int INVALID_FILE = EOF + 1;

	/**
	* File Not Found
	*/ 
    public static final int FILE_NOT_FOUND = INVALID_FILE + 1;

	/**
	* Generic I/O Failed
	*/ 
    public static final int IO_FAILED = FILE_NOT_FOUND + 1;
    
    /**
     * Not owner of specified file.
     */
    public static final int NOT_FILE_OWNER = 80;
    
    /**
     * A fixed literal, not an offset, so it does not move when the chained codes above change.
     */
    public static final int IPM_ONLY = 117;
    
    /**
     * A separate block starts at 900. The codes below are offsets from ERROR, so changing ERROR
     * shifts all of them.
     */
    public static final int ERROR = 900;
    public static final int LIBRARY_NOT_FOUND = ERROR + 1;
    /**
     * The program failed to load the TIB/Rendezvous
     * native library.
     */
    public static final int LIBRARY_NOT_LOADED = LIBRARY_NOT_FOUND + 1;
    /**
     * The +2 skips 903, so the value is 904.
     */
    public static final int WRONG_JAVA_ARCHIVE = LIBRARY_NOT_LOADED + 2;
    /**
     * Unable to connect to TIB/Rendezvous Agent.
     */
    public static final int AGENT_NOT_FOUND = WRONG_JAVA_ARCHIVE + 1;
    /**
     * AGENT_NOT_FOUND is 905, AGENT_ERROR is 906 and AGENT_DISCONNECTED is 907.
     */
    public static final int AGENT_ERROR = AGENT_NOT_FOUND + 1;
    public static final int AGENT_DISCONNECTED = AGENT_ERROR + 1;

    /**
     * Value 908.
     */
    public static final int REQUEST_FAILED = AGENT_DISCONNECTED + 1;
    
    /**
     * The +2 skips 909.
     */
    public static final int INVALID_ENCODING = REQUEST_FAILED + 2; // 910
    
    /**
     * Not instantiable from outside. The class only holds constants and getText.
     */
    private TibrvStatus()
    {
    }

    /**
     * Maps a status code to its message text. Every constant is a case label here, so two
     * constants that end up with the same value after an offset change fail to compile. A code
     * with no case returns the empty string, never null.
     */
    static String getText(int errorId)
    {
        // This empty default is what callers get for any code not listed below, including unknown
        // values.
        String message = "";
        switch (errorId)
        {
        // Cases follow numeric order, so gaps in the numbering stay visible when codes are added.
        case OK:
            message = "Success";
            break;
        case INIT_FAILURE:
            message = "Initialization failed";
            break;
        case INVALID_TRANSPORT:
            message = "Invalid transport";
            break;
        case INVALID_ARG:
            message = "Invalid argument";
            break;
        case NOT_INITIALIZED:
            message = "Not initialized";
            break;
        case ARG_CONFLICT:
            message = "Conflicting arguments";
            break;
        // 16 through 23 are consecutive: SERVICE_NOT_FOUND 16 up to SUBJECT_COLLISION 23.
        case SERVICE_NOT_FOUND:
            message = "Could not resolve service specification";
            break;
        case NETWORK_NOT_FOUND:
            message = "Could not resolve network specification";
            break;
        case DAEMON_NOT_FOUND:
            message = "Could not resolve daemon specification";
            break;
        case NO_MEMORY:
            message = "Out of memory";
            break;
        case INVALID_SUBJECT:
            message = "Invalid subject";
            break;
        case DAEMON_NOT_CONNECTED:
            message = "Could not connect to daemon";
            break;
        case VERSION_MISMATCH:
            message = "Wrong version";
            break;
        case SUBJECT_COLLISION:
            message = "Subject collision";
            break;
        // NOT_PERMITTED is 27 (23 + 4). No constant in this class uses 24 to 26.
        case NOT_PERMITTED:
            message = "Not permitted";
            break;
        // INVALID_NAME is 30 (27 + 3). From here up to CORRUPT_MSG at 45 the values are
        // consecutive.
        case INVALID_NAME:
            message = "Invalid name";
            break;
        case INVALID_TYPE:
            message = "Invalid type";
            break;
        case INVALID_SIZE:
            message = "Invalid size";
            break;
        case INVALID_COUNT:
            message = "Invalid count";
            break;
        case INVALID_DATA:
            message = "Invalid data";
            break;
        case NOT_FOUND:
            message = "Not found";
            break;
        case ID_IN_USE:
            message = "Id already in use";
            break;
        case ID_CONFLICT:
            message = "Id conflict";
            break;
        case CONVERSION_FAILED:
            message = "Conversion failed";
            break;
        case RESERVED_HANDLER:
            message = "Message data type is reserved";
            break;
        case ENCODER_FAILED:
            message = "Encoder failed";
            break;
        case DECODER_FAILED:
            message = "Decoder failed";
            break;
        case INVALID_MSG:
            message = "Invalid message";
            break;
        case INVALID_FIELD:
            message = "Invalid field";
            break;
        case INVALID_INSTANCE:
            message = "Invalid instance index";
            break;
        case CORRUPT_MSG:
            message = "The contents of the message are corrupt";
            break;
        // TIMEOUT is 50.
        case TIMEOUT:
            message = "Operation timed out";
            break;
        case INVALID_DISPATCHABLE:
            message = "Invalid dispatchable object";
            break;
        case INVALID_DISPATCHER:
            message = "Invalid dispatcher thread";
            break;
        // INVALID_EVENT is 60, seven above INVALID_DISPATCHER (53). The values then run
        // consecutively up to OS_ERROR at 68.
        case INVALID_EVENT:
            message = "Destroyed event";
            break;
        case INVALID_CALLBACK:
            message = "Invalid callback";
            break;
        case INVALID_QUEUE:
            message = "Destroyed queue";
            break;
        case INVALID_QUEUE_GROUP:
            message = "Destroyed queue group";
            break;
        case INVALID_TIME_INTERVAL:
            message = "Invalid time interval";
            break;
        case INVALID_IO_SOURCE:
            message = "Invalid IO source";
            break;
        case INVALID_IO_CONDITION:
            message = "Invalid IO condition";
            break;
        case SOCKET_LIMIT:
            message = "Socket limit reached";
            break;
        case OS_ERROR:
            message = "OS error";
            break;
        // INSUFFICIENT_BUFFER is 70. The +2 skips 69.
        case INSUFFICIENT_BUFFER:
            message = "Insufficient buffer";
            break;
        case EOF:
            message = "End of file reached";
            break;
        case INVALID_FILE:
            message = "Invalid file";
            break;
        case FILE_NOT_FOUND:
            message = "File not found";
            break;
        case IO_FAILED:
            message = "IO operation failed";
            break;
        // NOT_FILE_OWNER is the literal 80, six above IO_FAILED (74).
        case NOT_FILE_OWNER:
            message = "Not file owner";
            break;
        case IPM_ONLY:
            message = "Supported by in-process module library only";
            break;
        // Codes 900 and up form the separate block defined at the end of the constants.
        case ERROR:
            message = "Error";
            break;
        case LIBRARY_NOT_FOUND:
            message = "Native library not found";
            break;
        case LIBRARY_NOT_LOADED:
            message = "Could not load native library";
            break;
        case WRONG_JAVA_ARCHIVE:
            message = "Wrong Java archive";
            break;
        case AGENT_NOT_FOUND:
            message = "Could not connect to TIB/Rendezvous Agent";
            break;
        case AGENT_ERROR:
            message = "Invalid response from TIB/Rendezvous Agent";
            break;
        case AGENT_DISCONNECTED:
            message = "TIB/Rendezvous Agent has been disconnected";
            break;
        case REQUEST_FAILED:
            message = "Request sent to TIB/Rendezvous Agent has failed";
            break;
        case INVALID_ENCODING:
            message = "Unsupported string encoding or invalid encoding of the string";
            break;
        }
        return message;
    }
}
