package mellevex.taskd;

import com.erad.pacs.connector.Connector;
import com.erad.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.ws.WebSocketPublisher;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The task daemon: reads incoming tasks, keeps them in its queues (in memory and in the storage) and runs
 * them by priority within the resource limits.
 * <p>
 * Settings: {@code $TASKD_CONF} keys {@code TASKD_DELAY_SEC} (default 300) and {@code TASKD_FUTURE_SEC}
 * (default 3600), the wait of {@code _delay} and {@code _future} tasks after their arrival;
 * {@code priorities.cfg} (in {@code $CONF} over {@code $TASKD_HOME}): the base priority per priority type
 * ({@code DEFAULT_PRIORITY} for unknown types, default 100) and the number per delta type; resources.cfg and
 * deviceResources.cfg (see {@link ResourceManager}).
 * <p>
 * All state is guarded by the class lock. {@link #getScript} takes no lock, as DuplicateHandler calls it
 * under its own.
 */
public class Taskd
{
    /** how often the queue folder and the waiting tasks are looked at (ms) */
    private static final long SCAN_MSEC = 1000;
    /** the file writeInfo writes, in $TMP: taskinfo_&lt;type&gt;.txt */
    private static final String INFO_FILE = "taskinfo_";

    /**
     * Earliest due first. Equal dues are ordered by file name, so distinct tasks never compare
     * equal.
     */
    private static final Comparator<TaskObject> BY_DUE = new Comparator<TaskObject>()
    {
        public int compare(TaskObject a, TaskObject b)
        {
            int c = Long.compare(a.getDue(), b.getDue());
            return c == 0 ? a.getActFileName().compareTo(b.getActFileName()) : c;
        }
    };

    private static final InfoCollector m_infoCollector = new InfoCollector();
    private static final DuplicateHandler m_duplicateHandler = new DuplicateHandler();
    private static final ScheduledTree m_scheduled = new ScheduledTree();
    static final InfoTreeSet<TaskObject> m_retryTree = new InfoTreeSet<TaskObject>(BY_DUE, Queue.RETRY);
    static final InfoTreeSet<TaskObject> m_delayTree = new InfoTreeSet<TaskObject>(BY_DUE, Queue.DELAY);
    static final InfoTreeSet<TaskObject> m_futureTree = new InfoTreeSet<TaskObject>(BY_DUE, Queue.FUTURE);

    /** the running tasks, with the resource counters they hold */
    private static final Map<TaskObject, List<ResourceThreadObject>> m_running = new LinkedHashMap<TaskObject, List<ResourceThreadObject>>();
    /** the use of each resource (full name) */
    private static final Map<String, ResourceThreadObject> m_resources = new TreeMap<String, ResourceThreadObject>();
    /**
     * Keyed by the TaskThread's name. getNewObjectForTask and removeThread find a thread by that
     * name.
     */
    private static final Map<String, TaskThread> m_threads = new HashMap<String, TaskThread>();
    /** threads that ended a task without batch and sleep, ready for reuse */
    private static final Set<TaskThread> m_idle = new HashSet<TaskThread>();
    private static final Hashtable<String, JobIDTableObject> m_jobTable = new Hashtable<String, JobIDTableObject>();

    private static IMProperties m_conf = new IMProperties();
    private static IMProperties m_priorities = new IMProperties();
    private static MySQLStorage m_storage;
    private static FileStorage m_fileStorage;
    private static TaskdExporter m_exporter;
    /**
     * Volatile because the main loop and isStopped read it outside the class lock.
     */
    private static volatile boolean m_stopped = false;
    /**
     * Raised only under the class lock, so every thread name is new.
     */
    private static int m_threadNumber = 0;

    /** a task found by an operation, with its queue */
    private static class Found
    {
        final TaskObject m_task;
        final Queue m_queue;
        /**
         * Set by findAll. changeRelPriority skips such tasks so their stored text survives.
         */
        boolean m_unread; // its stored content could not be read: it is not to be rewritten

        Found(TaskObject task, Queue queue)
        {
            m_task = task;
            m_queue = queue;
        }
    }

    /**
     * Starts the daemon: reads its settings and the resource limits, restores the stored tasks, starts the line
     * protocol (TaskdListener), EradTaskInfo and the TaskdFacade on RMI and the WebSocket, then runs the
     * dispatch loop until {@link #stop()}.
     */
    public static void main(String[] args)
    {
        try {
            // The settings, resource limits and priorities must be read before restore. Restoring
            // computes each task's priority and resources from them.
            m_conf.recRead(IMEnvBase.getEnv("TASKD_CONF"));
            ResourceManager.initFromFile("resources.cfg");
            ResourceManager.initFromFile("deviceResources.cfg");
            m_priorities = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/priorities.cfg",
                    IMEnvBase.getEnv("TASKD_HOME") + "/priorities.cfg").getProperties();
            m_storage = new MySQLStorage();
            m_fileStorage = new FileStorage();
            // Restore runs before the listener, the facade or the folder scan can add tasks, so
            // the stored tasks are in the trees and the DuplicateHandler first.
            restore();
            m_storage.fillInfoObjects();
            new Thread(new TaskdListener(), "TaskdListener").start();
            TaskInfoObject.main(args);
            TaskdFacadeImpl facade = new TaskdFacadeImpl();
            // A failed RMI or WebSocket export is only logged, and the daemon runs on. Any other
            // start failure exits with status 1.
            try {
                m_exporter = new TaskdExporter(facade);
                Connector.getInstance().export(m_exporter);
            } catch (Exception e) {
                Helper.ERRORLOG("Taskd.main", "cannot export the TaskdFacade: " + e);
            }
            try {
                WebSocketPublisher.getInstance().exportTaskdFacade(facade);
            } catch (Exception e) {
                Helper.ERRORLOG("Taskd.main", "cannot publish the TaskdFacade on the WebSocket: " + e);
            }
        } catch (Throwable th) {
            Helper.ERRORLOG("Taskd.main", "cannot start: " + Helper.throwable2String(th));
            System.exit(1);
        }
        Helper.INFOLOG("taskd started");
        // Each round reads the incoming files, then dispatches. An error is logged and the loop
        // goes on with the next round.
        while (!m_stopped) {
            try {
                checkDirs();
                dispatch();
            } catch (Throwable th) {
                Helper.defaultCatch(th);
            }
            synchronized (Taskd.class) {
                try {
                    // The wait ends after SCAN_MSEC or earlier at a notifyAll from addTask,
                    // schedule, a task's end or stop. It must hold the class lock to wait.
                    Taskd.class.wait(SCAN_MSEC);
                } catch (InterruptedException e) {
                    // look again
                }
            }
        }
    }

    /**
     * Stops the daemon: no new task starts, the running ones end, the RMI names are unbound, the process exits.
     */
    public static void stop()
    {
        // m_running is read without the lock here, only for the log line.
        Helper.INFOLOG("taskd stops, waiting for " + m_running.size() + " running tasks");
        synchronized (Taskd.class) {
            m_stopped = true;
            Taskd.class.notifyAll();
            // wait releases the class lock. Running tasks need it to report their end in
            // getNewObjectForTask, which empties m_running; holding the lock here would never let
            // them finish.
            while (!m_running.isEmpty()) {
                try {
                    Taskd.class.wait(1000);
                } catch (InterruptedException e) {
                    // wait on
                }
            }
        }
        TaskInfoObject.stop();
        try {
            if (m_exporter != null)
                Connector.getInstance().unexport(m_exporter);
        } catch (Exception e) {
            Helper.ERRORLOG("Taskd.stop", "cannot unexport the TaskdFacade: " + e);
        }
        Helper.INFOLOG("taskd stopped");
        // The process exits here, so no code after stop() runs.
        System.exit(0);
    }

    public static boolean isStopped()
    {
        return m_stopped;
    }

    public static InfoCollector getInfoCollector()
    {
        return m_infoCollector;
    }

    public static DuplicateHandler getDuplicateHandler()
    {
        return m_duplicateHandler;
    }

    public static Storage getStorage()
    {
        return m_storage;
    }

    /**
     * @param className an IMScript class
     * @return a new instance of it
     */
    @SuppressWarnings("deprecation")
    public static IMScript getScript(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // A new instance on each call. The class needs a public no-argument constructor.
        return (IMScript) Class.forName(className).newInstance();
    }

    /**
     * @param name a task name
     * @return the task of that name (ids and type only; the content is read by loadFromTaskContent)
     */
    public static TaskObject createTaskObjectFromName(String name)
    {
        return new TaskObject(name);
    }

    /**
     * @return the priority of a task type with its delta type, without the relative priority
     */
    static int getBasePriority(String priorityType, String deltaType)
    {
        // The priority type's number is used, else DEFAULT_PRIORITY, else 100. The delta type's
        // number is added, or 0 where it has none. For example, an unknown type with
        // DEFAULT_PRIORITY=50 and a delta of 10 gives 60.
        int base = number(m_priorities.getProperty(String.valueOf(priorityType)), number(m_priorities.getProperty("DEFAULT_PRIORITY"), 100));
        return deltaType == null ? base : base + number(m_priorities.getProperty(deltaType), 0);
    }

    private static int number(String s, int def)
    {
        try {
            // A null or non-numeric value gives the default, since NullPointerException and
            // NumberFormatException are both RuntimeExceptions.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Reads the incoming task files now. */
    public static synchronized void checkDirsCommand()
    {
        checkDirs();
        Taskd.class.notifyAll();
    }

    /**
     * Takes a task directly (name and content as CreateTaskFile makes them).
     */
    public static synchronized void addTask(String name, String content) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // A false from receive is only logged here. There is no file behind a direct task to read
        // again.
        if (!receive(name, content))
            Helper.ERRORLOG("Taskd.addTask", "cannot store task " + name);
        Taskd.class.notifyAll();
    }

    /** Takes each incoming file of $TASKD_GLOBALQUEUE and deletes it once stored. */
    private static synchronized void checkDirs()
    {
        if (m_fileStorage == null)
            return;
        for (String name : m_fileStorage.getUnscheduledTaskNames()) {
            // Names starting with '.' are neither taken nor deleted; they stay in the folder.
            if (name.startsWith("."))
                continue;
            String content = m_fileStorage.readUnscheduledTask(name);
            try {
                // The file is deleted only once the task is stored. Otherwise it stays and is
                // tried again on the next scan, about every SCAN_MSEC.
                if (content != null && receive(name, content))
                    m_fileStorage.deleteUnscheduledTask(name);
            } catch (Throwable th) {
                Helper.ERRORLOG("Taskd.checkDirs", name + ": " + Helper.throwable2String(th));
            }
        }
    }

    /**
     * Stores an arriving task and queues it (SCHEDULED, DELAY or FUTURE; FAILED where it cannot be read).
     *
     * @return false where it could not be stored
     */
    private static boolean receive(String name, String content) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        TaskObject t = createTaskObjectFromName(name);
        if (t.getTaskType() == null) {
            Helper.ERRORLOG("Taskd", "not a task name, dropped: " + name);
            // True, so checkDirs deletes a file that is no task.
            return true;
        }
        Queue queue = t.getArrivalQueue();
        try {
            t.loadFromTaskContent(content);
            t.generateTaskSpecificData();
        } catch (Throwable th) {
            Helper.ERRORLOG("Taskd", "cannot read task " + name + ", it goes to FAILED: " + th);
            // An unreadable task is stored with its original content (see below), because
            // generateContent would drop what could not be read.
            queue = Queue.FAILED;
        }
        // Only readable tasks are checked for duplicates. A collapsed task returns true, so its
        // file is deleted and nothing is stored.
        if (queue != Queue.FAILED && m_duplicateHandler.checkTaskObject(t) == DuplicateHandler.DUPL_DONTADD) {
            Helper.DEBUG("Taskd", "collapsed into a waiting duplicate: " + name);
            return true;
        }
        if (queue == Queue.DELAY || queue == Queue.FUTURE)
            t.setDue(System.currentTimeMillis() + 1000L * number(m_conf.getProperty(queue == Queue.DELAY ? "TASKD_DELAY_SEC" : "TASKD_FUTURE_SEC"), queue == Queue.DELAY ? 300 : 3600));
        if (!m_storage.addTask(queue, name, queue == Queue.FAILED ? content : t.generateContent(), t.getTaskScriptClassName(), t.getTaskStudyId(), t.getTaskPeer(),
                t.getJobID(), t.getSubjobID(), t.getTaskID(), t.getScriptProperty("1PNA"), t.getScriptProperty("1PID"), t.getScriptProperty("1ACC"))) {
            // The storage refused the task, so its duplicate registration is undone. A name
            // already stored in any queue is dropped (true deletes the file). Otherwise false
            // keeps the file for the next scan.
            m_duplicateHandler.removeTaskObject(t);
            for (Queue q : Queue.values())
                if (m_storage.isTaskExists(q, name)) {
                    Helper.ERRORLOG("Taskd", "task exists already, dropped: " + name);
                    return true;
                }
            return false;
        }
        // The relative priority before enqueue. enqueue may replace it with the job's or
        // sub-job's.
        int relPriority = t.getTaskRelPriority();
        // FAILED tasks have no tree; only the InfoCollector counts them.
        if (queue == Queue.FAILED)
            m_infoCollector.addTask(t, queue);
        else
            enqueue(t, queue);
        if (t.getTaskRelPriority() != relPriority) // it took the job's: store that
            m_storage.modifyContent(name, t.generateContent());
        return true;
    }

    /** Puts the stored tasks of SCHEDULED, RETRY, DELAY and FUTURE into their trees. */
    private static synchronized void restore()
    {
        // FAILED and SUSPENDED tasks stay in the storage only; findAll reads them on demand.
        for (Queue q : new Queue[] {Queue.SCHEDULED, Queue.RETRY, Queue.DELAY, Queue.FUTURE}) {
            String[] names = m_storage.getTaskNamesFromQueue(q);
            for (String name : names == null ? new String[0] : names) {
                TaskObject t = createTaskObjectFromName(name);
                try {
                    t.loadFromTaskContent(m_storage.readTask(q, name));
                    t.generateTaskSpecificData();
                    // RETRY tasks skip the duplicate check here. dispatch makes it when they
                    // become due.
                    if (q != Queue.RETRY && !checkDuplicate(t, q))
                        continue;
                    enqueue(t, q);
                } catch (Throwable th) {
                    Helper.ERRORLOG("Taskd.restore", "task " + name + " goes to FAILED: " + th);
                    // An unreadable stored task moves to FAILED under the same name.
                    m_storage.moveTask(q, name, Queue.FAILED, name);
                }
            }
        }
    }

    /**
     * Hands a stored task to the DuplicateHandler: it is dropped (deleted from the storage) where a waiting
     * duplicate takes its place; its content is rewritten where it took the arguments of a duplicate.
     *
     * @return whether the task is kept
     */
    private static boolean checkDuplicate(TaskObject t, Queue q) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        int dup = m_duplicateHandler.checkTaskObject(t);
        if (dup == DuplicateHandler.DUPL_DONTADD) {
            // The dropped task is deleted from the queue it is stored in.
            t.deleteFile(q);
            m_infoCollector.removeJobIfNeeded(t.getJobID());
        } else if (dup == DuplicateHandler.DUPL_ADDNEWCONTENT)
            m_storage.modifyContent(t.getActFileName(), t.generateContent());
        return dup != DuplicateHandler.DUPL_DONTADD;
    }

    /** @return the tree of a queue, null for FAILED, SUSPENDED and RUNNING */
    private static InfoTreeSet<TaskObject> tree(Queue q)
    {
        switch (q) {
        case SCHEDULED:
            return m_scheduled.m_tree;
        case RETRY:
            return m_retryTree;
        case DELAY:
            return m_delayTree;
        case FUTURE:
            return m_futureTree;
        default:
            // FAILED, SUSPENDED and RUNNING have no tree. Callers must test for null.
            return null;
        }
    }

    /**
     * Counts the task in the job table (it takes the job's or sub-job's relative priority) and puts it in
     * the tree of the queue.
     */
    private static void enqueue(TaskObject t, Queue q)
    {
        JobIDTableObject job = m_jobTable.get(t.getJobID());
        if (job == null) {
            // The first task of a job brings the job's relative priority and job info.
            job = new JobIDTableObject(t.getJobInfoProperties(), t.getTaskRelPriority());
            m_jobTable.put(t.getJobID(), job);
        } else {
            job.countTask();
            // A job entry without real info takes the info of the first task that brings some.
            if (job.isTemporary() || job.getJobInfo().isEmpty()) {
                job.setJobInfo(t.getJobInfoProperties());
                job.setTemporary(false);
            }
        }
        SubjobIDTableObject subjob = job.getSubjobObj(t.getSubjobID());
        if (subjob == null)
            subjob = job.createNewSubjobObj(t);
        // Integer.MAX_VALUE marks a sub-job without a priority of its own; the job's then applies.
        // The task's own RELPRIORITY is overridden either way.
        t.setRelPriority(subjob.getRelPriority() != Integer.MAX_VALUE ? subjob.getRelPriority() : job.getRelPriority());
        // q must have a tree. enqueue is only called for SCHEDULED, RETRY, DELAY and FUTURE.
        tree(q).add(t);
    }

    /**
     * Counts a task of a job as over, and forgets the job in the InfoCollector where it has no task left (the
     * DuplicateHandler calls this for a task it drops).
     */
    public static synchronized void deleteFromJobTable(TaskObject t)
    {
        taskOver(t);
        m_infoCollector.removeJobIfNeeded(t.getJobID());
    }

    /** Counts a task of a job as over in the job table. */
    private static void taskOver(TaskObject t)
    {
        JobIDTableObject job = m_jobTable.get(t.getJobID());
        if (job != null)
            job.taskOver();
    }

    public static synchronized boolean deleteFromScheduled(TaskObject t)
    {
        return m_scheduled.m_tree.remove(t);
    }

    /**
     * Moves due tasks of RETRY, DELAY and FUTURE to SCHEDULED, starts what the resources allow and forgets
     * old jobs.
     */
    private static synchronized void dispatch() throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // now is taken once, so a task that becomes due during this loop waits for the next round.
        long now = System.currentTimeMillis();
        for (Queue q : new Queue[] {Queue.RETRY, Queue.DELAY, Queue.FUTURE}) {
            InfoTreeSet<TaskObject> tree = tree(q);
            // The trees are ordered by due time, so the first task not yet due ends the loop for
            // that queue.
            while (!tree.isEmpty() && tree.first().getDue() <= now) {
                TaskObject t = tree.first();
                tree.remove(t);
                // The due time is cleared before the content is rewritten, so the stored DUE line
                // goes away.
                t.setDue(0);
                // The task is moved in the storage first, so a collapsing duplicate check deletes
                // it from SCHEDULED.
                m_storage.moveTask(q, t.getActFileName(), Queue.SCHEDULED, t.getActFileName());
                // DELAY and FUTURE tasks were checked on arrival; only RETRY tasks are checked
                // now.
                if (q == Queue.RETRY && !checkDuplicate(t, Queue.SCHEDULED)) {
                    deleteFromJobTable(t);
                    continue;
                }
                m_storage.modifyContent(t.getActFileName(), t.generateContent());
                // Added straight to the tree, not through enqueue: the job table still counts the
                // task.
                m_scheduled.m_tree.add(t);
            }
        }
        // Iterate over a copy, because book removes the tasks it starts. A task that cannot book
        // does not stop later ones from booking.
        for (TaskObject t : new ArrayList<TaskObject>(m_scheduled.m_tree)) {
            if (m_stopped)
                return;
            if (book(t))
                runInThread(t);
        }
        for (Iterator<JobIDTableObject> it = m_jobTable.values().iterator(); it.hasNext();)
            if (it.next().isOld())
                it.remove();
    }

    /**
     * Books the resources of a scheduled task and takes it out of SCHEDULED, where every resource chain is
     * under its limit.
     *
     * @return whether the task may run
     */
    private static boolean book(TaskObject t)
    {
        // All resource chains are checked before any counter is raised, so a refused task holds
        // nothing. The map counts a resource only once even when several chains share it.
        Map<String, ResourceThreadObject> need = new LinkedHashMap<String, ResourceThreadObject>();
        for (String resource : t.getResources()) {
            try {
                for (ResourceThreadObject r : ResourceManager.getResourceThreadObjects(resource)) {
                    ResourceThreadObject use = m_resources.get(r.getName());
                    if (use == null) {
                        use = r;
                        m_resources.put(r.getName(), use);
                    }
                    // The limit is taken from ResourceManager on each booking, so a changed limit
                    // applies to the next task.
                    use.setMaxThreadNum(r.getMaxThreadNum());
                    // THREADNUM_UNDEFINED means no limit.
                    if (use.getMaxThreadNum() != ResourceManager.THREADNUM_UNDEFINED && use.getActThreadNum() >= use.getMaxThreadNum())
                        return false;
                    need.put(use.getName(), use);
                }
            } catch (Throwable th) {
                // A resource that cannot be resolved is only logged. The task books the others.
                Helper.ERRORLOG("Taskd.book", t.getActFileName() + ": resource " + resource + ": " + th);
            }
        }
        for (ResourceThreadObject use : need.values())
            use.countThread();
        // The task leaves only the memory tree; in the storage it stays SCHEDULED while it runs.
        m_scheduled.m_tree.remove(t);
        m_running.put(t, new ArrayList<ResourceThreadObject>(need.values()));
        return true;
    }

    /** Runs a booked task in a sleeping thread, or in a new one. */
    private static void runInThread(TaskObject t)
    {
        for (TaskThread idle : m_idle) {
            if (idle.getTaskObj() == null && idle.m_thread.getState() == Thread.State.TIMED_WAITING) {
                // Return right after the remove: iterating on would throw
                // ConcurrentModificationException.
                m_idle.remove(idle);
                idle.reinit(t);
                // The interrupt wakes the sleeping thread to take the task handed to it by reinit.
                idle.m_thread.interrupt();
                return;
            }
        }
        TaskThread tt = new TaskThread(t);
        tt.m_thread = new Thread(tt);
        tt.setName("TaskThread-" + (++m_threadNumber));
        m_threads.put(tt.getName(), tt);
        tt.m_thread.start();
    }

    /**
     * Books the result of a task that ended and gives its thread the next task of the same batch.
     *
     * @param t        the task that ended
     * @param result   0: done, &gt; 0: retry after retrySec, &lt; 0: failed
     * @param retrySec seconds until the retry
     * @return the next runnable task of the same batch, or null
     */
    public static synchronized TaskObject getNewObjectForTask(TaskObject t, int result, int retrySec)
    {
        String name = t.getActFileName();
        // t must still be in m_running, so this is called once per booked task. Its resource
        // counters are released first, whatever the result.
        for (ResourceThreadObject use : m_running.remove(t))
            use.threadOver();
        if (result == 0) {
            m_storage.deleteTask(Queue.SCHEDULED, name);
            m_infoCollector.taskCompleted(t);
            deleteFromJobTable(t);
        } else if (result > 0) {
            // For example, with retrySec 60 and 1 earlier retry, RETRY becomes 2 and the task is
            // due 60 000 ms from now.
            t.setRetry(t.getTaskRetry() + 1);
            t.setDue(System.currentTimeMillis() + 1000L * retrySec);
            m_storage.moveTask(Queue.SCHEDULED, name, Queue.RETRY, name);
            m_storage.modifyContent(name, t.generateContent());
            m_infoCollector.removeTask(t, Queue.RUNNING);
            m_retryTree.add(t);
        } else {
            // The stored content stays as it was.
            m_storage.moveTask(Queue.SCHEDULED, name, Queue.FAILED, name);
            m_infoCollector.removeTask(t, Queue.RUNNING);
            m_infoCollector.moveTask(t, Queue.RUNNING, Queue.FAILED);
            deleteFromJobTable(t);
        }
        Helper.DEBUG("Taskd", "task " + name + " ended with " + result);
        Taskd.class.notifyAll();
        // With a batch, the thread continues with the first scheduled task of the same batch that
        // books, and is not marked idle. Only tasks of the batch are considered.
        if (!m_stopped && t.getBatchID() != null) {
            for (TaskObject next : m_scheduled.m_tree)
                if (t.getBatchID().equals(next.getBatchID()) && book(next))
                    return next;
            return null;
        }
        TaskThread me = m_threads.get(Thread.currentThread().getName());
        // The thread is marked idle only where it is known; runInThread may hand it a task while
        // it sleeps.
        if (me != null)
            m_idle.add(me);
        return null;
    }

    /**
     * Forgets a thread whose sleep ended; where it was just handed a task, it runs it in a new thread.
     *
     * @param name the thread's name
     */
    public static synchronized void removeThread(String name)
    {
        TaskThread tt = m_threads.get(name);
        if (tt == null)
            return;
        m_idle.remove(tt);
        // runInThread may have handed this thread a task just as its sleep ended. A new Java
        // thread under the same name then runs that task.
        if (tt.getTaskObj() != null) {
            tt.m_thread = new Thread(tt);
            tt.setName(name);
            tt.m_thread.start();
        } else {
            m_threads.remove(name);
        }
    }

    /**
     * Finds the waiting tasks (SCHEDULED, RETRY, DELAY, FUTURE) and the stored ones (FAILED, SUSPENDED) of a
     * job (and sub-job, and task; null for any) or of a file name; running tasks are not found.
     */
    private static List<Found> findAll(String jobID, String subjobID, String taskID, String fileName)
    {
        List<Found> found = new ArrayList<Found>();
        // Waiting tasks come from memory. FAILED and SUSPENDED are read from the storage on each
        // call.
        for (Queue q : new Queue[] {Queue.SCHEDULED, Queue.RETRY, Queue.DELAY, Queue.FUTURE})
            for (TaskObject t : tree(q))
                if (matches(t, jobID, subjobID, taskID, fileName))
                    found.add(new Found(t, q));
        for (Queue q : new Queue[] {Queue.FAILED, Queue.SUSPENDED}) {
            String[] names = m_storage.getTaskNamesFromQueue(q);
            for (String name : names == null ? new String[0] : names) {
                TaskObject t = createTaskObjectFromName(name);
                if (!matches(t, jobID, subjobID, taskID, fileName))
                    continue;
                Found f = new Found(t, q);
                try {
                    // Marked unread before reading, so a failed read leaves it unread. Only a
                    // missing COMMAND keeps it unread afterwards; a failing script query does not.
                    f.m_unread = true;
                    t.loadFromTaskContent(m_storage.readTask(q, name));
                    f.m_unread = t.getTaskScriptClassName() == null;
                    t.generateTaskSpecificData();
                } catch (Throwable th) {
                    Helper.DEBUG("Taskd.find", name + ": " + th);
                }
                found.add(f);
            }
        }
        return found;
    }

    private static boolean matches(TaskObject t, String jobID, String subjobID, String taskID, String fileName)
    {
        // A file name overrides the IDs.
        if (fileName != null)
            return fileName.equals(t.getActFileName());
        return (jobID == null || jobID.equals(t.getJobID())) && (subjobID == null || subjobID.equals(t.getSubjobID()))
                && (taskID == null || taskID.equals(t.getTaskID()));
    }

    /** @return the tasks of a job (and sub-job, and task), or of a file name; none where neither is given */
    private static List<Found> find(String jobID, String subjobID, String taskID, String fileName)
    {
        // Without a job ID or file name nothing is found, so suspend, schedule, delete and
        // changeRelPriority never act on every task.
        if (jobID == null && fileName == null)
            return new ArrayList<Found>();
        return findAll(jobID, subjobID, taskID, fileName);
    }

    /** Takes a found task out of its tree (and the job table and DuplicateHandler) or out of the InfoCollector. */
    private static void take(Found f)
    {
        InfoTreeSet<TaskObject> tree = tree(f.m_queue);
        if (tree == null) {
            // FAILED and SUSPENDED tasks live only in the InfoCollector.
            m_infoCollector.removeTask(f.m_task, f.m_queue);
            return;
        }
        tree.remove(f.m_task);
        // RETRY tasks are not removed from the DuplicateHandler; they pass checkDuplicate only
        // when they are due again.
        if (f.m_queue != Queue.RETRY)
            m_duplicateHandler.removeTaskObject(f.m_task);
        taskOver(f.m_task);
    }

    /**
     * Suspends the waiting tasks of a job, sub-job (subjobID not null) or task (taskID not null).
     *
     * @return whether a task was suspended
     */
    public static synchronized boolean suspend(String jobID, String subjobID, String taskID)
    {
        boolean any = false;
        for (Found f : find(jobID, subjobID, taskID, null)) {
            // FAILED and SUSPENDED tasks are left as they are; running tasks are not found.
            if (f.m_queue == Queue.FAILED || f.m_queue == Queue.SUSPENDED)
                continue;
            take(f);
            m_storage.moveTask(f.m_queue, f.m_task.getActFileName(), Queue.SUSPENDED, f.m_task.getActFileName());
            m_infoCollector.moveTask(f.m_task, f.m_queue, Queue.SUSPENDED);
            any = true;
        }
        return any;
    }

    /**
     * Schedules the tasks of a job, sub-job or task that are not SCHEDULED (suspended, failed, or waiting in
     * RETRY, DELAY or FUTURE) to run now.
     *
     * @return whether a task was scheduled
     */
    public static synchronized boolean schedule(String jobID, String subjobID, String taskID)
    {
        return schedule(find(jobID, subjobID, taskID, null));
    }

    /** Schedules the task of this name (see {@link #schedule(String, String, String)}). */
    public static synchronized boolean schedule(String fileName)
    {
        return schedule(find(null, null, null, fileName));
    }

    private static boolean schedule(List<Found> found)
    {
        boolean any = false;
        for (Found f : found) {
            TaskObject t = f.m_task;
            // Tasks already SCHEDULED are skipped, as are unread ones with no command to run.
            if (f.m_queue == Queue.SCHEDULED || t.getTaskScriptClassName() == null)
                continue;
            take(f);
            // Done as in dispatch: the due time is cleared, the task is moved and its content
            // rewritten, and only then is the duplicate check made against SCHEDULED.
            t.setDue(0);
            m_storage.moveTask(f.m_queue, t.getActFileName(), Queue.SCHEDULED, t.getActFileName());
            m_storage.modifyContent(t.getActFileName(), t.generateContent());
            try {
                if (!checkDuplicate(t, Queue.SCHEDULED))
                    continue;
            } catch (ReflectiveOperationException e) {
                // A failed check is only logged; the task is queued anyway.
                Helper.ERRORLOG("Taskd.schedule", t.getActFileName() + ": " + e);
            }
            // take counted the task as over, so enqueue counts it again in the job table.
            enqueue(t, Queue.SCHEDULED);
            any = true;
        }
        Taskd.class.notifyAll();
        return any;
    }

    /**
     * Deletes the tasks of a job, sub-job or task (not those running).
     *
     * @return whether a task was deleted
     */
    public static synchronized boolean delete(String jobID, String subjobID, String taskID)
    {
        return delete(find(jobID, subjobID, taskID, null));
    }

    /** Deletes the task of this name (where it is not running). */
    public static synchronized boolean delete(String fileName)
    {
        return delete(find(null, null, null, fileName));
    }

    private static boolean delete(List<Found> found)
    {
        for (Found f : found) {
            take(f);
            // Each task is deleted from the queue it was found in.
            f.m_task.deleteFile(f.m_queue);
            m_infoCollector.removeJobIfNeeded(f.m_task.getJobID());
        }
        return !found.isEmpty();
    }

    /**
     * Changes the relative priority of a job, sub-job or task: in the job table (tasks of the job that come
     * later take it), in the waiting and stored tasks (not those whose content cannot be read) and in the
     * InfoCollector.
     *
     * @return whether the job has tasks or was known
     */
    public static synchronized boolean changeRelPriority(String jobID, int relPriority, String subjobID, String taskID)
    {
        if (jobID == null)
            return false;
        JobIDTableObject job = m_jobTable.get(jobID);
        boolean known = job != null;
        // An unknown job gets an entry, so tasks of it arriving later take this priority in
        // enqueue.
        if (job == null) {
            job = new JobIDTableObject(relPriority);
            job.taskOver();
            m_jobTable.put(jobID, job);
        }
        // A whole-job change also resets every known sub-job. A sub-job change applies only to a
        // known sub-job. A task-only change leaves the table alone.
        if (taskID == null && subjobID == null) {
            job.setRelPriority(relPriority);
            for (SubjobIDTableObject subjob : job.getSubjobIDTable().values())
                subjob.setRelPriority(relPriority);
        } else if (taskID == null && job.getSubjobObj(subjobID) != null) {
            job.getSubjobObj(subjobID).setRelPriority(relPriority);
        }
        List<Found> found = find(jobID, subjobID, taskID, null);
        for (Found f : found) {
            if (f.m_unread)
                continue;
            // The task leaves its tree before its priority changes and goes back in after, because
            // the tree's order depends on the priority.
            InfoTreeSet<TaskObject> tree = tree(f.m_queue);
            if (tree != null)
                tree.remove(f.m_task);
            f.m_task.setRelPriority(relPriority);
            if (tree != null)
                tree.add(f.m_task);
            // FAILED and SUSPENDED tasks are rewritten too, so the new priority holds when they
            // are scheduled.
            m_storage.modifyContent(f.m_task.getActFileName(), f.m_task.generateContent());
        }
        m_infoCollector.setRelPriority(relPriority, jobID, subjobID);
        return known || !found.isEmpty();
    }

    /**
     * @return the job info ("#1USE=…#1JNA=…") of a job the daemon knows, or ""
     */
    public static synchronized String getJobInfo(String jobID)
    {
        JobIDTableObject job = m_jobTable.get(jobID);
        StringBuilder info = new StringBuilder();
        if (job != null)
            for (String key : new TreeSet<String>(job.getJobInfo().stringPropertyNames()))
                info.append('#').append(key).append('=').append(job.getJobInfoProp(key));
        return info.toString();
    }

    /**
     * @return the relative priority of a job ("0" for an unknown job)
     */
    public static synchronized String getRelPriority(String jobID)
    {
        JobIDTableObject job = m_jobTable.get(jobID);
        return job == null ? "0" : String.valueOf(job.getRelPriority());
    }

    /**
     * @return the answer to "info": the number of tasks per queue, the running tasks and the resources in use
     *         (or limited), one per line, then "OK"
     */
    public static synchronized String infoCommand()
    {
        StringBuilder b = new StringBuilder();
        for (Queue q : Queue.values()) {
            int n;
            if (q == Queue.RUNNING) {
                n = m_running.size();
            } else if (tree(q) != null) {
                n = tree(q).size();
            } else {
                // FAILED and SUSPENDED are counted from the storage, RUNNING from memory.
                String[] names = m_storage.getTaskNamesFromQueue(q);
                n = names == null ? 0 : names.length;
            }
            b.append("queue ").append(q.getName()).append(' ').append(n).append('\n');
        }
        for (TaskObject t : m_running.keySet())
            b.append("running ").append(t.getActFileName()).append('\n');
        for (ResourceThreadObject use : m_resources.values())
            if (use.getActThreadNum() > 0 || use.getMaxThreadNum() != ResourceManager.THREADNUM_UNDEFINED)
                b.append("resource ").append(use.getName()).append(' ').append(use.getActThreadNum()).append('/').append(use.getMaxThreadNum()).append('\n');
        return b.append("OK\n").toString();
    }

    /**
     * Writes the fields of the jobs, sub-jobs or tasks to {@code $TMP/taskinfo_<type>.txt}: a line with the
     * field names, then a line per row, the values separated by tabs. A task's fields: JOBID, SUBJOBID, TASKID,
     * NAME, QUEUE, SCRIPT, RELPRIORITY, RETRIES, SUBJOBNAME, 1USE, 1JNA (its job's) and the script's 1PST, 1PPE,
     * 1PNA, 1PID, 1ACC. A job (sub-job) row has the fields of its first task, TASKS (its number of tasks) and the
     * number of its tasks per queue (SCHEDULED, RUNNING, …). Only tasks whose fields equal all filters count.
     *
     * @param type    "Jobs", "Sub-jobs" or "Tasks"
     * @param filters field name to value, or null
     * @param jobID   only this job, or null for all
     * @return TaskInfo.TASKINFO_SUCCESS, or TASKINFO_FAILED
     */
    public static synchronized int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID)
    {
        if (!Arrays.asList("Jobs", "Sub-jobs", "Tasks").contains(type))
            return TaskInfo.TASKINFO_FAILED;
        List<Found> found = findAll(jobID, null, null, null);
        // Running tasks come only from memory, because findAll does not see them.
        for (TaskObject t : m_running.keySet())
            if (jobID == null || jobID.equals(t.getJobID()))
                found.add(new Found(t, Queue.RUNNING));
        // Rows are kept by key in a TreeMap, so the file lists them in key order.
        Map<String, Properties> rows = new TreeMap<String, Properties>();
        for (Found f : found) {
            TaskObject t = f.m_task;
            Properties row = new Properties();
            row.putAll(t.getJobInfoProperties());
            JobIDTableObject job = m_jobTable.get(t.getJobID());
            if (job != null) // a child task carries no job info: its job's
                row.putAll(job.getJobInfo());
            for (String p : new String[] {"1PST", "1PPE", "1PNA", "1PID", "1ACC"})
                if (t.getScriptProperty(p) != null)
                    row.setProperty(p, t.getScriptProperty(p));
            String[] values = {t.getJobID(), t.getSubjobID(), t.getTaskID(), t.getActFileName(), f.m_queue.name(),
                    t.getTaskScriptClassName(), "" + t.getTaskRelPriority(), "" + t.getTaskRetry(), t.getSubjobName()};
            String[] keys = {"JOBID", "SUBJOBID", "TASKID", "NAME", "QUEUE", "SCRIPT", "RELPRIORITY", "RETRIES", "SUBJOBNAME"};
            // Null values are left out. They print as "" in the file and fail any filter on that
            // field.
            for (int i = 0; i < keys.length; i++)
                if (values[i] != null)
                    row.setProperty(keys[i], values[i]);
            boolean match = true;
            if (filters != null)
                for (String k : filters.stringPropertyNames())
                    match = match && filters.getProperty(k).equals(row.getProperty(k));
            if (!match)
                continue;
            String key = "Jobs".equals(type) ? t.getJobID() : "Sub-jobs".equals(type) ? t.getJobID() + "/" + t.getSubjobID() : t.getActFileName();
            Properties r = rows.get(key);
            // The first matching task's fields make the row; later tasks only add counts. For
            // example, a job with 2 SCHEDULED tasks and 1 RUNNING gives TASKS=3, SCHEDULED=2,
            // RUNNING=1.
            if (r == null) {
                r = row;
                rows.put(key, r);
            }
            r.setProperty("TASKS", "" + (number(r.getProperty("TASKS"), 0) + 1));
            r.setProperty(f.m_queue.name(), "" + (number(r.getProperty(f.m_queue.name()), 0) + 1));
        }
        StringBuilder out = new StringBuilder(String.join("\t", fields)).append('\n');
        for (Properties row : rows.values()) {
            for (int i = 0; i < fields.length; i++)
                out.append(i == 0 ? "" : "\t").append(row.getProperty(fields[i], "").replace('\t', ' ').replace('\n', ' '));
            out.append('\n');
        }
        File file = new File(IMEnvBase.getEnv("TMP"), INFO_FILE + type + ".txt");
        // The text is written to a dot-file and then moved atomically onto the name, so a reader
        // sees either the old file or the new one, never a half-written one.
        File tmp = new File(file.getParent(), "." + file.getName());
        try {
            file.getParentFile().mkdirs();
            Helper.writeTextFile(tmp.getPath(), out.toString());
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Helper.ERRORLOG("Taskd.writeInfo", file + ": " + e);
            return TaskInfo.TASKINFO_FAILED;
        }
        return TaskInfo.TASKINFO_SUCCESS;
    }
}
