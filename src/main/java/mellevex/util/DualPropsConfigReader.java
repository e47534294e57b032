package mellevex.util;

/**
 * Reads a setting file that exists in two places: the site's file (in $CONF) overrides the shipped
 * defaults (in $TASKD_HOME). Either file may be missing.
 */
public class DualPropsConfigReader
{
    private final String m_confFile;
    private final String m_defaultsFile;

    /**
     * @param confFile     the file whose settings win
     * @param defaultsFile the file with the defaults
     */
    public DualPropsConfigReader(String confFile, String defaultsFile)
    {
        m_confFile = confFile;
        m_defaultsFile = defaultsFile;
    }

    /**
     * @return the settings of both files, those of the first file over those of the second
     */
    public IMProperties getProperties()
    {
        IMProperties props = new IMProperties();
        // Order matters. The defaults are read first, so each key that the site file also has is
        // replaced by its value. A missing file adds nothing.
        props.recRead(m_defaultsFile);
        props.recRead(m_confFile);
        return props;
    }
}
