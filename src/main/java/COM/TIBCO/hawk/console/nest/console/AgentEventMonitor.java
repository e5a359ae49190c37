/*
 * Turns Rendezvous traffic about monitored agents into calls on an AgentEventMonitorListener.
 * Every listener and the timer run on one private queue that a single dispatch thread drains, so
 * callbacks never overlap. Alive and expired notices from AgentAliveMonitor are republished on the
 * intra-process transport. The alive handler records the agent in _awaitingInitial and asks it for
 * its initial; the reply on _aiInbox clears the entry and is delivered. Callers construct the
 * monitor, call initialize once, and later call shutdown.
 */
package COM.TIBCO.hawk.console.nest.console;

import COM.TIBCO.hawk.console.nest.shared.AgentExpiredMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInitialMsg;
import COM.TIBCO.hawk.console.nest.shared.AgentInstanceID;
import COM.TIBCO.hawk.console.nest.shared.HawkSubjectNames;
import COM.TIBCO.hawk.console.nest.shared.MicroAgentEventMsg;
import COM.TIBCO.hawk.console.nest.shared.RuleBaseEventMsg;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;
import com.tibco.tibrv.TibrvTransport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Faciliates the monitoring of agent alive, initial, expired,
 * rulebase events, microagent events, and internal console errors.
 * Implements support for delivering these events via listener and
 * via RV by monitoring and delivering the events on a separate
 * RV inbox.
 */

public class AgentEventMonitor implements AgentAliveListener
{
/*-------------------------------------------------------------------------+
 | Test Main                                                               |
 +-------------------------------------------------------------------------*/

	/**
	 * Test harness.
	 */
	public static void main(String[] args) 
	{
		try {
			// Rendezvous must be opened before any transport is created.
			Tibrv.open();

			/* Handler of agent events */
			AgentEventMonitorListener aml =
				new AgentEventMonitorListener() 
				{
					public void onInternalConsoleWarning(String msg) {
						System.out.println("onInternalConsoleWarning: " +
							msg);
					}
					public void onInternalConsoleError(String msg) {
						System.out.println("onInternalConsoleError: " +
							msg);
					}
					public void onRuleBaseEvent(RuleBaseEventMsg msg) {
						System.out.println("onRuleBaseEvent: " + msg);
					}
					public void onMicroAgentEvent(MicroAgentEventMsg msg) {
						System.out.println("onMicroAgentEvent: " + msg);
					}
					public void onAgentExpiredEvent(AgentExpiredMsg msg) {
						System.out.println("onAgentExpiredEvent: " + msg);
					}
					public void onAgentInitialEvent(AgentInitialMsg msg) {
						System.out.println("onAgentInitialEvent: " + msg);
					}
				};

			/*
			 * Create the tibco rendezvous transport (see Tibco
			 * documentation)
			 */
			TibrvTransport tport = new 
				TibrvRvdTransport("7474", null, "tcp:7474");

			// initialize starts a non-daemon dispatch thread, so the process keeps running after
			// main returns.
			AgentEventMonitor aem = new AgentEventMonitor(tport,
				"default", aml);
			aem.initialize();
		} catch (Exception e) {
			e.printStackTrace(); System.exit(1);
		}
	}

/*-------------------------------------------------------------------------+
 | Constants.                                                              |
 +-------------------------------------------------------------------------*/

	public static final String AGENT_ALIVE_SUBJECT = AgentEventMonitor.
	class.getName() + ".agent_start";
	/**
	 * These subjects are only used on the intra-process transport, so the republished alive and
	 * expired messages reach only this process.
	 */
	public static final String AGENT_EXPIRED_SUBJECT = AgentEventMonitor.
	class.getName() + ".agent_stop";
	/**
	 * Passed to TibrvTimer as a double, which fires the stale-entry check every 5 seconds.
	 */
	public static final int CHECK_INTERVAL = 5; /* seconds */

/*-------------------------------------------------------------------------+
 | Classes & Interfaces.                                                   |
 +-------------------------------------------------------------------------*/

