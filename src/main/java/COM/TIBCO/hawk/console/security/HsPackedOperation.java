package COM.TIBCO.hawk.console.security;

/**
 * An operation as it travels: signed, see HsFramework.encrypt.
 */
public class HsPackedOperation
{
    public final byte[] contents;

    public HsPackedOperation(byte[] contents)
    {
        // Kept as given: the serialized user and operation followed by their 32-byte digest.
        this.contents = contents;
    }
}
