package com.tibco.tibrv;

/**
* Class to wrap tibrvCmTransport API.
*/

public class TibrvCmTransport extends TibrvTransport
{
  /**
   * Type tag checked by isValid against the native id.
   */
  private final static int ID_TYPE_CM_TPORT = 100;

  /**
  * A transport through which certified messages are sent/received
  * over TIB/RV on the network.
  */
  TibrvRvdTransport      transport; // transport on which this emanates

  /**
  * Name of this certified transport.
  */
  String                 cmName;

  /**
  * Request-old flag passed to the native transport.
  */
  boolean                requestOld;

  /**
  * Name of the ledger file.
  */
  String                 ledgerName;

  /**
  * Set to true if the ledger file should be synced to disk.
  */
  boolean                syncLedger;

  /**
  * Relay agent to which the publisher will connect.
  */
  String                 relayAgent;

  /**
  * Default time limit for messages sent over this transport.
  */
  double                 defaultTimeLimit;

  /**
  * The default time limit for sending certified messages.
  */
  public static final double DEFAULT_TIME_LIMIT = 0;

  /**
  * Creates a new transport through which certified messages are sent/received
  * over TIB/RV on the network, requires a transport as a parameter.
  * @param transport the specified RV daemon transport.
  * @exception TibrvException thrown on failure
  * @see TibrvRvdTransport
  */
  public TibrvCmTransport(TibrvRvdTransport transport) throws TibrvException
  {
    // No name, no request-old, no ledger, no sync and no relay agent.
    this(transport, null, false, null, false, null);
  }

  /**
   * Creates a new transport through which certified messages are sent/received
   * over TIB/RV on the network, requires a transport as a parameter.
   * @param transport Specified RV daemon transport.
   * @param cmName Name of this transport.
   * @param requestOld Request-old flag.
   * @exception TibrvException thrown on failure
   * @see TibrvRvdTransport, Tibrv
   */

  public TibrvCmTransport(TibrvRvdTransport transport,
                          String            cmName,
                          boolean           requestOld)
                          throws TibrvException
  {
    // No ledger file, no sync and no relay agent.
    this(transport, cmName, requestOld, null, false, null);
  }

  /**
   * Creates a new transport through which certified messages are sent/received
   * over TIB/RV on the network.
   * @param transport Specified RV daemon transport.
   * @param cmName Name of this transport.
   * @param requestOld Request-old flag.
   * @param ledgerName Name of the ledger file.
   * @param syncLedger true if ledger file should be synced to disk.
   * @exception TibrvException thrown on failure
   * @see TibrvRvdTransport, Tibrv
   */

  public TibrvCmTransport(TibrvRvdTransport transport,
                          String            cmName,
                          boolean           requestOld,
                          String            ledgerName,
                          boolean           syncLedger)
                          throws TibrvException
  {
    // No relay agent.
    this(transport, cmName, requestOld, ledgerName, syncLedger, null);
  }

  /**
   * Creates a new transport through which certified messages are sent/received
   * over TIB/RV on the network.
   * @param transport Specified RV daemon transport.
   * @param cmName Name of this transport.
   * @param requestOld Request-old flag.
   * @param ledgerName Name of the ledger file.
   * @param syncLedger true if ledger file should be synced to disk.
   * @param relayAgent specified relay agent; null or blank means none.
   * @exception TibrvException thrown on failure
   * @see TibrvRvdTransport, Tibrv
   */

