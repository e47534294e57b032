package mellevex.taskd;

/* Task Duplicate
 * 
 * Description:
 *  TaskDuplicate class is used in TaskObject class to indicate is a task has a duplicate or not.
 */
public class TaskDuplicate 
{
    private String m_duplicateID;
    private int m_priority;

    /**
     * Neither value is checked for null or range.
     */
    public TaskDuplicate(String mDuplicateID, int mPriority)
    {
        m_duplicateID = mDuplicateID;
        m_priority = mPriority;
    }

    public String getDuplicateID() {
        return m_duplicateID;
    }

    public void setDuplicateID(String mDuplicateID) {
        m_duplicateID = mDuplicateID;
    }

    public int getPriority() {
        return m_priority;
    }

    public void setPriority(int mPriority) {
        m_priority = mPriority;
    }
    
}
