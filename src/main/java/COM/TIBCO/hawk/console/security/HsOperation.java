package COM.TIBCO.hawk.console.security;

import java.io.Serializable;

/**
 * A method call on a micro-agent, with its severity (1 info to 3 action)
 * and the request it travels with.
 */
public class HsOperation implements Serializable
{
    public final String microAgent;
    public final String method;
    public final int severity;
    public final byte[] contents;

    /**
     * Package-private, so subclasses must live in this package. HsFramework.authorize compares
     * severity with the user's configured maximum.
     */
    HsOperation(String microAgent, String method, int severity, byte[] contents)
    {
        this.microAgent = microAgent;
        this.method = method;
        this.severity = severity;
        this.contents = contents;
    }
}