  public TibrvCmTransport(TibrvRvdTransport transport,
                          String            cmName,
                          boolean           requestOld,
                          String            ledgerName,
                          boolean           syncLedger,
                          String            relayAgent)
                          throws TibrvException
  {
    this.transport  = transport;
    this.cmName     = cmName;
    this.requestOld = requestOld;
    this.ledgerName = ledgerName;
    this.syncLedger = syncLedger;
    // A null, empty or whitespace-only relay agent is stored as null. For example, "  " makes
    // getRelayAgent return null.
    if (relayAgent == null) this.relayAgent = null;
    else if (relayAgent.trim().equals("")) this.relayAgent = null;
    else this.relayAgent = relayAgent;
    // This is only recorded here and not sent to the native transport. Only setDefaultTimeLimit
    // pushes a limit down.
    this.defaultTimeLimit = DEFAULT_TIME_LIMIT;

    // The bytes are encoded from the stored fields, so the relay agent uses its normalized value.
    byte[] cmNameBytes    = Tibrv.encodeString(this.cmName);
    byte[] ledgerNameBytes = Tibrv.encodeString(this.ledgerName);
    byte[] relayAgentBytes = Tibrv.encodeString(this.relayAgent);

    // Each null byte array goes with length -1, otherwise with its real length. If the native
    // create throws, id is never assigned.
    id = tibrvcmTransport_Create(this.transport.id,
                                 cmNameBytes, cmNameBytes != null ? cmNameBytes.length : -1,
                                 this.requestOld,
                                 ledgerNameBytes, ledgerNameBytes != null ? ledgerNameBytes.length : -1,
                                 syncLedger,
                                 relayAgentBytes, relayAgentBytes != null ? relayAgentBytes.length : -1);
  }

  /**
   * Creates no native transport and sets no fields.
   */
  TibrvCmTransport()
  {
  }

  /**
  * Checks validity of the local identifier used to interface with the parent
  * native class.
  *
  * @return true if valid, false otherwise.
  */

  public boolean isValid()
  {
    return Tibrv.tibrv_IsValid(id, ID_TYPE_CM_TPORT);
  }

  /**
  * Sets the description of this transport.
  * @param description The description assigned to this transport.
  * @exception TibrvException thrown on failure
  */
  public void setDescription(String description) throws TibrvException
  {
    // Stored on the Java object only; no native call is made.
    this.description = description;
  }

  /**
  * Destroy this certified transport's native resources.
  */

  public void destroy()
  {
    // The native transport is destroyed, but id and the Java fields are left as they are.
    tibrvcmTransport_Destroy(id);
  }

  /**
  * Destroys this transport using the extended native destroy.
  */
  public void destroyEx()
  {
    // Same as destroy but through the extended native call; id is not cleared.
    tibrvcmTransport_DestroyEx(id);
  }

  /**
  * Sends a Message with specified subject, instant reply not expected.
  * @param msg The certified message to send.
  * @exception TibrvException thrown on failure
  */
  public void send(TibrvMsg msg) throws TibrvException
  {
    // The Java message is passed along with its handle.
    tibrvcmTransport_Send(id, msg.getHandle(), msg);
  }

  /**
  * Sends a Message with specified subject, but expect instant reply.
  * @param msg The certified message to send.
  * @param timeLimit The specified time that the request will wait for a reply.
  * @return reply message received, or null if none.
  * @exception TibrvException thrown on failure
  */
  public TibrvMsg sendRequest(TibrvMsg msg, double timeLimit) throws TibrvException
  {
    // A zero handle means no reply arrived within timeLimit.
    long replyHandle = tibrvcmTransport_SendRequest(id, msg.getHandle(), timeLimit, msg);
    if (replyHandle == 0) return null;
    return TibrvMsg.getMsg(replyHandle);
  }

  /**
  * Sends a reply for message.
  * @param msg The certified message to which the reply is to be sent.
  * @param reply The reply message.
  * @exception TibrvException thrown on failure
  */
  public void sendReply(TibrvMsg msg, TibrvMsg reply) throws TibrvException
  {
    tibrvcmTransport_SendReply(id, msg.getHandle(), reply.getHandle(), msg, reply);
  }

  /**
  * Creates an inbox on the underlying RV daemon transport.
  * @return A string representing the inbox created, or null on failure.
  * @exception TibrvException thrown on failure
  */
  public String createInbox() throws TibrvException
  {
    // Fixed 255-byte buffer that the native call fills. It returns the number of bytes written.
    byte[] inbox = new byte[255];
    // The inbox is created on the underlying daemon transport's id, not on this certified
    // transport's id.
    int    len = TibrvTransport.tibrvTransport_CreateInbox(transport.id, inbox);
    // Zero bytes written is reported as null rather than as an empty string.
    if (len == 0) return null;
    return Tibrv.decodeString(inbox, len);
  }

