package com.tibco.tibrv;

/**
 *  Class <code>TibrvCmMsg</code>
 *  contains utility methods to read and set
 *  certified message delivery information
 *  stored in the envelope of a message.
 *
 *  @ingroup CM
 */
public class TibrvCmMsg
{
	/** field name contains CM message sequence number */
	private static final String FIELD_CM_SEQL = "seql";

	/** field name contains CM agent name */
	private static final String FIELD_CM_NAME = "cmnam";

	/** field name contains user specified time limit */
	private static final String FIELD_USER_TTL = "uttl";

	/** field name contains CM time limit */
	private static final String FIELD_CM_TTL = "cmttl";

	/*
	 * private no-op constructor
	 */
	private TibrvCmMsg()
	{
	}

	/**
	 *	Get the certified message sender.
	 *
	 *	@param		msg		the message to retrieve the sender name from.
	 *
	 *	@return		the sender of the certified message.
	 *	            If <code>msg</code> carries no sender name, the return
	 *	            value is <code>null</code>.
	 *
	 * 	@throws TibrvException	if reading the message envelope fails.
	 */
	public static final String getSender(TibrvMsg msg)
		throws TibrvException
	{
		// A null msg throws NullPointerException here; a message without an envelope returns null.
		TibrvMsg ev = msg.getEnvelope();

		if (ev != null) {
			Object obj = ev.get(FIELD_CM_NAME);
			// A name stored as any other type is treated as missing.
			if (obj != null && obj instanceof String)
				return (String) obj;
		}

		return null;
	}

	/**
	 *  Get the certified message sequence number
	 *  on a received message.
	 *
	 *	@param	msg		the message to fetch the certified message sequence number from.
	 *
	 *	@return		certified message sequence number.
	 *	            If <code>msg</code> carries no sequence number, the return
	 *	            value is 0.
	 *
	 * 	@throws TibrvException	if reading the message envelope fails.
	 */
	public static final long getSequence(TibrvMsg msg)
		throws TibrvException
	{
		TibrvMsg ev = msg.getEnvelope();

		if (ev != null) {
			Object obj = ev.get(FIELD_CM_SEQL);
			// Any numeric type is accepted and converted to long, so 0 means either no field or a
			// stored 0.
			if (obj != null && obj instanceof Number) {
				long value = ((Number) obj).longValue();
				return value;
			}
		}

		return 0;
	}

	/**
	 *  Get the time limit on a message.
	 *  The user specified time limit is preferred;
	 *  if it is absent, the CM time limit is used.
	 *
	 *	@param		msg		the message to retrieve the time limit from.
	 *
	 *	@return		time limit of the message.
	 *	            If <code>msg</code> carries no time limit, the return
	 *	            value is 0.
	 *
	 * 	@throws TibrvException	if reading the message envelope fails.
	 */
	public static final double getTimeLimit(TibrvMsg msg)
		throws TibrvException
	{
		TibrvMsg ev = msg.getEnvelope();

		if (ev != null) {
			Object obj = ev.get(FIELD_USER_TTL);
			// Only a missing user limit falls back to the CM limit; a user limit of a non-numeric
			// type still takes precedence and makes the result 0.
			if (obj == null) {
				obj = ev.get(FIELD_CM_TTL);
			}
			if (obj != null && obj instanceof Number)
				return ((Number) obj).doubleValue();
		}

		return 0.0;
	}

	/**
	 *	Set the time limit on the message.
	 *	The value is stored in whole seconds.
	 *
	 *	@param		msg				the message to set the time limit.
	 *	@param		timeLimit		time limit in seconds.
	 *
	 *	@throws IllegalArgumentException	if <code>timeLimit</code> is negative.
	 * 	@throws TibrvException	if updating the message envelope fails.
	 *
	 * 	@see	TibrvCmMsg.getTimeLimit
	 */
	public static final void setTimeLimit(TibrvMsg msg, double timeLimit)
		throws TibrvException
	{
		// The value is cast to int, which truncates toward zero, so 2.9 seconds is stored as 2,
		// and anything above 2147483647 is clamped to that maximum.
		if (timeLimit < 0.0)
			throw new IllegalArgumentException("Invalid time limit value");

		// create Envelope if necessary
		msg.getCreateEnvelope().addU32(FIELD_USER_TTL, (int) timeLimit);
	}

} /* TibrvCmMsg */
