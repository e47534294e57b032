// Stand-in for the PACS host's dotcom transaction manager, which numbers the transactions sent to peers.
package mellevex.dotcom;

import java.util.concurrent.atomic.AtomicLong;

public class TransactionManager
{
    private static final AtomicLong s_count = new AtomicLong();

    /** @return an ID unique on this machine: process, time and a counter */
    public static String generateTransactionID()
    {
        return ProcessHandle.current().pid() + "." + System.currentTimeMillis() + "." + s_count.incrementAndGet();
    }
}
