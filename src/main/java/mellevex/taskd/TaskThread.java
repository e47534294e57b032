/*
 * Runs a chain of tasks on one thread. runInner takes the current task and runs it either as a
 * Java script object ("class") or through its shell script ("sh"). It then hands the result and a
 * retry delay to Taskd.getNewObjectForTask, and keeps looping on whatever task comes back until it
 * gets null. Consecutive tasks with the same batch ID share one batch open before the first of
 * them and one batch close after the last, tracked across iterations in m_oldBatchID. run repeats
 * runInner until a 30-second sleep passes uninterrupted, then removes the thread from Taskd by its
 * name.
 */
package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

/**
 * Runnable that executes task objects one after another, handling batch open/close around them.
 */

public class TaskThread implements Runnable {
    /**
     * the actual thread
     */
    public Thread m_thread=null;
    /**
     * this taskobject holds the data
     */
    private TaskObject m_taskObj;
    /**
     * this variable holds the batchID, for multiple script
     */
    private String m_oldBatchID;
    
    /** 
     * the name can be used to identify the thread
     */
    private String m_name; 

    /**
     * Constructor for the TaskThread object
     *
     * @param  taskObj  the first task to run
     */
    public TaskThread(TaskObject taskObj) {
        // The first task is run on its own; the chain that follows it comes from Taskd.
        m_taskObj = taskObj;
        // A null old batch ID means the first batched task never counts as a continuation, so its
        // batch is always opened.
        m_oldBatchID = null;
        m_name = "uninited";
        m_thread = null;
    }

    /**
     *  Sets a new task object and forgets the previous batch
     *
     * @param  taskObj  the next task to run
     */
    public void reinit(TaskObject taskObj) {
        m_taskObj = taskObj;
        // Clearing the old batch ID makes the next task open its batch again, even if it carries
        // the same batch ID as the previous run.
        m_oldBatchID = null;
    }

    /**
     *  Gets the name attribute of the TaskThread object
     *
     * @return    The name value
     */
    public String getName() {
        return m_name;
    }

    /**
     *  Sets the name attribute of the TaskThread object
     *
     * @param  mName  The new name value
     */
    public void setName( String mName ) {
        m_name = mName;
        // m_thread must be assigned before this is called, otherwise the call throws a
        // NullPointerException.
        m_thread.setName( mName );
    }

    /**
     *  Returns the current task object
     *
     * @return    the current task object
     */
    public TaskObject getTaskObj() {
        return m_taskObj;
    }

    /**
     *  set task Object
     *
     * @param  mTaskObj  the new task object
     */
    public void setTaskObj( TaskObject mTaskObj ) {
        m_taskObj = mTaskObj;
    }

    

    /**
     *  Main processing method for the TaskThread object
     */
    public void run() {
        boolean over = false;
        while(!over){
            runInner();
            try {
                Helper.DEBUG("Thread " + Thread.currentThread().getName() + " goes to sleep");
                // An interrupt during this sleep leaves over false, so the loop runs runInner
                // again with whatever task has been set in the meantime.
                Thread.sleep(30000); //sleep for 30 secs, then die.
                over = true;
            } catch (InterruptedException ex) {
                Helper.DEBUG("Thread " + Thread.currentThread().getName() + " goes to work again");
            }
        }
        // The thread is looked up in Taskd by m_name, so the name given through setName is what
        // identifies it there.
        Taskd.removeThread(getName());
        Helper.DEBUG("Thread " + Thread.currentThread().getName() + " goes to die");
    }
    
