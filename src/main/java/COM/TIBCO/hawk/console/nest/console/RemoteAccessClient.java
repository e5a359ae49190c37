package COM.TIBCO.hawk.console.nest.console;

import COM.TIBCO.hawk.console.nest.shared.HawkSubjectNames;
import COM.TIBCO.hawk.console.nest.shared.TimedOutException;
import COM.TIBCO.hawk.console.security.HsException;
import COM.TIBCO.hawk.console.security.HsFramework;
import COM.TIBCO.hawk.console.security.HsFrameworkException;
import COM.TIBCO.hawk.console.security.HsGroupOperation;
import COM.TIBCO.hawk.console.security.HsNode;
import COM.TIBCO.hawk.console.security.HsNodeOperation;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.MicroAgentServer;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.talon.SubscriptionHandler;
import COM.TIBCO.hawk.util.HawkRvMsg;
import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class used to manage a set of Rendezvous remote access subjects for a hawk console.
 *
 */


public class RemoteAccessClient implements MicroAgentServer {
  private TibrvTransport _transport = null;
  private RacSubManager _subManager = null;
  private String _hawkDomain = null;
  private Thread _t = null;
  private TibrvQueue _q = null;
  static final long TIMEOUT = 30000; // timeout in ms's

  public static final boolean DEBUG = false;

  void sort(MicroAgentID[] retval)
  {
    for ( int i = 1; i < retval.length; i++ )
    {
      int j = i;
      MicroAgentID B = retval[i];
      while ( (j > 0) && (retval[j-1].getAgent().getStartTime() >= B.getAgent().getStartTime()) )
      {
        retval[j] = retval[j-1];
        j--;
      }
      retval[j] = B;
    }
  }

