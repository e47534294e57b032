package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Named locks among the threads of the daemon: lock(name) waits while another thread holds the name.
 * The holder must call release(name).
 */
public class LockMgr
{
    private final Set<String> m_held = new HashSet<String>();

    /**
     * Waits until the name is free and takes it.
     * @param name the lock's name
     */
    public synchronized void lock(String name)
    {
        boolean interrupted = false;
        // This is a loop, not an if: notifyAll wakes every waiter, and another thread may take the
        // name first.
        while (m_held.contains(name)) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt does not give up the wait. The flag is set again once the name is
                // taken, so the caller still sees it.
                interrupted = true;
            }
        }
        m_held.add(name);
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * Frees the name and wakes the waiting threads.
     * @param name the lock's name
     */
    public synchronized void release(String name)
    {
        m_held.remove(name);
        // notifyAll, because waiters may wait for different names, and a single notify could wake
        // one whose name is still held.
        notifyAll();
    }
}
