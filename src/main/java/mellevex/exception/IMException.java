package mellevex.exception;

/**
 * Checked exception of the program's own code: a task step that failed with a message.
 */
public class IMException extends Exception
{
    /**
     * @param message what went wrong
     */
    public IMException(String message)
    {
        // Only a message is carried; no cause is chained.
        super(message);
    }
}
