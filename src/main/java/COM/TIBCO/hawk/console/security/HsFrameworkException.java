package COM.TIBCO.hawk.console.security;

/**
 * A failure of the security framework: configuration or use.
 */
public class HsFrameworkException extends Exception
{
    /**
     * Carries only a message; HsFramework folds causes into its text.
     */
    public HsFrameworkException(String msg)
    {
        super(msg);
    }
}