  /**
   * Retrieves the RV daemon transport underlying this certified transport.
   * @return The underlying RV daemon transport.
   */
  public TibrvRvdTransport getTransport()
  {
    return this.transport;
  }

  /**
   * Returns the name of this certified transport.
   * @return Name of this certified transport.
   */
  public String getName()
  {
    return this.cmName;
  }

  /**
   * Returns the relay agent associated with this certified transport.
   * @return Relay agent.
   */
  public String getRelayAgent()
  {
    return this.relayAgent;
  }

  /**
   * Returns the ledger file associated with this certified transport.
   * @return Name of the ledger file, or null if none.
   */
  public String getLedgerName()
  {
    return this.ledgerName;
  }

  /**
   * Returns true if the ledger file should be synchronized on every update.
   * @return true if synchronization should occur.
   */
  public boolean getSyncLedger()
  {
    return this.syncLedger;
  }

  /**
   * Returns the request-old flag given at construction.
   * @return The request-old flag.
   */
  public boolean getRequestOld()
  {
    return this.requestOld;
  }

  /**
   * Add a listener ledger that is permitted to have certified receivers
   * receive certified messages.
   * @param listenerName Name of the listener ledger to be added.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void allowListener(String listenerName) throws TibrvException
  {
    // A null name is rejected before any encoding or native call.
    if (listenerName == null) throw new IllegalArgumentException("Null parameter");
    byte[] listenerNameBytes = Tibrv.encodeString(listenerName);
    tibrvcmTransport_AllowListener(id, listenerNameBytes, listenerNameBytes != null ? listenerNameBytes.length : -1);
  }

  /**
   * Remove a listener ledger that was previously permitted to have 
   * certified receivers receive certified messages.
   * @param listenerName Name of the listener ledger to be removed.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void disallowListener(String listenerName) throws TibrvException
  {
    if (listenerName == null) throw new IllegalArgumentException("Null parameter");
    byte[] listenerNameBytes = Tibrv.encodeString(listenerName);
    tibrvcmTransport_DisallowListener(id, listenerNameBytes, listenerNameBytes != null ? listenerNameBytes.length : -1);
  }

  /**
   * Add a listener ledger that is permitted to have certified receivers
   * receive certified messages for this subject.
   * @param subject Subject also known as the senderCmName.
   * @param listenerName Name of the listener ledger to be added.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void addListener(String subject, String listenerName) throws TibrvException
  {
    // Both arguments must be non-null; either null fails before any native call.
    if (subject == null || listenerName == null) throw new IllegalArgumentException("Null parameter");
    byte[] subjectBytes      = Tibrv.encodeString(subject);
    byte[] listenerNameBytes = Tibrv.encodeString(listenerName);
    tibrvcmTransport_AddListener(id,
                                 subjectBytes, subjectBytes != null ? subjectBytes.length : -1,
                                 listenerNameBytes, listenerNameBytes != null ? listenerNameBytes.length : -1);
  }

  /**
   * Remove a listener ledger that was previously permitted to have certified
   * receivers receive certified messages for this subject.
   * @param subject Subject also known as the senderCmName.
   * @param listenerName Name of the listener ledger to be removed.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void removeListener(String subject, String listenerName) throws TibrvException
  {
    // Both arguments must be non-null; either null fails before any native call.
    if (subject == null || listenerName == null) throw new IllegalArgumentException("Null parameter");
    byte[] subjectBytes      = Tibrv.encodeString(subject);
    byte[] listenerNameBytes = Tibrv.encodeString(listenerName);
    tibrvcmTransport_RemoveListener(id,
                                    subjectBytes, subjectBytes != null ? subjectBytes.length : -1,
                                    listenerNameBytes, listenerNameBytes != null ? listenerNameBytes.length : -1);
  }

  /**
   * Removes the send state kept for the given subject.
   * @param subject Subject also known as the senderCmName.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void removeSendState(String subject) throws TibrvException
  {
    // A null subject is rejected before any native call.
    if (subject == null) throw new IllegalArgumentException("Null parameter");
    byte[] subjectBytes = Tibrv.encodeString(subject);
    tibrvcmTransport_RemoveSendState(id,
                                   subjectBytes, subjectBytes != null ? subjectBytes.length : -1);
  }

  /**
   * Expires messages for the subject, up to the sequence number provided.
   * @param subject Subject also known as the senderCmName.
   * @param sequence Sequence number to expire to.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void expireMessages(String subject, long sequence) throws TibrvException
  {
    // A null subject is rejected. The sequence is passed through unchecked.
    if (subject == null) throw new IllegalArgumentException("Null parameter");

    byte[] subjectBytes = Tibrv.encodeString(subject);
    tibrvcmTransport_ExpireMessages(id,
                                   subjectBytes, subjectBytes != null ? subjectBytes.length : -1,
                                   sequence);
  }

  /**
   * Forces the ledger file to be synchronized to disk.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void syncLedger() throws TibrvException
  {
    tibrvcmTransport_SyncLedger(id);
  }

  /**
   * Manually requests the certified publisher to connect to its relay agent.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void connectToRelayAgent() throws TibrvException
  {
    tibrvcmTransport_ConnectToRelayAgent(id);
  }

  /**
   * Manually requests the certified publisher to disconnect from its relay agent.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void disconnectFromRelayAgent() throws TibrvException
  {
    tibrvcmTransport_DisconnectFromRelayAgent(id);
  }

  /**
  * Returns the (default) time limit for sending certified messages.
  * @return double The default time limit.
  * <p>
  * The default is DEFAULT_TIME_LIMIT.
  * @see #DEFAULT_TIME_LIMIT
  * @see #setDefaultTimeLimit(double)
  */

