package com.tibco.tibrv;

/** The status codes returned by Tibrv API methods */
public class TibrvStatus
{
	/* Private constructor prevents object creation */
	private TibrvStatus() {}

	/** Success */
	public static final int OK							= 0;

	/** Initialization failed */
	public static final int INIT_FAILURE				= 1;

	/** Destroyed transport */
	public static final int INVALID_TRANSPORT			= 2;

	/** Invalid argument */
	public static final int INVALID_ARG					= 3;

	/** Not initialized */
	public static final int NOT_INITIALIZED				= 4;

	/** Conflicting arguments */
	public static final int ARG_CONFLICT				= 5;

	/** Could not resolve service specification */
	public static final int SERVICE_NOT_FOUND			= 16;

	/** Could not resolve network specification */
	public static final int NETWORK_NOT_FOUND			= 17;

	/** Could not resolve daemon specification */
	public static final int DAEMON_NOT_FOUND			= 18;

	/** Out of memory */
	public static final int NO_MEMORY					= 19;

	/** Invalid subject */
	public static final int INVALID_SUBJECT				= 20;

	/** Could not connect to daemon */
	public static final int DAEMON_NOT_CONNECTED		= 21;

	/** Wrong version */
	public static final int VERSION_MISMATCH			= 22;

	/** Subject collision */
	public static final int SUBJECT_COLLISION			= 23;

	/** Not permitted */
	public static final int NOT_PERMITTED				= 27;

	/** Invalid name */
	public static final int INVALID_NAME				= 30;

	/** Invalid type */
	public static final int INVALID_TYPE				= 31;

	/** Invalid size */
	public static final int INVALID_SIZE				= 32;

	/** Invalid count */
	public static final int INVALID_COUNT				= 33;

	/** Invalid data */
	public static final int INVALID_DATA				= 34;

	/** Not found */
	public static final int NOT_FOUND					= 35;

	/** ID already in use */
	public static final int ID_IN_USE					= 36;

	/** ID conflict */
	public static final int ID_CONFLICT					= 37;

	/** Conversion failed */
	public static final int CONVERSION_FAILED			= 38;

	/** Message data type is reserved */
	public static final int RESERVED_HANDLER			= 39;

	/** Encoder failed */
	public static final int ENCODER_FAILED				= 40;

	/** Decoder failed */
	public static final int DECODER_FAILED				= 41;

	/** Invalid message */
	public static final int INVALID_MSG					= 42;

	/** Invalid field */
	public static final int INVALID_FIELD				= 43;

	/** Invalid instance index */
	public static final int INVALID_INSTANCE			= 44;

	/** The contents of the message are corrupt */
	public static final int CORRUPT_MSG					= 45;

	/** Operation timed out */
	public static final int TIMEOUT						= 50;

	/** Interrupted */
	public static final int INTR						= 51;

	/** Invalid dispatchable object */
	public static final int INVALID_DISPATCHABLE		= 52;

	/** Invalid dispatcher thread */
	public static final int INVALID_DISPATCHER			= 53;

	/** Destroyed event */
	public static final int INVALID_EVENT				= 60;

	/** Invalid callback */
	public static final int INVALID_CALLBACK			= 61;

	/** Destroyed queue */
	public static final int INVALID_QUEUE				= 62;

	/** Destroyed queue group */
	public static final int INVALID_QUEUE_GROUP			= 63;

	/** Invalid time interval */
	public static final int INVALID_TIME_INTERVAL		= 64;

	/** Invalid IO source */
	public static final int INVALID_IO_SOURCE			= 65;

	/** Invalid IO condition */
	public static final int INVALID_IO_CONDITION		= 66;

	/** Socket limit reached */
	public static final int SOCKET_LIMIT				= 67;

	/** OS error */
	public static final int OS_ERROR					= 68;

	/** Insufficient buffer */
	public static final int INSUFFICIENT_BUFFER			= 70;

	/** End of file reached */
	public static final int EOF							= 71;

	/** Invalid file */
	public static final int INVALID_FILE				= 72;

	/** File not found */
	public static final int FILE_NOT_FOUND				= 73;

	/** IO operation failed */
	public static final int IO_FAILED					= 74;

	/** Not file owner */
	public static final int NOT_FILE_OWNER				= 80;

	/** Error */
	public static final int ERROR						= 900;

	/** Native library not found */
	public static final int LIBRARY_NOT_FOUND			= 901;

	/** Could not load native library */
	public static final int LIBRARY_NOT_LOADED			= 902;

	/** Wrong Java archive */
	public static final int WRONG_JAVA_ARCHIVE			= 904;

	/** Could not connect to TIB/Rendezvous Agent */
	public static final int AGENT_NOT_FOUND				= 905;

	/** Invalid response from TIB/Rendezvous Agent */
	public static final int AGENT_ERROR					= 906;

	/** TIB/Rendezvous Agent has been disconnected */
	public static final int AGENT_DISCONNECTED			= 907;

	/** Request sent to TIB/Rendezvous Agent has failed */
	public static final int REQUEST_FAILED				= 908;

	/** Unsupported string encoding or invalid encoding of the string */
	public static final int INVALID_ENCODING			= 910;

