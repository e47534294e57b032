/*
 * End-to-end tests against one daemon process that is started once for the whole class, with the
 * resource Test.One limited to 1 through resources.cfg. JUnit runs the tests in name order, and
 * later tests depend on it: y kills and restarts the daemon and replaces s_taskInfo, and z kills
 * it for good. Each test makes its own job IDs and mark files under TMP. ExitTask appends lines of
 * the form "name retry start end" to those files, and the tests check timing and retry counts from
 * those lines.
 */
package mellevex.taskd;

import static mellevex.taskd.DaemonProcess.QUEUE;
import static mellevex.taskd.DaemonProcess.TMP;
import static mellevex.taskd.DaemonProcess.command;
import static mellevex.taskd.DaemonProcess.rows;
import static mellevex.taskd.DaemonProcess.task;
import static mellevex.taskd.DaemonProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.erad.pacs.common.interfaces.TaskdFacade;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The daemon end to end: a daemon process (DaemonProcess) with $CONF/resources.cfg "Test.One=1".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DaemonTest
{
    /**
     * This is the daemon's EradTaskInfo object. It is looked up again after the restart in y,
     * because the new process binds its own object.
     */
    private static TaskInfo s_taskInfo;

    @BeforeClass
    public static void startDaemon() throws Exception
    {
        // The arguments are pairs of file name and content written into $CONF. The limit
        // Test.One=1 is what forces the three tasks in e_resourceLimitAndPriorityOrder to run one
        // after another.
        DaemonProcess.start("resources.cfg", "Test.One=1\n");
        // The registry was created in this JVM by DaemonProcess, so this lookup sees whatever the
        // daemon process has bound.
        s_taskInfo = (TaskInfo) DaemonProcess.s_registry.lookup("EradTaskInfo");
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        // After z the process has already exited, so this only reaps it and clears s_daemon.
        DaemonProcess.stop();
    }

    /**
     * ExitTask reads its arguments as flag and value pairs. Any args string must therefore keep
     * that pairing, for example "-r 1 -d 600".
     */
    private static String exitTask(String file, String args)
    {
        return ExitTask.class.getName() + " -f " + file + " " + args;
    }

    /** @return the lines the ExitTasks wrote to the file */
    private static List<String> marks(String file) throws Exception
    {
        // A missing file means no ExitTask has run yet. Returning an empty list lets waitFor
        // checks poll without an exception.
        return new File(file).exists() ? Files.readAllLines(Paths.get(file)) : new ArrayList<String>();
    }

    /** @return the answer to "info" */
    private static String info() throws Exception
    {
        // The answer holds every line before OK, so the checks look for whole lines such as "queue
        // running 1\n".
        return command("info");
    }

    @Test
    public void a_taskFileRunsAndIsDeleted() throws Exception
    {
        String job = task("TEST", TestTask.class.getName() + " -i a -p 1");
        // The check runs without waiting, so by the time task() returns, every non-hidden file
        // must have left the queue folder.
        assertEquals(0, new File(QUEUE).list((d, n) -> !n.startsWith(".")).length);
        // rows() gives "queue|content" per stored task, so a waiting task reads
        // "scheduled|COMMAND=...".
        assertTrue(rows(job).get(0).startsWith("scheduled|COMMAND=" + TestTask.class.getName()));
        waitFor(() -> rows(job).isEmpty(), 20000);
    }

    @Test
    public void b_positiveResultRetriesWithCount() throws Exception
    {
        String file = TMP + "/retry.txt";
        String job = task("TEST", exitTask(file, "-r 1"));
        // A positive result of 1 on the first run leads to a retry after ExitTask's default delay
        // of 1 s. The second run finds the file already there and returns 0, which ends the job.
        waitFor(() -> rows(job).isEmpty(), 10000);
        // The second field of each mark is the retry count: 0 on the first run, 1 on the retry.
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(marks(file).get(0).split(" ")[1], marks(file).get(1).split(" ")[1]));
    }

    @Test
    public void c_negativeResultFailsAndScheduleRunsIt() throws Throwable
    {
        String file = TMP + "/failed.txt";
        // With a result of -1 on the first run, the row stays in the failed queue instead of
        // retrying.
        String job = task("TEST", exitTask(file, "-r -1"));
        waitFor(() -> rows(job).size() == 1 && rows(job).get(0).startsWith("failed|"), 10000);
        // Scheduling moves the failed task back into the queue. Its second run returns 0 because
        // the mark file now exists, which makes two marks in total.
        assertTrue(s_taskInfo.schedule(job, null, null));
        waitFor(() -> rows(job).isEmpty(), 10000);
        assertEquals(2, marks(file).size());

        // a task whose content cannot be read fails as it came, and a priority change keeps its content
        String bad = CreateTaskFile.generateJobIDNative();
        // RELPRIORITY=x is not a number. The checkdirs command makes the daemon take in this file
        // straight away.
        Helper.writeTextFile(QUEUE + "/" + CreateTaskFile.getTaskName("TEST", "x", "class", null, bad, null, null, 0), "COMMAND=x\nRELPRIORITY=x\n");
        command("checkdirs");
        assertEquals(Arrays.asList("failed|COMMAND=x\nRELPRIORITY=x\n"), rows(bad));
        assertTrue(s_taskInfo.changeRelPriority(bad, 5, null, null));
        // The call still returns true, but the stored content must stay unchanged.
        assertEquals(Arrays.asList("failed|COMMAND=x\nRELPRIORITY=x\n"), rows(bad));
    }

    @Test
    public void c_theInfoCollectorLeavesAnUntrackedJobAlone()
    {
        // A collector with no jobs must not create an entry for a task it never tracked, whether
        // that task is removed or completed.
        InfoCollector collector = new InfoCollector();
        TaskObject t = new TaskObject(CreateTaskFile.getTaskName("TEST", "x", "class", null, null, null, null, 0));
        collector.removeTask(t, Queue.FAILED);
        collector.taskCompleted(t);
        assertEquals(0, collector.getJobsAfter(null).length);
    }

    @Test
    public void d_collapsibleTasksCollapseAndTheDroppedJobGoes() throws Throwable
    {
        String dropped = CreateTaskFile.generateJobIDNative(), job = CreateTaskFile.generateJobIDNative();
        // Both tasks are class_delay tasks with the same "-i c". The second creation below takes
        // in the first one.
        CreateTaskFile.createTask("TEST", TestTask.class.getName() + " -i c -p 1 -a first", "class_delay", null, dropped, null, null, 0);
        CreateTaskFile.createTask("TEST", TestTask.class.getName() + " -i c -p 2 -a second", "class_delay", null, job, null, null, 0);
        assertTrue(rows(dropped).isEmpty());
        List<String> rows = rows(job);
        assertEquals(1, rows.size());
        // The kept command is the second task's arguments followed by those of the first task it
        // absorbed.
        assertTrue(rows.get(0), rows.get(0).matches("delay\\|COMMAND=\\S+ -i c -p 2 -a second -i c -p 1 -a first\n(.|\n)*"));
        TaskdFacade facade = (TaskdFacade) DaemonProcess.s_registry.lookup("TaskdFacade");
        // The job whose task was absorbed must also disappear from the facade's job list, not just
        // from the table.
        assertFalse(facade.getJobs(null).getJobs().stream().anyMatch(j -> dropped.equals(j.getJobId())));
        // Deleting by job ID removes the merged row at once, without waiting.
        assertTrue(s_taskInfo.delete(job, null, null));
        assertTrue(rows(job).isEmpty());
    }

    @Test
    public void e_resourceLimitAndPriorityOrder() throws Exception
    {
        String file = TMP + "/limit.txt";
        // The first task holds Test.One for 1500 ms. The test waits until it is running before
        // queueing the other two tasks.
        task("TEST", exitTask(file, "-R Test.One -s 1500 -n first"));
        waitFor(() -> info().contains("queue running 1\n"), 5000);
        task("CLEAN_OBJECT_TABLE", exitTask(file, "-R Test.One -n low"));
        task("FORWARD_OBJECT", exitTask(file, "-R Test.One -n high"));
        // Both tasks need the held resource, so they wait in scheduled while the first one runs.
        assertTrue(info().contains("queue scheduled 2\n"));
        // The low-priority task was queued before the high one, yet the expected order of the
        // marks is first, high, low.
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
        String job = CreateTaskFile.generateJobIDNative();
        // A class_future task does not run by itself, so it is still waiting when suspend is
        // called.
        assertEquals(0, CreateTaskFile.createTask("TEST", TestTask.class.getName() + " -i f -p 1", "class_future", null, job, null, null, 0));
        assertTrue(s_taskInfo.suspend(job, null, null));
        assertTrue(rows(job).get(0).startsWith("suspended|"));
        assertTrue(info().contains("queue suspended 1\n"));
        assertTrue(s_taskInfo.delete(job, null, null));
        assertTrue(rows(job).isEmpty());
        // Nothing is left for this job, so a second delete returns false.
        assertFalse(s_taskInfo.delete(job, null, null));
    }

    @Test
    public void y_restartRestoresTheStoredTasksAndTheirJobInfo() throws Throwable
    {
        String job = CreateTaskFile.generateJobIDNative();
        // The future task carries the job info: user erin, name JobFour.
        assertEquals(0, CreateTaskFile.createTask("TEST", TestTask.class.getName() + " -i y -p 1", "class_future", null, job, null, "#1USE=erin#1JNA=JobFour", 0));
        // Sub-job 1_1 returns 1 on its first run and then waits 600 s to retry, so it is still in
        // retry when the daemon is killed.
        assertEquals(0, CreateTaskFile.createTask("TEST", exitTask(TMP + "/restart.txt", "-r 1 -d 600"), "class", null, job, "1_1", null, 0));
        waitFor(() -> rows(job).toString().contains("retry|"), 10000);
        // The daemon is killed through the line protocol. restart() then reuses the same tables
        // and folders without clearing them.
        command("kill");
        assertTrue(DaemonProcess.s_daemon.waitFor(20, TimeUnit.SECONDS));
        DaemonProcess.restart();
        s_taskInfo = (TaskInfo) DaemonProcess.s_registry.lookup("EradTaskInfo");
        String[] fields = {"JOBID", "1USE", "1JNA", "TASKS", "FUTURE", "RETRY"};
        assertEquals(TaskInfo.TASKINFO_SUCCESS, s_taskInfo.writeInfo(null, fields, "Jobs", null, job));
        assertEquals(job + "\terin\tJobFour\t2\t1\t1", Files.readAllLines(Paths.get(TMP, "taskinfo_Jobs.txt")).get(1));
    }

    @Test
    public void z_listenerCheckdirsAndKill() throws Exception
    {
        // The name has no job ID given. The job ID field, split out below, is taken from the name
        // itself.
        String name = CreateTaskFile.getTaskName("TEST", "x", "class", null, null, null, null, 0);
        Helper.writeTextFile(QUEUE + "/" + name, CreateTaskFile.getTaskContent("TEST", TestTask.class.getName() + " -i z -p 1", "class", null, null, null, null, 0));
        // An empty answer means the reply had no lines before OK.
        assertEquals("", command("checkdirs"));
        assertFalse(new File(QUEUE + "/" + name).exists());
        waitFor(() -> info().contains("queue running 1\n"), 5000);
        command("kill");
        assertTrue(DaemonProcess.s_daemon.waitFor(20, TimeUnit.SECONDS));
        // The kill command makes the daemon exit with status 0 and unbind all of its names from
        // the registry in this JVM.
        assertEquals(0, DaemonProcess.s_daemon.exitValue());
        assertEquals(0, DaemonProcess.s_registry.list().length);
        assertTrue(rows(name.split(CreateTaskFile.SEPARATOR)[2]).isEmpty());
    }
}
