/*
 * Tests TaskToolbox and IMScriptContext. The daemon is first started with the device rows so that
 * TaskToolbox, running in this JVM, can write deviceResources.cfg. The file is read back, the
 * daemon is killed, and it is started again with that file plus priorities and messages conf. Each
 * start clears the tables, so devices() inserts the rows again. ContextTask runs inside the daemon
 * and creates two child tasks, and the request() proxy feeds headers back to IMScriptContext the
 * way an HTTP request would.
 */
package mellevex.taskd;

import static mellevex.taskd.DaemonProcess.CONF;
import static mellevex.taskd.DaemonProcess.TMP;
import static mellevex.taskd.DaemonProcess.rows;
import static mellevex.taskd.DaemonProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.exception.IMException;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TaskToolbox and IMScriptContext against a daemon process (DaemonProcess), started on the deviceResources.cfg
 * that TaskToolbox generated from the Target and DeviceCategory rows (written by a first daemon start).
 */
public class ToolboxTest
{
    /**
     * This is the resources.cfg content for both starts. The generated file repeats the value 2
     * wherever a device entry has no own value.
     */
    private static final String RESOURCES = "DeviceDefault=2\n";
    /**
     * This holds the generated deviceResources.cfg text, which the first test checks line by line.
     */
    private static String s_deviceResources;

    /** A task that queues a child task, and one through its job context sent as HTTP request headers and read back */
    public static class ContextTask extends IMScript
    {
        protected boolean parseArguments(String[] argv, Properties args)
        {
            return true;
        }

        /**
         * Fails with -1 unless both child tasks are created: one through the task's own context,
         * and one through a context rebuilt from the headers that the own context wrote.
         */
        protected int runCommand(Properties args, int retry, IMScriptContext context)
        {
            Properties headers = new Properties();
            context.addJobContextTo(headers);
            IMScriptContext peer = IMScriptContext.readJobContextFrom(request(headers));
            String child = TestTask.class.getName() + " -p 1 -i ";
            return context.createChildTask("TEST", child + "own", "class_future")
                    && peer.createChildTask("TEST", child + "peer", "class_future") ? 0 : -1;
        }

        protected List<String> getResources(Properties args)
        {
            return new ArrayList<String>();
        }
    }

