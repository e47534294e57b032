package com.erad.pacs.common.interfaces;

import com.erad.pacs.modules.gwt.descriptors.taskd.Job;
import com.erad.pacs.modules.gwt.descriptors.taskd.JobInfo;
import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * The front door of taskd for other modules: add tasks, read and act on jobs and sub-jobs, read the
 * objects newly registered for a study. It is a remote interface: TaskdExporter binds it in the RMI
 * registry (as TaskdFacadeRMIServer) and WebSocketPublisher serves it locally on the WebSocket.
 */
public interface TaskdFacade extends Remote
{
    /**
     * Adds a task to taskd.
     * @return the task's name
     */
    public String addTask(String priorityType, String command, TaskType taskType, TimeType timeType,
            String deltaType, String jobID, String subjobID, String jobInfo, int relPriority) throws RemoteException;

    /** @return the known jobs created after the date (all where it is null), oldest first, with the task counts per queue over all jobs */
    public JobInfo getJobs(Date after) throws RemoteException;

    /** @return a job holding the task counts per queue over all jobs */
    public Job getTotalCount() throws RemoteException;

    /**
     * The daemon's clock, so a client can base the dates it passes to getJobs and
     * getNewObjectsForStudy on the server's time rather than its own.
     */
    public Date getCurrentTime() throws RemoteException;

    /** @return the objects registered for the study since the given time */
    public NewObjectsResult getNewObjectsForStudy(String studyUid, Date since) throws RemoteException;

    /**
     * A RemoteException here reaches only RMI callers; the boolean reports the facade's answer.
     */
    public boolean deleteJob(String jobId) throws RemoteException;

    public boolean deleteSubJob(String jobId, String subJobId) throws RemoteException;

    /**
     * subJobId narrows the call to one sub-job of the job.
     */
    public boolean suspend(String jobId, String subJobId) throws RemoteException;

    public boolean schedule(String jobId, String subJobId) throws RemoteException;

    /**
     * relpri replaces the relative priority; it is not added to the old one.
     */
    public boolean changeRelPri(String jobId, String subJobId, int relpri) throws RemoteException;
}
