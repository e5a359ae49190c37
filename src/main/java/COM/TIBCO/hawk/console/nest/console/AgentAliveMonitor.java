/*
 * Tracks which agent instances of a domain are alive from their heartbeats. A listener on the
 * domain's wildcard heartbeat subject and a timer firing every CHECK_INTERVAL seconds share one
 * private queue, drained by a daemon thread. onMsg and onTimer therefore run one at a time on that
 * thread and share _lastHeard, the time each instance was last heard. shutdown ends the thread and
 * destroys listener, timer and queue.
 */
package COM.TIBCO.hawk.console.nest.console;

import COM.TIBCO.hawk.console.nest.shared.AgentExpiredMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInstanceID;
import COM.TIBCO.hawk.console.nest.shared.HawkSubjectNames;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;
import com.tibco.tibrv.TibrvTransport;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Listens to the heartbeats of the agents of a Hawk domain: an agent
 * instance heard the first time is alive; one not heard for
 * EXPIRE_INTERVALS of its heartbeat intervals has expired.
 */
public class AgentAliveMonitor implements TibrvMsgCallback, TibrvTimerCallback
{
	public static final int EXPIRE_INTERVALS = 3;
	public static final double CHECK_INTERVAL = 1.0; /* seconds */

	private AgentAliveListener _aal;
	private Hashtable _lastHeard = new Hashtable();
	private TibrvQueue _q;
	private TibrvListener _hbListener;
	private TibrvTimer _checkTimer;
	private volatile boolean _shutdown;

	public void onMsg(TibrvListener listener, TibrvMsg msg) {
		try {
			AgentInstanceID aiid = AgentInstanceID.fromTibrvMsg(msg);
			// put returns null only for an instance not in the table, so onAgentAlive fires on the
			// first heartbeat and again after an expiry removed it. Later heartbeats just move the
			// time forward.
			if (_lastHeard.put(aiid, new Long(System.currentTimeMillis())) == null)
				_aal.onAgentAlive(aiid);
		} catch (Exception e) {
			_aal.onAgentAliveError(e);
		}
	}

	public void onTimer(TibrvTimer timer) {
		long now = System.currentTimeMillis();
		// Iterates a clone so entries can be removed from the live table inside the loop.
		for (Enumeration e = ((Hashtable)_lastHeard.clone()).keys(); e.hasMoreElements(); ) {
			AgentInstanceID aiid = (AgentInstanceID)e.nextElement();
			long last = ((Long)_lastHeard.get(aiid)).longValue();
			// Example: with a 30 second heartbeat interval, an instance expires once 3 * 30 * 1000
			// = 90000 ms pass without a heartbeat, noticed at the next one-second check.
			if (last + EXPIRE_INTERVALS * aiid.getHBInterval() * 1000L < now) {
				_lastHeard.remove(aiid);
				_aal.onAgentExpired(new AgentExpiredMsg(aiid, false));
			}
		}
	}

	public void shutdown() {
		// The flag is set first, so errors that dispatch raises while the queue is destroyed are
		// not reported to the listener, and the loop ends.
		_shutdown = true;
		_hbListener.destroy();
		_checkTimer.destroy();
		_q.destroy();
	}

	public AgentAliveMonitor(TibrvTransport transport, String hawkDomain,
			AgentAliveListener aal) throws TibrvException
	{
		_aal = aal;
		_q = new TibrvQueue();
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!_shutdown) {
					try {
						_q.dispatch();
					} catch (Throwable e) {
						if (!_shutdown)
							_aal.onAgentAliveError(e);
					}
				}
			}
		}, "AgentAliveMonitor dispatch thread");
		t.setDaemon(true);
		t.start();
		_hbListener = new TibrvListener(_q, this, transport,
			HawkSubjectNames.getHeartbeatSubject(hawkDomain), null);
		_checkTimer = new TibrvTimer(_q, this, CHECK_INTERVAL, null);
	}
}
