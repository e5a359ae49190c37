/*
 * Serves remote requests for an agent's microagents over Rendezvous. Two listeners, one on the
 * agent's own remote-access subject and one on the domain-wide group-op subject, feed a single
 * queue. A daemon thread drains that queue and hands each message to receivedRequest, which starts
 * a thread per request to run processRequest. processRequest switches on the TYPE field. When
 * security is on it unwraps the encrypted payload, checks permission for each method, and calls
 * the MicroAgentServer. It serializes the result or the error into a "reply" field and sends it to
 * the request's reply subject. A shared RasSubManager tracks subscriptions by generated id.
 */
package COM.TIBCO.hawk.console.nest.agent;

import COM.TIBCO.hawk.console.nest.shared.HawkSubjectNames;
import COM.TIBCO.hawk.console.nest.shared.TimedOutException;
import COM.TIBCO.hawk.console.security.HsException;
import COM.TIBCO.hawk.console.security.HsFramework;
import COM.TIBCO.hawk.console.security.HsFrameworkException;
import COM.TIBCO.hawk.console.security.HsGroupOperation;
import COM.TIBCO.hawk.console.security.HsNode;
import COM.TIBCO.hawk.console.security.HsNodeOperation;
import COM.TIBCO.hawk.console.security.HsOperation;
import COM.TIBCO.hawk.console.security.HsPackedOperation;
import COM.TIBCO.hawk.console.security.HsUnpackedOperation;
import COM.TIBCO.hawk.talon.Agent;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.MicroAgentServer;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.util.HawkRvMsg;
import COM.TIBCO.hawk.util.log.Log;
import COM.TIBCO.hawk.util.serialize.Serialization;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;
import com.tibco.tibrv.TibrvTransport;

import java.io.IOException;
import java.util.Vector;

public class RemoteAccessServer {

	/**
	 * Shared by all request threads; maps subscription ids to handlers so a repeated subscribe
	 * refreshes instead of registering twice.
	 */
	private RasSubManager			_subManager;

	private Thread					_t;

	private Agent					_agent;

	private MicroAgentServer	_access;

	/**
	 * Used both to listen for requests and to send replies and invoke heartbeats.
	 */
	private TibrvTransport	_transport;

	private TibrvListener		_groupOpListener;

	private TibrvListener		_remoteAccessListener;

	/**
	 * Carries both listeners and each invoke's heartbeat timer; drained only by the daemon
	 * dispatch thread started in the constructor.
	 */
	private TibrvQueue			_mq;

	/**
	 * When true, groupOpRequested logs its entry.
	 */
	public static boolean		DEBUG	= false;

	/**
	 * Wraps the subscription id as the data of a placeholder "self" microagent on a blank Agent,
	 * so the requester receives the id as the reply.
	 */
	private MicroAgentData buildSubReturn(String id) {
		return new MicroAgentData(new MicroAgentID("self", "self",
				"0", 1, false, new Agent(null, null, null, 0)), id);
	}

	/**
	 * Extract a serializable object from the specified field in the specified
	 * message, deserializing along the way.
	 */
	private Object getSerializedObject(TibrvMsg msg, String field, boolean safe)
			throws MicroAgentException {
		Object obj = null;
		TibrvMsgField msgField;
		try {
			msgField = msg.getField(field);
		} catch (TibrvException e) {
			throw new MicroAgentException("Unable to extract field: " + field
					+ ", " + e);
		}

		/* Field and conversion checks */
		if (msgField == null)
			throw new MicroAgentException("Missing field: " + field);
		// Only a byte-array field can hold a serialized object; any other field type is rejected
		// before any cast.
		if (!(msgField.data instanceof byte[]))
			throw new MicroAgentException("Invalid field value for field: "
					+ field);

		try {
			// Every caller in this class passes safe as true; the bytes may deserialize to null,
			// which each caller checks.
			obj = Serialization.deserialize((byte[]) msgField.data, safe);
		} catch (ClassNotFoundException e) {
			throw new MicroAgentException("Deserializing field: " + field + ", "
					+ e);
		} catch (IOException e) {
			throw new MicroAgentException("Deserializing field: " + field + ", "
					+ e);
		}
		return obj;
	}

