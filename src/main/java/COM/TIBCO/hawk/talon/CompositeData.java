package COM.TIBCO.hawk.talon;

/**
 *	<b>CompositeData</b> is a class that is used to represent
 *	composite data.  Each <code>CompositeData</code> instance is comprised
 *	of an array of <code>DataElement</code> objects.
 */
public class CompositeData implements java.io.Serializable
{
	/**
	 * Fixed so that existing serialized forms still deserialize; changing it breaks them.
	 */
	static final long serialVersionUID = -230475583831587197L;

	private DataElement[] data;

	public boolean equals (Object element)
	{
		if (! (element instanceof CompositeData))
		{
			return false;
		}

		DataElement[] elements = ((CompositeData) element).data;

		// Names are unique within each instance, so equal counts plus a name-by-name match mean
		// the same elements.
		if (elements.length != data.length)
		{
			return false;
		}
		for (int i=0; i < elements.length; i++)
		{
			// Looked up by name, so element order does not matter; a name absent here reads as
			// null.
			Object val = getValue (elements[i].getName());
			Object eval = elements[i].getValue();

			if (val != null)
			{
				if (! val.equals (eval))
				{
					return false;
				}
			}
			else
			{
				if (eval != null)
				{
					return false;
				}
			}
		}
		return true;
	}

	public int hashCode ()
	{
		// equals matches elements by name in any order and treats a null
		// value like a missing name, so only the element count is common
		// to all instances that compare equal
		return data.length;
	}

	public String toString
	()
	{
		StringBuffer buf = new StringBuffer
						   ("composite{");

		for (int i=0; i < data.length; i++)
		{
			// The last element closes the brace: two elements print as "composite{a, b}".
			buf.append (data[i] + (i == data.length - 1 ? "}" : ", "));
		}
		return buf.toString();
	}

	public Object getValue (String name)
	{
		if (name == null)
		{
			return null;
		}

		for (int i=0; i < data.length; i++)
		{
			if (name.equals (data[i].getName()))
			{
				return data[i].getValue();
			}
		}
		return null;
	}

	public DataElement[] getDataElements
	()
	{
		// Returns a copy, so callers cannot replace or reorder the stored elements. The elements
		// themselves are shared.
		DataElement[] elements = new DataElement[data.length];

		System.arraycopy (data, 0, elements, 0, elements.length);

		return elements;
	}


	public CompositeData (DataElement[] egroup)
	{
		DataElement[] group = new DataElement[egroup.length];

		System.arraycopy (egroup, 0, group, 0, group.length);

		if ( (group == null) || (group.length == 0))
		{
			throw new IllegalArgumentException
			("data array may not be null or empty");
		}

		for (int i=0; i < group.length; i++)
		{
			if (group[i] == null)
			{
				throw new IllegalArgumentException
				("null element in data array");
			}
		}

		// Compares every pair of names, so the cost is quadratic in the element count.
		for (int i=0; i < group.length - 1; i++)
		{
			for (int j=i+1; j < group.length; j++)
			{
				if (group[i].getName().equals (group[j].getName()))
				{
					throw new IllegalArgumentException ("duplicate name in DataElement array: " +
														group[i].getName());
				}
			}
		}

		for (int i=0; i < group.length; i++)
		{
			if (! TalonUtil.isOpenData (group[i].getValue()))
			{
				throw new IllegalArgumentException (
						"data element is not of open data type. " + group[i].getValue().getClass().getName());
			}
		}


		// Stored only after every check has passed.
		data = group;
	}
}
