package COM.TIBCO.hawk.console.nest.console;

import COM.TIBCO.hawk.console.nest.shared.TimedOutException;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;

/*
* Waits for the reply to a blocking request: puts the reply message, or a
* TimedOutException when none came within RemoteAccessClient.TIMEOUT, in
* blocker[0] and wakes the waiting caller. The agent's busy heartbeats (a
* single unnamed "refresh" field) restart the timeout.
*/
class ClientHandler implements TibrvMsgCallback, TibrvTimerCallback
{
  private Object[] blocker;
  private TibrvQueue queue;
  private TibrvTimer timer;

  private void done(Object result)
  {
    if (timer != null)
      timer.destroy();
    synchronized (blocker)
    {
      // Only the first result counts; a reply or timeout after it is dropped.
      if (blocker[0] == null)
      {
        blocker[0] = result;
        blocker.notify();
      }
    }
  }

  public void onMsg(TibrvListener l, TibrvMsg msg)
  {
    try
    {
      // A busy heartbeat is exactly one unnamed field holding "refresh". It restarts the full
      // timeout instead of completing the wait.
      if (msg.getNumFields() == 1 && msg.getFieldByIndex(0).name == null &&
          "refresh".equals(msg.getFieldByIndex(0).data))
      {
        timer.resetInterval(timer.getInterval());
        return;
      }
    }
    catch (TibrvException e)
    {
      done(e);
      return;
    }
    done(msg);
  }

  public void onTimer(TibrvTimer t)
  {
    done(new TimedOutException("No reply within " + RemoteAccessClient.TIMEOUT + " ms"));
  }

  void startTimer() throws TibrvException
  {
    // TIMEOUT is in milliseconds and the timer takes seconds, so 10000 becomes 10.0.
    timer = new TibrvTimer(queue, this, RemoteAccessClient.TIMEOUT / 1000.0, null);
  }

  ClientHandler(Object[] blocker, TibrvQueue q)
  {
    this.blocker = blocker;
    queue = q;
  }
}