  private MicroAgentData[] microGroupOp(MicroAgentID[] targets, MethodInvocation ivk) throws MicroAgentException
  {
    if ( targets.length == 0 )
      return new MicroAgentData[0];

    // Seconds to wait for replies in addition to the back-off.
    //
    final int MAX_BACKOFF_TIME_SECONDS = 30;

    int backoff = targets.length;

    MicroAgentID[] copyTargets = new MicroAgentID[targets.length];
    System.arraycopy(targets, 0, copyTargets, 0, targets.length);
    targets = copyTargets;

    String ma = targets[0].getName();
    String dn = targets[0].getDisplayName();
    long ch = targets[0].getChecksum();
    boolean serv = targets[0].isService();

    long[] starttimes  = new long[targets.length];
    String[] nodes     = new String[targets.length];
    String[] instances = new String[targets.length];
    
    for ( int i = 0; i < targets.length; i++ )
    {
      starttimes[i] = targets[i].getAgent().getStartTime();
      nodes[i]      = targets[i].getAgent().getName() + ":" +
                      targets[i].getAgent().getDns();
      instances[i]  = targets[i].getInstance();
    }

    // Create the sub-msg that will be used in the group operation
    //
    TibrvMsg submsg = new TibrvMsg();
    TibrvMsg msg    = new TibrvMsg();
    String  field  = null;
    
    String subject = HawkSubjectNames.getGroupOpSubject(_hawkDomain);
    try
    {
      field = "tst";
      submsg.add(field, Serialization.serialize(starttimes, true));
      field = "nd";
      submsg.add(field, Serialization.serialize(nodes, true));
      field = "ins";
      submsg.add(field, Serialization.serialize(instances, true));
      field = "mi";
      submsg.add(field, Serialization.serialize(ivk, true));
      field = "ma";
      submsg.add(field, ma);
      field = "dn";
      submsg.add(field, dn);
      field = "ch";
      submsg.add(field, ch);
      field = "serv";
      submsg.add(field, serv);
      field = "bkoff";
      submsg.add(field, backoff);
      field          = "TYPE";
      msg.add(field, "groupOp");
      field          = "GROUPOP";
      msg.add(field, submsg);
      msg.setSendSubject(subject);
      
      if ( HsFramework.isSecure() )
      {
        HsNode[] nodes_array = new HsNode[targets.length];
        for ( int i = 0; i < targets.length; i++ )
          nodes_array[i] = new HsNode(targets[i].getAgent().getName(), targets[i].getAgent().getDns(), _hawkDomain);
        field = "SECURE";
        msg.add(field, HsFramework.encrypt(new HsGroupOperation(nodes_array, ma, ivk.getMethodName(), 0,
                Serialization.serialize(new HawkRvMsg(submsg), false))).contents);
      }
    }
    catch (java.io.IOException e)
    {
      throw new MicroAgentException("Error serializing field " + field + ", "  + e.toString());
    }
    catch (TibrvException e)
    {
      throw new MicroAgentException("Error adding field " + field + ", "  + e.toString());
    }
    catch (HsException e)
    {
      throw new MicroAgentException("Security plug-in error: " + e.toString());
    }
    catch (HsFrameworkException e)
    {
      throw new MicroAgentException("Security framework error: " + e.toString());
    }

    Vector msg_buffer = new Vector(targets.length);
    GroupOpHandler handler = new GroupOpHandler(this, msg_buffer);
    TibrvListener listener = null;

    try
    {
      String inbox = ((TibrvTransport)_transport).createInbox();
      listener = new TibrvListener(_q, handler, _transport, inbox, null);
      msg.setReplySubject(inbox);

      ((TibrvTransport)_transport).send(msg);
    }
    catch (TibrvException e)
    {
      if ( listener != null )
        listener.destroy();

      throw new MicroAgentException("Unable to send request: " + e.toString());
    }


    long timeoutMs = (backoff + MAX_BACKOFF_TIME_SECONDS) * 1000;

    long t0 = System.currentTimeMillis();
    long t;

    for (t = t0; t < t0 + timeoutMs; t = System.currentTimeMillis())
    {
      try {Thread.currentThread().sleep(1000);} catch (InterruptedException e) {}

      if (msg_buffer.size() >= targets.length)
        break;
    }

    listener.destroy();

    // Convert vector of replies into array of MicroAgentData's
    Vector mad = new Vector(msg_buffer.size());
    try
    {
      Object o = null;
      Object reply = null;
      TibrvMsgField fld = null;

      for (int i=0; i<msg_buffer.size(); i++)
      {
        o = null;

        msg = (TibrvMsg)msg_buffer.elementAt(i);
        fld = msg.getField("reply");
        if (fld == null)
          fld = msg.getField("_data_");

        if ((fld != null) && (fld.data instanceof byte[]))
          o = Serialization.deserialize((byte[])fld.data, true);

        if (o instanceof MicroAgentData)
          mad.addElement(o);
      }
    }
    catch (Exception e)
    {
      throw new MicroAgentException("Error processing replies: " + e.toString());
    }

    MicroAgentData[] retval = new MicroAgentData[mad.size()];
    mad.copyInto(retval);

    return retval;

  }

  /**
   * Invoke a group operation on a set of Hawk microagents and wait for the results.
   * This is a blocking call that will typically take some time (approx. 30 seconds).
   *
   * @param ids microagents to be invoked
   * @param ivk method invocation object to be sent to microagents.
   * @return array of MicroAgentData's, one for each microagent that replied
   * @see MethodInvocation
   * @see MicroAgentData
   * @see COM.TIBCO.hawk.talon.MicroAgentID
   */
  public MicroAgentData[] groupOp(MicroAgentID[] ids, MethodInvocation ivk) throws MicroAgentException
  {
    if (ids == null)
      throw new IllegalArgumentException("Null target list");

    if (ivk == null)
      throw new IllegalArgumentException("Null target list");


    if ( ids.length == 0 )
      return new MicroAgentData[0];

    // First, separate the micro agent ids into groups of common microagent names (string)
    // and checksums.  Vectors are used since the ultimate size of each vector is unkown.
    //
    Hashtable t = new Hashtable(1);
    for ( int i = 0; i < ids.length; i++ )
    {
      String ma = ids[i].getName() + ":" + ids[i].getChecksum() + ":" +
                  ids[i].getDisplayName() + ":" + ids[i].isService();
      if ( !(t.get(ma) instanceof Vector) )
        t.put(ma, new Vector(ids.length));

      ((Vector)t.get(ma)).addElement(ids[i]);
    }

    // Second, perform the group operation on each subset of microagents, creating a vector
    // of MicroAgentData array's
    //
    Vector retval = new Vector(t.size());
    int total_length = 0;
    for ( Enumeration e = t.elements(); e.hasMoreElements(); )
    {
      Vector tv = (Vector)e.nextElement();
      MicroAgentID[] split_target_ids = new MicroAgentID[tv.size()];
        tv.copyInto(split_target_ids);
      MicroAgentData[] split_mads = microGroupOp(split_target_ids, ivk);
      total_length += split_mads.length;
      retval.addElement(split_mads);
    }

    // Third, convert array of arrays into a single MicroAgentData arrary
    //
    int index = 0;
    MicroAgentData[] mads = new MicroAgentData[total_length];
    for ( int i = 0; i < retval.size(); i++ )
    {
      MicroAgentData[] split_mads = (MicroAgentData[]) retval.elementAt(i);
      System.arraycopy(split_mads, 0, mads, index, split_mads.length);
      index += split_mads.length;
    }

    return mads;
  }

