/*
 * Tests the daemon's three entry points on one process started with no conf files: the TaskdFacade
 * and the EradTaskInfo objects over RMI, and the WebSocket at /taskd. Each test uses its own job
 * IDs and files under TMP. The tests wait for completion by polling until the mark file exists and
 * the job has left the facade's list.
 */
package mellevex.taskd;

import static mellevex.taskd.DaemonProcess.TMP;
import static mellevex.taskd.DaemonProcess.rows;
import static mellevex.taskd.DaemonProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.connector.config.SystemConfig;
import com.erad.pacs.modules.gwt.descriptors.taskd.Job;
import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskQueue;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.util.CreateTaskFile;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front doors of a daemon process (DaemonProcess): the TaskdFacade and EradTaskInfo looked up in the RMI
 * registry (in this JVM), and the WebSocket /taskd.
 */
public class FrontDoorsTest
{
    @BeforeClass
    public static void startDaemon() throws Exception
    {
        // No conf files are passed here, but the tables and the queue, tmp and conf folders are
        // still reset.
        DaemonProcess.start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception
    {
        DaemonProcess.stop();
    }

    private static String exitTask(String file)
    {
        // The 1000 ms sleep keeps each task in RUNNING long enough to be seen. With no -r option,
        // the first run returns 0, so each task runs only once.
        return ExitTask.class.getName() + " -f " + file + " -s 1000";
    }

    /** @return the job as the facade lists it, or null */
    private static Job job(TaskdFacade facade, String jobID) throws Exception
    {
        // getJobs(null) lists every job with no time bound. A return of null tells the callers
        // that the job has finished or been removed.
        for (Job job : facade.getJobs(null).getJobs())
            if (jobID.equals(job.getJobId()))
                return job;
        return null;
    }

    @Test
    public void rmiFacade() throws Exception
    {
        TaskdFacade facade = (TaskdFacade) DaemonProcess.s_registry.lookup("TaskdFacade");
        // The daemon's clock must agree with this JVM's clock to within one minute.
        assertTrue(Math.abs(facade.getCurrentTime().getTime() - System.currentTimeMillis()) < 60000);
        // A study UID with no stored objects gives an empty series list, but the result still
        // carries a time.
        NewObjectsResult none = facade.getNewObjectsForStudy("1.2.3.4", new Date(0));
        assertTrue(none.getSeries().isEmpty());
        assertNotNull(none.getTime());

        String file = TMP + "/rmi.txt", job = CreateTaskFile.generateJobIDNative();
        String name = facade.addTask("TEST", exitTask(file), TaskType.JavaClass, TimeType.Normal, null, job, null, "#1USE=test#1JNA=rmi", 0);
        // The facade returns the task name, and its third field, split by SEPARATOR, is the job ID
        // that was passed in.
        assertEquals(job, name.split(CreateTaskFile.SEPARATOR)[2]);
        waitFor(() -> job(facade, job) != null && job(facade, job).getTaskCountInQueue(TaskQueue.RUNNING) == 1, 10000);
        // The job name comes from #1JNA in the job info.
        assertEquals("rmi", job(facade, job).getJobName());
        // With a date one minute ahead, the list is empty, so the date limits which jobs are
        // listed.
        assertTrue(facade.getJobs(new Date(System.currentTimeMillis() + 60000)).getJobs().isEmpty());
        // This count covers all jobs, so it is only required to be at least 1.
        assertTrue(facade.getTotalCount().getTaskCountInQueue(TaskQueue.RUNNING) >= 1);
        waitFor(() -> new File(file).exists() && job(facade, job) == null, 10000);

        // a waiting job: suspended, given a priority, scheduled: it runs
        String later = CreateTaskFile.generateJobIDNative(), laterFile = TMP + "/later.txt";
        facade.addTask("TEST", exitTask(laterFile), TaskType.JavaClass, TimeType.Future, null, later, null, null, 0);
        // A task added as TimeType.Future waits in FUTURE instead of running.
        assertEquals(1, job(facade, later).getTaskCountInQueue(TaskQueue.FUTURE));
        assertTrue(facade.suspend(later, null));
        // After suspend, the job has 0 tasks in FUTURE, and the total over all jobs shows 1
        // suspended task.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(job(facade, later).getTaskCountInQueue(TaskQueue.FUTURE),
                facade.getJobs(null).getTotalPerQueue().getTaskCountInQueue(TaskQueue.SUSPENDED)));
        assertTrue(facade.changeRelPri(later, null, 7));
        // The job lists the relative priority of each of its tasks, and here the only task has 7.
        assertEquals("[7]", job(facade, later).getRelPriorities().toString());
        assertTrue(facade.schedule(later, null));
        waitFor(() -> new File(laterFile).exists() && job(facade, later) == null, 10000);