	/**
	 * Pairs the inner request message with its decrypted security envelope; hs is null when
	 * security is off, which later makes every permission check be skipped.
	 */
	class SecuredRequest {
		public HsUnpackedOperation	hs;

		public TibrvMsg				request;
	}

	private SecuredRequest getSecuredRequest(TibrvMsg msg, String innerMsgName)
			throws MicroAgentException, TibrvException {
		// With security off the inner message is read straight from the named field of the outer
		// message.
		if (!HsFramework.isSecure()) {
			SecuredRequest secured = new SecuredRequest();
			secured.hs = null;
			secured.request = (TibrvMsg) msg.get(innerMsgName);
			return secured;
		}

		// In secure mode innerMsgName is not used: the inner request comes from the encrypted
		// SECURE bytes instead.
		TibrvMsgField msgField = msg.getField("SECURE");
		if (msgField == null) {
			throw new MicroAgentException(
					"Unsecured request made of secure agent");
		}
		if (!(msgField.data instanceof byte[])) {
			throw new MicroAgentException(
					"Invalid secure request made of secure agent");
		}

		// The packed bytes are decrypted, and the operation contents deserialize to a HawkRvMsg
		// wrapping the inner request; every failure, including a bad cast, becomes a
		// MicroAgentException so the caller can reply with an error.
		try {
			HsPackedOperation pack = new HsPackedOperation((byte[]) msgField.data);

			if (pack.contents != null) {
				HsUnpackedOperation unpack = HsFramework.decrypt(pack);
				if (unpack == null) {
					throw new MicroAgentException(
							"Unsecured request made of secure agent, HsUnpackedOperation was null.");
				} else {
					HawkRvMsg hMsg = (HawkRvMsg) Serialization.deserialize(
							unpack.operation().contents, false);

					SecuredRequest secured = new SecuredRequest();
					secured.hs = unpack;
					secured.request = hMsg.getTibrvMsg();
					return secured;
				}
			} else {
				throw new MicroAgentException(
						"Unsecured request made of secure agent, HsUnpackedOperation.contents was null.");
			}
		} catch (HsException he) {
			throw new MicroAgentException("Security plug-in unpack error: " + he);
		} catch (HsFrameworkException hfe) {
			throw new MicroAgentException(
					"Security framework unpack error: " + hfe);
		} catch (IOException ioe) {
			throw new MicroAgentException(
					"Serialization Error processing secure request: " + ioe);
		} catch (ClassNotFoundException cnfe) {
			throw new MicroAgentException(
					"Serialization Error processing secure request: " + cnfe);
		} catch (TibrvException te) {
			throw new MicroAgentException(
					"Rendezvous Error processing secure request: " + te);
		} catch (ClassCastException cce) {
			throw new MicroAgentException(
					"Processing secure request: " + cce);
		}
	}

