package mellevex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mellevex.imsession.IMEnvBase;

/**
 * A named logger of a facility: writes lines "time name[pid] level: message" to {@code $VAR/log/<facility>.log}
 * (stderr where VAR is not set). Levels are those of syslog, 0 (emerg) to 7 (debug).
 */
public class Syslog
{
    /**
     * The index is the level: 3 gives "err".
     */
    private static final String[] LEVELS = {"emerg", "alert", "crit", "err", "warning", "notice", "info", "debug"};

    private final String m_name;
    private final String m_facility;

    /**
     * @param name     the name written on each line
     * @param option   syslog's openlog options (not used: lines always go to the file)
     * @param facility the facility, the name of the log file ("taskd" where null)
     */
    public Syslog(String name, int option, String facility)
    {
        m_name = name;
        // A null facility writes to taskd.log.
        m_facility = facility == null ? "taskd" : facility;
    }

    /**
     * Writes one line.
     * @param level 0 (emerg) to 7 (debug)
     * @param msg   the message
     */
    public void syslog(int level, String msg)
    {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + m_name + "["
                + ProcessHandle.current().pid() + "] " + (level >= 0 && level < LEVELS.length ? LEVELS[level] : "level" + level)
                + ": " + msg;
        String var = IMEnvBase.getEnv("VAR");
        // The lock is on the class, so all instances, whatever their facility, write one line at a
        // time.
        synchronized (Syslog.class) {
            if (var != null) {
                File dir = new File(var, "log");
                dir.mkdirs();
                // The file is reopened in append mode for each line, so a moved log is created
                // again.
                try (FileWriter w = new FileWriter(new File(dir, m_facility + ".log"), true)) {
                    w.write(line + "\n");
                    return;
                } catch (IOException e) {
                    // falls back to stderr
                }
            }
            // Used where VAR is not set or the file cannot be written.
            System.err.println(line);
        }
    }
}
