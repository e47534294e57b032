package mellevex.taskd;

/**
 * The queues a task of the daemon can be in.
 * <ul>
 * <li>SCHEDULED: waits to run, by priority (running tasks stay SCHEDULED in the storage)</li>
 * <li>RETRY: ended with a result &gt; 0, waits for its retry time</li>
 * <li>FAILED: ended with a result &lt; 0, or could not be read</li>
 * <li>SUSPENDED: put aside by hand</li>
 * <li>DELAY, FUTURE: arrived as {@code _delay} / {@code _future} task, waits for its time</li>
 * <li>RUNNING: runs in a {@link TaskThread} (in memory only)</li>
 * </ul>
 */
public enum Queue
{
    /**
     * The order of this enum is the order of the "info" lines and of the loops over
     * Queue.values().
     */
    SCHEDULED, RETRY, FAILED, SUSPENDED, DELAY, FUTURE, RUNNING;

    /**
     * @return the name the storage keeps (lower case; {@code Queue.valueOf(name.toUpperCase())} reads it back)
     */
    public String getName()
    {
        // Stored tasks are found by this name, so renaming a constant strands the tasks stored
        // under the old name.
        return name().toLowerCase();
    }
}