	/**
	 * Records an agent instance that is in the process of
	 * retrieving its AgentInitial and when the request was issued.
	 */
	private class AwaitingInitialEntry
	{
		/**
		 * Key of the entry in _awaitingInitial, kept alongside the timestamp.
		 */
		AgentInstanceID _aiid;
		/**
		 * Wall-clock milliseconds when the initial was requested; cleanAwaitingInitial compares it
		 * against a 60000 ms limit.
		 */
		long time;
		public AwaitingInitialEntry(AgentInstanceID aiid, long now) 
		{
			_aiid = aiid; time = now;
		}
	}

/*-------------------------------------------------------------------------+
 | Attributes.                                                             |
 +-------------------------------------------------------------------------*/

	private boolean _initialized = false;
	/**
	 * Set to -1 by the constructor as "no initial requested yet"; the timer skips cleanup while it
	 * holds -1.
	 */
	private long _lastRequestInitialTime;
	/**
	 * Maps each AgentInstanceID to its AwaitingInitialEntry. It gates delivery: initials and
	 * expirations are only passed on according to whether an entry is present.
	 */
	private Hashtable _awaitingInitial;
	/**
	 * Polled by the dispatch thread before every dispatch and after every caught exception, so
	 * setting it ends the loop.
	 */
	private boolean _shutdown;
	private TibrvTransport _transport;
	private String _hawkDomain;
	private AgentEventMonitorListener _aml;
	/**
	 * Built by the constructor from the Hawk domain; the 3 and 4 forms each get their own listener
	 * but the same handling.
	 */
	private String _maSubject3;
	private String _rbSubject3;
	private String _maSubject4;
	private String _rbSubject4;
	/**
	 * Created in initialize and set as the reply subject of initial requests, so replies arrive at
	 * _aiEventListener.
	 */
	private String _aiInbox;
	/**
	 * Reply subject of requestAlerts, so retransmitted alerts arrive at _raEventListener.
	 */
	private String _raInbox;
	/**
	 * Every listener and the timer are created on this queue, so their callbacks run one at a time
	 * on the dispatch thread.
	 */
	private TibrvQueue _q;

	private TibrvTimer _hbCheckTimer;

	private TibrvListener _maEventListener3;
	private TibrvListener _rbEventListener3;
	private TibrvListener _maEventListener4;
	private TibrvListener _rbEventListener4;
	private TibrvListener _aiEventListener;
	private TibrvListener _raEventListener;
	private TibrvListener _agentAliveListener;
	private TibrvListener _agentExpiredListener;
	/**
	 * Created last in initialize with this object as its listener, so alive and expired notices
	 * only start once every subscription exists.
	 */
	private AgentAliveMonitor _aam;

/*-------------------------------------------------------------------------+
 | Inner Utility Methods.                                                  |
 +-------------------------------------------------------------------------*/

	/**
	 * Removes awaiting initial entries that are older than one minute.
	 */
	private void cleanAwaitingInitial() 
	{
		Vector deletes = new Vector(_awaitingInitial.size());
		// Walks a clone so entries can be removed from the live table while enumerating.
		Hashtable cloned = (Hashtable)_awaitingInitial.clone();
		long now = System.currentTimeMillis();
		for (Enumeration e = cloned.keys(); e.hasMoreElements(); )
		{
			AgentInstanceID aiid = (AgentInstanceID)e.nextElement();
			AwaitingInitialEntry entry =
				(AwaitingInitialEntry)cloned.get(aiid);
			// Stale means strictly more than 60000 ms old: with time 1000 the entry survives at
			// now 61000 and is removed at 61001.
			if ((entry.time + 60 * 1000) < now) {
				// remove returns null if the initial reply already took the entry, so the warning
				// is raised at most once per entry.
				if (_awaitingInitial.remove(aiid) != null) {
					_aml.onInternalConsoleWarning("Initial never " +
						"received for " + aiid);
				}
			}
		}
	}

/*-------------------------------------------------------------------------+
 | Methods from AgentAliveListener.                                        |
 +-------------------------------------------------------------------------*/

