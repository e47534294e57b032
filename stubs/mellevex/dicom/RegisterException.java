// Stand-in for the PACS host's DICOM registration: the failure of a registration.
package mellevex.dicom;

/**
 * A registration that failed, with the exit code the registering task returns.
 */
public class RegisterException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int m_errorCode;
    private final boolean m_logged;

    /**
     * @param message   what went wrong
     * @param errorCode the task's exit code: below 0 permanent, above 0 retry
     * @param logged    whether the error has been logged already
     */
    public RegisterException(String message, int errorCode, boolean logged)
    {
        super(message);
        m_errorCode = errorCode;
        m_logged = logged;
    }

    /** @return the task's exit code */
    public int getErrorCode()
    {
        return m_errorCode;
    }

    /** @return whether the error has been logged already */
    public boolean wasErrorLogged()
    {
        return m_logged;
    }
}
