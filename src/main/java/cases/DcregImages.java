package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.BenchTimer;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A script for registering the incoming DICOM image into the database.
 */
public class DcregImages extends IMScript implements Collapsible
{

    final static int ER_DUP_ENTRY = 1062;

    /**
     * Sets up the ChildID's for the task-ID's
     *
     * @param context Script context for setting ID's
     */
    static void setChildIDs(IMScriptContext context) {
        context.setChildID("STUDY_SYNCHRONIZER", 1);
        context.setChildID("DCREGIMGS", 2);
    }

    /**
     * Reads the command line arguments. All the parameters that will be passed
     * to the task are in the arguments.
     *
     * @param argv contains the command line arguments
     * @param prpArgs contains the parameter values stored in (key,value) pairs.
     * The keys are the parameter names (without "-").
     * @return <code>true</code> if the parameters were parsed successfully;
     * otherwise <code>false</code>.
     */
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        if (null == argv) {
            return false;
        }

        boolean bReturn = true;
        try {
            // Letters followed by ':' take a value, so -r and -o are bare flags and every other
            // option consumes the next argument.
            GetOpt go = new GetOpt(argv, "s:f:H:rou:D:");
            String opt = null;

            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    prpArgs.setProperty("study", go.getArgument());
                }
                else if ("f".equals(opt)) {
                    prpArgs.setProperty("file", go.getArgument());
                }
                else if ("H".equals(opt)) {
                    prpArgs.setProperty("hostid", go.getArgument());
                }
                else if ("u".equals(opt)) {
                    prpArgs.setProperty("user", go.getArgument());
                }
                else if ("D".equals(opt)) {
                    prpArgs.setProperty("studydate", go.getArgument());
                }
                else if ("r".equals(opt)) {
                    prpArgs.setProperty("reindex", "true");
                }
                else if ("o".equals(opt)) {
                    prpArgs.setProperty("isFromObsolete", "true");
                }
                else {
                    // An unknown option fails the parse but the loop keeps going, so later options
                    // are still stored in prpArgs.
                    bReturn = false;    // handle the unknown option
                }

            } // end while

            if (0 != go.getError()) {
                bReturn = false;
            }

        }
        catch (Throwable th) {
            bReturn = false;
        }

       return bReturn;
    }

    /**
     * Runs the task, the parameters should be read from the arguments
     *
     * @param prpArgs    arguments supplied with the regular format
     * @param retry      indicates the number of current attempts.
     * @param context    Script context for task management.
     *
     * @return 0 on success, -3 on missing arguments, otherwise the error code
     *         of the registration.
     */
    protected int runCommand(Properties prpArgs, int retry,
        IMScriptContext context)
    {

        Helper.INFOLOG("DcregImages started\n");

        BenchTimer bt = new BenchTimer();
        int returnCode = 0;

        String parStudy = prpArgs.getProperty("study");
        String parFiles = prpArgs.getProperty("file");
        String parHostID = prpArgs.getProperty("hostid");
        String parUser = prpArgs.getProperty("user");
        // An absent -r or -o leaves the flag false; only the exact value "true" turns it on.
        boolean bReindex = "true".equals(prpArgs.getProperty("reindex","false"));
        boolean bFromObsolete = "true".equals(prpArgs.getProperty("isFromObsolete", "false"));

        // Check if all the arguments are in place and right.
        if (null == parStudy) {
            Helper.ERRORLOG("Missing argument: study");
            // Both checks run before setChildIDs, so a task with missing arguments sets no child
            // IDs and starts nothing.
            return -3;
        }
        if (null == parFiles) {
            Helper.ERRORLOG("Missing argument: file list");
            return -3;
        }

        // Called before either branch, so the retry forwarding and the batch registration both see
        // the same child IDs.
        setChildIDs(context);

        // The file list is ';'-separated, the same separator that getCollapsedArguments joins with
        // and cleanup splits on. An empty -f value yields one empty name.
        String[] fileNames = parFiles.split(";");

        // If retry forward it to DCREG
        if (retry > 0) {

            // On a retry, each file is handed to its own startDcreg call instead of the batch. The
            // calls' outcome is not checked, and this task returns 0 once all files are handed on.
            for (int cFile = 0; cFile < fileNames.length; ++cFile) {
                RegisterDicomFile.startDcreg(context, parStudy, fileNames[cFile],
                    parUser, bReindex, parHostID, false, bFromObsolete, null, false, prpArgs.getProperty("studydate"));
            }

            return 0;

        }


        RegisterDicomFile rdf = null;
        try {

            rdf = new RegisterDicomFile(bt, context, parStudy, fileNames,
                                        parHostID, parUser, bReindex, bFromObsolete);

            // The study date is null when -D was not given.
            rdf.setStudyDateFromDICOMString(prpArgs.getProperty("studydate"));


            // set the return code to what we get from the batch process.
            returnCode = rdf.batchRegisterDicomFiles();
        }
        catch (RegisterException ex){
            // The exception carries the registration's own error code. It is logged here only if
            // it was not logged already, so failures are not reported twice.
            returnCode = ex.getErrorCode();
            if (!ex.wasErrorLogged()) {
                RegisterDicomFile.m_genLogger.syslog(3,
                    "EXCEPTION in DicomRegister: "
                    + Helper.throwable2String(ex));
            }
        }
        catch(Throwable th) {
            // Any other failure maps to 1. A positive code makes getWatsonMessage treat it as a
            // retry error, not a hard failure.
            returnCode = 1;
            RegisterDicomFile.m_genLogger.syslog(3,
                "EXCEPTION in DicomRegister: " + Helper.throwable2String(th));
        }
        finally {
            if (rdf != null) {
                // Runs on success and on every exception path, but only if the constructor
                // succeeded.
                rdf.cleanup();
            }
        }

        RegisterDicomFile.m_genLogger.syslog(7,
                                             "NEW Dcreg finished");

        return returnCode;

    }

    /**
     * Override and properly clean up the task.
     *
     * @param args the same arguments that were sent to the runCommand()
     */
    protected void cleanup(Properties args) {

        BenchTimer bt = new BenchTimer();

        String study = args.getProperty("study");
        String files = args.getProperty("file");

        // Check invalid arguments.
        if (null == study || null == files) {
            // Without a study or file list there are no reference keys to build, so nothing is
            // released.
            return;
        }

        bt.benchTime(1);
        // The split must match runCommand's, so each file releases the same "study/file" key under
        // owner "dcreg".
        String[] fileNames = files.split(";");
        for (String file: fileNames) {
            // release the reference held on the object file
            ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "dcreg");
        }
        bt.benchTime(2);
        // The log line holds the file count and the timings between marks 1 and 2.
        Helper.INFOLOG("DcregImages cleanup times(nanosec): ;" + fileNames.length + ";" + bt.getNumbers());

        return;

    }

    /**
     * The message which will be displayed for the task.
     *
     * @param args contains the supplied command lines arguments
     * @return The string describing the task.
     */
    protected String toPrintString(Properties args) {

        String study = args.getProperty("study", "UNKNOWN_STUDY");

        String receivedFrom = args.getProperty("hostid", "");
        // The host, reindex and user parts are appended only when present, so absent arguments add
        // no brackets.
        if (!"".equals(receivedFrom)) {
            receivedFrom = (" [received from: " +receivedFrom+"]");
        }

        String reindex = "";
        if ("true".equals(args.getProperty("reindex"))) {
            reindex = (" [Reindex]");
        }
        String user = args.getProperty("user", "");
        if (!"".equals(user)) {
            user = (" [user: "+user+"]");
        }

        return ("Registering images"+ study +reindex+ receivedFrom + user);


    }

    /**
     * Implements the getWatsonMessage() method, in order to issue DrWatson
     * alerts if a task running this script encounters problems. Valid return
     * values include:
     *
     * <ul>
     * <li> null if you don't want to issue a message for this particular
     *      runCommand() invocation.
     * <li> A DrWatson object which implements the desired behavior
     * </ul>
     *
     * @param args         Contains the command line arguments.
     * @param retry        Number of retry attempts so far.
     * @param returnCode   Error code generated by runCommand().
     *
     * @return A DrWatson object if the implementation wants to suggest
     *         an alert for this particular task execution; null if no alert
     *         is desired for this particular runCommand() invocation.
     */
    protected DrWatson
    getWatsonMessage(Properties args, int retry, int returnCode)
    {
        String study = args.getProperty("study", "UNKNOWN_STUDY");

        String receivedFrom = args.getProperty("hostid", "");
        if (!"".equals(receivedFrom)) {
            receivedFrom = (" [received from: " +receivedFrom+"]");
        }

        String reindex = "";
        if ("true".equals(args.getProperty("reindex"))) {
            reindex = (" [Reindex]");
        }

        // Define Alert Id, error level and alert text.
        String id = "DcregImages." + study;
        String message = "Registering "+ study + reindex + receivedFrom;
        
        // -1 alerts at once as a failure. Other negative codes, such as -3 for missing arguments,
        // and 0 give no alert.
        if (returnCode == -1){
            return new DrWatson(id + ".failed",
                            1,
                            0,
                            "FAILED: " + message);
        }
        else if (returnCode > 0){
            // Alerts are issued only on every 10th retry.
            if (retry % 10 == 0) {
                // Retry 0 also satisfies the modulo, so the alerts fall on retries 0, 10, 20 and
                // so on. Putting the retry number in the id makes each alert distinct.
                return new DrWatson(id + "." + retry,
                                    1,
                                    0,
                                    "ERROR: " + message + " [Retry #" + retry + "]");
            }

            // No message.
            return null;
        }
        else {
            // no message
            return null;
        }
    }

    /**
     * Returns a description of the script which needs to be displayed
     * to the user or operator upon task submission or task check.
     *
     * @param args Contains the command line arguments.
     * @return Implementation specific string describing the script.
     */
    protected String getDisplayName(Properties args) {

        return "Registers DICOM images to the database";

    }

    /**
     * Implement application specific attribute resolving.
     *
     * @param property Attribute which needs to be resolved.
     * @param args Contains the command line arguments.
     * @return String which contains a properly resolved attribute.
     */
    protected String getProperty(String property, Properties args) {

        // "1PST" resolves to the study and "1PPE" to the host id. The "@UNKNOWN" default matches
        // the one getResources uses.
        if ("1PST".equals(property)) {
            return args.getProperty("study", "Unknown study");
        }
        else if ("1PPE".equals(property)) {
            return args.getProperty("hostid", "@UNKNOWN");
        }

        // Handle properties common to all tasks.
        return super.getProperty(property, args);
    }


    /**
     * Each task claims the database, the CPU and a per-host registration resource.
     */
    protected List<String> getResources(Properties args)
    {
        ArrayList<String> resources = new ArrayList<String>();

        resources.add("System.DB");

        resources.add("System.CPU");

        // per-host registration resource
        String deviceResource = args.getProperty("hostid");
        if (null == deviceResource) {
            deviceResource = "@UNKNOWN";
        }
        // Tasks without a host id all share the single "@UNKNOWN" host resource.
        resources.add("System.DBASEREG.Process." + deviceResource);

        return resources;
    }


    /**
     * Returns a TaskDuplicate object representing the duplicate id, and maximum and optimum
     * allowed number of duplicates of a task.
     *
     * @param args properties of the task
     *
     * @return TaskDuplicate object
     */
    public TaskDuplicate getDuplicateID(Properties args)
    {
        String study = args.getProperty("study");
        
        // If the reindex flag is set, never allow concurrent operations for the same study.
        boolean isReindex = ("true".equals(args.getProperty("reindex", "false")));
        
        // Reindex and normal tasks of one study share this id; only the allowed count differs, 0
        // for reindex and 1 otherwise.
        return new TaskDuplicate("dcregimages_"+study, (isReindex? 0 : 1));        
    }


    /**
     * Collapse this task with another one in the queue by appending the file
     * list of the dying task to the file list of the remaining one.
     */
    public String[] getCollapsedArguments(String[] argRemains, String[] argDies) {

        // If one side is missing, the other is returned as it is.
        if (null == argRemains) return argDies;
        if (null == argDies) return argRemains;

        // Lets search for the file list key during scanning the arguments.
        int iFnameD = 0; // index for the dying task.
        // On finding "-f" the index steps to its value. If "-f" is absent or is the last argument,
        // the index ends at the array length.
        for (; iFnameD < argDies.length; ++iFnameD) {
            if ("-f".equals(argDies[iFnameD])) {
                ++iFnameD;
                break;
            }
        }

        int iFnameR = 0; // index for the remaining task.
        for (; iFnameR < argRemains.length; ++iFnameR) {
            if ("-f".equals(argRemains[iFnameR])) {
                ++iFnameR;
                break;
            }
        }

        // Both tasks must carry a file value, otherwise they cannot be merged.
        if (iFnameD < argDies.length && iFnameR < argRemains.length) {

            // Modify a copy of the remaining task's arguments.
            String[] argRet = new String[argRemains.length];
            // The remaining task's array is copied, so the caller's argRemains is left unchanged.
            System.arraycopy(argRemains, 0, argRet, 0, argRemains.length);

            // Example: "-f a.dcm" remaining and "-f b.dcm" dying give "-f a.dcm;b.dcm". Only the
            // file list is merged; the dying task's other options are dropped.
            argRet[iFnameR] = argRet[iFnameR] + ";" + argDies[iFnameD];

            Helper.DEBUG("collapsed arguments, result:" +
                         Helper.toString(argRet));

            return argRet;
        }

        Helper.DEBUG("collapse arguments error: " +
                     "one or both tasks are missing filename parameter");
        // null signals that the two tasks could not be collapsed.
        return null;
    }

}