	/*
	 * >--------------------------------------------------------------<
	 * |                     onAgentAliveError                        |
	 * >--------------------------------------------------------------<
	 */
	/**
	 * Delegates throwable instance to the AgentEventMonitorListener
	 */
	public void onAgentAliveError(Throwable e) {
		_aml.onInternalConsoleError(e.toString());
	}

	/*
	 * >--------------------------------------------------------------<
	 * |                     onAgentAliveError                        |
	 * >--------------------------------------------------------------<
	 */
	/**
	 * Delegates exception instance to the AgentEventMonitorListener
	 */
	public void onAgentAliveError(Exception e) {
		_aml.onInternalConsoleError(e.toString());
	}

	/*
	 * >--------------------------------------------------------------<
	 * |                  onAgentAliveWarning                         |
	 * >--------------------------------------------------------------<
	 */
	/**
	 * Delegates exception instance as a warning to the
	 * AgentEventMonitorListener
	 */
	public void onAgentAliveWarning(Exception e) {
		_aml.onInternalConsoleWarning(e.toString());
	}


	/*
	 * >--------------------------------------------------------------<
	 * |                    onAgentExpired                            |
	 * >--------------------------------------------------------------<
	 */
	/**
	 * Called when AgentAliveMonitor notifies us of an agent
	 * expired event.
	 */
	public void onAgentExpired(AgentExpiredMsg ae) {
		// Publishes the event on AGENT_EXPIRED_SUBJECT rather than delivering it directly, so
		// _agentExpiredListener handles it on the dispatch thread and can check _awaitingInitial
		// first.
		try {
			TibrvMsg msg = ae.toTibrvMsg();
			msg.setSendSubject(AGENT_EXPIRED_SUBJECT);
			Tibrv.processTransport().send(msg);
		} catch (Exception e) {
			e.printStackTrace();
			_aml.onInternalConsoleError("Generating onAgentExpired " +
				"event, " + e.toString());
		}
	}
	
	/*
	 * >--------------------------------------------------------------<
	 * |                     onAgentAlive                             |
	 * >--------------------------------------------------------------<
	 */
	/**
	 * Called when AgentAliveMonitor notifies us of an agent
	 * alive event.
	 */
	public void onAgentAlive(AgentInstanceID aiid) {
		// Republished on AGENT_ALIVE_SUBJECT so the initial request is issued from the dispatch
		// thread by _agentAliveListener.
		try {
			TibrvMsg msg = aiid.toTibrvMsg();
			msg.setSendSubject(AGENT_ALIVE_SUBJECT);
			Tibrv.processTransport().send(msg);
		} catch (Exception e) {
			_aml.onInternalConsoleError("Generating onAgentAlive " +
				"event, " + e.toString());
		}
	}

/*-------------------------------------------------------------------------+
 | Public Methods.                                                         |
 +-------------------------------------------------------------------------*/

	/*
	 * >--------------------------------------------------------------<
	 * |                    requestAlerts                             |
	 * >--------------------------------------------------------------<
	 */
	/**
	 * Requests the retransmission of the alert ids indicated
	 * in this agent instance.  Warnings are generated to inform the
	 * caller that the delivery failed if there was a failure during
	 * delivery.  The retransmitted alerts get delivered to the
	 * AgentEventMonitorListener callback.
	 */
	public synchronized void requestAlerts(AgentInstanceID aiid, 
			long[] alertids)
	{
		try {
			// Each id is added as a repeated "id" field. A null array still sends the request,
			// just with no ids.
			TibrvMsg msg = new TibrvMsg();
			if (alertids != null) {
				for (int i = 0; i < alertids.length; i++) {
					msg.add("id", alertids[i]);
				}
			}
			msg.setSendSubject(HawkSubjectNames.
							getRetransmitAlertsSubject(aiid.getAgentID()));
			// _raInbox is only assigned by initialize, so this must be called after it.
			msg.setReplySubject(_raInbox);
			_transport.send(msg);
		} catch (TibrvException e) {
			_aml.onInternalConsoleWarning("Unable to deliver requested " +
				"alerts: " + e);
		}
	}

