package COM.TIBCO.hawk.talon;

/**
 *	<b>TabularData</b> is a table of open data: named columns, one array of values per row.
 */
public class TabularData implements java.io.Serializable
{
	private String[] columnNames;
	private Object[][] rows;

	/**
	 * Columns a,b with rows (1,2),(3,4) print as "table[a, b]{[1, 2], [3, 4]}"; no rows give
	 * "table[a, b]{}".
	 */
	public String toString ()
	{
		StringBuffer buf = new StringBuffer ("table" + java.util.Arrays.asList (columnNames) + "{");

		for (int i=0; i < rows.length; i++)
		{
			buf.append (java.util.Arrays.asList (rows[i]) + (i == rows.length - 1 ? "" : ", "));
		}
		return buf.append ("}").toString();
	}

	/**
	 * Both arrays are kept as given, not copied, so later changes by the caller show through.
	 */
	public TabularData (String[] ecolumnNames, Object[][] erows)
	{
		columnNames = ecolumnNames;
		rows = erows;
	}
}
