/*
 * Describes a composite attribute as a named set of element descriptors, each checked at
 * construction to be open data and uniquely named. The base class validates name, type and
 * description, while this class adds the element list and a lazily built sorted copy. That copy
 * drives the checksum string and equality, so both compare elements pairwise in the order
 * TalonUtil.sort gives rather than the order the constructor received.
 */
package COM.TIBCO.hawk.talon;

/**
 *	A <b>CompositeDataDescriptor</b> is a <code>DataDescriptor</code> for an
 *	attribute whose value is an instance of <code>CompositeData</code>
 *	Rather than describing an single instance of data, a
 *	CompositeDataDescriptor describes a named set of <code>DataDescriptor</code>
 *	objects.
 */
public class CompositeDataDescriptor extends DataDescriptor
{
	static final long serialVersionUID = 8350622585440385480L;

	DataDescriptor[] elementDescriptors;
	/**
	 * Transient, so it is null after deserialization and rebuilt on first use.
	 */
	private transient DataDescriptor[] sortedElementDescriptors;

	/**
	 * Sorts a copy, leaving elementDescriptors in constructor order for getElementDescriptors and
	 * the formatted output.
	 */
	private DataDescriptor[] getSortedElementDescriptors()
	{
		if (sortedElementDescriptors != null)
		{
			return sortedElementDescriptors;
		}

		sortedElementDescriptors = new DataDescriptor[elementDescriptors.length];

		System.arraycopy (elementDescriptors, 0, sortedElementDescriptors, 0, elementDescriptors.length);
		TalonUtil.sort (sortedElementDescriptors);

		return sortedElementDescriptors;
	}



	/**
	 * Null-separated marker, name and type, followed by each element's own checksum string, so
	 * nested composites recurse through this override.
	 */
	String checksumString
	()
	{
		StringBuffer buf = new StringBuffer();

		buf.append ('\0');
		buf.append ('\0');
		buf.append ("compsite");
		buf.append ('\0');
		buf.append ('\0');
		buf.append (getName());
		buf.append ('\0');
		buf.append (getType());
		buf.append ('\0');

		DataDescriptor[] sorted = getSortedElementDescriptors();

		for (int i = 0; i < sorted.length; i++)
		{
			buf.append (sorted[i].checksumString());
		}

		buf.append ('\0');

		return buf.toString();
	}

	/**
	 * super rejects an empty name, a null, primitive, interface or non-serializable class before
	 * the element checks run.
	 */
	CompositeDataDescriptor (String name, String desc, Class clazz,
							 DataDescriptor[] elements)
	{
		super (name,  clazz, desc);

		if ( (elements == null) || (elements.length == 0))
		{
			throw new IllegalArgumentException ("elementDescriptors argument may not be null or empty array");
		}

		for (int i=0; i < elements.length; i++)
		{
			if (elements[i] == null)
			{
				throw new IllegalArgumentException ("elementDescriptors array may not contain null elements");
			}
			// A nested descriptor built with the public constructor has the CompositeData type, so
			// its isOpenData override returns true and it is accepted.
			if (! elements[i].isOpenData())
			{
				throw new IllegalArgumentException ("elementDescriptors array may only contain descriptors of open data types, received " + elements[i].getType());
			}
		}

		// Pairwise scan, O(n²), rejecting the first repeated name found.
		for (int i=0; i < elements.length - 1; i++)
		{
			for (int j=i+1; j < elements.length; j++)
			{
				if (elements[i].getName().equals (elements[j].getName()))
				{
					throw new IllegalArgumentException ("duplicate element name: " + elements[i].getName());
				}
			}
		}
		// Copied so later changes to the caller's array cannot affect this descriptor.
		elementDescriptors = new DataDescriptor[elements.length];

		System.arraycopy (elements, 0, elementDescriptors, 0, elements.length);
	}


	String toFormattedString (String prefix)
	{
		String pre = "";

		if (prefix == null)
		{
			pre = "";
		}
		else
		{
			pre = prefix;
		}

		StringBuffer buf = new StringBuffer();

		buf.append (super.toFormattedString (pre));
		if (pre.equals (""))
		{
			buf.append ("elements: \n");
		}
		else
		{
			buf.append (pre + "elements: \n");
		}

		for (int i=0; i < elementDescriptors.length; i++)
		{
			// Each nesting level adds one tab, so with an empty prefix elements print at one tab
			// and their own elements at two.
			buf.append (elementDescriptors[i].toFormattedString (pre + "	"));
		}


		return buf.toString();
	}

	public String toString ()
	{
		StringBuffer buf = new StringBuffer();

		buf.append ("CompositeDataDescriptor{");
		buf.append ("name=" + getName());
		buf.append (", type=" + getType());
		buf.append (", description=" + getDescription());
		buf.append (", isOpen=" + isOpenData());
		buf.append (", elements=[");

		for (int i=0; i < elementDescriptors.length; i++)
		{
			buf.append (elementDescriptors[i].toString() + (i == elementDescriptors.length -1 ? "]": ", "));
		}
		buf.append ("}");

		return buf.toString();
	}

	public boolean equals (Object element)
	{
		if (! (element instanceof CompositeDataDescriptor))
		{
			return false;
		}

		CompositeDataDescriptor cdd = (CompositeDataDescriptor) element;

		if (! super.equals (cdd))
		{
			return false;
		}

		// Checked first so the pairwise loop below cannot run past the shorter sorted array.
		if (elementDescriptors.length != cdd.elementDescriptors.length)
		{
			return false;
		}

		DataDescriptor[] elements1 = getSortedElementDescriptors();
		DataDescriptor[] elements2 = cdd.getSortedElementDescriptors();

		for (int i = 0; i < elements1.length; i++)
		{
			if (! elements1[i].equals (elements2[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the base class, which returns false for the CompositeData type, this returns true
	 * only when the type is exactly CompositeData.
	 */
	public boolean isOpenData ()
	{
		if (getType().equals ((compositeDataClass != null ? compositeDataClass: (compositeDataClass = classForName ("COM.TIBCO.hawk.talon.CompositeData"))).getName()))
		{
			return true;
		}
		return false;

	}

	public DataDescriptor[] getElementDescriptors ()
	{
		DataDescriptor[] group = new DataDescriptor[elementDescriptors.length];

		System.arraycopy (elementDescriptors, 0, group, 0, group.length);

		return group;
	}

	public CompositeDataDescriptor (String edn, String d,
									DataDescriptor[] ed)
	{
		// Fixes the class to CompositeData, which makes isOpenData true for descriptors built
		// here.
		this (edn, d, (compositeDataClass != null ? compositeDataClass: (compositeDataClass = classForName ("COM.TIBCO.hawk.talon.CompositeData"))), ed);
	}
}
