package COM.TIBCO.hawk.talon;

/**
 *	A <b>DataElement</b> is the object type that a <code>CompositeData</code> object
 *	consists of an array of. <code>DataElement</code>s are members of the composite
 *	data object, and each <code>DataElement</code> is one of the open data objects
 *	specified by <code>OpenData</code>.
 */
public class DataElement implements java.io.Serializable
{
	static final long serialVersionUID = 3751733274517931883L;

	private String name;
	private Object value;

	public String toString
	()
	{
		return name + "=" + value;
	}

	public boolean equals (Object element)
	{
		if (! (element instanceof DataElement))
		{
			return false;
		}

		DataElement e = (DataElement) element;

		if (! name.equals (e.name))
		{
			return false;
		}

		// A null value equals only another null value. Otherwise the value's own equals decides.
		if (value != null)
		{
			if (! value.equals (e.value))
			{
				return false;
			}
		}
		else
		{
			if (e.value != null)
			{
				return false;
			}
		}

		return true;
	}

	public Object getValue()
	{
		return value;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The name must be non-null and non-empty, but the value may be null.
	 */
	public DataElement (String ename, Object evalue)
	{
		if ( (ename == null) || ename.equals (""))
		{
			throw new IllegalArgumentException
			("name may not be null or empty string");
		}


		name = ename;

		value = evalue;
	}

}