        // deleted by sub-job, then nothing is left to delete by job
        String gone = CreateTaskFile.generateJobIDNative();
        facade.addTask("TEST", exitTask(TMP + "/gone.txt"), TaskType.JavaClass, TimeType.Future, null, gone, null, null, 0);
        // The job has a single sub-job, so the first key is taken.
        String subjob = job(facade, gone).getSubjobBySubjobId().keySet().iterator().next();
        assertTrue(facade.deleteSubJob(gone, subjob));
        // Deleting the only sub-job removes the whole job, which leaves deleteJob below with
        // nothing to delete.
        assertNull(job(facade, gone));
        assertFalse(facade.deleteJob(gone));
    }

    @Test
    public void eradTaskInfo() throws Throwable
    {
        TaskInfo info = (TaskInfo) DaemonProcess.s_registry.lookup("EradTaskInfo");
        String job = CreateTaskFile.generateJobIDNative();
        // A class_future task is used so that it stays put while its priority and queue are
        // changed.
        assertEquals(0, CreateTaskFile.createTask("TEST", exitTask(TMP + "/info.txt"), "class_future", null, job, null, "#1USE=test#1JNA=info", 0));
        assertTrue(info.changeRelPriority(job, 3, null, null));
        assertTrue(info.suspend(job, null, null));
        String[] fields = {"JOBID", "1JNA", "QUEUE", "RELPRIORITY", "NAME"};
        // writeInfo writes TMP/taskinfo_Tasks.txt. Its first line is the field names joined by
        // tabs, and each following line is one task.
        assertEquals(TaskInfo.TASKINFO_SUCCESS, info.writeInfo(null, fields, "Tasks", null, job));
        List<String> lines = Files.readAllLines(Paths.get(TMP, "taskinfo_Tasks.txt"));
        assertEquals(String.join("\t", fields), lines.get(0));
        String[] row = lines.get(1).split("\t");
        // Field 4, NAME, is kept for the delete and schedule calls by task name further down.
        assertEquals(Arrays.asList(job, "info", "SUSPENDED", "3"), Arrays.asList(row).subList(0, 4));

        // a child task (no job info) in RETRY, found before its parent's task, has its job's user and name
        CreateTaskFile.createTask("TEST", ExitTask.class.getName() + " -f " + TMP + "/child.txt -r 1 -d 600", "class", null, job, "1", null, 0);
        waitFor(() -> rows(job).toString().contains("retry|"), 10000);
        Properties user = new Properties();
        user.setProperty("1USE", "test");
        // The Properties select jobs by user 1USE=test. The job's two tasks are the suspended one
        // and the one in retry.
        assertEquals(TaskInfo.TASKINFO_SUCCESS, info.writeInfo(null, new String[] {"JOBID", "1USE", "1JNA", "TASKS"}, "Jobs", user, job));
        assertEquals(job + "\ttest\tinfo\t2", Files.readAllLines(Paths.get(TMP, "taskinfo_Jobs.txt")).get(1));

        assertTrue(info.delete(row[4]));
        // Once a task has been deleted by name, scheduling that same name fails.
        assertFalse(info.schedule(row[4]));
        assertTrue(info.delete(job, null, null));
        assertEquals(TaskInfo.TASKINFO_SUCCESS, info.writeInfo(null, fields, "Tasks", null, job));
        // After the delete by job, only the header line is left.
        assertEquals(1, Files.readAllLines(Paths.get(TMP, "taskinfo_Tasks.txt")).size());
    }

    @Test
    public void webSocketAddsTask() throws Exception
    {
        // The port comes from the system configuration on the class path, the same path the daemon
        // process was started with.
        int port = SystemConfig.load("", true).findMachine("local").findHost("").getWebSocketPort(); // the class path's
        // start() waited only for the RMI binding, so this loop polls until the WebSocket port
        // accepts connections.
        waitFor(() -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 10000);
        BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
        WebSocketClient client = new WebSocketClient();
        client.start();
        try {
            Session session = client.connect(new WebSocketAdapter() {
                @Override
                public void onWebSocketBinary(byte[] payload, int offset, int len)
                {
                    // Only the slice from offset to offset+len is copied. The queue lets the test
                    // thread wait with a timeout.
                    answers.add(Arrays.copyOfRange(payload, offset, offset + len));
                }
            }, URI.create("ws://localhost:" + port + "/taskd")).get(10, TimeUnit.SECONDS);
            String file = TMP + "/ws.txt", job = CreateTaskFile.generateJobIDNative();
            // The request is sent as a protobuf AddTaskRequest, wrapped in a BaseMessage and sent
            // as one binary frame.
            service.taskd.Taskd.AddTaskRequest request = service.taskd.Taskd.AddTaskRequest.newBuilder().setPriorityType("TEST")
                    .setCommand(exitTask(file)).setTaskType(service.taskd.Taskd.TaskType.JavaClass).setDeltaType("")
                    .setJobId(job).setSubJobId("0").setJobInfo("#1USE=test#1JNA=ws").setRelPriority(0).build();
            session.getRemote().sendBytes(ByteBuffer.wrap(service.taskd.Taskd.BaseMessage.newBuilder().setAddTaskRequest(request).build().toByteArray()));
            // poll returns null after 10 s with no answer, which the next assertion catches.
            byte[] answer = answers.poll(10, TimeUnit.SECONDS);
            assertNotNull(answer);
            String name = service.taskd.Taskd.BaseMessage.parseFrom(answer).getAddTaskResponse().getTaskName();
            // The task name starts with the priority type and ends with the task type, separated
            // by "~".
            assertTrue(name, name.startsWith("TEST~") && name.endsWith("~class"));
            assertEquals(job, name.split(CreateTaskFile.SEPARATOR)[2]);
            waitFor(() -> new File(file).exists(), 10000);
        } finally {
            // The client is stopped even when an assertion fails.
            client.stop();
        }
    }
}
