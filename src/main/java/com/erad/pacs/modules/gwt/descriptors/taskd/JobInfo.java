package com.erad.pacs.modules.gwt.descriptors.taskd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of taskd as handed to a client: the jobs, the task counts per queue over all of them
 * and the count of all their tasks.
 */
public class JobInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Jobs stay in the order they were added.
     */
    private final List<Job> m_jobs = new ArrayList<Job>();
    /**
     * Null until setTotalPerQueue.
     */
    private Job m_totalPerQueue;
    /**
     * Set by hand and not derived from the jobs; it is 0 until set.
     */
    private int m_countAll;

    public void add(Job job)
    {
        m_jobs.add(job);
    }

    public List<Job> getJobs()
    {
        return m_jobs;
    }

    /** @param totals a job holding the task counts per queue over all jobs */
    public void setTotalPerQueue(Job totals)
    {
        m_totalPerQueue = totals;
    }

    public Job getTotalPerQueue()
    {
        return m_totalPerQueue;
    }

    public void setCountAll(int countAll)
    {
        m_countAll = countAll;
    }

    public int getCountAll()
    {
        return m_countAll;
    }
}