  /**
   * Create a subscription record and register it with Rendezvous.
   * New data from the microagent on subscribed methods will be sent to the specified
   * SubscriptionHandler's handleSubscriptionData method.
   *
   * @param ma microagent to be subscribed to
   * @param ms method subscription to register to microagent
   * @param sh SubscriptionHandler object that will be called on each new data arrival.
   * @param cb Client/customer object reference that is returned with the SubscriptionHandler
   *   callback.  Designed to provide context, if desired, to the SubscriptionHandler implementation.
   * @return Subscription object that represents registered subscription
   * @see COM.TIBCO.hawk.talon.MethodSubscription
   * @see COM.TIBCO.hawk.talon.SubscriptionHandler
   * @see Subscription
   */
  public Subscription subscribe(MicroAgentID ma, MethodSubscription ms,
      SubscriptionHandler sh, Object cb)
    throws MicroAgentException
  {
    if (ma == null)
      throw new IllegalArgumentException("microagent id may not be null");

    String name = ma.getName();
    String inst = ma.getInstance();

    if ((name == null) || (name.equals("")))
      throw new IllegalArgumentException("microagent name may not be null or empty string");

    if ((inst == null) || inst.equals(""))
      throw new IllegalArgumentException("instance may not be null or empty string");

    if (ms == null)
      throw new IllegalArgumentException("method subscription may not be null");

    if (sh == null)
      throw new IllegalArgumentException("SubscriptionHandler argument may not be null");

    TibrvMsg msg    = new TibrvMsg();
    TibrvMsg submsg = new TibrvMsg();
    String field  = null;
    String subject = HawkSubjectNames.getRemoteAccessSubject(_hawkDomain, ma.getAgent());

    try
    {
      field          = "mid";
      submsg.add(field, Serialization.serialize(ma, false));
      field          = "msub";
      submsg.add(field, Serialization.serialize(ms, false));
      field          = "TYPE";
      msg.add(field, "subscribe");

      field          = "SUBSCRIPTION";
      msg.add(field, submsg);

      msg.setSendSubject(subject);

      if ( HsFramework.isSecure() )
      {
        field = "SECURE";
        msg.add(field, HsFramework.encrypt(new HsNodeOperation(new HsNode(ma.getAgent().getName(), ma.getAgent().getDns(), _hawkDomain), name,
                                  ((MethodInvocation)ms).getMethodName(),
                                  0, Serialization.serialize(new HawkRvMsg(submsg), false))).contents);
      }
    }
    catch (java.io.IOException e)
    {
      throw new MicroAgentException("Error serializing field " + field + ", "  + e.toString());
    }
    catch (TibrvException e)
    {
      throw new MicroAgentException("Error adding field " + field + ", "  + e.toString());
    }
    catch (HsException e)
    {
      throw new MicroAgentException("Security plug-in error: " + e.toString());
    }
    catch (HsFrameworkException e)
    {
      throw new MicroAgentException("Security framework error: " + e.toString());
    }

    ClientSubscription cs = null;
    TibrvListener listener = null;
    MicroAgentData mad = blockingInvoke(msg);
    String commitsubject = (String)mad.getData();

    // Create the client-side subscription record for the returned subject
    //
    cs = new ClientSubscription(ma, ms, sh, cb, _subManager);
    try
    {
      // Create a new Listener to get data from the microagent: provide the above reply subject
      //
      listener = new TibrvListener(_q, cs, _transport, commitsubject, null);

      // Finally, commit the subscription: provide the remote access subject and RvListener object
      //
      String session = cs.getID();
      _subManager.register(_transport, subject, listener, sh, cs, session);

      msg = new TibrvMsg();
      msg.add("TYPE", "commit");
      msg.add("subject", commitsubject);
      msg.setSendSubject(subject);
    }
    catch (TibrvException e)
    {
      if (listener != null)
        listener.destroy();

      cs.cancel();

      throw new MicroAgentException("Error registering subscription:" + e.toString());
    }

    try
    {
      mad = blockingInvoke(msg);
    }
    catch (MicroAgentException e)
    {
      cs.cancel();
      throw e;
    }

    return cs;
  }

