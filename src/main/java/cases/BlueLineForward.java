/*
 * Forwards a study's Study Open Information object, kept under the study's DICOM repository
 * directory in ".info", to a peer through the inherited send manager. The -s, -o, -H, -r and -u
 * options are parsed into the study, file, hostid, pbrFile and user properties, which runCommand,
 * cleanup and toPrintString then read back. runCommand checks that the object file exists, sends
 * it, and records each outcome with createLogEntry. cleanup later deletes the same ".info" file
 * and releases the reference on the PbR file.
 */
package cases;

import mellevex.dcprocessing.SendMan;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.util.Properties;

public class BlueLineForward extends ObjectForward {

    /**
     * Parse command line arguments for 'BlueLineForward'
     */
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        // A null argument vector is rejected, so this task cannot run without options.
        if (argv == null)
            return false;

        boolean bReturn = true;
        try {
            // Every option takes a value; the options string lists s, o, H, u and r.
            GetOpt go = new GetOpt(argv, "s:o:H:u:r:");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    prpArgs.setProperty("study", go.getArgument());
                } else if ("o".equals(opt)) {
                    prpArgs.setProperty("file", go.getArgument());
                } else if ("H".equals(opt)) {
                    prpArgs.setProperty("hostid", go.getArgument());
                } else if ("r".equals(opt)) {
                    prpArgs.setProperty("pbrFile", go.getArgument());
                } else if ("u".equals(opt)) {
                    prpArgs.setProperty("user", go.getArgument());
                } else {
                    // An unknown option does not stop the loop, but it makes the whole parse fail.
                    bReturn = false;
                }
            }
            if (0 != go.getError()) {
                bReturn = false;
            }
        } catch (Throwable th) {
            bReturn = false;
        }

        return bReturn;
    }

    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
        genLogger.syslog(6,"BlueLineForward RUNS");

        String study = prpArgs.getProperty("study");
        String file = prpArgs.getProperty("file");
        String hostid = prpArgs.getProperty("hostid");
        String pbrFile = prpArgs.getProperty("pbrFile");
        String user = prpArgs.getProperty("user");

        // The study, file and hostid arguments are required; user and pbrFile may be absent. In
        // the code shown, hostid is only used for log entries and is not passed to sendObject.
        if (study != null && file != null && hostid != null) {
            String studyDir = RepositoryHandler.getLocation(Repository.DICOM,study);
            String objectFile = studyDir + "/.info/" + file;
            File dicomFile = new File(objectFile);
            if (!dicomFile.exists()) {
                createLogEntry(study, file, hostid, user, false,"Study Open Information file does not exist");
                return -1;
            } else {
                String fullPbRPath = null;
                // The PbR path is relative to the study directory; if -r was not given, null is
                // passed on to sendObject.
                if (pbrFile != null) fullPbRPath = studyDir + "/" + pbrFile;
                // The current thread's id, as a decimal string, serves as the process id for the
                // send.
                String procId = String.valueOf(Thread.currentThread().getId());
                SendMan.SendResult result = s_sendManager.sendObject(procId,objectFile, fullPbRPath, null, false);
                if (!result.isGood()) {
                    // A missing device is logged as a failure but returns 0 rather than the
                    // result's exit code.
                    if (result.getCode() == SendMan.ResultCode.SEND_NODEVICE) {
                        createLogEntry(study, file, hostid, user, false, "Device was not found in the devices table");
                        return 0;
                    }
                    createLogEntry(study, file, hostid, user, false, result.getMessage());
                    return result.getCode().getExitCode();
                } else {
                    String logMessage = null;
                    // SEND_OK_SOPLIST counts as a success that still carries a note that nothing
                    // was transmitted.
                    if (result.getCode() == SendMan.ResultCode.SEND_OK_SOPLIST) {
                        logMessage = "Not sent due to object is not in the SOP class list";
                    }
                    createLogEntry(study, file, hostid, user, true, logMessage);
                    return 0;
                }
            }
        } else {
            genLogger.syslog(3,"Missing arguments: [" + study + "/" + file + "/" + hostid + "]");
            return -3;
        }
    }

    protected void cleanup(Properties args){
        String study = args.getProperty("study");
        String file = args.getProperty("file");
        String hostid = args.getProperty("hostid");
        String pbrFile = args.getProperty("pbrFile");

        // file is not checked here, so it can be null when building the path below.
        if (study == null || hostid == null) return;

        String studyDir = RepositoryHandler.getLocation(Repository.DICOM,study);
        if (studyDir != null) {
            String objectFile = studyDir + "/.info/" + file;
            File dicomFile = new File(objectFile);
            if (dicomFile.exists()) dicomFile.delete();
        }

        if (pbrFile != null) {
            ReferenceCounter.removeReference("OBJECTFILE",study+"/"+pbrFile,"blueline_"+file);
        }
    }

    protected String getDisplayName(Properties args) {
        return "Forwards Study Open Information object to peer";
    }
    protected String toPrintString(Properties args) {
        String study = args.getProperty("study");
        String file = args.getProperty("file");
        String hostid = args.getProperty("hostid");
        String pbrFile = args.getProperty("pbrFile");
        String user = args.getProperty("user");

        StringBuffer printString = new StringBuffer("Forward Study Open Information object " + study + "/" + file + " to " + hostid + " [user: " + user + "]");

        if (pbrFile != null) printString.append(" [PbR: "+pbrFile+"]");
        return printString.toString();
    }
}
