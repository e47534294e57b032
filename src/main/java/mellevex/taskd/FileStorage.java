package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;

/**
 * Class for all file operations.
 */
public class FileStorage
{
    /**
     * Each queue is a subdirectory of TASKD_GLOBALQUEUE; unscheduled tasks are plain files
     * directly in that directory.
     */
    private static final String TASKDIR       = IMEnvBase.getEnv("TASKD_GLOBALQUEUE");
    private static final String SCHEDULEDDIR  = TASKDIR + "/.scheduled";
    private static final String RETRYDIR      = TASKDIR + "/.retry";
    private static final String FAILEDDIR     = TASKDIR + "/.failed";
    private static final String SUSPENDEDDIR  = TASKDIR + "/.suspended";
    private static final String DELAYDIR      = TASKDIR + "/.delay";
    private static final String FUTUREDIR     = TASKDIR + "/.future";

    public FileStorage()
    {
        // Creates any missing queue directories and leaves existing ones in place.
        new File(SCHEDULEDDIR).mkdirs();
        new File(RETRYDIR).mkdirs();
        new File(FAILEDDIR).mkdirs();
        new File(SUSPENDEDDIR).mkdirs();
        new File(DELAYDIR).mkdirs();
        new File(FUTUREDIR).mkdirs();
    }


    /**
     * Translates a queue-enum constant to a queue-path.
     * 
     * @param queue the queue
     * @return the directory of the queue
     */
    private String getQueuePath(Queue queue)
    {
        switch (queue)
        {
            case SCHEDULED:
                return SCHEDULEDDIR;
            case RETRY:
                return RETRYDIR;
            case FAILED:
                return FAILEDDIR;
            case SUSPENDED:
                return SUSPENDEDDIR;
            case DELAY:
                return DELAYDIR;
            case FUTURE:
                return FUTUREDIR;
            default:
                // Reached only if Queue gains a constant that is not mapped here.
                throw new RuntimeException("Should not get here.");
        }
    }


    /**
     * Gets all unscheduled task names.
     * @return String-Array with all unscheduled task names.
     */
    public String[] getUnscheduledTaskNames()
    {
        // Only files are listed, so the queue subdirectories are never taken for tasks.
        return Helper.getFileNamesNotDirectories(TASKDIR);
    }


    /**
     * Read the unscheduled task with the given name.
     * @param fileName name of the task
     * @return return the content of the task.
     */
    public String readUnscheduledTask(String fileName)
    {
        return Helper.readTextFile(TASKDIR + "/" + fileName);
    }


    /**
     * Delete an unscheduled task.
     *
     * @param fileName file name of the (unscheduled) task to be deleted.
     *
     * @return a boolean, telling the success.
     */
    public boolean deleteUnscheduledTask(String fileName)
    {
        File f = new File(TASKDIR + "/" + fileName);

        // A missing file returns false, the same as a failed delete.
        if(f.exists())
            return(f.delete());

        return false;
    }

}
