package COM.TIBCO.hawk.util.release;

import java.util.Hashtable;

/**
 * A released component: its name, version and date.
 */
public interface Component
{
    /**
     * Returns the component's name, version and date as a table.
     */
    Hashtable getComponentInfo();
}
