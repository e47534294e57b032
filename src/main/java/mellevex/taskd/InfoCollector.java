/*
 * Keeps a live, in-memory summary of taskd jobs and their subjobs, built up from individual task
 * events. InfoTreeSet reports each successful add or remove through addTask and removeTask,
 * taskCompleted and moveTask handle other transitions, and getJobsAfter reads the result. Each job
 * sits both in a map keyed by job id and in a list ordered by creation time, and the two are
 * always changed together. All public methods are synchronized on the collector, so both
 * structures and the per-job counters change as one step.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.Job;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskQueue;

import mellevex.util.Helper;
import mellevex.util.SortedList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to collect info on taskd jobs and their subjobs
 */
public class InfoCollector {

	/** maps a taskd queue to the matching TaskQueue, SCHEDULED for anything unknown */
	private static TaskQueue toTaskQueue(Queue queue){
		// Any queue value not listed here falls through to the SCHEDULED default below.
		switch (queue){
		case DELAY:
			return TaskQueue.DELAY;
		case FAILED:
			return TaskQueue.FAILED;
		case FUTURE:
			return TaskQueue.FUTURE;
		case RETRY:
			return TaskQueue.RETRY;
		case RUNNING:
			return TaskQueue.RUNNING;
		case SCHEDULED:
			return TaskQueue.SCHEDULED;
		case SUSPENDED:
			return TaskQueue.SUSPENDED;
		}
		return TaskQueue.SCHEDULED;
	}
	
	/** keep a map between the jobid and the job */
	private Map<String,Job> jobsByJobId = new HashMap<String, Job>();
	/** keep a list of jobs sorted by creation date */
	private SortedList<Job> jobsSortedByCreationDate = new SortedList<Job>(new JobDateComparator());
		
	/** debug routine to print out a job to stdout*/
	private void printJob(Job job){
		System.out.println(""+job.getJobId()+" ("+job.getTaskCount()+")");
		Map<TaskQueue, Integer> q = job.getTaskCountByQueue();
		for (Map.Entry<TaskQueue, Integer> e : q.entrySet()) {
			System.out.println("  "+e.getKey().name()+": "+e.getValue());
		}
	}
	
	/**
	 * Retrieves job putting it into datastructures if needed 
	 * @param taskObject
	 * @return
	 */
	private Job getOrCreateJob(TaskObject taskObject){
		// A new job is seeded from the first task seen for its job id, so its name, creation time,
		// peer and descriptive fields come from that task. Its creation time must be set before
		// the job goes into the sorted list, because JobDateComparator orders by it.
		String jobId = taskObject.getJobID();
		Job job = this.jobsByJobId.get(jobId);
		if (null == job){
			// A null parent marks a top-level job; subjobs are built with their parent in addTask.
			job = new Job(null);
			job.setJobId(jobId);
			job.setJobName(taskObject.getJobName());	
			Helper.DEBUG("Jobname added (uj): "+taskObject.getJobName()+" ID:"+jobId);						
			if (null != taskObject.getTaskStudyId()) job.addStudyUid(taskObject.getTaskStudyId());
			if (null != taskObject.getTaskCreationDate()) job.setJobCreationTime(taskObject.getTaskCreationDate().getTime());
			job.setLastUpdateTime(new Date());
			job.addRelPriority(taskObject.getTaskRelPriority());
			if (null != taskObject.getTaskPeer()) job.setPeer(taskObject.getTaskPeer());
			if (null != taskObject.getTaskScriptClassName()) job.addScriptName(taskObject.getTaskScriptClassName());
			// Each script property lookup has its own try, so a failure on one still lets the
			// others and the registration below run.
			try{ if (null != taskObject.getScriptProperty("1PNA")) job.addPatientName(taskObject.getScriptProperty("1PNA")); }catch(Throwable th){ Helper.defaultCatch(th); }
			try{ if (null != taskObject.getScriptProperty("1PID")) job.addPatientID(taskObject.getScriptProperty("1PID")); }catch(Throwable th){ Helper.defaultCatch(th); }
			try{ if (null != taskObject.getScriptProperty("1ACC")) job.addAccNo(taskObject.getScriptProperty("1ACC")); }catch(Throwable th){ Helper.defaultCatch(th); }
			this.jobsByJobId.put(jobId, job);
			this.jobsSortedByCreationDate.add(job);
		}
		return job;
	}
	