  /**
   * Retrieve MicroAgentDescriptor for a specified microagent.
   *
   * @param ma microagent to retrieve info for
   * @return MicroAgentDescriptor object that describes microagent class attributes.
   * @see COM.TIBCO.hawk.talon.MicroAgentDescriptor
   */
  public MicroAgentDescriptor describe(MicroAgentID ma)
    throws MicroAgentException
  {
    if (ma == null)
      throw new IllegalArgumentException("microagent id may not be null");

    String name = ma.getName();
    String inst = ma.getInstance();

    if ((name == null) || (name.equals("")))
      throw new IllegalArgumentException("microagent name may not be null or empty string");

    if ((inst == null) || inst.equals(""))
      throw new IllegalArgumentException("instance may not be null or empty string");

    MicroAgentID mid = new MicroAgentID("COM.TIBCO.hawk.microagent.Self", "Self", "0", 0L, true,
                                        ma.getAgent());
    MethodInvocation mi =
            new MethodInvocation("describe",
              new DataElement[] {new DataElement("Name", name),
                                  new DataElement("Instance", inst)});

    MicroAgentData mad = invoke(mid, mi);

    if (mad.getData() == null)
      return null;

    else if (!(mad.getData() instanceof MicroAgentDescriptor))
      throw new MicroAgentException("invalid return type: "+mad.getData().getClass().getName());

    else
      return (MicroAgentDescriptor) mad.getData();
  }

  /**
   * Invoke Hawk Agent for a specific microagent to invoke a method.
   * This is a blocking call.
   *
   * @param ma microagent to be invoked
   * @param mi method invocation object to be sent to microagent.
   * @return MicroAgentData object with results for requested method invocation.
   * @see MicroAgentData
   * @see MethodInvocation
   */
  public MicroAgentData invoke(MicroAgentID ma, MethodInvocation mi)
    throws MicroAgentException
  {
    if (ma == null)
      throw new IllegalArgumentException("microagent id may not be null");

    String name = ma.getName();
    String inst = ma.getInstance();

    if ((name == null) || (name.equals("")))
      throw new IllegalArgumentException("microagent name may not be null or empty string");

    if ((inst == null) || inst.equals(""))
      throw new IllegalArgumentException("instance may not be null or empty string");

    if (mi  == null)
      throw new IllegalArgumentException("method invocation  may not be null");

    TibrvMsg msg    = new TibrvMsg();
    TibrvMsg submsg = new TibrvMsg();
    String field    = null;

    try
    {
      field          = "mid";
      submsg.add(field, Serialization.serialize(ma, false));
      field          = "mi";
      submsg.add(field, Serialization.serialize(mi, true));
      field          = "TYPE";
      msg.add(field, "invoke");

      field          = "METHODINVOCATION";
      msg.add(field, submsg);

      msg.setSendSubject(HawkSubjectNames.getRemoteAccessSubject(_hawkDomain, ma.getAgent()));

      if ( HsFramework.isSecure() )
      {
        field = "SECURE";
        msg.add(field, HsFramework.encrypt(new HsNodeOperation(new HsNode(ma.getAgent().getName(), ma.getAgent().getDns(), _hawkDomain), name,
                                  mi.getMethodName(),
                                  0, Serialization.serialize(new HawkRvMsg(submsg), false))).contents);
      }
    }
    catch (java.io.IOException e)
    {
      throw new MicroAgentException("Error serializing field " + field + ", "  + e.toString());
    }
    catch (TibrvException e)
    {
      throw new MicroAgentException("Error adding field " + field + ", "  + e.toString());
    }
    catch (HsException e)
    {
      throw new MicroAgentException("Security plug-in error: " + e.toString());
    }
    catch (HsFrameworkException e)
    {
      throw new MicroAgentException("Security framework error: " + e.toString());
    }

    return blockingInvoke(msg);
  }