    /**
     * This is a dynamic proxy. getHeader answers from the given Properties, and every other method
     * returns null, so a method with a primitive return type would throw if called.
     */
    static HttpServletRequest request(Properties headers)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(ToolboxTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> "getHeader".equals(m.getName()) ? headers.getProperty((String) a[0]) : null);
    }

    @BeforeClass
    public static void start() throws Exception
    {
        DaemonProcess.start("resources.cfg", RESOURCES);
        devices();
        // The file is generated from the Target and DeviceCategory rows that devices() just
        // inserted.
        TaskToolbox.generateDeviceResourcesFile();
        s_deviceResources = new String(Files.readAllBytes(Paths.get(CONF, "deviceResources.cfg")));
        DaemonProcess.command("kill");
        // The test waits for the first process to exit before start() clears the folders and
        // launches the second one.
        DaemonProcess.s_daemon.waitFor();
        DaemonProcess.start("resources.cfg", RESOURCES, "deviceResources.cfg", s_deviceResources,
                "priorities.cfg", "RELATIVE_PRIORITY_STAT_STUDY=-30\n", "messages.cfg", "IMADMIN_JOBS_TABLE=Table\n");
        devices();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        DaemonProcess.stop();
    }

    private static void devices() throws Exception
    {
        // DeviceCategory rows: Modalities with parent -1 and value 4, and CT under Modalities with
        // no value.
        DaemonProcess.sql("INSERT INTO DeviceCategory VALUES ('1', 'Modalities', '-1', '4'), ('2', 'CT', '1', NULL)");
        // Target rows: CT1 has numbers for each resource except a non-numeric base registration.
        // DOWN has no category. UP has category -1 and a non-numeric RESOURCENO. Each host is a
        // folder under TMP.
        DaemonProcess.sql("INSERT INTO Target (ID, HOST, CATEGORYID, RESOURCENO, RESOURCEDICOM, RESOURCEREG, RESOURCEDBASEREG) VALUES"
                + " ('CT1', '" + TMP + "/CT1', '2', '3', '1', '2', 'x'), ('DOWN', '" + TMP + "/DOWN', NULL, NULL, NULL, NULL, NULL),"
                + " ('UP', '" + TMP + "/UP', '-1', 'x', NULL, NULL, NULL)");
    }

    /** @return the column of the job's stored tasks, by sub-job ID */
    private static List<String> column(String column, String jobID) throws Exception
    {
        // The rows are ordered by sub-job ID, so "0" comes before "1_1".
        return DaemonProcess.query("SELECT " + column + " FROM TaskQueue WHERE TQJOBID='" + jobID + "' ORDER BY TQSUBJOBID");
    }

    /** Queues an ExitTask in FUTURE, @return its job ID */
    private static String futureTask(String file) throws Exception
    {
        String jobID = CreateTaskFile.generateJobIDNative();
        assertEquals(0, CreateTaskFile.createTask("TEST", ExitTask.class.getName() + " -f " + file, "class_future", null, jobID, null, null, 0));
        return jobID;
    }

    @Test
    public void deviceLimitsFromTheTablesHoldBackASecondTask() throws Exception
    {
        String devices = "System.NET.Devices.", modalities = devices + "Modalities";
        // The expected values trace back to the rows: CT1's 3, 1 and 2 come from RESOURCENO,
        // RESOURCEDICOM and RESOURCEREG. Modalities gets its 4. CT's missing value becomes -1, as
        // do DOWN and UP, and each ".*" entry takes DeviceDefault's 2.
        assertEquals(modalities + ".CT.CT1=\"3\"\n" + modalities + ".CT.CT1.DICOM=\"1\"\nSystem.REG.Process.CT1=\"2\"\n" + devices + "DOWN=\"-1\"\n" + devices + "UP=\"-1\"\n"
                + modalities + "=\"4\"\n" + modalities + ".*=\"2\"\n" + modalities + ".CT=\"-1\"\n" + modalities + ".CT.*=\"2\"\n", s_deviceResources);
        // The resource suffix picks the limit: CT1.DICOM is limited to 1, while HTTP has no entry
        // of its own.
        String file = TMP + "/device.txt", exit = ExitTask.class.getName() + " -f " + file + " -R System.NET.Devices:CT1.";
        DaemonProcess.task("TEST", exit + "DICOM -s 1500 -n first");
        waitFor(() -> DaemonProcess.command("info").contains("queue running 1\n"), 5000);
        DaemonProcess.task("TEST", exit + "DICOM -n second");
        DaemonProcess.task("TEST", exit + "HTTP -s 300 -n http");
        waitFor(() -> new File(file).exists() && Files.readAllLines(Paths.get(file)).size() == 3, 15000);
        Map<String, Long[]> times = new HashMap<String, Long[]>(); // name -> start, end
        for (String line : Files.readAllLines(Paths.get(file)))
            times.put(line.split(" ")[0], new Long[] {Long.valueOf(line.split(" ")[2]), Long.valueOf(line.split(" ")[3])});
        // The second DICOM task must wait for the first to end.
        assertTrue(times.get("second")[0] >= times.get("first")[1]);
        // The HTTP task must start while the first task still holds DICOM.
        assertTrue(times.get("http")[0] < times.get("first")[1]);
    }

    @Test
    public void decomposedIDsAndTableSelect() throws Throwable
    {
        String job = futureTask(TMP + "/suspended.txt"), task = column("TQTASKID", job).get(0);
        // "job/0/task" and "null/x/null" are kept, with the literal word null becoming null.
        // "a/b", which has only two parts, and the null entry are dropped, which gives 2 entries.
        List<TaskIdentifier> ids = TaskToolbox.decomposeIDs(new String[] {job + "/0/" + task, "null/x/null", "a/b", null});
        assertEquals(2, ids.size());
        assertEquals(Arrays.asList(null, "x", null), Arrays.asList(ids.get(1).m_jobID, ids.get(1).m_subjobID, ids.get(1).m_taskID));
        TaskInfo info = (TaskInfo) DaemonProcess.s_registry.lookup("EradTaskInfo");
        // The first entry's job, sub-job and task IDs address exactly the stored future task.
        assertTrue(info.suspend(ids.get(0).m_jobID, ids.get(0).m_subjobID, ids.get(0).m_taskID));
        assertTrue(rows(job).get(0).startsWith("suspended|"));
        String html = TaskToolbox.getTableSelect(null, "Sub-jobs");
        assertTrue(html, html.startsWith("<nobr><font size=\"4\">Table: <select name=\"selTable\"onchange='"));
        // The options are numbered 0 to 2, and the name passed in is the one marked selected.
        assertTrue(html, html.endsWith("<option value=\"0\">Jobs<option value=\"1\" selected >Sub-jobs<option value=\"2\">Tasks</select></font></nobr>"));
    }

    @Test
    public void relPriorityChangeAndPropagation() throws Exception
    {
        String job = futureTask(TMP + "/later.txt");
        // The stat study value is -30, from RELATIVE_PRIORITY_STAT_STUDY in priorities.cfg.
        TaskToolbox.changeRelPriority(String.valueOf(TaskToolbox.getStatStudyRelPriority()), job);
        assertTrue(rows(job).get(0).contains("\nRELPRIORITY=-30\n"));
        // A non-numeric priority changes nothing; the assertion below checks that -30 is still
        // stored.
        TaskToolbox.changeRelPriority("high", job, "0", null); // only logged
        assertTrue(rows(job).get(0).contains("\nRELPRIORITY=-30\n"));

        // dotcom.cfg has no Self entry, so propagation must throw IMException.
        Helper.writeTextFile(CONF + "/dotcom.cfg", "Parent=UP\n");
        try {
            TaskToolbox.propagateRelPriorityChange("-30", job, null);
            fail("no own device");
        } catch (IMException e) {
        }
        Helper.writeTextFile(CONF + "/dotcom.cfg", "Self=ME\nParent=UP\nChildren=CT1 GONE DOWN\n");
        for (String peer : new String[] {"UP", "CT1", "DOWN"})
            new File(TMP, peer).mkdirs();
        // DOWN is passed as the device the change came from, so it is skipped. GONE has no Target
        // row, so no request goes to it.
        TaskToolbox.propagateRelPriorityChange("-30", "a job", "DOWN");
        for (String peer : new String[] {"UP", "CT1"})
            assertEquals(Arrays.asList("GET /dotcom/changeTaskpriority.jsp?cJobId=a+job&cRelPriority=-30"), Files.readAllLines(Paths.get(TMP, peer, "http.log")));
        assertFalse(new File(TMP, "DOWN/http.log").exists());
    }

    @Test
    public void childTasksCarryTheJobContextAndRunOrGoByName() throws Throwable
    {
        String job = CreateTaskFile.generateJobIDNative();
        // The parent job has relative priority 5, and the job info carries the user test and the
        // name ctx.
        assertEquals(0, CreateTaskFile.createTask("TEST", ContextTask.class.getName(), "class", null, job, null, "#1USE=test#1JNA=ctx", 5));
        waitFor(() -> column("TQQUEUE", job).equals(Arrays.asList("future", "future")), 10000);
        // The peer context's child got sub-job "0", and the own context's child got "1_1".
        assertEquals(Arrays.asList("0", "1_1"), column("TQSUBJOBID", job));
        List<String> content = column("TQCONTENT", job);
        // Both children inherit RELPRIORITY=5, but only the child made through the header-rebuilt
        // context stores JOBINFO, with its keys sorted.
        assertTrue(content.get(0), content.get(0).startsWith("COMMAND=" + TestTask.class.getName() + " -p 1 -i peer\nJOBINFO=#1JNA=ctx#1USE=test\nRELPRIORITY=5\n"));
        assertTrue(content.get(1), content.get(1).startsWith("COMMAND=" + TestTask.class.getName() + " -p 1 -i own\nRELPRIORITY=5\n"));

        Properties headers = new Properties(); // outside the daemon: only the job ID
        IMScriptContext.addJobContextTo(job, headers);
        // Outside the daemon, the headers carry only IMJobID.
        assertEquals("{IMJobID=" + job + "}", headers.toString());
        // A request with no headers must not yield this job's ID.
        assertFalse(job.equals(IMScriptContext.readJobContextFrom(request(new Properties())).getJobId()));

        List<String> names = column("TQNAME", job);
        // This JVM is not the daemon, so the calls below go to the daemon process.
        assertFalse(TaskToolbox.isInTaskdVM());
        assertTrue(TaskToolbox.scheduleVMIndependent(names.get(1)));
        assertTrue(TaskToolbox.deleteVMIndependent(names.get(0)));
        // The name is already gone, so a second delete returns false.
        assertFalse(TaskToolbox.deleteVMIndependent(names.get(0)));
        waitFor(() -> rows(job).isEmpty(), 10000);
        // Once the scheduled task has run and its row has gone, scheduling it by name fails.
        assertFalse(TaskToolbox.scheduleVMIndependent(names.get(1)));
    }
}
