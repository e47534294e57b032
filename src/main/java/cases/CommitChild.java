/*
 * Relays a storage commitment for one stored object to a peer device by calling Commit.commit on
 * that device through RMISubstitute. startCommitChild queues this class as a "COMMIT_CHILD" task,
 * passing the study, file and hostid options plus a new transaction id. The task framework then
 * parses those options back into properties and runs runCommand, which makes the remote call. The
 * remaining hooks supply display text, periodic warning messages, the study as the "1PST"
 * property, and the HTTP resource of the peer.
 */
package cases;

import mellevex.dotcom.Commit;
import mellevex.dotcom.TransactionManager;
import mellevex.http.rmi.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Wraps call for the commit method.
 */
public class CommitChild extends IMNetScript {

    /**
     * Creates a child task that can relay the command to the peer device.
     */
    public static void startCommitChild(IMScriptContext context, String study, String file, String hostid) throws SQLException {
        // A fresh transaction id is generated for each child task and travels to the peer as the
        // -t option.
        String transID = TransactionManager.generateTransactionID();
        // Each value is wrapped in double quotes so that it survives as a single argument when the
        // command is split.
        String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) +
                     ".CommitChild -f \"" + file + "\"" +
                     " -s \"" + study + "\"" +
                     " -H \"" + hostid + "\"" +
                     " -t \"" + transID + "\"";

        context.createChildTask("COMMIT_CHILD", command, "class");
    }

    protected String getPeer(Properties args){
        // The peer is the -H value; getResources also uses it.
        return args.getProperty("hostid");
    }

    /**
     * Parse command line arguments for 'CommitChild'
     */
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        // A null argument vector counts as a parse failure.
        if (argv == null)
            return false;

        boolean bReturn = true;
        try {
            GetOpt go = new GetOpt(argv, "s:f:H:t:");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    prpArgs.setProperty("study", go.getArgument());
                } else if ("f".equals(opt)) {
                    prpArgs.setProperty("file", go.getArgument());
                } else if ("H".equals(opt)) {
                    prpArgs.setProperty("hostid", go.getArgument());
                } else if ("t".equals(opt)) {
                    // The transaction id is optional; if -t is missing, transid is null and null
                    // is sent to the peer.
                    prpArgs.setProperty("transid", go.getArgument());
                } else {
                    bReturn = false;
                }
            }
            if (0 != go.getError()) {
                Helper.ERRORLOG("go.getError(" + Helper.toString(argv) + ") = " + go.getError());
                bReturn = false;
            }
        } catch (Throwable th) {
            Helper.defaultCatch(th);
            bReturn = false;
        }

        return bReturn;
    }

    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
        String study = prpArgs.getProperty("study");
        String file = prpArgs.getProperty("file");
        String hostid = prpArgs.getProperty("hostid");
        String transid = prpArgs.getProperty("transid");

        // transid is not part of this check, so only study, file and hostid must be present.
        if (study != null && file != null && hostid != null) {
            Properties requestHeaders = null;
            if (context != null) {
                requestHeaders = new Properties();
                context.addJobContextTo(requestHeaders);
            }
            boolean result = false;

            try {
                // The call reaches Commit.commit on the host named by hostid, with the arguments
                // (study, file, transid). Its return value is cast to Boolean.
                result = (Boolean) RMISubstitute.invokeThere(
                        null,
                        hostid,
                        Commit.class,
                        "commit",
                        new Object[]{study, file, transid});
            } catch (Exception e) {
                // Any exception is logged and swallowed, so result stays false and the task
                // returns 1.
                Helper.defaultCatch(e);
            }
            if (!result) {
                Helper.ERRORLOG("CommitChild", "Error committing on child (" + study + "/" + file + " " + hostid + ")");
                return 1;
            } else {
                return 0;
            }   
        } else {
            Helper.ERRORLOG("CommitChild", "Missing arguments: [" + study + "/" + file + "/" + hostid + "]");
            return -3;
        }
    }

    protected String getDisplayName(Properties args) {
        return "Send storage commitment to child server";
    }

    protected String toPrintString(Properties args) {
        String study = args.getProperty("study");
        String file = args.getProperty("file");
        String hostid = args.getProperty("hostid");
        return "Committing object " + study + "/" + file + " at child " + hostid;
    }

    protected DrWatson getWatsonMessage(Properties args, int execCount, int returnCode) {
        String study = args.getProperty("study");
        String file = args.getProperty("file");
        String hostid = args.getProperty("hostid");

        // The drWatsonId and drWatsonMessage properties can override the defaults. Otherwise the
        // id is, for example, "commit.obj1.hostA".
        String id = args.getProperty("drWatsonId", "commit." + file + "." + hostid);
        String message = args.getProperty("drWatsonMessage", "Committing on " + hostid + " (" + study + "/" + file + ")");

        // A return code of -1 produces one message whose id ends in ".failed".
        if (returnCode == -1) {
                return new DrWatson(id + ".failed", 1, 0,
                        "FAILED: " + message);
        } else {
            // report every tenth failed retry
            if ((returnCode > 0) && ((execCount % 10) == 0)) {
                return new DrWatson(id + "." + execCount, 1, 0,
                        "ERROR: " + message + " [Retry #" + execCount + "]");
            }
        }
        return null;
    }

    protected String getProperty(String property, Properties args) {
        // The "1PST" property resolves to the study uid; every other property falls through to the
        // superclass.
        if ("1PST".equals(property)) {
            return args.getProperty("study", "Unknown study");
        }
        return super.getProperty(property, args);
    }

    protected List<String> getResources(Properties args) {
        ArrayList<String> resources = new ArrayList<String>();
        String device = getPeer(args);
        // For example, hostid "hostA" yields the resource "System.NET.Devices:hostA.HTTP".
        resources.add("System.NET.Devices:" + device + ".HTTP");
        return resources;
    }
}
