package mellevex.taskd;

public interface Storage
{
    /**
     * The most general interface to Storage, which can be used for all queues.
     * WARNING: Be sure to read the specifications to the methods thoroughly!
    */

    public String[] getTaskNamesFromQueue(Queue queue);

    public boolean isTaskExists(Queue queue, String taskName);

    /**
     * Moves a Task from the indicated queue and source task name to the indicated
     * new name in the destination queue. If the indicated source task does not exist,
     * the running of the method fails.
     * PARAMETERS:
     * @param Queue srcQueue: The source queue from which the task is moved
     * @param String srcTaskName  Name of the source task
     * @param Queue dstQueue Destination queue to which the task is moved
     * @param String dstTaskName (new) name of the new (destination) task in the indicated queue
     * @return boolean success: tells whether the running of the method was successful.
     */

    public boolean moveTask(Queue srcQueue, String srcTaskName, Queue dstQueue, String dstTaskName);

    /**
    * Deletes the indicated task from the indicated queue.
    *
    * PARAMETERS:
    * @param Queue queue
    * @param String taskName: full name of the target task
    * @return boolean success: tells whether the running of the method was successful.
    */
    public boolean deleteTask(Queue queue, String taskName);

    /**
    * Reads the task with the indicated name into RAM from storage in a String
    * json: the JSON string of the job is returned.
    *
    * PARAMETERS:
    * @param Queue queue
    * @param String taskName: full name of the target task
    * @return String json: the json string of the task
    */
    public String readTask(Queue queue, String taskName);


    /**
    * Adds a task to the indicated queue, under its task name
    *
    * PARAMETERS:
    * @param Queue queue
    * @param String taskName: unique name of the new task
    * @param String content
    * @param String scriptName
    * @param String studyUID
    * @param String peer
    * @param String jobID
    * @param String subjobID
    * @param String taskID
    * @param String patientName
    * @param String patientID
    * @param String accessionNumber
    * @return boolean success: tells whether the running of the method was successful.
    */
    public boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer, String jobID, String subjobID, String taskID, String patientName, String patientID, String accessionNumber);

    /**
     * Unlike the per-task methods above, no queue is passed. The task is identified by name alone.
     */
    public boolean modifyContent(String taskName, String content);
    /**
     * Selects tasks by job, subjob and task ID rather than by queue and name.
     */
    public boolean delete(String jobID, String subjobID, String taskID, String exceptTasks);
	/**
	 * The source queues are given as a single String, while the destination is one Queue value.
	 */
	public boolean move(String jobID, String subjobID, String taskID, String exceptTasks, String fromQueues, Queue toQueue);
}
