// Stand-in for the PACS host's study synchronizer, which brings the dotcom neighbours' records of a study up to date:
// here it only queues the host's synchronizer task for the study.
package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

public class StudySynchronizer
{
    /** queues a normal priority synchronizer task, see {@link #startTask(IMScriptContext, String, boolean, boolean)} */
    public static boolean startTask(IMScriptContext context, String study, boolean checkExistence)
    {
        return startTask(context, study, checkExistence, false);
    }

    /**
     * Queues the synchronizer task of the study as a child task.
     *
     * @param checkExistence whether the task first checks that the study still exists here (after a removal)
     * @param isHighPriority whether the task runs with the high priority delta
     * @return whether the task was queued
     */
    public static boolean startTask(IMScriptContext context, String study, boolean checkExistence, boolean isHighPriority)
    {
        String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".StudySynchronizer -s \""
                + study + "\"" + (checkExistence ? " -c" : "");
        return context.createChildTask("STUDY_SYNCHRONIZER", command, "class",
                isHighPriority ? "DELTA_STUDY_SYNCHRONIZER_HIGH" : null);
    }
}