	/**
	 * Authorizes one method call for the identity in hs. It finds the method's descriptor on the
	 * target microagent, maps its impact to a severity, builds a node or group operation for the
	 * target agent and asks the framework. Any lookup failure, framework error or denial throws,
	 * so callers go on only when access is granted.
	 */
	private void permission(MicroAgentID mid, String operation, boolean group,
			HsUnpackedOperation hs) throws MicroAgentException {
		MicroAgentDescriptor mad = _access.describe(mid);
		if (mad == null)
			throw new MicroAgentException(
					"Unable to locate microagent descriptor, can not permission");

		MethodDescriptor[] mds = mad.getMethodDescriptors();
		MethodDescriptor md = null;
		// If several descriptors share the name, the last one found is used.
		for (int ii = 0; ii < mds.length; ii++)
			if (mds[ii].getName().equals(operation))
				md = mds[ii];
		if (md == null)
			throw new MicroAgentException(
					"Unable to locate method descriptor, can not permission");

		/* Map the method impact onto the security operation severity */
		int severity = -1;
		// Impact 0, 1 and 2 map to severity 1, 2 and 3; for example impact 2 gives severity 3. Any
		// other impact leaves severity at -1.
		switch (md.getImpact()) {
			case 0:
				severity = 1;
				break;
			case 1:
				severity = 2;
				break;
			case 2:
				severity = 3;
				break;
		}

		HsOperation op;
		try {
			// The node takes the target agent's name and DNS but this agent's domain.
			HsNode nd = new HsNode(mid.getAgent().getName(), mid.getAgent()
					.getDns(), _agent.getHawkDomain());
			// A group operation wraps the single node in a one-element array.
			if (group) {
				op = new HsGroupOperation(new HsNode[] { nd }, mid.getName(),
						operation, severity, hs.operation().contents);
			} else {
				op = new HsNodeOperation(nd, mid.getName(), operation, severity,
						hs.operation().contents);
			}
		} catch (HsFrameworkException hfe) {
			throw new MicroAgentException(
					"Internal security framework error: " + hfe.toString());
		}

		boolean answer;
		try {
			answer = HsFramework.authorize(hs.id(), op);
		} catch (HsException he) {
			throw new MicroAgentException(
					"Security plug-in authorization error: " + he.toString());
		} catch (HsFrameworkException hfe) {
			throw new MicroAgentException(
					"Security framework authorization error: " + hfe.toString());
		}

		if (!answer) {
			throw new MicroAgentException("Permission denied: method "
					+ operation + " on microagent " + mid.getName());
		}
	}

	/**
	 * Do any cleanup/refresh associated with a refresh request
	 */
	private void refreshRequested(TibrvMsg msg) {

		// A missing subject is ignored; no reply is ever sent for refresh because processRequest
		// leaves its result null.
		try {
			/* Extract subject from the message */
			String subject = (String) msg.get("subject");

			if (subject == null)
				return;

			_subManager.refresh(subject);
		} catch (TibrvException e) {
			Log.error("processing refreshRequest: " + e);
		}
	}

	/**
	 * Issue an update on the agent in response to a commit request
	 */
	private MicroAgentData commitRequested(TibrvMsg msg) {

		try {
			/* Extract subject from the message */
			String subject = (String) msg.get("subject");

			if (subject != null)
				_subManager.reIssueStatus(subject);

			// The id reply is built even when subject is null, so the requester still gets an
			// answer.
			return buildSubReturn(subject);
		} catch (TibrvException e) {
			Log.error("processing commitRequest: " + e);
			return null;
		}
	}