	/**
	 * With a subjob id, only that subjob's priority is set, and the value is passed to the job
	 * through addRelPriority. Without one, the job and every one of its subjobs get the same
	 * value. Unknown job or subjob ids are ignored.
	 */
	public synchronized void setRelPriority(int relpri,String jobId, String subjobId){
		Job job = this.jobsByJobId.get(jobId);
		if (null != job){
			if (null != subjobId){
				Job subJob = job.getSubjob(subjobId);
				if (null != subJob){
					subJob.setRelPriority(relpri);
					job.addRelPriority(relpri);
				}
			}else{
				job.setRelPriority(relpri);
				for(Job subjob: job.getSubjobBySubjobId().values()){
					Helper.DEBUG("setting relpri for subjob:"+subjob.getJobId()+" to:"+relpri);
					subjob.setRelPriority(relpri);
				}
			}
		}
	}
	
	/**
	 * add a task and update the data structure
	 * @param taskObject
	 * @param queue
	 */
	public synchronized void addTask(TaskObject taskObject, Queue queue){
		
		// Each call counts exactly one task into the given queue, on both the job and its subjob.
		Job job = getOrCreateJob(taskObject);
		if (null== job){ Helper.ERRORLOG("Cannot add to infocollector, because job is null, name:"+taskObject.getOrigFileName()); return; }
		job.addTaskToQueue(toTaskQueue(queue), 1);
		job.setLastUpdateTime(new Date());
		
		Job subJob = job.getSubjob(taskObject.getSubjobID());
		if (null == subJob){
			subJob = new Job(job);
			subJob.setJobId(taskObject.getSubjobID());
			subJob.setJobName(taskObject.getSubjobName());
			if (null != taskObject.getTaskCreationDate()) subJob.setJobCreationTime(taskObject.getTaskCreationDate().getTime());
			job.addSubjob(subJob);
		}
		subJob.addTaskToQueue(toTaskQueue(queue), 1);
		subJob.setLastUpdateTime(new Date());
		String peer = taskObject.getTaskPeer();
		if (null != peer){
			job.setPeer(peer);
			subJob.setPeer(peer);
		}
		// Priority, study, script and script properties are passed to both the job and the subjob
		// on every task, not only on the first one.
		int relpri = taskObject.getTaskRelPriority();
		job.addRelPriority(relpri);
		subJob.addRelPriority(relpri);
		String studyUID = taskObject.getTaskStudyId();
		if (null != studyUID){
			job.addStudyUid(studyUID);
			subJob.addStudyUid(studyUID);
		}
		String script = taskObject.getTaskScriptClassName();
		if (null != script){
			job.addScriptName(script);
			subJob.addScriptName(script);
		}
		try{
			String patientName = taskObject.getScriptProperty("1PNA");
			if (null != patientName){
				job.addPatientName(patientName);
				subJob.addPatientName(patientName);
			}
		}catch(Throwable th){ Helper.defaultCatch(th); }
		try{
			String patientID = taskObject.getScriptProperty("1PID");
			if (null != patientID){
				job.addPatientID(patientID);
				subJob.addPatientID(patientID);
			}
		}catch(Throwable th){ Helper.defaultCatch(th); }
		try{
			String accNo = taskObject.getScriptProperty("1ACC");
			if (null != accNo){
				job.addAccNo(accNo);
				subJob.addAccNo(accNo);
			}
		}catch(Throwable th){ Helper.defaultCatch(th); }
	}
	
