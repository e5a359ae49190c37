/*
 * Names the agent an operation targets by name, DNS name and domain; the constructor refuses any
 * null part, so every node carries all three.
 */
package COM.TIBCO.hawk.console.security;

import java.io.Serializable;

/**
 * An agent an operation is meant for.
 */
public class HsNode implements Serializable
{
    public final String name;
    public final String dns;
    public final String domain;

    public HsNode(String name, String dns, String domain) throws HsFrameworkException
    {
        if (name == null || dns == null || domain == null)
            throw new HsFrameworkException("node name, dns and domain may not be null");
        this.name = name;
        this.dns = dns;
        this.domain = domain;
    }
}
