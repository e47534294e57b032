package mellevex.taskd;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * One task of the daemon, read from its name and content (the format is described at {@link CreateTaskFile}).
 * The name gives the ids, the priority type and the type; the content the command, the delta type, the job
 * info, the relative priority, the retry count and the due time. {@link #generateTaskSpecificData()} asks the
 * script for its resources and properties.
 */
public class TaskObject
{
    /** the properties asked from the script: study, peer, patient name, patient id, accession number */
    private static final String[] SCRIPT_PROPERTIES = {"1PST", "1PPE", "1PNA", "1PID", "1ACC"};

    private final String m_fileName;
    private String m_priorityType;
    private String m_taskID;
    private String m_jobID;
    private String m_subjobID;
    /** "class" or "sh"; null where the name is not a task name */
    private String m_type;
    /** the queue the task waits in when it arrives: SCHEDULED, DELAY or FUTURE */
    private Queue m_arrivalQueue = Queue.SCHEDULED;

    private String m_scriptClassName;
    /**
     * An empty array, not null, so runShellscript and generateContent work before any COMMAND is
     * read.
     */
    private String[] m_scriptArguments = new String[0];
    private String m_deltaType;
    private String m_jobInfo;
    private int m_relPriority;
    private int m_priority;
    private int m_retry;
    /**
     * 0 means no due time. generateContent then writes no DUE line.
     */
    private long m_due;

    /**
     * Shell tasks, and tasks whose script was not asked, need only "System". The list cannot be
     * changed in place.
     */
    private List<String> m_resources = Collections.singletonList("System");
    private String m_batchID;
    private String m_subjobName;
    private final Properties m_scriptProperties = new Properties();
    private TaskDuplicate m_duplicate;

    /**
     * @param fileName the task name; where it is not one, {@link #getTaskType()} is null
     */
    TaskObject(String fileName)
    {
        m_fileName = fileName;
        // The limit -1 keeps trailing empty fields, so a name whose last fields are empty still
        // splits into five parts.
        String[] parts = fileName.split(CreateTaskFile.SEPARATOR, -1);
        // Any other count leaves m_type null, which callers take as "not a task name".
        if (parts.length != 5)
            return;
        m_priorityType = parts[0];
        m_taskID = parts[1];
        m_jobID = parts[2];
        m_subjobID = parts[3];
        // The last field is "class" or "sh", optionally followed by "_delay" or "_future", for
        // example "sh_future". Anything else leaves m_type null.
        String[] type = parts[4].split("_");
        if (type.length > 2 || !("class".equals(type[0]) || "sh".equals(type[0])))
            return;
        if (type.length == 2) {
            if ("delay".equals(type[1]))
                m_arrivalQueue = Queue.DELAY;
            else if ("future".equals(type[1]))
                m_arrivalQueue = Queue.FUTURE;
            else
                return;
        }
        // Set last, so every early return leaves the task unrecognised even though the IDs were
        // already filled in.
        m_type = type[0];
    }

    /**
     * Reads the content lines {@code KEY=value}.
     *
     * @param content the task's content
     */
    public void loadFromTaskContent(String content)
    {
        for (String line : content.split("\n")) {
            int eq = line.indexOf('=');
            // Lines with no '=' or with an empty key are skipped. Unknown keys are ignored, and a
            // later line overrides an earlier one.
            if (eq <= 0)
                continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if ("COMMAND".equals(key)) {
                Vector<String> cmd = IMScript.parseCommandLine(value);
                // An empty COMMAND leaves the class name null, and generateTaskSpecificData then
                // throws.
                if (cmd != null && !cmd.isEmpty()) {
                    m_scriptClassName = cmd.get(0);
                    m_scriptArguments = cmd.subList(1, cmd.size()).toArray(new String[0]);
                }
            } else if ("DELTA".equals(key)) {
                m_deltaType = value;
            } else if ("JOBINFO".equals(key)) {
                m_jobInfo = value;
            } else if ("RELPRIORITY".equals(key)) {
                // A non-numeric RELPRIORITY, RETRY or DUE throws NumberFormatException. receive
                // then sends the task to FAILED.
                m_relPriority = Integer.parseInt(value);
            } else if ("RETRY".equals(key)) {
                m_retry = Integer.parseInt(value);
            } else if ("DUE".equals(key)) {
                m_due = Long.parseLong(value);
            }
        }
        // The priority is recomputed after all lines are read. The base depends on DELTA, which
        // may come after RELPRIORITY in the content.
        setRelPriority(m_relPriority);
    }

    /**
     * @return the content as it is now (collapsed arguments, retry count, due time, relative priority)
     */
    public String generateContent()
    {
        // COMMAND, RELPRIORITY and RETRY are always written, so the content read back gives the
        // same fields.
        StringBuilder b = new StringBuilder("COMMAND=").append(IMScript.createCommandLine(m_scriptClassName, m_scriptArguments));
        b.append("\n");
        if (m_deltaType != null)
            b.append("DELTA=").append(m_deltaType).append("\n");
        if (m_jobInfo != null)
            b.append("JOBINFO=").append(m_jobInfo).append("\n");
        b.append("RELPRIORITY=").append(m_relPriority).append("\n");
        b.append("RETRY=").append(m_retry).append("\n");
        if (m_due > 0)
            b.append("DUE=").append(m_due).append("\n");
        return b.toString();
    }

    /**
     * Asks a class task's script for its resources (its {@code Batch.*} resource is the batch ID), its sub-job
     * name (display name) and its properties (study, peer, patient). A shell task needs the resource "System".
     *
     * @throws Exception where there is no command or the script cannot be loaded
     */
    public void generateTaskSpecificData() throws Exception
    {
        // Without a COMMAND the task cannot be run or asked. receive and restore turn this
        // exception into FAILED.
        if (m_scriptClassName == null)
            throw new IllegalArgumentException("no COMMAND in task " + m_fileName);
        // The sub-job name defaults to the command itself; only class tasks ask the script for a
        // display name.
        m_subjobName = m_scriptClassName;
        if (!"class".equals(m_type))
            return;
        IMScript script = Taskd.getScript(m_scriptClassName);
        // The list is copied, and later changes leave the script's list alone.
        m_resources = new ArrayList<String>(script.getResources(m_scriptArguments));
        // Reset first, so a repeated call keeps no old batch. With several "Batch." resources the
        // last one wins.
        m_batchID = null;
        for (String resource : m_resources)
            if (resource.startsWith("Batch."))
                m_batchID = resource;
        m_subjobName = script.getDisplayName(m_scriptArguments);
        for (String property : SCRIPT_PROPERTIES) {
            String value = script.getProperty(property, m_scriptArguments);
            // Only values the script gave are kept; a missing one reads back as null.
            if (value != null)
                m_scriptProperties.setProperty(property, value);
        }
    }

    /**
     * Runs the shell task: {@code <script> <flag> <arguments…>}.
     *
     * @param flag -O batch open, -R run, -C cleanup, -L batch close
     * @return its exit code and output
     * @throws IOException where the script cannot be started
     * @throws InterruptedException where the thread is interrupted while waiting
     */
    public RunCommandResult runShellscript(String flag) throws IOException, InterruptedException
    {
        // For flag -R and arguments a, b, the command is {script, -R, a, b}.
        String[] cmd = new String[m_scriptArguments.length + 2];
        cmd[0] = m_scriptClassName;
        cmd[1] = flag;
        System.arraycopy(m_scriptArguments, 0, cmd, 2, m_scriptArguments.length);
        RunCommandResult result = RunCommandResult.run(cmd);
        Helper.DEBUG("TaskObject.runShellscript", Helper.toString(cmd) + " exit " + result.getExitCode() + ": " + result.getOutput());
        return result;
    }

    /**
     * Asks a class task's Collapsible script for the duplicate ID (none otherwise, or where it cannot tell).
     */
    public void createDuplicateID()
    {
        // Reset first, so a failing script leaves no duplicate ID. Any exception only logs and
        // counts as "no duplicate".
        m_duplicate = null;
        try {
            if ("class".equals(m_type))
                m_duplicate = Taskd.getScript(m_scriptClassName).getDuplicateID(m_scriptArguments);
        } catch (Exception e) {
            Helper.DEBUG("TaskObject.createDuplicateID", m_fileName + ": " + e);
        }
    }

    /** @return the duplicate ID made by {@link #createDuplicateID()}, or null */
    public TaskDuplicate getDuplicate()
    {
        return m_duplicate;
    }

    /**
     * @return whether the task ran before (it comes back from RETRY or FAILED): it then replaces a waiting
     *         duplicate, whatever their priorities
     */
    public boolean isPostCollapse()
    {
        // RETRY becomes 1 or more only after the task has ended with a retry result.
        return m_retry > 0;
    }

    /**
     * Deletes the task from the storage.
     *
     * @param queue the queue it is stored in
     */
    public void deleteFile(Queue queue)
    {
        Taskd.getStorage().deleteTask(queue, m_fileName);
    }

    /** lower priority first; equal priorities by task ID, i.e. creation time */
    public int compareByPriority(TaskObject other)
    {
        // Lower priority sorts first, then the task ID text (a null ID compares as "null"), then
        // the file name. Distinct tasks therefore never tie.
        int c = Integer.compare(m_priority, other.m_priority);
        if (c == 0)
            c = String.valueOf(m_taskID).compareTo(String.valueOf(other.m_taskID));
        return c == 0 ? m_fileName.compareTo(other.m_fileName) : c;
    }

    public boolean equalsByPriority(TaskObject other)
    {
        return compareByPriority(other) == 0;
    }

    /** Sets the relative priority and with it the priority (base of the type + delta + relative). */
    void setRelPriority(int relPriority)
    {
        m_relPriority = relPriority;
        // For example, a base of 100, plus 20 for the delta type, plus a relative priority of 5
        // gives a priority of 125.
        m_priority = Taskd.getBasePriority(m_priorityType, m_deltaType) + relPriority;
    }

    void setRetry(int retry)
    {
        m_retry = retry;
    }

    /** @param due when the task is due (ms), 0 for none */
    void setDue(long due)
    {
        m_due = due;
    }

    long getDue()
    {
        return m_due;
    }

    Queue getArrivalQueue()
    {
        return m_arrivalQueue;
    }

    List<String> getResources()
    {
        return m_resources;
    }

    /** @return the job info "#1USE=…#1JNA=…" as properties (1USE, 1JNA) */
    Properties getJobInfoProperties()
    {
        Properties props = new Properties();
        if (m_jobInfo != null)
            for (String item : m_jobInfo.split("#")) {
                int eq = item.indexOf('=');
                if (eq > 0)
                    props.setProperty(item.substring(0, eq), item.substring(eq + 1));
            }
        return props;
    }

    public String getActFileName()
    {
        return m_fileName;
    }

    /**
     * The same name as getActFileName; a task keeps one name in every queue.
     */
    public String getOrigFileName()
    {
        return m_fileName;
    }

    public String getBatchID()
    {
        return m_batchID;
    }

    public String getJobID()
    {
        return m_jobID;
    }

    /** @return the job's name from the job info (1JNA), else the sub-job name */
    public String getJobName()
    {
        // The job info is parsed again on each call.
        return getJobInfoProperties().getProperty("1JNA", m_subjobName);
    }

    public String getSubjobID()
    {
        return m_subjobID;
    }

    /** @return the display name of the script */
    public String getSubjobName()
    {
        return m_subjobName;
    }

    public String getTaskID()
    {
        return m_taskID;
    }

    public String[] getScriptArguments()
    {
        return m_scriptArguments;
    }

    public void setScriptArguments(String[] args)
    {
        m_scriptArguments = args;
    }

    /**
     * @param property 1PST, 1PPE, 1PNA, 1PID or 1ACC
     * @return what the script said for it
     */
    public String getScriptProperty(String property)
    {
        return m_scriptProperties.getProperty(property);
    }

    /** @return the creation time (from the task ID), or null */
    public GregorianCalendar getTaskCreationDate()
    {
        try {
            GregorianCalendar c = new GregorianCalendar();
            // The pattern's length of leading characters of the task ID is parsed. A null ID, a
            // short ID or an ID that does not parse gives null.
            c.setTime(new SimpleDateFormat(CreateTaskFile.TIME_FORMAT).parse(m_taskID.substring(0, CreateTaskFile.TIME_FORMAT.length())));
            return c;
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    public String getTaskPeer()
    {
        return getScriptProperty("1PPE");
    }

    public int getTaskRelPriority()
    {
        return m_relPriority;
    }

    public int getTaskRetry()
    {
        return m_retry;
    }

    public String getTaskScriptClassName()
    {
        return m_scriptClassName;
    }

    /** @return the study the task works on, or null */
    public String getTaskStudyId()
    {
        String study = getScriptProperty("1PST");
        // An empty study counts as none.
        return study == null || study.isEmpty() ? null : study;
    }

    /** @return "class" or "sh" */
    public String getTaskType()
    {
        return m_type;
    }
}