  /**
   * A blocking call to retrieve a list of MicroAgentIDs from Hawk.
   * An optional parameter 'expression' may be specified for filtering; it is sent to all
   * Hawk agents of the local Hawk Domain with the ping request.
   *
   * An optional parameter 'max_responses' may be specified to return as soon as that many
   * replies have arrived.
   */

  public MicroAgentID[] getMicroAgentIDs(String expression, int max_responses) throws MicroAgentException
  {

    // Back-off time sent to the agents with the ping
    // (approx. in seconds)
    //
    final int backoff = 5;

    // This controls how long to wait for MicroAgentID replies before returning
    // (approx. in seconds)
    //
    final int timeout = 30;

    // PING all local Hawk Agents and wait for responses
    //
    String subject = HawkSubjectNames.getGroupOpSubject(_hawkDomain);
    TibrvMsg msg    = new TibrvMsg();
    String field    = null;

    try
    {
      field          = "TYPE";
      msg.add(field, "ping");
      field = "ping";
      msg.add(field, expression);
      field = "bkoff";
      msg.add(field, backoff);
      msg.setSendSubject(subject);
    }
    catch (TibrvException e)
    {
      throw new MicroAgentException("Error adding field " + field + ", "  + e.toString());
    }

    Vector msg_buffer = new Vector(100);
    GroupOpHandler handler = new GroupOpHandler(this, msg_buffer);
    TibrvListener listener = null;

    try
    {
      String inbox = ((TibrvTransport)_transport).createInbox();
      listener = new TibrvListener(_q, handler, _transport, inbox, null);
      msg.setReplySubject(inbox);

      ((TibrvTransport)_transport).send(msg);
    }
    catch (TibrvException e)
    {
      if ( listener != null )
        listener.destroy();

      throw new MicroAgentException("Unable to send request: " + e.toString());
    }


    long timeoutMs = (backoff + timeout) * 1000;

    long t0 = System.currentTimeMillis();
    long t;

    // Blocking call to wait for bkoff + timeout seconds for the arrival of max_responses
    // of MicroAgentID replies (derived from Hawk Agents)
    //
    for (t = t0; t < t0 + timeoutMs; t = System.currentTimeMillis())
    {
      try {Thread.currentThread().sleep(1000);} catch (InterruptedException e) {}

      // If max_responses is 0 or negative, then wait for full timeout
      //
      if (max_responses > 0 && msg_buffer.size() >= max_responses)
        break;
    }

    listener.destroy();

    // Convert vector of replies into array of MicroAgentID's
    Vector mad = new Vector(msg_buffer.size());
    try
    {
      Object o = null;
      Object reply = null;
      TibrvMsgField fld = null;

      for (int i=0; i<msg_buffer.size(); i++)
      {
        o = null;

        msg = (TibrvMsg)msg_buffer.elementAt(i);
        fld = msg.getField("reply");
        if (fld == null)
          fld = msg.getField("_data_");

        if ((fld != null) && (fld.data instanceof byte[]))
          o = Serialization.deserialize((byte[])fld.data, true);

        if (o instanceof MicroAgentID[])
        {
          MicroAgentID[] ids = (MicroAgentID[])o;
          for ( int j = 0; j < ids.length; j++ )
            mad.addElement(ids[j]);
        }
      }
    }
    catch (Exception e)
    {
      throw new MicroAgentException("Error processing replies: " + e.toString());
    }

    MicroAgentID[] retval = new MicroAgentID[mad.size()];
    mad.copyInto(retval);

    return retval;
  }

