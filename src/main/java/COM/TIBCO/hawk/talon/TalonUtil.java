package COM.TIBCO.hawk.talon;

/**
 *	Helpers of the talon classes: open data checks, sorting of descriptors,
 *	and the serialized form in which descriptors keep their values.
 */
class TalonUtil
{
	static boolean isOpenData (Object value)
	{
		if (value == null)
		{
			return true;
		}
		for (int i=0; i < OpenData.types.length; i++)
		{
			if (OpenData.types[i].equals (value.getClass().getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sorts descriptors by name.
	 */
	static void sort (DataDescriptor[] descriptors)
	{
		java.util.Arrays.sort (descriptors, new java.util.Comparator()
		{
			public int compare (Object a, Object b)
			{
				return ((DataDescriptor) a).getName().compareTo (((DataDescriptor) b).getName());
			}
		});
	}

	static byte[] serialize (Object value) throws java.io.IOException
	{
		return COM.TIBCO.hawk.util.serialize.Serialization.serialize (value, false);
	}

	static Object deserialize (byte[] data) throws java.io.IOException, ClassNotFoundException
	{
		return COM.TIBCO.hawk.util.serialize.Serialization.deserialize (data, true);
	}
}