	/**
	 * Extract ids of available microagents in response to a ping request
	 */
	private MicroAgentID[] pingRequested(TibrvMsg msg) {

		try {
			/* Extract key from the message */
			String key = (String) msg.get("ping");
			// bkoff is in seconds; if it is missing, unboxing throws, and the broad catch logs it
			// and returns null, so no reply goes out.
			int bkoff = ((Integer) msg.get("bkoff")).intValue();

			/* Get ids of matching micro agents */
			MicroAgentID[] mids = _access.getMicroAgentIDs(key);
			// An agent with no matching microagents stays silent, since a null result suppresses
			// the reply.
			if (mids.length == 0)
				return null;

			// A random delay in [0, bkoff) seconds spreads replies from many agents; for example
			// bkoff 3 and a random value of 0.5 give 1500 ms. Interruption just ends the sleep
			// early.
			long sleepTime = (long) (Math.random() * bkoff * 1000);
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
			}

			return mids;
		} catch (Exception e) {
			Log.error("processing pingRequest: " + e);
			return null;
		}
	}

	/**
	 * Handles one group operation broadcast to many agents. The parallel arrays tst, nd and ins
	 * give each target's start time, name and instance id. This agent keeps only the indices where
	 * both its start time and its name match, and returns null if there are none. For each kept
	 * index it builds a MicroAgentID and either invokes with group permission or, when me is
	 * non-null, records that error.
	 */
	private MicroAgentData[] groupOpRequested(TibrvMsg msg, HsUnpackedOperation hs,
			MicroAgentException me) throws MicroAgentException {

		if (DEBUG) {
			Log.debug("In groupOpRequested()");
		}

		Vector matches = new Vector();
		long myStartTime = _agent.getStartTime();
		// Names are compared as agent name and DNS joined by a colon, the same form expected in
		// nd.
		String myHawkName = _agent.getName() + ":" + _agent.getDns();

		Object o;
		String field = null;

		/**
		 * Match target fields against myStartTime extract starttime list
		 */
		long[] uniqueST = null;
		Vector indices1 = new Vector();
		o = getSerializedObject(msg, "tst", true);
		if (o == null)
			throw new MicroAgentException("Error extracting target list tst");

		uniqueST = (long[]) o;

		/* Match starttime */
		for (int ii = 0; ii < uniqueST.length; ii++) {
			if (uniqueST[ii] == myStartTime)
				indices1.addElement(new Integer(ii)); // Match
		}
		if (indices1.size() == 0)
			return null; // No match

		/* Extract hawk name list */
		String[] uniqueHN = null;
		Vector indices2 = new Vector();
		o = getSerializedObject(msg, "nd", true);
		if (o == null)
			throw new MicroAgentException("Error extracting target list nd");

		uniqueHN = (String[]) o;

		// The arrays are parallel, so index 4 of tst must describe the same target as index 4 of
		// nd; unequal lengths are rejected.
		if (uniqueHN.length != uniqueST.length)
			throw new MicroAgentException(""
					+ "Error extracting target list. " + "tst.length="
					+ uniqueST.length + " nd.length=" + uniqueHN.length);

		/* Match hawk name */
		for (int ii = 0; ii < indices1.size(); ii++) {
			if (myHawkName.equals(uniqueHN[((Integer) indices1.elementAt(ii))
					.intValue()]))
				indices2.addElement(indices1.elementAt(ii)); // Match
		}
		if (indices2.size() == 0)
			return null; // No match

		/* Extract instance ids */
		String[] uniqueINS = null;
		o = getSerializedObject(msg, "ins", true);
		if (o == null)
			throw new MicroAgentException("Error extracting target list ins");

		uniqueINS = (String[]) o;

		if (uniqueINS.length != uniqueST.length)
			throw new MicroAgentException("Error extracting target list. "
					+ "tst.length=" + uniqueST.length + " ins.length="
					+ uniqueINS.length);

		/* Extract the remaining request parameters */

		long checksum;
		int delay;
		boolean serv;
		String name;
		String displayName;

		// field records which name is being read so the error can name it; a missing field gives
		// null, and unboxing it throws NullPointerException rather than TibrvException.
		try {
			field = "bkoff";
			delay = ((Integer) msg.get(field)).intValue();
			field = "ma";
			name = (String) msg.get(field);
			field = "dn";
			displayName = (String) msg.get(field);
			field = "ch";
			checksum = ((Long) msg.get(field)).longValue();
			field = "serv";
			serv = ((Boolean) msg.get(field)).booleanValue();
		} catch (TibrvException e) {
			throw new MicroAgentException("Error extracting field: " + field);
		}

		/* Extract method invocation from the message */
		MethodInvocation methodInvocation = null;
		o = getSerializedObject(msg, "mi", true);
		if (o == null) {
			throw new MicroAgentException("Received null method invocation");
		}
		methodInvocation = (MethodInvocation) o;

		/* Construct/invoke micro agents */
		MicroAgentData[] data = new MicroAgentData[indices2.size()];
		// Each matching index yields one result; the name, display name, checksum and service flag
		// from the message apply to all, and only the instance id differs.
		for (int ii = 0; ii < indices2.size(); ii++) {
			MicroAgentID mid = new MicroAgentID(name, displayName, uniqueINS[((Integer) indices2
					.elementAt(ii)).intValue()], checksum, serv, _agent);

			/* Invoke method on micro agent */
			try {
				// A non-null me means processRequest is rebuilding the reply after a failure, so
				// each target gets that error and no invocation is made.
				if (me == null) {
					data[ii] = invokeRequested(mid, methodInvocation, hs, true);
				} else {
					data[ii] = new MicroAgentData(mid, me);
				}
			} catch (MicroAgentException mae) {
				data[ii] = new MicroAgentData(mid, mae);
			} catch (Exception e) {
				data[ii] = new MicroAgentData(mid,
						new MicroAgentException("Error handling request: "
								+ e.toString()));
			}
		}

		/* Back off for a while */
		long sleepTime = (long) (Math.random() * delay * 1000);
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
		}

		return data;
	}

	/**
	 * Register a new subscription, or refresh it if it is already registered
	 */
	private MicroAgentData subscribeRequested(TibrvMsg msg,
			HsUnpackedOperation hs) throws TimedOutException,
			MicroAgentException {

		/* Extract microagent id from the message */
		MicroAgentID mid = null;
		Object o = getSerializedObject(msg, "mid", true);
		if (o == null)
			throw new MicroAgentException("Received null microagent id");
		mid = (MicroAgentID) o;

		/* Extract subscription from the message */
		MethodSubscription methodSubscription = null;
		o = getSerializedObject(msg, "msub", true);
		if (o == null)
			throw new MicroAgentException("Received null method subscription");
		methodSubscription = (MethodSubscription) o;

		// Permission is checked against the subscription's method name, viewing the subscription
		// as a MethodInvocation, as a node rather than a group operation.
		if (hs != null) {
			permission(mid, ((MethodInvocation) methodSubscription)
					.getMethodName(), false, hs);
		}

		/* Generate id of subscription */
		String id = RasSubManager.generateId(mid, methodSubscription,
				HawkSubjectNames.getSubPrefix(_agent.getHawkDomain(), _agent));

		/* Check if subscription is already registered */
		if (_subManager.exists(id)) {
			/* Refresh subscription */
			_subManager.refresh(id);
			// A repeated subscribe with the same generated id only refreshes the existing
			// subscription and returns the same id.
			return buildSubReturn(id);
		}

		/* Register a new subscription */
		try {
			// The handler is built before subscribing so the server can deliver data through it;
			// register then stores the subscription and handler under the id.
			RasSubHandler handler = new RasSubHandler(_transport, id,
					_subManager);
			Subscription sub = _access.subscribe(mid, methodSubscription,
					handler, null);
			_subManager.register(sub, handler, id);
		} catch (TibrvException e) {
			// On a Rendezvous failure the generated id is released before the error is reported.
			RasSubManager.releaseId(id);
			throw new MicroAgentException("Error registering subscription: "
					+ e.toString());
		}
		return buildSubReturn(id);
	}

	/**
	 * Invoke the method specified in the method invocation object on the micro
	 * agent specified by the micro agent id object
	 */
	private MicroAgentData invokeRequested(MicroAgentID mid,
			MethodInvocation methodInvocation, HsUnpackedOperation hs, boolean group)
			throws MicroAgentException {

		// A null hs means security is off, so the call proceeds without an authorization check.
		if (hs != null) {
			permission(mid, methodInvocation.getMethodName(), group, hs);
		}

		/* Invoke method on micro agent */
		return _access.invoke(mid, methodInvocation);
	}

	/**
	 * Single-target invoke: reads the microagent id from mid and the invocation from mi, and
	 * checks node rather than group permission.
	 */
	private MicroAgentData invokeRequested(TibrvMsg msg, HsUnpackedOperation hs)
			throws MicroAgentException {

		/* Extract microagent id from the message */
		MicroAgentID mid = null;
		Object o = getSerializedObject(msg, "mid", true);
		if (o == null) {
			throw new MicroAgentException("Received null microagent id");
		}
		mid = (MicroAgentID) o;

		/* Extract method invocation from the message */
		MethodInvocation methodInvocation = null;
		o = getSerializedObject(msg, "mi", true);
		if (o == null) {
			throw new MicroAgentException("Received null method invocation");
		}
		methodInvocation = (MethodInvocation) o;

		return invokeRequested(mid, methodInvocation, hs, false);
	}

	/**
	 * Process incoming requests
	 */
	private void processRequest(TibrvMsg msg) {

		/* Extract the request type */
		String type = null;
		SecuredRequest secRequest = null;

		Object result = null;

		try {
			// A missing TYPE leaves type null, and equals then throws; the catch below turns that
			// into an error result.
			type = (String) msg.get("TYPE");
			if (type.equals("subscribe")) {
				/* New subscription */
				secRequest = getSecuredRequest(msg, "SUBSCRIPTION");
				result = subscribeRequested(secRequest.request, secRequest.hs);
			} else if (type.equals("invoke")) {
				/* Invoke method on microagent */

				/*
				 * Create timer to send busy heartbeat to the console for any
				 * outstanding request
				 */
				final String timerSubj = msg.getReplySubject();

				// The heartbeat holds one field named refresh with null data and is sent to the
				// request's reply subject.
				final TibrvMsg timerMsg = new TibrvMsg();
				timerMsg.setSendSubject(timerSubj);
				timerMsg.add(null, "refresh"); /* Single null field */

				TibrvTimerCallback callback = new TibrvTimerCallback() {
					@Override
					public void onTimer(TibrvTimer timer) {

						try {
							TibrvTransport trans = (TibrvTransport) _transport;
							trans.send(timerMsg);
						} catch (TibrvException e) {
							e.printStackTrace();
						}
					}
				};

				// The timer fires every 5 seconds on _mq while the invoke runs on this request
				// thread, telling the requester the request is still alive; the finally destroys
				// it even when the invoke throws.
				TibrvTimer timer = new TibrvTimer(_mq, callback, 5.0, null);

				try {
					secRequest = getSecuredRequest(msg, "METHODINVOCATION");
					result = invokeRequested(secRequest.request, secRequest.hs);
				} finally {
					timer.destroy();
				}
			} else if (type.equals("groupOp")) {
				secRequest = getSecuredRequest(msg, "GROUPOP");
				result = groupOpRequested(secRequest.request, secRequest.hs, null);
			} else if (type.equals("commit")) {
				// Commit, ping and refresh skip getSecuredRequest and read their fields directly
				// from the outer message.
				result = commitRequested(msg);
			} else if (type.equals("ping")) {
				result = pingRequested(msg);
			} else if (type.equals("refresh")) {
				refreshRequested(msg);
			} else {
				throw new MicroAgentException("Invalid request type: " + type);
			}
		} catch (Throwable th) {
			Log.exception("RemoteAccessServer.processRequest(), request type="
					+ type + ", exception:" + th.toString());
			// The exception itself becomes the reply payload, so the requester receives it.
			if (th instanceof MicroAgentException) {
				result = (MicroAgentException) th;
			} else {
				result = new MicroAgentException("Error handling request: "
						+ th.toString());
			}

			// For a group op the error is fanned out to each matching target. If the secure unwrap
			// failed, secRequest is null and the raw GROUPOP field is used with no identity. If
			// this rebuild also fails, result stays the single error. A null return, meaning this
			// agent is not targeted, suppresses the reply.
			if ("groupOp".equals(type)) {
				if (secRequest != null) {
					try {
						result = groupOpRequested(secRequest.request, secRequest.hs,
								(MicroAgentException) result);
					} catch (MicroAgentException mae) {
						Log
								.error("Processing groupOp error reply:"
										+ mae.toString());
					}
				} else {
					try {
						result = groupOpRequested((TibrvMsg) msg.get("GROUPOP"), null,
								(MicroAgentException) result);
					} catch (Exception e) {
						Log.error("Processing groupOp error reply:"
								+ e.toString());
					}
				}
			}
		}

		/* Get the reply subject. There would be no reply for refresh request */
		String replySubject = msg.getReplySubject();
		// A null result (refresh, an untargeted group op, a silent ping) or a missing reply
		// subject means nothing is sent.
		if (result == null || replySubject == null)
			return;

		/* Send reply */
		try {
			TibrvMsg replyMsg = new TibrvMsg();
			replyMsg.setSendSubject(replySubject);

			// Array results go out as separate messages, one per element, reusing replyMsg by
			// overwriting its reply field each time.
			if (result instanceof MicroAgentData[]) {
				MicroAgentData[] data = (MicroAgentData[]) result;
				for (int ii = 0; ii < data.length; ii++) {
					replyMsg.update("reply", Serialization.serialize(data[ii],
							false));
					TibrvTransport trans = (TibrvTransport) _transport;
					trans.send(replyMsg);
				}
			} else {
				replyMsg.update("reply", Serialization.serialize(result, false));
				TibrvTransport trans = (TibrvTransport) _transport;
				trans.send(replyMsg);
			}
		} catch (Exception e) {
			Log.error("Sending reply: " + e);
		}
	}

	/**
	 * Each request runs on its own thread so a slow invoke or backoff sleep does not block the
	 * dispatch queue, and the heartbeat timer on _mq can still fire meanwhile.
	 */
	private void receivedRequest(final TibrvMsg msg) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					processRequest(msg);
				} catch (Throwable rte) {
					Log.error("RemoteAccessServer processRequest thread caugh exception: "
							+ rte.toString());
					rte.printStackTrace();
				}
			}
		}, "RemoteAccessServer processRequest thread");
		t.start();
	}

	/**
	 * Create a new remote access server. A remote access server listens for
	 * remote access requests.
	 */
	public RemoteAccessServer(final TibrvTransport transport,
			MicroAgentServer access, Agent agent, String configFile)
			throws TibrvException, HsFrameworkException, HsException {

		/* Initialize */
		_transport = transport;
		_access = access;
		_agent = agent;

		// With a null configFile the security framework is not initialized here.
		if (configFile != null) {
			HsFramework.init(configFile);
			HsFramework.initialize();
		}

		/* Create subscription manager */
		_subManager = new RasSubManager();

		/* Create queue for dispatching messages */
		_mq = new TibrvQueue();
		_mq.setName("RemoteAccessServer msg queue");

		/* Start the (daemon) dispatch thread */
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						_mq.dispatch();
					} catch (InterruptedException e) {
						Log.warning("RemoteAccessServer dispatch thread was interrupted: "
								+ e.toString());
						e.printStackTrace();
					} catch (TibrvException rvte) {
						Log.error("RemoteAccessServer dispatch thread caught exception: "
								+ rvte.toString());
						rvte.printStackTrace();
					} catch (Throwable rte) {
						Log.error("RemoteAccessServer dispatch thread caught exception: "
								+ rte.toString());
						rte.printStackTrace();
					}
				}
			}
		}, "RemoteAccessServer dispatch thread");
		t.setDaemon(true);
		t.start();

		/* Create listener */
		_remoteAccessListener = new TibrvListener(_mq, new TibrvMsgCallback() {
			@Override
			public void onMsg(TibrvListener listener, TibrvMsg msg) {
				receivedRequest(msg);
			}
		}, _transport, HawkSubjectNames.getRemoteAccessSubject(_agent
				.getHawkDomain(), _agent), null);

		_groupOpListener = new TibrvListener(_mq, new TibrvMsgCallback() {
			@Override
			public void onMsg(TibrvListener listener, TibrvMsg msg) {
				receivedRequest(msg);
			}
		}, _transport, HawkSubjectNames.getGroupOpSubject(_agent
				.getHawkDomain()), null);
	}
}
