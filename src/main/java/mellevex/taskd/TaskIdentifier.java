package mellevex.taskd;

/* Private Class: Task identifier
 * 
 * Description:
 *  This class is used to represent a task identifier trio in the Task class
 */
class TaskIdentifier
{
    /**
     * The fields are public and not final, so any holder can change the trio in place.
     */
    public String m_jobID;
    public String m_subjobID;
    public String m_taskID;

    public TaskIdentifier (String jobID, String subjobID, String taskID) {
        this.m_jobID = jobID;
        this.m_subjobID = subjobID;
        this.m_taskID = taskID;
    }
}
