package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes task files for the daemon (taskd) into {@code $TASKD_GLOBALQUEUE}.
 * <p>
 * <b>The task file format.</b> The file name is
 * {@code PRIORITYTYPE~TASKID~JOBID~SUBJOBID~TYPE}, e.g.
 * {@code FORWARD_OBJECT~20240131120000123-4711-000042~20240131115900001-4711-000007~1_1~class}:
 * <ul>
 * <li>PRIORITYTYPE: a key of priorities.cfg (its number is the task's base priority)</li>
 * <li>TASKID and JOBID: {@code yyyyMMddHHmmssSSS-<pid>-<counter>} (the time is the creation time); a
 * missing job ID is a new one</li>
 * <li>SUBJOBID: {@code <level>[_<child>…]}, "0" for a job's first task</li>
 * <li>TYPE: {@code class} (a Java task, an IMScript class) or {@code sh} (a shell script), with
 * {@code _delay} or {@code _future} for a task that first waits in DELAY or FUTURE.</li>
 * </ul>
 * The content is lines {@code KEY=value}:
 * <ul>
 * <li>COMMAND: the class (or the script) and its arguments, quoted as {@code IMScript.parseCommandLine}
 * reads them</li>
 * <li>DELTA (optional): the delta type, a key of priorities.cfg added to the base priority</li>
 * <li>JOBINFO (optional): the job info {@code #1USE=<user>#1JNA=<job name>}</li>
 * <li>RELPRIORITY: the job's relative priority (added to the priority; lower runs first)</li>
 * <li>RETRY and DUE: written by the daemon: the number of retries so far, and when a waiting task is due
 * (ms since 1970).</li>
 * </ul>
 * A file is written under a name beginning with "." (which the daemon skips) and then renamed.
 */
public class CreateTaskFile
{
    /** separates the parts of a task name */
    public static final String SEPARATOR = "~";
    /** the time at the start of task and job IDs */
    public static final String TIME_FORMAT = "yyyyMMddHHmmssSSS";

    /**
     * This counter is shared by all threads. The atomic increment keeps two IDs made in the same
     * millisecond by this process apart.
     */
    private static final AtomicLong s_counter = new AtomicLong();

    /**
     * Writes a task file and asks a daemon listening on {@code $JAVA_SERVER_PORT} to read it ("checkdirs").
     *
     * @return 0 on success, -1 where the file could not be written
     */
    public static int createTask(String priorityType, String command, String type, String deltaType, String jobID,
            String subjobID, String jobInfo, int relPriority)
    {
        String dir = IMEnvBase.getEnv("TASKD_GLOBALQUEUE");
        String name = getTaskName(priorityType, command, type, deltaType, jobID, subjobID, jobInfo, relPriority);
        // The leading "." keeps the daemon from reading the file while it is still being written.
        File tmp = new File(dir, "." + name);
        try {
            Helper.writeTextFile(tmp.getPath(), getTaskContent(priorityType, command, type, deltaType, jobID, subjobID, jobInfo, relPriority));
            // ATOMIC_MOVE makes the complete file appear under its real name in one step. It
            // throws rather than copying where the move cannot be atomic.
            Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Helper.ERRORLOG("CreateTaskFile.createTask", name + ": " + e);
            // Removes a partly written dot file, so a failed call leaves nothing behind.
            tmp.delete();
            return -1;
        }
        // The task file is in place by now. Failing to reach the daemon is only logged at debug
        // level and does not change the result of 0.
        try (Socket socket = new Socket()) {
            // The connect waits at most 1 s. A missing or non-numeric port makes parseInt throw
            // NumberFormatException, which is caught below with the other RuntimeExceptions.
            socket.connect(new InetSocketAddress("localhost", Integer.parseInt(IMEnvBase.getEnv("JAVA_SERVER_PORT"))), 1000);
            socket.setSoTimeout(30000);
            Writer w = new OutputStreamWriter(socket.getOutputStream());
            w.write("checkdirs\n");
            w.flush();
            // Waits up to 30 s for one reply line and ignores its content.
            new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        } catch (IOException | RuntimeException e) {
            Helper.DEBUG("CreateTaskFile.createTask", "no daemon to tell: " + e);
        }
        return 0;
    }

    /**
     * @return the name of a new task (a new task ID; a new job ID where jobID is null or empty, as a WebSocket
     *         client without a job sends it)
     */
    public static String getTaskName(String priorityType, String command, String type, String deltaType, String jobID,
            String subjobID, String jobInfo, int relPriority)
    {
        // Every call makes a new task ID, so the same arguments give a different name each time.
        // part() fails on a null priorityType; null or empty job and subjob IDs get defaults.
        return part(priorityType) + SEPARATOR + generateJobIDNative() + SEPARATOR
                + part(jobID == null || jobID.isEmpty() ? generateJobIDNative() : jobID) + SEPARATOR
                + part(subjobID == null || subjobID.isEmpty() ? "0" : subjobID)
                + SEPARATOR + (type == null ? "class" : type);
    }

    /**
     * @return the content of a task
     */
    public static String getTaskContent(String priorityType, String command, String type, String deltaType,
            String jobID, String subjobID, String jobInfo, int relPriority)
    {
        // command must not be null. Newlines become blanks because each key takes one line, and a
        // newline would start a new KEY line.
        StringBuilder b = new StringBuilder("COMMAND=").append(command.replace('\n', ' ')).append("\n");
        if (deltaType != null && !deltaType.isEmpty())
            b.append("DELTA=").append(deltaType).append("\n");
        if (jobInfo != null && !jobInfo.isEmpty())
            b.append("JOBINFO=").append(jobInfo.replace('\n', ' ')).append("\n");
        // RELPRIORITY is always written, even where it is 0.
        return b.append("RELPRIORITY=").append(relPriority).append("\n").toString();
    }

    /**
     * @return a new ID, unique on this machine: {@code yyyyMMddHHmmssSSS-<pid>-<counter>}
     */
    public static String generateJobIDNative()
    {
        // A new SimpleDateFormat is made per call because that class is not thread-safe. The
        // counter is taken modulo 1,000,000 to keep six digits, so 1000042 gives "000042".
        return new SimpleDateFormat(TIME_FORMAT).format(new Date()) + "-" + ProcessHandle.current().pid() + "-"
                + String.format("%06d", s_counter.incrementAndGet() % 1000000);
    }

    /** @return the value fit for a part of a task name */
    private static String part(String s)
    {
        // For example "a~b/c" becomes "a_b_c". This keeps the number of parts fixed and keeps the
        // name a single file in the queue folder.
        return s.replace(SEPARATOR, "_").replace('/', '_');
    }
}