  /**
   * A blocking call to retrieve a list of MicroAgentIDs from Hawk.
   * An optional parameter 'expression' may be specified for filtering; it is sent to all
   * Hawk agents of the local Hawk Domain with the ping request.
   * Waits for the full timeout before returning.
   */

  public MicroAgentID[] getMicroAgentIDs(String expression) throws MicroAgentException
  {
    return getMicroAgentIDs(expression, -1);
  }


  /**
   * Handle invoke requests which require blocking
   *
   */
  private MicroAgentData blockingInvoke(TibrvMsg msg)
          throws MicroAgentException
  {
    Object[] Blocker = new Object[1];
    ClientHandler ch = new ClientHandler(Blocker, _q);
    TibrvListener listener = null;
    Object o = null;

    synchronized (Blocker)
    {
      try
      {
        String inbox = ((TibrvTransport)_transport).createInbox();
        listener = new TibrvListener(_q, ch, _transport, inbox, null);
        msg.setReplySubject(inbox);

        ((TibrvTransport)_transport).send(msg);
        ch.startTimer();
      }
      catch (TibrvException e)
      {
        throw new MicroAgentException("Unable to send request: " + e);
      }

      try
      {
        Blocker.wait();
      }
      catch (InterruptedException e)
      {
        throw new MicroAgentException("wait() was interrupted: " + e);
      }
    }


    if (listener != null)
      listener.destroy();

    if (Blocker[0] instanceof TimedOutException)
      throw new MicroAgentException("Request timed out");

    if (Blocker[0] instanceof Exception)
      throw new MicroAgentException("Error processing reply: " + Blocker[0]);

    if ( Blocker[0] instanceof TibrvMsg)
    {
      TibrvMsg replymsg = (TibrvMsg)Blocker[0];
      TibrvMsgField fld = null;

      try
      {
        fld = replymsg.getField("reply");
        if (fld == null)
          fld = replymsg.getField("_data_");

        if ((fld != null) && (fld.data instanceof byte[]))
          o = Serialization.deserialize((byte[])fld.data, true);
      }
      catch (TibrvException e)
      {
        throw new MicroAgentException("Error unpacking results: " + e.toString());
      }
      catch (ClassNotFoundException e)
      {
        throw new MicroAgentException("Error deserializing results: " + e.toString());
      }
      catch (java.io.IOException e)
      {
        throw new MicroAgentException("Error deserializing results: " + e.toString());
      }

      // The following type checking is for invocation replies
      //
      if (o instanceof MicroAgentException)
        throw (MicroAgentException)o;
      else if (o instanceof MicroAgentData)
      {
        return (MicroAgentData)o;
      }
      else
        throw new MicroAgentException("Invalid reply:" + o);
    }

    throw new MicroAgentException("Invalid reply:" + Blocker[0]);
  }

  /**
   * Construct a new RemoteAccessClient object.
   *
   * @param in_transport Rendezvous transport for all Hawk requests
   * @param in_hawkDomain Hawk domain used to build the request subjects
   */
  public RemoteAccessClient(TibrvTransport in_transport, String in_hawkDomain)
    throws TibrvException
  {
    _transport = in_transport;
    _hawkDomain = in_hawkDomain;
    _subManager= new RacSubManager();

    // Create a Queue for our "dispatch thread" to work with
    _q = new TibrvQueue();
    _q.setName("RemoteAccessClient Queue");

    // Create a dispatch Thread to repeatedly dispatch to the above queue.
    //
    Runnable r =
        new Runnable()
        {
          public void run()
          {
            while(true)
            {
              try {_q.dispatch();}
              catch (InterruptedException e) {;}
              catch (TibrvException e) {
                System.err.println("RemoteAccessClient dispatch thread caught exception: " + e.toString());
                e.printStackTrace();
              }
              catch (Throwable e) {
                System.err.println("RemoteAccessClient dispatch thread caught exception: " + e.toString());
                e.printStackTrace();
              }

            }

          }
        };


    Thread thread = new Thread(r, "RemoteAccessClient dispatch thread");
    thread.setDaemon(true);
    thread.start();
  }

}
