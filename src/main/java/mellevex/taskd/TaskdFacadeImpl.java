/*
 * Implements the task daemon's facade by turning remote requests into task files and queue
 * operations on Taskd. addTask builds a task/time tag, asks CreateTaskFile for the task name and
 * content, hands both to Taskd.addTask, and returns the name. Job queries read the jobs that
 * Taskd's info collector reports. The delete, suspend, schedule and priority calls pass straight
 * through to Taskd with null as the last argument.
 */
package mellevex.taskd;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.modules.gwt.descriptors.taskd.Job;
import com.erad.pacs.modules.gwt.descriptors.taskd.JobInfo;
import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskQueue;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskdFacadeImpl implements TaskdFacade {

	public String addTask(String priorityType, String command,
			TaskType taskType, TimeType timeType, String deltaType,
			String jobID, String subjobID, String jobInfo, int relPriority) throws RemoteException {

		// The tag joins the task kind and the time suffix: JavaClass with Delay gives
		// "class_delay", and ShellScript with any time type other than Delay or Future gives plain
		// "sh".
		String strTaskTypeAndTimeType = "sh"; // default
		switch (taskType) {
		case JavaClass:
			strTaskTypeAndTimeType = "class";
			break;
		case ShellScript:
			strTaskTypeAndTimeType = "sh";
			break;
		}

		switch (timeType) {
		case Delay:
			strTaskTypeAndTimeType += "_delay";
			break;
		case Future:
			strTaskTypeAndTimeType += "_future";
			break;
		}

		String taskName = CreateTaskFile.getTaskName(priorityType, command,
				strTaskTypeAndTimeType, deltaType, jobID, subjobID, jobInfo,
				relPriority);
		String taskContent = CreateTaskFile.getTaskContent(priorityType,
				command, strTaskTypeAndTimeType, deltaType, jobID, subjobID,
				jobInfo, relPriority);

		Helper.DEBUG("TaskdFacadeImpl.addTask(\"" + taskName + "\", \""
				+ taskContent + "\")");

		// Reflection failures inside Taskd are logged and rethrown as RemoteException, keeping the
		// cause, so remote callers see the task name in the message.
		try {
			Taskd.addTask(taskName, taskContent);
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException e) {
			Helper.ERRORLOG("MAINLOG EXCEPTION when adding task (facade): "
					+ taskName + " - " + Helper.throwable2String(e));
			throw new RemoteException("cannot add task " + taskName, e);
		}
		return taskName;
	}

	public JobInfo getJobs(Date after) {
		JobInfo jobs = new JobInfo();
		Job[] jobArray = Taskd.getInfoCollector().getJobsAfter(after);

		// Totals come from a second scan of every job, not just those after the given date, so
		// countAll counts all queued tasks.
		Job totals = getTotalCount();

		for (Job j : jobArray) {
			jobs.add(j);
		}
		jobs.setTotalPerQueue(totals);
		jobs.setCountAll(totals.getTaskCount());
		return jobs;
	}

	public Job getTotalCount() {
		// For each job, the count for every TaskQueue value is added into this unnamed accumulator
		// job.
		Job totalJob = new Job(null);

		Job[] jobArray = Taskd.getInfoCollector().getJobsAfter(null);

		for (Job job : jobArray) {
			for (TaskQueue queue : TaskQueue.values()) {
				totalJob.addTaskToQueue(queue, job.getTaskCountInQueue(queue));
			}
		}

		return totalJob;
	}

	public Date getCurrentTime() {
		GregorianCalendar now = (GregorianCalendar) GregorianCalendar
				.getInstance();
		return now.getTime();
	}

	public NewObjectsResult getNewObjectsForStudy(String studyUid, Date since) {
		GregorianCalendar sinceGregC = (GregorianCalendar) GregorianCalendar
				.getInstance();
		sinceGregC.setTime(since);
		return RegistrationNotificationHandler.getInstance()
				.getNewObjectsForStudy(studyUid, sinceGregC);
	}

	public boolean deleteJob(String jobId) {
		 return Taskd.delete(jobId, null, null);
	}

	public boolean deleteSubJob(String jobId, String subJobId) {
		return Taskd.delete(jobId, subJobId, null);
	}
	public boolean suspend(String jobId, String subJobId) {
		return Taskd.suspend(jobId, subJobId, null);
	}

	public boolean schedule(String jobId, String subJobId) {
		return Taskd.schedule(jobId, subJobId, null);
	}

	public boolean changeRelPri(String jobId, String subJobId, int relpri) {
		// Taskd takes the priority before the sub-job id, so the argument order differs from this
		// method's signature.
		return Taskd.changeRelPriority(jobId, relpri, subJobId, null);
	}
	

}
