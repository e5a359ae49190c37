package com.tibco.tibrv;

/**<p>Parent class for network transport implementations.</p>
 */
public abstract class TibrvNetTransport extends TibrvTransport
{
	/**<P>Protected constructor for descendant classes</P>
	 */
	protected TibrvNetTransport() throws TibrvException
	{
	}

}
