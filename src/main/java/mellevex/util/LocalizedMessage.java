package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Texts shown to users, by key, from {@code messages.cfg} in $CONF or $TASKD_HOME (the key itself where
 * neither has it).
 */
public class LocalizedMessage
{
    /**
     * @param key the text's key, e.g. "IMADMIN_JOBS_TABLE"
     * @return the text
     */
    public static String getSimpleMessage(String key)
    {
        // $CONF comes first in the list, followed by $TASKD_HOME, and the key itself is passed as
        // the default.
        return IMEnv.getConfigProperty(new String[] {
            IMEnvBase.getEnv("CONF") + "/messages.cfg", IMEnvBase.getEnv("TASKD_HOME") + "/messages.cfg"}, key, key);
    }
}