    public void runInner(){
        Helper.DEBUG( "TaskThread.run", "Object ID: " + m_taskObj.getTaskID() );
        try {

            while ( m_taskObj != null ) {
                // Before running, the task is dropped from the duplicate handler and reported as
                // running to the info collector.
                Taskd.getDuplicateHandler().removeTaskObject(m_taskObj);
                Taskd.getInfoCollector().addTask( m_taskObj, Queue.RUNNING );

                if ( m_taskObj.getTaskScriptClassName() == null ) {
                    Helper.ERRORLOG( "TaskThread.run", "ERROR: getScriptClassName() == null" );
                    // A task without a script class name is returned to Taskd as failed (-1) with
                    // no delay, and the loop goes on with whatever task Taskd returns;
                    // m_oldBatchID is left untouched.
                    m_taskObj = Taskd.getNewObjectForTask( m_taskObj, -1, 0 );
                    continue;
                }

                Helper.DEBUG( "NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), "Runs script, filename: " + m_taskObj.getActFileName() );

                Helper.DEBUG("NewTaskd, THREAD NAME: "+getName());

                // -1 is kept if nothing sets a result, for example when getScript throws or the
                // shell run returns null; a batchResult of 0 means no batch open failed.
                int result = -1;
                int retrySec = 0;
                int batchResult = 0;

                String batchID = m_taskObj.getBatchID();
                // Only two equal, non-null IDs count as the same batch; in that case batchOpen is
                // skipped because the previous task already opened the batch.
                boolean batchSame = ( batchID != null ) && ( m_oldBatchID != null ) &&
                (batchID.equals( m_oldBatchID ) );
                IMScript scriptObj = null;

                if ( "class".equals( m_taskObj.getTaskType() ) ) {
                    Helper.DEBUG( "NewTaskd", "Java task" );
                    try {
                        // If getScript throws, the outer catch logs the error, result stays -1 and
                        // scriptObj stays null, so no batch close can run for this task later.
                        scriptObj = Taskd.getScript( m_taskObj.getTaskScriptClassName() );

                        if ( !batchSame && ( batchID != null ) ) {
                            Helper.DEBUG("NewTaskd", "BATCHLOG Batch open runs for:"+m_taskObj.getActFileName());
                            try {
                                batchResult = scriptObj.batchOpen( m_taskObj.getScriptArguments(), m_taskObj.getTaskRetry() );
                                Helper.DEBUG("NewTaskd", "MAINLOG batchOpen ended " + "for: " + m_taskObj.getActFileName() + "result: "+batchResult);
                            } catch ( Throwable th ) {
                                batchResult = -1;
                                Helper.ERRORLOG( "NewTaskd - batchopen.run", "UNHANDLED EXCEPTION: " + Helper.toString( th ) );
                            }
                        }
                        Helper.DEBUG( "NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), " JAVA run starts for " + m_taskObj.getActFileName() );
                        // A nonzero batchOpen result replaces the run result, so a positive value
                        // still goes through getRetrySec below.
                        if(batchResult!=0){
                            result=batchResult;
                            Helper.DEBUG("NewTaskd", "Run will not run, because of batchopen result");
                        }
                        else{
                            try {
                                result = scriptObj.run( m_taskObj.getScriptArguments(), m_taskObj.getTaskRetry(), m_taskObj.getJobID(), m_taskObj.getSubjobID() );
                            } catch( Throwable th ) {
                                Helper.ERRORLOG( "NewTaskd - IMScript.run", "UNHANDLED EXCEPTION: " + Helper.toString( th ) );
                                result = -1;
                            }
                        }
                        retrySec = 0;
                        Helper.DEBUG( "NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), " JAVA run ends for " + m_taskObj.getActFileName() + ", Result: " + result );

                        try {
                            // The Dr. Watson message is built from the final result, including
                            // results taken over from batchOpen.
                            DrWatson watsonMessage = scriptObj.getWatsonMessage( m_taskObj.getScriptArguments(), m_taskObj.getTaskRetry(), result );

                            if ( watsonMessage != null ) {
                                // this will check if the watson is enabled, and if so, it will be reported.
                                watsonMessage.CheckAndSend();
                            }
                        }
                        catch( Throwable th ) {
                            Helper.ERRORLOG( "NewTaskd - thread.run", "DRWATSON PROBLEM: " + Helper.toString( th ) );
                        }

                        // in case of success, we do not call getRetry!
                        if(result==0) {
                            try {
                                scriptObj.cleanup(m_taskObj.getScriptArguments());
                            } catch (Throwable th) {
                                Helper.ERRORLOG("NewTaskd - thread.run", "UNHANDLED CLEANUP EXCEPTION: " + Helper.toString(th));
                            }
                        }

                        // on a positive result the script decides about the retry delay
                        if ( result > 0 ) {
                            try {
                                // getRetrySec is asked only for positive results. A negative
                                // answer turns the result into -1, while an exception leaves
                                // retrySec at 0 with the result still positive.
                                retrySec = scriptObj.getRetrySec( m_taskObj.getTaskRetry() );
                                // what if the task does not want a retry here? then it returns <0, and we have to handle it
                                if ( retrySec < 0 ) {
                                    result=-1 ;
                                }
                            }
                            catch( Throwable th ) {
                                Helper.ERRORLOG( "NewTaskd - thread.run", "UNHANDLED GETRETRYSEC EXCEPTION: " + Helper.toString( th ) );
                            }
                        }
                    } catch ( Throwable th ) {
                        Helper.ERRORLOG( "NewTaskd - Thread.run", "COULDN'T GET SCRIPT EXCEPTION: " + Helper.toString( th ) );

                    }
                } else if ( "sh".equals( m_taskObj.getTaskType() ) ) {

                    // The shell variant opens the batch by running the task's script with "-O".
                    if ( !batchSame && ( batchID != null ) ) {
                        Helper.DEBUG("NewTaskd", "BATCHLOG batchOpen runs for: "+m_taskObj.getActFileName());
                        try {
                            RunCommandResult ret = m_taskObj.runShellscript( "-O" );
                            batchResult = ret.getExitCode();
                            Helper.DEBUG("NewTaskd", "MAINLOG batchOpen result: "+batchResult);
                        } catch ( Throwable th ) {
                            batchResult = -1;
                            Helper.ERRORLOG( "NewTaskd - Thread.run", "BATCHOPEN EXCEPTION: " + Helper.toString( th ) );
                        }
                    }
                    if(batchResult!=0){
                        result=batchResult;
                        Helper.DEBUG("NewTaskd", "Run will not run, because of batchopen result");
                    }
                    else{
                        try {
                            // "-R" is the actual run; a null return leaves result at -1.
                            RunCommandResult ret = m_taskObj.runShellscript( "-R" );
                            if ( ret != null ) {
                                result = ret.getExitCode();
                                Helper.DEBUG("NewTaskd", "MAINLOG .sh task runs, result: "+result);

                            }else{
                                Helper.ERRORLOG("NewTaskd", "MAINLOG .sh task runs, result is null! task name: "+m_taskObj.getActFileName());
                            }
                        }
                        catch( Throwable th ) {
                            Helper.ERRORLOG( "NewTaskd - Shellscript.run", "EXCEPTION: " + Helper.toString( th ) );
                        }
                    }
                    // For example, an exit code of 512 becomes 512/256 = 2.
                    if(result>255){ // exit status delivered in the high byte, shift it down
                        result=result/256;
                    }
                    // Codes 125 and above become -1, so none of the retry branches below applies.
                    if(result>124){
                        result=-1; // need a valid number
                    }
                    // Codes 111 to 124 mean days, 91 to 110 hours and 1 to 90 minutes. For
                    // example, 112 gives 2*86400 = 172800 s, 92 gives 7200 s and 5 gives 300 s;
                    // the code itself is still passed on as the result.
                    if(result>110){ //we take the result as days: 110+2=112 -> wait 2 days
                        retrySec = (result-110)*86400;
                    }
                    else if(result>90){ // same as before, 90+2=92 -> wait 2 hrs
                        retrySec = (result-90)*3600;
                    }
                    else if(result>0){ // same, but minute
                        retrySec = result*60;
                    }

                    if(result==0) {
                        try {
                            // "-C" runs the script's cleanup, and only after a successful run.
                            m_taskObj.runShellscript("-C");
                        } catch (Throwable th) {
                            Helper.ERRORLOG("NewTaskd - Thread.run", "SHELLSCRIPT CLEANUP EXCEPTION: " + Helper.toString(th));
                        }
                    }
                }

                // The finished task is kept because m_taskObj is replaced below, while batchClose
                // still needs the finished task's type and arguments.
                TaskObject oldTaskObject = m_taskObj;
                // The batch counts as open only if batchOpen succeeded or was skipped. After a
                // failed open the next task with the same ID opens it again, and no close is run
                // for the failed one.
                if(batchResult == 0){
                    m_oldBatchID = batchID;
                }
                else{
                    m_oldBatchID = null;
                }
                // Taskd decides from the result and the retry delay what runs next on this thread;
                // null ends the loop.
                m_taskObj = Taskd.getNewObjectForTask( m_taskObj, result, retrySec );
                if(m_taskObj == null){
                    Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), "No new object");
                }else{
                    Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), "Got new object: " + m_taskObj.getActFileName());
                }

                if ( m_taskObj == null ) {
                    batchSame = false;
                } else {
                    batchID = m_taskObj.getBatchID();
                    // The same equality test as above decides whether the next task continues the
                    // batch that is still open.
                    batchSame = ( batchID != null ) && ( m_oldBatchID != null ) && (batchID.equals( m_oldBatchID ) );
                }
                // new script batch stops here
                if ( !batchSame && ( m_oldBatchID != null ) ) {


                    // The close follows the finished task's type. For Java tasks it uses that
                    // task's script object, which is null when getScript failed, and then the
                    // close is skipped.
                    if ( "class".equals( oldTaskObject.getTaskType() ) ) {
                        try {
                            if ( scriptObj != null ) {
                                Helper.DEBUG("NewTaskd", "BATCHLOG batchClose runs for: "+oldTaskObject.getActFileName());
                                scriptObj.batchClose( oldTaskObject.getScriptArguments(), oldTaskObject.getTaskRetry() );
                                Helper.DEBUG("NewTaskd", "MAINLOG batchClose ended");
                            }

                        } catch ( Throwable th ) {
                            Helper.ERRORLOG( "NewTaskd - Thread.run", "JAVA BATCHCLOSE EXCEPTION: " + Helper.toString( th ) );
                        }
                    } else if ( "sh".equals( oldTaskObject.getTaskType() ) ) {

                        try {
                            Helper.DEBUG("NewTaskd", "BATCHLOG batchClose runs for: "+oldTaskObject.getActFileName());
                            // "-L" runs the shell script's batch close.
                            oldTaskObject.runShellscript( "-L" );
                            Helper.DEBUG("NewTaskd", "MAINLOG batchClose ended");

                        } catch ( Throwable th ) {
                            Helper.ERRORLOG( "NewTaskd - Thread.run", "SHELLSCRIPT BATCHCLOSE EXCEPTION: " + Helper.toString( th ) );
                        }
                    }
                }
            }
        }
        catch( Throwable th ) {
            // Any throwable that escapes the inner handlers ends runInner, and the current task is
            // not passed back to Taskd.
            Helper.ERRORLOG( "TaskThread.run", "EXCEPTION: " + Helper.toString( th ) );
        }
    }

}
