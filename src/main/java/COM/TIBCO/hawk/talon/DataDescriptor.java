package COM.TIBCO.hawk.talon;

/**
 *	A <b>DataDescriptor</b> describes the attributes of a single data point.
 *	A <code>DataDescriptor</code> is immutable, it's attributes are set in the constructor.
 *	DataDescriptors are either Composite or Tabular otherwise they are assumed to be a OpenData.
 */
public class DataDescriptor implements java.io.Serializable
{
	/**
	 * Fixed so that existing serialized forms still deserialize; changing it breaks them.
	 */
	static final long serialVersionUID = 7868074936101719161L;

	private String name;
	private String type;
	private String desc;

	/**
	 * Value choices, legal values and default are held serialized. Null means none were given, and
	 * an empty array counts as none.
	 */
	private byte[] val;
	private byte[] leg;
	private byte[] def;

	/**
	 * Filled lazily through classForName on first use and cached after that.
	 */
	static Class compositeDataClass;
	static Class tabularDataClass;
	static Class serializableClass;

	static Class classForName (String name)
	{
		try
		{
			return Class.forName (name);
		}
		catch (ClassNotFoundException cnf)
		{
			// Rethrown as an Error, so callers of the lazy lookups need no checked handler.
			throw new NoClassDefFoundError (cnf.getMessage());
		}

	}