  public double getDefaultTimeLimit()
  {
    // Locked read that pairs with the locked write in setDefaultTimeLimit.
    synchronized(this)
    {
      return defaultTimeLimit;
    }
  }

  /**
  * Defines the (default) time limit used when a certified message is sent.
  * @param defaultTimeLimit The default time limit.
  * @exception TibrvException thrown on failure
  * @see Tibrv
  * <p>The default is DEFAULT_TIME_LIMIT.
  */
  public void setDefaultTimeLimit(double defaultTimeLimit) throws TibrvException
  {
    synchronized(this)
    {
      // The Java field is updated before the native call. If that call throws, getDefaultTimeLimit
      // still returns the new value.
      this.defaultTimeLimit = defaultTimeLimit;
    }
    tibrvcmTransport_SetDefaultCMTimeLimit(id, defaultTimeLimit);
  }

  /**
   * Reviews the contents of the ledger file for the given subject.
   *
   * The results are delivered in the form of a callback.
   * @param callback Implements the callback interface receiving the review.
   * @param subject Specified subject of certified messages.
   * @param closure User-specified object, passed back with each event.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void reviewLedger(TibrvCmReviewCallback callback, String subject, Object closure)
                             throws TibrvException
  {
    long sequence = 0;
    // A null subject is rejected before the info object is built or the native call is made.
    if (subject == null) throw new IllegalArgumentException("Null parameter");

    byte[] subjectBytes = Tibrv.encodeString(subject);
    // Bundles the callback, this transport, the subject and the closure into one object that the
    // native review receives.
    TibrvCmReviewLedgerInfo reviewLedgerInfo = new TibrvCmReviewLedgerInfo(callback, this, subject, closure);
    tibrvcmTransport_ReviewLedger(id,
                                  subjectBytes, subjectBytes != null ? subjectBytes.length : -1,
                                  reviewLedgerInfo);
  }

  /**
   * Sets the interval after which an inactive publisher is discarded.
   * @param setConfirmationDiscardInterval The discard interval.
   * @exception TibrvException thrown on failure
   * @see Tibrv
   */

