package mellevex.taskd;

import mellevex.util.Helper;

import java.util.Hashtable;

/**
 * Keeps at most one task per duplicate id and decides which task survives when a second one with
 * that id arrives. All map access is synchronized.
 */
public class DuplicateHandler
{
    /**
     * Results of checkTaskObject.
     */
    public static final int DUPL_DONTADD = 0;
    public static final int DUPL_ADD = 1;
    public static final int DUPL_ADDNEWCONTENT = 2;
    
    /**
     * Duplicate id mapped to the task currently kept for it.
     */
    private Hashtable<String, TaskObject> tasks;
    
    
    public DuplicateHandler()
    {
        tasks = new Hashtable<String, TaskObject>();
    }
    
    /**
     * Returns the duplicate id of the task, or an empty string if it has none.
     */
    private String getDuplicateId(TaskObject oTaskObject)
    {
        try
        {
            // The id must be created before getDuplicate() is read. Any failure, including a task
            // without a duplicate object, yields "" and makes the task non-collapsible.
            oTaskObject.createDuplicateID();
            return oTaskObject.getDuplicate().getDuplicateID();
        }
        catch(Throwable exp)
        {
            return "";
        }
    }
    
    /**
     * Returns a constant to tell whether the task should be added to the queue, and what arguments it should use,
     * allowing for other tasks to be deleted. If DUPL_ADDNEWCONTENT is returned, the task is added with newly collapsed arguments.
     */
    public synchronized int checkTaskObject(TaskObject oTaskObject) 
        throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        int result = DUPL_ADD;
        
        String collapseTaskID = this.getDuplicateId(oTaskObject);
        // Tasks with no id are added and never recorded in the map.
        if (collapseTaskID.equals(""))
            return DUPL_ADD; // no collapse required
        
        // contains an existing task with this duplicate id?
        TaskObject oExistingTaskObject = tasks.get(collapseTaskID);
        // A post-collapse task always replaces the existing one. Otherwise only a strictly higher
        // priority does, so on equal priority the existing task stays.
        if (oExistingTaskObject != null)
        {
            // is the new task post-collapse or has it a higher priority than the existing task?
            if (oTaskObject.isPostCollapse()
                || oTaskObject.getDuplicate().getPriority() > oExistingTaskObject.getDuplicate().getPriority())
            {
                // delete existing task and keep this
                Helper.DEBUG("collapse: priority " + oTaskObject.getDuplicate().getPriority()
                            + "higher than " + oExistingTaskObject.getDuplicate().getPriority()
                            + " OR new task is postcollapse");
                
                // The existing task is searched in scheduled, then delay, then future. The queue
                // it was removed from decides which file is deleted.
                Queue queue = Queue.SCHEDULED;
                // search for existing task in the scheduled, delay or future queue
                if (Taskd.deleteFromScheduled(oExistingTaskObject))
                {
                    queue = Queue.SCHEDULED;
                }
                else if (Taskd.m_delayTree.remove(oExistingTaskObject))
                {
                    queue = Queue.DELAY;
                }
                else if (Taskd.m_futureTree.remove(oExistingTaskObject))
                {
                    queue = Queue.FUTURE;
                }
                else
                {
                    // existing task not found in any queue, just register the new task
                    tasks.put(collapseTaskID, oTaskObject);
                    // Found in no queue: the new task is registered and added, with job table and
                    // files left untouched.
                    return result;
                }

                // handle other adjustments taskLoop would do, when we drop entry without executing it
                Helper.DEBUG("collapse: existing task removed:"
                                + oExistingTaskObject.getActFileName() + " from queue: " + queue);
                // The dropped task never passes through the task loop, so its job-table entry and
                // queue file are removed here.
                Taskd.deleteFromJobTable(oExistingTaskObject);
                oExistingTaskObject.deleteFile(queue);
                
                // keep new task
                tasks.put(collapseTaskID, oTaskObject);
                
                // set possible new task arguments
                if (setCollapsedArguments(oTaskObject, oExistingTaskObject))
                {
                    // The new task carries arguments derived from both tasks; the caller has to
                    // write its new content.
                    result = DUPL_ADDNEWCONTENT;
                }
            }
            else
            {
                // New task Object which will not be added to queue, except if new arguments need to be written.
                result = DUPL_DONTADD;
                // existing task has a higher priority (or equal) than the new task and is so to be
                // kept, make task arguments consistent
                if (setCollapsedArguments(oExistingTaskObject, oTaskObject))
                {
                    // write new arguments to the existing script
                    String newcont = oExistingTaskObject.generateContent();
                    // The kept task's file is rewritten in place; the new task is not queued.
                    Taskd.getStorage().modifyContent(oExistingTaskObject.getActFileName(), newcont);
                }
            }
        }
        else
        {
            // First task with this id: recorded and added.
            tasks.put(collapseTaskID, oTaskObject);
        }
        
        return result;
    }
    

    public synchronized void removeTaskObject(TaskObject oTaskObject)
    {
        // Removes whatever task is registered under this id, even if it is a different object than
        // the one passed.
        String collapseTaskID = this.getDuplicateId(oTaskObject);
        if (!collapseTaskID.equals(""))
        {
            if (null != tasks.get(collapseTaskID))
            {
                tasks.remove(collapseTaskID);
            }
        }
        
    }
    
    
    /**
     * If tasks are collapsed, the arguments of the remaining task are rewritten with the arguments the
     * Collapsible script derives from both tasks.
     *
     * @return true if new arguments were set on taskRemains
     */
    public boolean setCollapsedArguments(TaskObject taskRemains, TaskObject taskDies) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Only "class" tasks can be Collapsible scripts; other types never get new arguments.
        if ("class".equals(taskRemains.getTaskType()))
        {
            IMScript oTaskScript = Taskd.getScript(taskRemains.getTaskScriptClassName());
            if (oTaskScript instanceof Collapsible)
            {
                // The kept task's arguments come first, the dropped task's second.
                String newArgs[] = ((Collapsible) oTaskScript).getCollapsedArguments(taskRemains.getScriptArguments(), taskDies.getScriptArguments());
                if (newArgs != null)
                {
                    taskRemains.setScriptArguments(newArgs);
                    Helper.DEBUG("collapse arguments were written to task: "+taskRemains.getActFileName() + " new arguments: "+Helper.toString(newArgs));
                    return true;
                }
            }
        }
        return false;
    }
}
