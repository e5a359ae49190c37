package COM.TIBCO.hawk.talon;

/**
 *	<b>OpenData</b> names the types of value that every Hawk console can show:
 *	the value of a <code>DataElement</code> of a <code>CompositeData</code> is one of them.
 */
public class OpenData
{
	/**
	 * isOpenData compares a value's exact class name with these, so a subclass, even of
	 * java.util.Date, does not count.
	 */
	public static final String[] types =
	{
		"java.lang.String",
		"java.lang.Boolean",
		"java.lang.Character",
		"java.lang.Byte",
		"java.lang.Short",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Float",
		"java.lang.Double",
		"java.util.Date"
	};
}
