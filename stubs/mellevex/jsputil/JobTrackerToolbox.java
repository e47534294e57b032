// Stand-in for the PACS host's job tracker: counters and problems of a job, kept in $VAR/jobtracker/<job ID>.rec.
package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class JobTrackerToolbox
{
    /** kind of problem of a job: none, a missing object or device, a temporary error */
    public enum ProblemType { NONE, NOTEXIST, TEMP }

    /** changes one field of the job's record; nothing for a job without ID */
    private static synchronized void update(String jobId, String field, boolean isCounter, String value)
    {
        if (jobId == null)
            return;
        File file = new File(IMEnvBase.getEnv("VAR") + "/jobtracker/" + jobId + ".rec");
        Properties record = new Properties();
        try
        {
            if (file.exists())
                try (Reader in = new FileReader(file))
                {
                    record.load(in);
                }
            if (isCounter)
                value = Integer.toString(Integer.parseInt(record.getProperty(field, "0")) + 1);
            record.setProperty(field, value);
            file.getParentFile().mkdirs();
            try (Writer out = new FileWriter(file))
            {
                record.store(out, "job " + jobId);
            }
        }
        catch (IOException | NumberFormatException e)
        {
            Helper.ERRORLOG("JobTrackerToolbox", "Job record " + file + ": " + e);
        }
    }

    /**
     * Adds one to a counter of the job (JTNF, JTNS, JTNR, ...).
     */
    public static void addOneToField(String jobId, String field)
    {
        update(jobId, field, true, null);
    }

    /**
     * Records a problem of the job (fields Problem and Failed) and logs it.
     *
     * @param entry the operation log entry of the problem (the caller logged it already)
     * @param failed whether the job goes to the failed ones
     */
    public static void logError(Syslog log, OperLogEntry entry, String jobId, boolean failed, ProblemType problemType)
    {
        update(jobId, "Problem", false, problemType.name());
        update(jobId, "Failed", false, failed ? "yes" : "no");
        log.syslog(3, "Job " + jobId + ": problem " + problemType + (failed ? ", failed" : ""));
    }
}
