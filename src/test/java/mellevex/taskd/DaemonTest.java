package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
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
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The daemon end to end: a daemon process (the test class path, the surefire environment: database
 * taskd_test, queue target/it/queue) with $CONF/resources.cfg "Test.One=1"; the RMI registry lives in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DaemonTest
{
    private static final String QUEUE = IMEnvBase.getEnv("TASKD_GLOBALQUEUE");
    private static final String TMP = IMEnvBase.getEnv("TMP");
    private static final int PORT = Integer.parseInt(IMEnvBase.getEnv("JAVA_SERVER_PORT"));
    private static Process s_daemon;
    private static Registry s_registry;
    private static TaskInfo s_taskInfo;

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        String sql = new String(Files.readAllBytes(Paths.get("src/main/resources/taskqueue.sql")));
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.execute(sql.substring(0, sql.lastIndexOf(';')));
            st.execute("DELETE FROM TaskQueue");
        }
        Helper.removeDirectoryRecursively(QUEUE);
        Helper.removeDirectoryRecursively(TMP);
        new File(QUEUE).mkdirs();
        new File(TMP).mkdirs();
        new File(IMEnvBase.getEnv("CONF")).mkdirs();
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/resources.cfg", "Test.One=1\n");
        s_registry = LocateRegistry.createRegistry(Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        s_daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DTaskd=true", "-cp", cp, "mellevex.taskd.Taskd")
                .redirectErrorStream(true).redirectOutput(new File(QUEUE + "/../taskd.out")).start();
        waitFor(() -> Arrays.asList(list()).contains("TaskdFacade"), 30000);
        s_taskInfo = (TaskInfo) s_registry.lookup("EradTaskInfo");
    }

    @AfterClass
    public static void stopDaemon()
    {
        if (s_daemon != null)
            s_daemon.destroyForcibly();
    }

    private static String[] list()
    {
        try {
            return s_registry.list();
        } catch (Exception e) {
            return new String[0];
        }
    }

    private static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** @return "queue|content" of the job's stored tasks */
    private static List<String> rows(String jobID)
    {
        List<String> rows = new ArrayList<String>();
        try (Statement st = IMEnv.getDB().createStatement();
                ResultSet rs = st.executeQuery("SELECT TQQUEUE, TQCONTENT FROM TaskQueue WHERE TQJOBID='" + jobID + "' ORDER BY TQNAME")) {
            while (rs.next())
                rows.add(rs.getString(1) + "|" + rs.getString(2));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return rows;
    }

    /** Creates a task of a new job, @return the job ID */
    private static String task(String priorityType, String type, String command)
    {
        String jobID = CreateTaskFile.generateJobIDNative();
        assertEquals(0, CreateTaskFile.createTask(priorityType, command, type, null, jobID, null, "#1USE=test#1JNA=" + priorityType, 0));
        return jobID;
    }

    private static String exitTask(String file, String args)
    {
        return ExitTask.class.getName() + " -f " + file + " " + args;
    }

    /** @return the lines the ExitTasks wrote to the file */
    private static List<String> marks(String file)
    {
        try {
            return new File(file).exists() ? Files.readAllLines(Paths.get(file)) : new ArrayList<String>();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** @return the answer to "info" */
    private static String info()
    {
        try {
            return command("info");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String command(String command) throws Exception
    {
        try (Socket s = new Socket("localhost", PORT)) {
            Writer w = new OutputStreamWriter(s.getOutputStream());
            w.write(command + "\n");
            w.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
            StringBuilder b = new StringBuilder();
            for (String line; (line = r.readLine()) != null && !line.startsWith("OK");)
                b.append(line).append('\n');
            return b.toString();
        }
    }

    @Test
    public void a_taskFileRunsAndIsDeleted() throws Exception
    {
        String job = task("TEST", "class", TestTask.class.getName() + " -i a -p 1");
        assertEquals(0, new File(QUEUE).list((d, n) -> !n.startsWith(".")).length);
        assertTrue(rows(job).get(0).startsWith("scheduled|COMMAND=" + TestTask.class.getName()));
        waitFor(() -> rows(job).isEmpty(), 20000);
    }

    @Test
    public void b_positiveResultRetriesWithCount() throws Exception
    {
        String file = TMP + "/retry.txt";
        String job = task("TEST", "class", exitTask(file, "-r 1"));
        waitFor(() -> rows(job).isEmpty(), 10000);
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(marks(file).get(0).split(" ")[1], marks(file).get(1).split(" ")[1]));
    }

    @Test
    public void c_negativeResultFailsAndScheduleRunsIt() throws Throwable
    {
        String file = TMP + "/failed.txt";
        String job = task("TEST", "class", exitTask(file, "-r -1"));
        waitFor(() -> rows(job).size() == 1 && rows(job).get(0).startsWith("failed|"), 10000);
        assertTrue(s_taskInfo.schedule(job, null, null));
        waitFor(() -> rows(job).isEmpty(), 10000);
        assertEquals(2, marks(file).size());
    }

    @Test
    public void d_collapsibleTasksCollapse() throws Throwable
    {
        String job = CreateTaskFile.generateJobIDNative();
        for (String args : new String[] {"-i c -p 1 -a first", "-i c -p 2 -a second"})
            CreateTaskFile.createTask("TEST", TestTask.class.getName() + " " + args, "class_delay", null, job, null, null, 0);
        List<String> rows = rows(job);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("delay\\|COMMAND=\\S+ -i c -p 2 -a second -i c -p 1 -a first\n(.|\n)*"));
        assertTrue(s_taskInfo.delete(job, null, null));
        assertTrue(rows(job).isEmpty());
    }

    @Test
    public void e_resourceLimitAndPriorityOrder() throws Exception
    {
        String file = TMP + "/limit.txt";
        task("TEST", "class", exitTask(file, "-R Test.One -s 1500 -n first"));
        waitFor(() -> info().contains("queue running 1\n"), 5000);
        task("CLEAN_OBJECT_TABLE", "class", exitTask(file, "-R Test.One -n low"));
        task("FORWARD_OBJECT", "class", exitTask(file, "-R Test.One -n high"));
        assertTrue(info().contains("queue scheduled 2\n"));
        waitFor(() -> marks(file).size() == 3, 15000);
        List<String> marks = marks(file);
        for (int i = 0; i < 3; i++)
            assertTrue(marks.get(i).startsWith(new String[] {"first", "high", "low"}[i] + " "));
        for (int i = 1; i < 3; i++)
            assertTrue(Long.parseLong(marks.get(i).split(" ")[2]) >= Long.parseLong(marks.get(i - 1).split(" ")[3]));
    }

    @Test
    public void f_suspendAndDeleteByJobID() throws Throwable
    {
        String job = task("TEST", "class_future", TestTask.class.getName() + " -i f -p 1");
        assertTrue(s_taskInfo.suspend(job, null, null));
        assertTrue(rows(job).get(0).startsWith("suspended|"));
        assertTrue(info().contains("queue suspended 1\n"));
        assertTrue(s_taskInfo.delete(job, null, null));
        assertTrue(rows(job).isEmpty());
        assertFalse(s_taskInfo.delete(job, null, null));
    }

    @Test
    public void z_listenerCheckdirsAndKill() throws Exception
    {
        String name = CreateTaskFile.getTaskName("TEST", "x", "class", null, null, null, null, 0);
        Helper.writeTextFile(QUEUE + "/" + name, CreateTaskFile.getTaskContent("TEST", TestTask.class.getName() + " -i z -p 1", "class", null, null, null, null, 0));
        assertEquals("", command("checkdirs"));
        assertFalse(new File(QUEUE + "/" + name).exists());
        waitFor(() -> info().contains("queue running 1\n"), 5000);
        command("kill");
        assertTrue(s_daemon.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, s_daemon.exitValue());
        assertEquals(0, list().length);
        assertTrue(rows(name.split("~")[2]).isEmpty());
    }
}
