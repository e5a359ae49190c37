/*
 * Publishes release information for the talon component through one static table of name, version
 * and date entries, filled once at class load and shared by every instance.
 */
package COM.TIBCO.hawk.talon;

import COM.TIBCO.hawk.util.release.Component;

import java.util.Hashtable;

public class ComponentVersion implements Component
{
	static final String version = "3.13";
	static final String date = "Fri Jul 27 17:22:44 EDT 2001";
	static Hashtable componentInfo = new Hashtable();

	static
	{
		componentInfo.put ("Name", "talon");
		componentInfo.put ("Version", "3.13");
		componentInfo.put ("Date", "Fri Jul 27 17:22:44 EDT 2001");

	}

	public ComponentVersion()
	{
	};

	public Hashtable getComponentInfo()
	{
		return componentInfo;
	}
}
