/*
 * Reusable scratch buffers for one vector dispatch, holding up to 128 native message handles and
 * their wrapped messages.
 */
package com.tibco.tibrv;

import java.util.ArrayList;

public class VectorHolder {
	static int MAX_VECTOR_SIZE = 128;
	long[] handle = new long[MAX_VECTOR_SIZE];
	TibrvVectorListener[] listenerArray = new TibrvVectorListener[MAX_VECTOR_SIZE];
	ArrayList<TibrvMsg> msgs = new ArrayList<TibrvMsg>();
	public VectorHolder() {
		// Pre-sizing keeps the list from growing when a full batch of 128 messages is added.
		msgs.ensureCapacity(MAX_VECTOR_SIZE);
	}
}
