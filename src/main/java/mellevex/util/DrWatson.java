package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import mellevex.imsession.IMEnvBase;

/**
 * An alert for the operator about a failing task. Each alert ID is raised once: CheckAndSend() writes the file
 * {@code $VAR/drwatson/<id>} (with the time, levels and message) and an ERROR line in the daemon's log,
 * unless that file exists already.
 */
public class DrWatson
{
    private final String m_id;
    private final int m_level;
    private final int m_option;
    private final String m_message;

    /**
     * @param id      the alert ID, e.g. "ObjectForward.&lt;study&gt;.failed"
     * @param level   the alert's level, written with it
     * @param option  the alert's option, written with it
     * @param message the text for the operator
     */
    public DrWatson(String id, int level, int option, String message)
    {
        m_id = id;
        m_level = level;
        m_option = option;
        m_message = message;
    }

    /**
     * Records the alert unless its ID was raised before.
     * @return whether it was recorded now
     */
    public boolean CheckAndSend()
    {
        File dir = new File(String.valueOf(IMEnvBase.getEnv("VAR")), "drwatson");
        // '/' is replaced so that an ID names one file in the folder, not a path below it.
        File file = new File(dir, m_id.replace('/', '_'));
        try {
            dir.mkdirs();
            // createNewFile checks and creates in one atomic step, so among callers with the same
            // ID only one gets past here. That makes each alert raised once.
            if (!file.createNewFile())
                return false;
            Helper.writeTextFile(file.getPath(),
                    new Date() + "\nlevel=" + m_level + " option=" + m_option + "\n" + m_message + "\n");
        } catch (IOException e) {
            // A failed write still counts as raised: the file already exists, and the alert is
            // logged below.
            Helper.ERRORLOG("DrWatson", "cannot record " + file + ": " + e);
        }
        Helper.ERRORLOG("DrWatson", m_id + ": " + m_message);
        return true;
    }
}
