package COM.TIBCO.hawk.console.security;

import java.io.Serializable;

/**
 * A received operation and the identity of the user who sent it.
 */
public class HsUnpackedOperation implements Serializable
{
    private String id;
    private HsOperation operation;

    /**
     * Package-private. HsFramework.encrypt builds it with the configured user as the id.
     */
    HsUnpackedOperation(String id, HsOperation operation)
    {
        this.id = id;
        this.operation = operation;
    }

    public String id()
    {
        return id;
    }

    public HsOperation operation()
    {
        return operation;
    }
}