  public void setPublisherInactivityDiscardInterval(int setConfirmationDiscardInterval) throws TibrvException
  {
    // The interval is forwarded unchanged, with no range check.
    tibrvcmTransport_SetPublisherInactivityDiscardInterval(id, setConfirmationDiscardInterval);
  }

// jni functions

  private static native int       tibrvcmTransport_Create(int                transportID,
                                                          byte[]             cmTransportName,
                                                          int                cmTransportNameLength,
                                                          boolean            requestOld,
                                                          byte[]             ledgerName,
                                                          int                ledgerNameLength,
                                                          boolean            syncLedger,
                                                          byte[]             relayAgent,
                                                          int                relayAgentLength)
                                                          throws TibrvException;

  private static native void      tibrvcmTransport_Destroy(int cmTransportID);

  private static native void      tibrvcmTransport_DestroyEx(int cmTransportID);

  private static native void      tibrvcmTransport_Send(int       cmTransportID,
                                                        long      msgHandle,
                                                        TibrvMsg  msg);

  private static native long      tibrvcmTransport_SendRequest(int               cmTransportID,
                                                               long              msgHandle,
                                                               double            timeout,
                                                               TibrvMsg          msg)
                                                               throws TibrvException;

  private static native void      tibrvcmTransport_SendReply(int            cmTransportID,
                                                             long           requestMsgHandle,
                                                             long           replyMsgHandle,
                                                             TibrvMsg       requestMsg,
                                                             TibrvMsg       replyMsg)
                                                             throws TibrvException;

  private static native void      tibrvcmTransport_AllowListener(int                cmTransportID,
                                                                 byte[]             listenerName,
                                                                 int                listenerNameLength)
                                                                 throws TibrvException;

  private static native void      tibrvcmTransport_DisallowListener(int               cmTransportID,
                                                                    byte[]            listenerName,
                                                                    int               listenerNameLength)
                                                                    throws TibrvException;

  private static native void     tibrvcmTransport_AddListener(int                  cmTransportID,
                                                              byte[]               subject,
                                                              int                  subjectLength,
                                                              byte[]               listenerName,
                                                              int                  listenerNameLength)
                                                              throws TibrvException;

  private static native void     tibrvcmTransport_RemoveListener(int                  cmTransportID,
                                                                 byte[]               subject,
                                                                 int                  subjectLength,
                                                                 byte[]               listenerName,
                                                                 int                  listenerNameLength)
                                                                 throws TibrvException;

  private static native void      tibrvcmTransport_RemoveSendState(int               cmTransportID,
                                                                   byte[]            subject,
                                                                   int               subjectLength)
                                                                   throws TibrvException;

  private static native void      tibrvcmTransport_ExpireMessages(int                  cmTransportID,
                                                                  byte[]               subject,
                                                                  int                  subjectLength,
                                                                  long                 sequence)
                                                                  throws TibrvException;

  private static native void      tibrvcmTransport_SyncLedger(int  cmTransportID)
                                                              throws TibrvException;

  private static native void      tibrvcmTransport_ConnectToRelayAgent(int  cmTransportID)
                                                                       throws TibrvException;

  private static native void      tibrvcmTransport_DisconnectFromRelayAgent(int  cmTransportID)
                                                                            throws TibrvException;

  private static native void      tibrvcmTransport_SetDefaultCMTimeLimit(int     cmTransportID,
                                                                         double  defaultTimeout)
                                                                         throws TibrvException;

  private static native void      tibrvcmTransport_ReviewLedger(int                   cmTransportID,
                                                                byte[]                subject,
                                                                int                   subjectLength,
                                                                TibrvCmReviewLedgerInfo  reviewLedgerInfo)
                                                                throws TibrvException;

  private static native void      tibrvcmTransport_SetPublisherInactivityDiscardInterval(int                cmTransportID,
                                                 int                setConfirmationDiscardInterval)
                                                 throws TibrvException;
}