	private boolean equalByteArrays (byte[] left, byte[] right)
	{
		// Covers the same array and two nulls.
		if (left == right)
		{
			return true;
		}

		if ( (left == null) && (right != null))
		{
			return false;
		}

		if ( (left != null) && (right == null))
		{
			return false;
		}

		// Reached only when both arrays are non-null.
		if (left.length != right.length)
		{
			return false;
		}

		for (int i=0; i < left.length; i++)
		{
			if (left[i] != right[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the default, legal and choice values against the class and stores them serialized.
	 */
	private void setSerializedFields (Class clazz, Object defval,
									  Object[] legal, Object[] vals) throws java.io.IOException
	{

		String type = clazz.getName();

		if (defval == null)
		{
			def = null;
		}
		else
		{
			// The default must be an instance of clazz or a subclass, and is checked before it is
			// serialized.
			if (! clazz.isAssignableFrom (defval.getClass()))
			{
				throw new IllegalArgumentException ("def argument is of type " +
													defval.getClass().getName() + ", expected " + type);
			}
			def = TalonUtil.serialize (defval);
		}

		// An empty legal array is stored as null, so getLegalValueChoices returns null for both.
		if ( (legal == null) || (legal.length == 0))
		{
			leg = null;
		}
		else
		{
			for (int i=0; i < legal.length; i++)
			{
				// Null entries are rejected along with entries of the wrong type; the message
				// names the failing index.
				if (legal[i] == null || ! clazz.isAssignableFrom (legal[i].getClass()))
				{
					throw new IllegalArgumentException ("element " + i + " is not of type " +
														clazz.getName() + ", " + legal[i]);
				}
			}
			// The whole array is serialized as one object and read back as Object[].
			leg = TalonUtil.serialize (legal);
		}

		if ( (vals == null) || (vals.length == 0))
		{
			val = null;
		}
		else
		{
			for (int i=0; i < vals.length; i++)
			{
				if (vals[i] == null || ! clazz.isAssignableFrom (vals[i].getClass()))
				{
					throw new IllegalArgumentException ("element " + i + " is not of type " +
														clazz.getName() + ", " + vals[i]);
				}
			}
			val = TalonUtil.serialize (vals);
		}
	}

	/**
	 * Formats only the fields of DataDescriptor itself, no subclass specific ones.
	 */
	String toFormattedString (String prefix)
	{
		String pre = "";

		// A null prefix is treated as empty.
		if (prefix == null)
		{
			pre = "";
		}
		else
		{
			pre = prefix;
		}

		StringBuffer buf = new StringBuffer();

		if (pre.equals (""))
		{
			buf.append ("name: "+getName() + "\n");
		}
		else
		{
			buf.append (pre + "name: "+getName() + "\n");
		}

		if (pre.equals (""))
		{
			buf.append ("type: "+getType() + "\n");
		}
		else
		{
			buf.append (pre + "type: "+getType() + "\n");
		}

		String tmp = getDescription();

		// A null or empty description prints as "None".
		if ( (tmp == null) || tmp.equals (""))
		{
			tmp = "None";
		}

		if (pre.equals (""))
		{
			buf.append ("description: "+tmp + "\n");
		}
		else
		{
			buf.append (pre + "description: "+tmp + "\n");
		}

		if (pre.equals (""))
		{
			buf.append ("isOpen: "+isOpenData() + "\n");
		}
		else
		{
			buf.append (pre + "isOpen: "+isOpenData() + "\n");
		}

		return buf.toString();
	}

	String checksumString
	()
	{
		StringBuffer buf = new StringBuffer();

		// Layout is two NULs, "data", two NULs, name, NUL, type, NUL. Name "cpu" of type
		// java.lang.Integer gives "\0\0data\0\0cpu\0java.lang.Integer\0". Description and values
		// are not part of it.
		buf.append ('\0');
		buf.append ('\0');
		buf.append ("data");
		buf.append ('\0');
		buf.append ('\0');
		buf.append (name);
		buf.append ('\0');
		buf.append (type);
		buf.append ('\0');

		return buf.toString();
	}


	/**
	 * Constructor with default and legalvalue arrays.
	 * <code>valueChoices</code> objects must be of the type
	 * of <code>clazz</code>.
	 * The "name" may not be null or null string  and the "type" must be implement java.io.Serializable.
	 */
	public DataDescriptor (String name, Class clazz,
						   String description, Object def,
						   Object[] legalValues, Object[] valueChoices) throws java.io.IOException
	{
		// The base checks run first, so setSerializedFields always gets a non-null, serializable
		// class.
		this (name, clazz, description);

		setSerializedFields (clazz, def, legalValues, valueChoices);
	}

	/**
	 * Constructor
	 * "name" may not be a null or null string and the "type" must be implement java.io.Serializable
	 */
	public DataDescriptor (String ename,
						   Class clazz, String edesc)
	{
		// Assigned before the check; the constructor throws on a null or empty name.
		name = ename;

		if ( (name == null) || name.equals (""))
		{
			throw new IllegalArgumentException ("name may not be null or empty string");
		}

		desc = edesc;

		if (clazz == null)
		{
			throw new IllegalArgumentException
			("class parameter may not be null");
		}

		// Primitive classes are refused; wrapper classes such as Integer must be used instead.
		if (clazz.isPrimitive())
		{
			throw new IllegalArgumentException ("primative types not supported");
		}

		// Interfaces are refused even if they extend Serializable; only concrete or abstract
		// classes pass.
		if (clazz.isInterface())
		{
			throw new IllegalArgumentException ("interface types not supported");
		}

		// The Serializable class is cached on first use, as is done for the other class lookups.
		if (! (serializableClass != null ? serializableClass: (serializableClass = classForName ("java.io.Serializable"))).isAssignableFrom (clazz))
		{
			throw new IllegalArgumentException (clazz.getName() + " does't implement " + (serializableClass != null ? serializableClass: (serializableClass = classForName ("java.io.Serializable"))).getName());
		}

		type = clazz.getName();
	}

	public boolean equals (Object element)
	{
		if (! (element instanceof DataDescriptor))
		{
			return false;
		}

		DataDescriptor dd = (DataDescriptor) element;

		// Null-safe comparison: two null descriptions match, and null never matches a non-null
		// one.
		if (desc != null)
		{
			if (! desc.equals (dd.desc))
			{
				return false;
			}
		}
		else
		{
			if (! (dd.desc == null))
			{
				return false;
			}
		}

		// Default, legal and choice values are compared by their serialized bytes, not by equals.
		if (! equalByteArrays (def, dd.def))
		{
			return false;
		}

		if (! equalByteArrays (leg, dd.leg))
		{
			return false;
		}

		if (! equalByteArrays (val, dd.val))
		{
			return false;
		}

		if (! (name.equals (dd.name) && type.equals (dd.type)) )
		{
			return false;
		}

		return true;
	}


	public int hashCode ()
	{
		// Uses name and type only, which descriptors equal under equals always share.
		return name.hashCode() * 31 + type.hashCode();
	}


	public String toString ()
	{
		StringBuffer buf = new StringBuffer();

		buf.append ("DataDescriptor{");
		buf.append ("name=" + name);
		buf.append (", type=" + type);
		buf.append (", description=" + desc);
		buf.append (", isOpen=" + isOpenData() + "}");

		return buf.toString();
	}

	/**
	 * Method to determine if the DataDescriptor is for OpenData.
	 */
	public boolean isOpenData ()
	{
		// CompositeData and TabularData are never open data, whatever OpenData.types lists.
		if (type.equals ( (compositeDataClass != null ? compositeDataClass: (compositeDataClass = classForName ("COM.TIBCO.hawk.talon.CompositeData"))).
						  getName()))
		{
			return false;
		}

		if (type.equals ( (tabularDataClass != null ? tabularDataClass: (tabularDataClass = classForName ("COM.TIBCO.hawk.talon.TabularData"))).
						  getName()))
		{
			return false;
		}

		// The type name must appear in OpenData.types exactly.
		for (int i=0; i < OpenData.types.length; i++)
		{
			if (OpenData.types[i].equals (type))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Method to get the possible values of this Attribute as the current target application has encoded.
	 * Each entry will be of the same type as described by <code>type</code>.
	 */
	public Object[] getValueChoices () throws java.io.IOException,
	java.lang.ClassNotFoundException
	{
		// Null when no choices were given or the array was empty; otherwise deserialized on every
		// call.
		if (val == null)
		{
			return null;
		}

		return (Object[]) TalonUtil.deserialize (val);
	}

	/**
	 * Method to get the legal value of this Attribute.
	 * Each entry will by the same type as described by <code>type</code>.
	 */
	public Object[] getLegalValueChoices () throws java.io.IOException,
	java.lang.ClassNotFoundException
	{
		if (leg == null)
		{
			return null;
		}

		return (Object[]) TalonUtil.deserialize (leg);
	}

	/**
	 * Method to get the default value of this Attribute.
	 */
	public Object getDefault () throws java.io.IOException,
	java.lang.ClassNotFoundException
	{
		// Null means no default was given.
		if (def == null)
		{
			return null;
		}

		return TalonUtil.deserialize (def);
	}


	/**
	 * Method to get the "description" of this Attribute, may be null.
	 */
	public String getDescription()
	{
		return desc;
	}


	/**
	 * Method to get the "type" of this Attribute.
	 */
	public String getType()
	{
		return type;
	}


	/**
	 * Method to get the "name" of this Attribute.
	 */
	public String getName()
	{
		return name;
	}


}
