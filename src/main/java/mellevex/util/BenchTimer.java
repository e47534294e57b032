package mellevex.util;

/**
 * Measures the time between marks: each mark records the nanoseconds since the previous one
 * (the first since the timer was made).
 */
public class BenchTimer
{
    /**
     * m_last starts at the creation time, so the first mark measures from construction rather than
     * from zero.
     */
    private long m_last = System.nanoTime();
    private final StringBuilder m_numbers = new StringBuilder();

    /**
     * Records the time since the previous mark.
     * @param mark number of the mark, written before its time
     */
    public void benchTime(int mark)
    {
        long now = System.nanoTime();
        // The separator goes only between entries, so the string neither starts nor ends with ';',
        // e.g. "1:1500;2:320".
        if (m_numbers.length() > 0)
            m_numbers.append(';');
        m_numbers.append(mark).append(':').append(now - m_last);
        // Each interval starts where the previous one ended, so the times add up to the time since
        // construction.
        m_last = now;
    }

    /**
     * @return the marks so far, "mark:nanoseconds" separated by ';'
     */
    public String getNumbers()
    {
        return m_numbers.toString();
    }
}
