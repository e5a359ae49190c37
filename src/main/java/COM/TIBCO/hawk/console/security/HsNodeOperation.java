/*
 * Binds an operation to the single agent node it targets; the node is stored without a null check.
 */
package COM.TIBCO.hawk.console.security;

/**
 * An operation on one agent.
 */
public class HsNodeOperation extends HsOperation
{
    public final HsNode node;

    public HsNodeOperation(HsNode node, String microAgent, String method, int severity, byte[] contents)
    {
        super(microAgent, method, severity, contents);
        this.node = node;
    }
}