	/**
	 * Shuts down the agent event monitor.
	 */
	public void shutdown()
	{
		// A second call returns at once. Calling before initialize fails, because the listeners
		// are still null.
		if (_shutdown)
			return;
		// Set before the queue is destroyed, so the dispatch thread sees it when dispatch throws
		// and exits quietly. _initialized stays true, so initialize cannot bring the monitor back.
		_shutdown = true;

		_maEventListener3.destroy();
		_rbEventListener3.destroy();
		_maEventListener4.destroy();
		_rbEventListener4.destroy();
		_aiEventListener.destroy();
		_raEventListener.destroy();
		_agentAliveListener.destroy();
		_agentExpiredListener.destroy();

		_hbCheckTimer.destroy();
		_q.destroy();
		_aam.shutdown();
	}

	/**
	 * Initializes the agent event monitor.
	 */
	public void initialize() throws TibrvException
	{
		// Makes repeated calls no-ops; the flag is only set once every listener, the timer and
		// _aam exist.
		if (_initialized)
			return;

		_shutdown = false;

		/* Create our event queue */
		_q = new TibrvQueue();

		/* Spawn our dispatch thread */
		Thread dispThread = new Thread(new Runnable() {
					// dispatch blocks until an event is queued and then runs its callback on this
					// thread.
					public void run() {
						while (!_shutdown) {
							try {
								_q.dispatch();
							} catch (InterruptedException e) {
								// After shutdown the interruption is expected, so the thread ends
								// without a warning.
								if (_shutdown)	
									return;
								_aml.onInternalConsoleWarning(
									"AgentEventMonitor " +
									"dispatch thread was interrupted");
								e.printStackTrace();
							} catch (TibrvException e) {
								if (_shutdown)	
									return;
								e.printStackTrace();
								_aml.onInternalConsoleError(
									"AgentEventMonitor dispatch " +
									"thread caught exception: " +
									e.toString());
							} catch (Throwable e) {
								// Catching everything keeps one failing listener callback from
								// killing the thread that serves all the others.
								_aml.onInternalConsoleError(
									"AgentEventMonitor dispatch " +
									"thread caught exception: " +
									e.toString());
								e.printStackTrace();
							}
						}
			}
		}, "AgentEventMonitor dispatch thread");

		// Started before any listener exists; it simply waits on the empty queue.
		dispThread.start();

		/* Create AgentInitial listener */
		_aiInbox = _transport.createInbox();
		_aiEventListener = new TibrvListener(_q, 
			new TibrvMsgCallback() {
				public void onMsg(TibrvListener lnr, TibrvMsg msg) {
					AgentInitialMsg ai = null;
					try {
						ai = AgentInitialMsg.fromTibrvMsg(msg);
					} catch (Exception e) {
						_aml.onInternalConsoleError(
							"Agent initial event listener caught " +
							"exception: " + e.toString());
						return;
					}
					// Replies are matched to requests by the instance id carried in the agent's
					// static info.
					AgentInstanceID aiid = ai.getAgentStaticInfo().
						getAgentInstanceID();
					// Only an agent still awaiting its initial is reported. Unrequested replies,
					// and replies after the entry was purged or removed by an expiration, are
					// dropped.
					Object result = _awaitingInitial.remove(aiid);
					if (result != null)
						_aml.onAgentInitialEvent(ai);
				}
			},
			_transport, _aiInbox, null);

		/* Create Retransmit Alert listener */
		_raInbox = _transport.createInbox();
		_raEventListener = new TibrvListener(_q,
			new TibrvMsgCallback() {
				public void onMsg(TibrvListener lnr, TibrvMsg msg) {
					RuleBaseEventMsg rb = null;
					try {
						rb = RuleBaseEventMsg.fromTibrvMsg(msg);
					} catch (Exception e) {
						_aml.onInternalConsoleError("Retransmitted alert " +
							"event listener caught exception: " + 
							e.toString());
						return;
					}
					// Retransmitted alerts are delivered through onRuleBaseEvent, the same path as
					// live rulebase events.
					_aml.onRuleBaseEvent(rb);
				}
			},
			_transport, _raInbox, null);

		/* Create rulebase subscription */
		_rbEventListener3 = new TibrvListener(_q,
			new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, 
						TibrvMsg msg) {
					RuleBaseEventMsg rbem = null;
					try {
						rbem = RuleBaseEventMsg.fromTibrvMsg(msg);
					} catch (Exception e) {
						_aml.onInternalConsoleError("Rulebase event " +
							"listener caught exception: " +
							e.toString());
						return;
					}
					_aml.onRuleBaseEvent(rbem);
				}
			},
			_transport, _rbSubject3, null);

		/* Create rulebase subscription */
		_rbEventListener4 = new TibrvListener(_q,
			new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, 
						TibrvMsg msg) {
					RuleBaseEventMsg rbem = null;
					try {
						rbem = RuleBaseEventMsg.fromTibrvMsg(msg);
					} catch (Exception e) {
						_aml.onInternalConsoleError("Rulebase event " +
							"listener caught exception: " +
							e.toString());
						return;
					}
					_aml.onRuleBaseEvent(rbem);
				}
			},
			_transport, _rbSubject4, null);

		/* Create microagent subscription */
		_maEventListener3 = new TibrvListener(_q,
			new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, 
						TibrvMsg msg) {
					MicroAgentEventMsg mem = null;
					try {
						mem = MicroAgentEventMsg.fromTibrvMsg(msg);
					} catch (Exception e) {
						_aml.onInternalConsoleError("Microagent event " +
							"listener caught exception: " + 
							e.toString());
						return;
					}
					_aml.onMicroAgentEvent(mem);
				}
			},
			_transport, _maSubject3, null);

		// Same handling as _maEventListener3 for the 4-form subject.
		_maEventListener4 = new TibrvListener(_q,
			new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, 
						TibrvMsg msg) {
					MicroAgentEventMsg mem = null;
					try {
						mem = MicroAgentEventMsg.fromTibrvMsg(msg);
					} catch (Exception e) {
						_aml.onInternalConsoleError("Microagent event " +
							"listener caught exception: " + 
							e.toString());
						return;
					}
					_aml.onMicroAgentEvent(mem);
				}
			},
			_transport, _maSubject4, null);

		/* Create agent expired subscription */
		_agentExpiredListener = new TibrvListener(_q,
			new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, 
						TibrvMsg msg) {
					AgentExpiredMsg aem = null;
					try {
						aem = AgentExpiredMsg.fromTibrvMsg(msg);
					} catch (Exception e) {
						_aml.onInternalConsoleError("Agent expired event " +
							"listener caught exception: " + 
							e.toString());
						return;
					}
					/* Don't deliver expired msg if waiting on init */
					Object o = _awaitingInitial.remove(
						aem.getAgentInstanceID());
					// If the agent expires while its initial is outstanding, the entry is removed
					// and nothing is delivered. Because the entry is gone, a late initial reply is
					// dropped too, so the listener hears about neither.
					if (o == null) {
						_aml.onAgentExpiredEvent(aem);
					}
				}
			},
			Tibrv.processTransport(), AGENT_EXPIRED_SUBJECT, null);


		/* Create agent alive subscription */
		_agentAliveListener = new TibrvListener(_q,
			new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, 
						TibrvMsg msg) {
					/* Request initial */
					AgentInstanceID aiid = null;
					try {
						// The message body is the AgentInstanceID that onAgentAlive serialised
						// with toTibrvMsg.
						aiid = AgentInstanceID.fromTibrvMsg(msg);
					} catch (Exception e) {
						_aml.onInternalConsoleError("Agent alive event " +
							"listener caught exception: " + e.toString());
						return;
					}

					long now = System.currentTimeMillis();
					// A duplicate alive for the same instance replaces the entry and restarts its
					// 60-second clock.
					_awaitingInitial.put(aiid, new AwaitingInitialEntry(aiid, 
							now));

					try {
						// The request body uses the toTibrvMsgOld encoding, unlike the toTibrvMsg
						// form republished by onAgentAlive.
						TibrvMsg replyMsg = aiid.toTibrvMsgOld();
						replyMsg.setSendSubject(HawkSubjectNames.
								getAgentInitialSubject(aiid.getAgentID()));
						// Points the agent's reply at _aiInbox, where _aiEventListener matches it
						// against _awaitingInitial.
						replyMsg.setReplySubject(_aiInbox);
						_transport.send(replyMsg);
						// Updated only when the send succeeds. It postpones the timer's cleanup
						// until a full minute passes with no new request.
						_lastRequestInitialTime = now;
					} catch (Exception e) {
						_aml.onInternalConsoleWarning("Unable to request " +
							"initial: " + e);
						// A failed send leaves no entry behind, so no later staleness warning is
						// raised for this agent.
						_awaitingInitial.remove(aiid);
					}
				}
			},
			Tibrv.processTransport(), AGENT_ALIVE_SUBJECT, null);

		/* Create hb check timer */
		_hbCheckTimer = new TibrvTimer(_q, new TibrvTimerCallback() {
			// Cleanup needs a minute with no initial request sent and a non-empty table. Example:
			// the last request at t=0 is first cleaned by the tick at t=65000 (ticks every 5000
			// ms), which then resets the marker to 65000.
			public void onTimer(TibrvTimer timer) {
				/*
				 * If it has been longer than 1 minute and if
				 * there are any entries
				 */
				if ((_lastRequestInitialTime != -1) &&
					((_lastRequestInitialTime + (60 * 1000)) <
					System.currentTimeMillis()) && 
					(_awaitingInitial.size() != 0))
				{
					// Runs on the dispatch thread, so it cannot overlap with the initial, alive or
					// expired handlers.
					cleanAwaitingInitial();
					// Resetting the marker spaces later cleanups at least a minute apart while
					// nothing new is requested.
					_lastRequestInitialTime = System.currentTimeMillis();
				}
			}
		}, (double)CHECK_INTERVAL, null);

		/* Create agent alive monitor */
		_aam = new AgentAliveMonitor(_transport, _hawkDomain, 
			this);

		// Set last, so an exception from any Rendezvous call above leaves the monitor
		// uninitialized and initialize may be called again.
		_initialized = true;
	}

	/*
	 * >--------------------------------------------------------------<
	 * |                 AgentEventMonitor Constructor                |
	 * >--------------------------------------------------------------<
	 */
	/**
	 * Constructs an agent event monitor.
	 */
	public AgentEventMonitor(TibrvTransport transport, 
			String hawkDomain, 
			AgentEventMonitorListener aml) 
	{
		// Hashtable is synchronized, and it is only touched from the dispatch thread's callbacks.
		_awaitingInitial = new Hashtable(50);
		// -1 keeps the timer from cleaning before the first initial request is sent.
		_lastRequestInitialTime = -1;
		_shutdown = false;
		_hawkDomain = hawkDomain;
		_transport = transport;
		_aml = aml;
		// All four event subjects depend only on the domain, so they are fixed for the monitor's
		// lifetime.
		_maSubject3 = HawkSubjectNames.getMAEventSubject3(_hawkDomain);
		_maSubject4 = HawkSubjectNames.getMAEventSubject4(_hawkDomain);
		_rbSubject3 = HawkSubjectNames.getRBEventSubject3(_hawkDomain);
		_rbSubject4 = HawkSubjectNames.getRBEventSubject4(_hawkDomain);
	}	

}
