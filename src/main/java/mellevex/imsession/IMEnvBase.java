package mellevex.imsession;

/**
 * Access to the settings of the process environment (see conf/taskd.env).
 */
public class IMEnvBase
{
    /**
     * @param name name of the environment variable
     * @return its value, or null where it is not set
     */
    public static String getEnv(String name)
    {
        // Read on each call. The environment cannot change within the running process, so the
        // value is the same every time.
        return System.getenv(name);
    }
}