	/**
	 * remove a task and update the data structure
	 * @param taskObject
	 * @param queue
	 */
	public synchronized void removeTask(TaskObject taskObject, Queue queue){
		// Mirrors addTask with a count of -1 but never creates anything. An unknown job ends the
		// call; an unknown subjob ends it after the job's count has already been lowered.
		Job job = this.jobsByJobId.get(taskObject.getJobID());
		if (null == job) return;
		job.addTaskToQueue(toTaskQueue(queue), -1);
		job.setLastUpdateTime(new Date());
		Job subJob = job.getSubjob(taskObject.getSubjobID());
		if (null == subJob) return;
		subJob.addTaskToQueue(toTaskQueue(queue), -1);
		subJob.setLastUpdateTime(new Date());		
	}
	
	public synchronized void removeJobIfNeeded(String jobId){
		Job job = jobsByJobId.get(jobId);
		if (null != job){
			removeJobIfNeeded(job);
		}
	}
	
	/**
	 * A job is dropped from both structures once its task count equals its COMPLETED count, with a
	 * missing COMPLETED entry read as zero. Example: a total of 5 with COMPLETED 5 is removed; a
	 * total of 5 with COMPLETED 4 stays.
	 */
	public synchronized void removeJobIfNeeded(Job job){
		Map<TaskQueue, Integer> taskCountByQueue =  job.getTaskCountByQueue();
		if (null == taskCountByQueue){
			Helper.DEBUG("getTaskCountByQueue is null!");
		}else{
			int taskCount = job.getTaskCount();
			int completedCount = 0;
			Integer completed = taskCountByQueue.get(TaskQueue.COMPLETED);
			if (null != completed) completedCount = completed.intValue();
			if (taskCount == completedCount){
				jobsByJobId.remove(job.getJobId());
				jobsSortedByCreationDate.remove(job);
			}
		}
	}
	
	public synchronized void taskCompleted(TaskObject taskObject){
		Job job = this.jobsByJobId.get(taskObject.getJobID());
		if (null == job) return;
		// Completion is always booked as one task leaving RUNNING and one entering COMPLETED,
		// whatever queue the task was counted in. The subjob gets the same move if it exists.
		job.addTaskToQueue(TaskQueue.RUNNING, -1);
		job.addTaskToQueue(TaskQueue.COMPLETED, 1);
		job.setLastUpdateTime(new Date());
		Job subJob = job.getSubjob(taskObject.getSubjobID());
		if (null != subJob){
			subJob.addTaskToQueue(TaskQueue.RUNNING, -1);
			subJob.addTaskToQueue(TaskQueue.COMPLETED, 1);
			subJob.setLastUpdateTime(new Date());
		}
		// Checked after every completion, so the job leaves the collector as soon as its counts
		// match.
		removeJobIfNeeded(job);
	}
	
	/**
	 * Only moves into or out of FAILED or SUSPENDED change counts here. Example: RUNNING to FAILED
	 * adds one to FAILED and leaves RUNNING as is, while RUNNING to DELAY changes nothing.
	 */
	public synchronized void moveTask(TaskObject taskObject, Queue fromQueue, Queue toQueue){
		if (Queue.FAILED == toQueue || Queue.SUSPENDED == toQueue) addTask(taskObject, toQueue);
		if (Queue.FAILED == fromQueue || Queue.SUSPENDED == fromQueue) removeTask(taskObject, fromQueue);
	}
	
	/**
	 * get the known jobs created after the date (all where it is null) sorted by creation date
	 * @param date
	 * @return
	 */
	public synchronized Job[] getJobsAfter(Date date){
		// Copying from the sorted list keeps the results in creation order. A null date returns
		// every job. Otherwise the filter keeps only jobs created strictly after the date, so a
		// job created exactly at it is left out.
		Job[] allJobs = jobsSortedByCreationDate.toArray(new Job[0]);
		if (null == date) return allJobs;
		List<Job> after = new ArrayList<Job>();
		for (Job job : allJobs) if (job.getJobCreationTime().after(date)) after.add(job);
		return after.toArray(new Job[0]);
	}
	
}
