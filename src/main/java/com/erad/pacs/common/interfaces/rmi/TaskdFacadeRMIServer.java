/*
 * Wraps a TaskdFacade and forwards each of the ten interface calls unchanged to it, returning its
 * result or letting its exception through. The only state is that one reference, so the wrapper
 * adds no locking or checks of its own.
 */
package com.erad.pacs.common.interfaces.rmi;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.modules.gwt.descriptors.taskd.Job;
import com.erad.pacs.modules.gwt.descriptors.taskd.JobInfo;
import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * The remote object of the TaskdFacade: the connector exports it and binds its stub in the RMI
 * registry; each call goes to the local facade.
 */
public class TaskdFacadeRMIServer implements TaskdFacade
{
    /**
     * Set once in the constructor. Every call goes here, so all behaviour comes from this facade.
     */
    private final TaskdFacade m_facade;

    /**
     * Nothing is checked here: a null facade fails only at the first call, with a
     * NullPointerException.
     */
    public TaskdFacadeRMIServer(TaskdFacade facade)
    {
        m_facade = facade;
    }

    public String addTask(String priorityType, String command, TaskType taskType, TimeType timeType,
            String deltaType, String jobID, String subjobID, String jobInfo, int relPriority) throws RemoteException
    {
        // The nine arguments are passed in the same order. The task name the facade returns goes
        // back to the caller as is.
        return m_facade.addTask(priorityType, command, taskType, timeType, deltaType, jobID, subjobID, jobInfo, relPriority);
    }

    public JobInfo getJobs(Date after) throws RemoteException
    {
        // A null date is passed on as null, which the interface defines as "all jobs".
        return m_facade.getJobs(after);
    }

    public Job getTotalCount() throws RemoteException
    {
        return m_facade.getTotalCount();
    }

    public Date getCurrentTime() throws RemoteException
    {
        return m_facade.getCurrentTime();
    }

    public NewObjectsResult getNewObjectsForStudy(String studyUid, Date since) throws RemoteException
    {
        // The returned result's time is meant as the "since" of the client's next call.
        return m_facade.getNewObjectsForStudy(studyUid, since);
    }

    public boolean deleteJob(String jobId) throws RemoteException
    {
        return m_facade.deleteJob(jobId);
    }

    public boolean deleteSubJob(String jobId, String subJobId) throws RemoteException
    {
        return m_facade.deleteSubJob(jobId, subJobId);
    }

    public boolean suspend(String jobId, String subJobId) throws RemoteException
    {
        return m_facade.suspend(jobId, subJobId);
    }

    public boolean schedule(String jobId, String subJobId) throws RemoteException
    {
        return m_facade.schedule(jobId, subJobId);
    }

    public boolean changeRelPri(String jobId, String subJobId, int relpri) throws RemoteException
    {
        // The relative priority is passed on without any range check.
        return m_facade.changeRelPri(jobId, subJobId, relpri);
    }
}
