package COM.TIBCO.hawk.console.security;

/**
 * A failure of the security check itself: a forged or unreadable operation.
 */
public class HsException extends Exception
{
    /**
     * Carries only a message; HsFramework folds the cause's text into it.
     */
    public HsException(String msg)
    {
        super(msg);
    }
}
