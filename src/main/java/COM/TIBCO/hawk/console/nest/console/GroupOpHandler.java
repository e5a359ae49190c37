package COM.TIBCO.hawk.console.nest.console;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import java.util.Vector;

/*
* Collect replies from groupOps and pings
*/
class GroupOpHandler implements TibrvMsgCallback
{
  /**
   * Vector's methods are synchronized, so listener-thread appends and the waiting caller's reads
   * don't interleave.
   */
  Vector replies;

  private final RemoteAccessClient client;

  /*
  * Just add the reply to the replies Vector.
  */
  public void onMsg(TibrvListener l, TibrvMsg msg)
  {
    // Just append the message to the replies vector.  No need to parse
    // message at this point.  This will be done by the waiting caller.
    //
    replies.addElement(msg);
  }

  /**
   * Keeps the caller's Vector itself, so the caller sees each reply as it arrives.
   */
  GroupOpHandler(RemoteAccessClient c, Vector replies)
  {
    client = c;
    this.replies = replies;
  }
}
