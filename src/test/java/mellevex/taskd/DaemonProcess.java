package mellevex.taskd;

import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: a daemon process started as the README's start does it (the test class path, the surefire
 * environment: database taskd_test, run folder target/it), with the RMI registry in the test JVM, on fresh
 * tables (the task queue and the PACS tables) and fresh queue, tmp and conf folders.
 */
public class DaemonProcess
{
    /**
     * A condition that waitFor polls; it may throw, and the exception then ends the wait and fails
     * the caller.
     */
    public interface Check
    {
        boolean ok() throws Exception;
    }

    public static final String QUEUE = IMEnvBase.getEnv("TASKD_GLOBALQUEUE");
    public static final String TMP = IMEnvBase.getEnv("TMP");
    public static final String CONF = IMEnvBase.getEnv("CONF");
    public static Registry s_registry;
    public static Process s_daemon;

    /**
     * Starts the daemon after writing the given files ("name", "content", ...) into $CONF
     */
    public static void start(String... confFiles) throws Exception
    {
        // The scripts are split at a ';' that ends a line, and pieces that hold only comments or
        // blanks are skipped, so a trailing comment after the last statement is never executed.
        try (Statement st = IMEnv.getDB().createStatement()) {
            for (String file : new String[] {"src/main/resources/taskqueue.sql", "stubs/sql/pacs.sql"})
                for (String sql : new String(Files.readAllBytes(Paths.get(file))).split(";\\s*\n"))
                    if (sql.replaceAll("--.*", "").trim().length() > 0)
                        st.execute(sql);
            // Clearing after the scripts run gives every start empty tables, whatever earlier runs
            // or the scripts left in them.
            for (String table : new String[] {"TaskQueue", "Dcstudy", "Dcobject", "Target", "DeviceCategory", "DeviceService", "Report"})
                st.execute("DELETE FROM " + table);
        }
        // Each folder is removed and made again empty; mkdirs also creates missing parents.
        for (String dir : new String[] {QUEUE, TMP, CONF, IMEnvBase.getEnv("VAR"), IMEnvBase.getEnv("STUDY_DATA")}) {
            Helper.removeDirectoryRecursively(dir);
            new File(dir).mkdirs();
        }
        // Arguments come in name/content pairs; an odd last name without content is ignored.
        for (int i = 0; i + 1 < confFiles.length; i += 2)
            Helper.writeTextFile(CONF + "/" + confFiles[i], confFiles[i + 1]);
        restart();
    }

    /** Starts the daemon on the database and folders as they are */
    public static void restart() throws Exception
    {
        // The registry is created once per JVM and kept across restarts, because creating a second
        // one on the same port fails; a restarted daemon binds into this same registry.
        if (s_registry == null)
            s_registry = LocateRegistry.createRegistry(Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
        String base = new File(QUEUE).getParent();
        // Under surefire, java.class.path can hold only the booter jar, so the full test class
        // path is preferred.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Output and errors go together into taskd.out, next to the queue folder.
        s_daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DTaskd=true", "-cp", cp, "mellevex.taskd.Taskd")
                .redirectErrorStream(true).redirectOutput(new File(base + "/taskd.out")).start();
        // The daemon counts as up once TaskdFacade is bound in this JVM's registry, within 30 s.
        waitFor(() -> Arrays.asList(s_registry.list()).contains("TaskdFacade"), 30000);
    }

    public static void stop() throws InterruptedException
    {
        // Waiting for the killed process means it is gone on return; clearing the field makes a
        // second stop do nothing.
        if (s_daemon != null)
            s_daemon.destroyForcibly().waitFor();
        s_daemon = null;
    }

    /**
     * Polls every 100 ms. A check that is already true returns at once without sleeping. Past the
     * deadline the next false check fails the test as "timed out".
     */
    public static void waitFor(Check check, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** @return "queue|content" of the job's stored tasks */
    public static List<String> rows(String jobID) throws Exception
    {
        // Sorting by TQNAME keeps index 0 the same from call to call.
        return query("SELECT CONCAT(TQQUEUE, '|', TQCONTENT) FROM TaskQueue WHERE TQJOBID='" + jobID + "' ORDER BY TQNAME");
    }

    /** @return the first column of the rows */
    public static List<String> query(String sql) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        // Only column 1 is read, as a string; no rows give an empty list.
        try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next())
                rows.add(rs.getString(1));
        }
        return rows;
    }

    public static void sql(String sql) throws Exception
    {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.execute(sql);
        }
    }

    /** Queues a class task of a new job as a task file, @return the job ID */
    public static String task(String priorityType, String command) throws Exception
    {
        String jobID = CreateTaskFile.generateJobIDNative();
        // createTask returns 0 on success; the job name in the job info is the priority type.
        assertTrue(CreateTaskFile.createTask(priorityType, command, "class", null, jobID, null, "#1USE=test#1JNA=" + priorityType, 0) == 0);
        return jobID;
    }

    /** Runs a command of the line protocol, @return the answer up to its OK line */
    public static String command(String command) throws Exception
    {
        // Each command uses its own connection.
        try (Socket s = new Socket("localhost", Integer.parseInt(IMEnvBase.getEnv("JAVA_SERVER_PORT")))) {
            Writer w = new OutputStreamWriter(s.getOutputStream());
            w.write(command + "\n");
            w.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
            StringBuilder b = new StringBuilder();
            // Reading stops at the first line starting with "OK", which is left out, or at end of
            // stream; a server that closes without OK returns what came before.
            for (String line; (line = r.readLine()) != null && !line.startsWith("OK");)
                b.append(line).append('\n');
            return b.toString();
        }
    }
}
