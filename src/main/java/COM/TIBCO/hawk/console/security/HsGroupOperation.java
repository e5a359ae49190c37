package COM.TIBCO.hawk.console.security;

/**
 * An operation on a group of agents.
 */
public class HsGroupOperation extends HsOperation
{
    public final HsNode[] nodes;

    public HsGroupOperation(HsNode[] nodes, String microAgent, String method, int severity, byte[] contents)
    {
        super(microAgent, method, severity, contents);
        // Kept as given; the array is neither copied nor checked for null.
        this.nodes = nodes;
    }
}