	/** Return the error description */
	static String getText(int errCode)
	{
		// Codes are not contiguous; for example 6–15, 24–26, 46–49 and 81–899 are unused. Any code
		// without a case here falls through to "". A new constant needs a matching case, or its
		// text will be empty.
		switch (errCode)
		{
			// 0 is the only success code. All other values describe a failure.
			case OK :
				return "Success";

			case INIT_FAILURE :
				return "Initialization failed";

			// This is the code TibrvTransport.checkValid() throws, which is why the text says
			// "Destroyed".
			case INVALID_TRANSPORT :
				return "Destroyed transport";

			case INVALID_ARG :
				return "Invalid argument";

			// This is thrown by transport and timer construction when the Tibrv implementation is
			// missing.
			case NOT_INITIALIZED :
				return "Not initialized";

			case ARG_CONFLICT :
				return "Conflicting arguments";

			case SERVICE_NOT_FOUND :
				return "Could not resolve service specification";

			case NETWORK_NOT_FOUND :
				return "Could not resolve network specification";

			case DAEMON_NOT_FOUND :
				return "Could not resolve daemon specification";

			case NO_MEMORY :
				return "Out of memory";

			case INVALID_SUBJECT :
				return "Invalid subject";

			case DAEMON_NOT_CONNECTED :
				return "Could not connect to daemon";

			case VERSION_MISMATCH :
				return "Wrong version";

			case SUBJECT_COLLISION : 
				return "Subject collision";

			// The RVD transport uses this code when the implementation is not native.
			case NOT_PERMITTED : 
				return "Not permitted";

			case INVALID_NAME : 
				return "Invalid name";

			case INVALID_TYPE :
				return "Invalid type";

			case INVALID_SIZE :
				return "Invalid size";

			case INVALID_COUNT :
				return "Invalid count";

			case INVALID_DATA :
				return "Invalid data";

			case NOT_FOUND :
				return "Not found";

			// The text spells "Id", while the constant is named ID_IN_USE.
			case ID_IN_USE :
				return "Id already in use";

			case ID_CONFLICT :
				return "Id conflict";

			case CONVERSION_FAILED :
				return "Conversion failed";

			case RESERVED_HANDLER :
				return "Message data type is reserved";

			case ENCODER_FAILED :
				return "Encoder failed";

			case DECODER_FAILED :
				return "Decoder failed";

			case INVALID_MSG :
				return "Invalid message";

			case INVALID_FIELD :
				return "Invalid field";

			case INVALID_INSTANCE :
				return "Invalid instance index";

			case CORRUPT_MSG :
				return "The contents of the message are corrupt";

			case TIMEOUT :
				return "Operation timed out";

			case INVALID_DISPATCHABLE :
				return "Invalid dispatchable object";

			case INVALID_DISPATCHER :
				return "Invalid dispatcher thread";

			// TibrvTimer.resetInterval() throws this code after the timer is destroyed.
			case INVALID_EVENT :
				return "Destroyed event";

			case INVALID_CALLBACK :
				return "Invalid callback";

			// TibrvQueueGroup.remove() also uses this code for a queue that is not in the group,
			// even though the text says "Destroyed queue".
			case INVALID_QUEUE :
				return "Destroyed queue";

			// TibrvQueueGroup raises this code when it is destroyed or dispatched without an
			// implementation.
			case INVALID_QUEUE_GROUP :
				return "Destroyed queue group";

			case INVALID_TIME_INTERVAL :
				return "Invalid time interval";

			case INVALID_IO_SOURCE :
				return "Invalid IO source";

			case INVALID_IO_CONDITION :
				return "Invalid IO condition";

			case SOCKET_LIMIT :
				return "Socket limit reached";

			case OS_ERROR :
				return "OS error";

			case INSUFFICIENT_BUFFER :
				return "Insufficient buffer";

			case EOF :
				return "End of file reached";

			case INVALID_FILE :
				return "Invalid file";

			case FILE_NOT_FOUND :
				return "File not found";

			case IO_FAILED :
				return "IO operation failed";

			case NOT_FILE_OWNER :
				return "Not file owner";

			// The 900 range holds the codes for native library, archive, agent and encoding
			// failures. 903 and 909 are unused.
			case ERROR :
				return "Error";

			case LIBRARY_NOT_FOUND :
				return "Native library not found";

			case LIBRARY_NOT_LOADED :
				return "Could not load native library";

			case WRONG_JAVA_ARCHIVE :
				return "Wrong Java archive";

			case AGENT_NOT_FOUND :
				// The agent codes 905 to 908 cover connection, response, disconnection and request
				// failures.
				return "Could not connect to TIB/Rendezvous Agent";

			case AGENT_ERROR :
				return "Invalid response from TIB/Rendezvous Agent";

			case AGENT_DISCONNECTED :
				return "TIB/Rendezvous Agent has been disconnected";

			case REQUEST_FAILED :
				return "Request sent to TIB/Rendezvous Agent has failed";

			case INVALID_ENCODING :
				return "Unsupported string encoding or invalid encoding of the string";
		}

		// Unknown codes get an empty string, never null, so callers can concatenate the result
		// directly.
		return "";	
	}
}
