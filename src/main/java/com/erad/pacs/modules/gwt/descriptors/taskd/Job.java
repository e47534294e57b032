package com.erad.pacs.modules.gwt.descriptors.taskd;

import java.io.Serializable;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A taskd job or sub-job as a client sees it: its ID and name, when it was created and last changed,
 * the relative priorities, peer, studies, scripts, patients and accession numbers of its tasks,
 * its task counts per queue and (for a job) its sub-jobs by sub-job ID.
 */
public class Job implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Job m_parent;
    private String m_jobId;
    private String m_jobName;
    /**
     * This is the construction time until setJobCreationTime replaces it.
     */
    private Date m_jobCreationTime = new Date();
    private Date m_lastUpdateTime;
    private String m_peer;
    /**
     * A TreeSet, so duplicates collapse and the priorities iterate lowest first: adding 5, 2, 5
     * gives [2, 5].
     */
    private final Set<Integer> m_relPriorities = new TreeSet<Integer>();
    /**
     * The LinkedHashSets keep the first-seen order and drop repeated values.
     */
    private final Set<String> m_studyUids = new LinkedHashSet<String>();
    private final Set<String> m_scriptNames = new LinkedHashSet<String>();
    private final Set<String> m_patientNames = new LinkedHashSet<String>();
    private final Set<String> m_patientIDs = new LinkedHashSet<String>();
    private final Set<String> m_accNos = new LinkedHashSet<String>();
    /**
     * An EnumMap iterates in TaskQueue order. A queue never added reads as 0 through
     * getTaskCountInQueue.
     */
    private final Map<TaskQueue, Integer> m_taskCountByQueue = new EnumMap<TaskQueue, Integer>(TaskQueue.class);
    private final Map<String, Job> m_subjobBySubjobId = new LinkedHashMap<String, Job>();

    /**
     * @param parent the job of this sub-job, null for a job; the creation time is now until set
     */
    public Job(Job parent)
    {
        m_parent = parent;
    }

    public Job getParent()
    {
        return m_parent;
    }

    public String getJobId()
    {
        return m_jobId;
    }

    public void setJobId(String jobId)
    {
        m_jobId = jobId;
    }

    public String getJobName()
    {
        return m_jobName;
    }

    public void setJobName(String jobName)
    {
        m_jobName = jobName;
    }

    public Date getJobCreationTime()
    {
        return m_jobCreationTime;
    }

    public void setJobCreationTime(Date time)
    {
        m_jobCreationTime = time;
    }

    public Date getLastUpdateTime()
    {
        return m_lastUpdateTime;
    }

    public void setLastUpdateTime(Date time)
    {
        m_lastUpdateTime = time;
    }

    public String getPeer()
    {
        return m_peer;
    }

    public void setPeer(String peer)
    {
        m_peer = peer;
    }

    /** @return the relative priorities of the job's tasks, lowest first */
    public Set<Integer> getRelPriorities()
    {
        // This is the set itself, so changes made through it show in the job.
        return m_relPriorities;
    }

    public void addRelPriority(int relPriority)
    {
        m_relPriorities.add(relPriority);
    }

    /** all tasks of the job now have this relative priority */
    public void setRelPriority(int relPriority)
    {
        // Clear before add, so exactly one priority remains.
        m_relPriorities.clear();
        m_relPriorities.add(relPriority);
    }

    public Set<String> getStudyUids()
    {
        return m_studyUids;
    }

    public void addStudyUid(String studyUid)
    {
        m_studyUids.add(studyUid);
    }

    public Set<String> getScriptNames()
    {
        return m_scriptNames;
    }

    public void addScriptName(String scriptName)
    {
        m_scriptNames.add(scriptName);
    }

    public Set<String> getPatientNames()
    {
        return m_patientNames;
    }

    public void addPatientName(String patientName)
    {
        m_patientNames.add(patientName);
    }

    public Set<String> getPatientIDs()
    {
        return m_patientIDs;
    }

    public void addPatientID(String patientID)
    {
        m_patientIDs.add(patientID);
    }

    public Set<String> getAccNos()
    {
        return m_accNos;
    }

    public void addAccNo(String accNo)
    {
        m_accNos.add(accNo);
    }

    /** adds count (may be negative) to the number of the job's tasks in queue */
    public void addTaskToQueue(TaskQueue queue, int count)
    {
        // Counts may go below zero. For example, 3 in RUNNING plus -1 gives 2, and 0 plus -1 gives
        // -1.
        m_taskCountByQueue.put(queue, getTaskCountInQueue(queue) + count);
    }

    public int getTaskCountInQueue(TaskQueue queue)
    {
        Integer count = m_taskCountByQueue.get(queue);
        // A queue that has no entry counts 0.
        return null == count ? 0 : count.intValue();
    }

    public Map<TaskQueue, Integer> getTaskCountByQueue()
    {
        // The live map; getTaskCount sums whatever it holds.
        return m_taskCountByQueue;
    }

    /** @return the number of the job's tasks, the sum over all queues (COMPLETED included) */
    public int getTaskCount()
    {
        int sum = 0;
        for (Integer count : m_taskCountByQueue.values())
        {
            sum += count.intValue();
        }
        return sum;
    }

    public void addSubjob(Job subjob)
    {
        // The key is the sub-job's ID at the time of adding. Set the ID first, because a later
        // setJobId does not re-key it. A second sub-job with the same ID replaces the first and
        // keeps its place in the order.
        m_subjobBySubjobId.put(subjob.getJobId(), subjob);
    }

    public Job getSubjob(String subjobId)
    {
        return m_subjobBySubjobId.get(subjobId);
    }

    public Map<String, Job> getSubjobBySubjobId()
    {
        return m_subjobBySubjobId;
    }
}
