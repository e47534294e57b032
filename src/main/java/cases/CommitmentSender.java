/*
 * Decides whether a storage commitment for a received object must be sent, and if so hands it on.
 * Unless the -f option is given, it returns early when StoreState shows another device archiving
 * after this one, or when this system itself archives the study. It then runs commitObject.sh when
 * any device offers the ComU service. Next it ignores hostids in "device:port" form and hosts that
 * are not targets of type C or P in TARGETTBL. Finally it queues a CommitChild task for the
 * target. It returns 0 on every handled path, 1 on configuration or database errors, and 125 when
 * arguments are missing.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class CommitmentSender extends IMScript {

    /**
     * Shared by all instances and used for every error log in this class; the logger name is
     * "sendCommitment".
     */
    static Syslog genLogger = new Syslog("sendCommitment",0,IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Parse command line arguments for 'sendCommitment'
     */
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        if (argv == null)
            return false;

        boolean bReturn = true;
        try {
            // f is a flag with no value, while s, o and H each take a value.
            GetOpt go = new GetOpt(argv, "fs:o:H:");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("f".equals(opt)) {
                    prpArgs.setProperty("isForced","true");
                } else if ("s".equals(opt)) {
                    prpArgs.setProperty("study", go.getArgument());
                } else if ("o".equals(opt)) {
                    prpArgs.setProperty("file", go.getArgument());
                } else if ("H".equals(opt)) {
                    prpArgs.setProperty("hostid", go.getArgument());
                } else {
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

    protected int runCommand(Properties prpArgs, int execNum, IMScriptContext context) {
        String study = prpArgs.getProperty("study");
        String file = prpArgs.getProperty("file");
        String hostid = prpArgs.getProperty("hostid");
        // Only the exact value "true", which only -f sets, skips the archive checks.
        boolean isForced = "true".equals(prpArgs.getProperty("isForced"));

        if (study != null && file != null && hostid != null) {
            if (!isForced) {
                try {
                    // check whether this device should archive the study or not, if not, cancel
                    // because only either of two - 1) storage devices should send commitment and have it accepted,
                    // 2) any device that archives study and sends commitment and archive device accepts it.
                    DotcomDevice selfDevice = DotcomConfig.selfDevice();
                    // A missing self device is turned into an IMException, so the catch below logs
                    // it and returns 1.
                    if (selfDevice == null) {
                        throw new IMException("Dotcom configuration does not contain information on current device");
                    }
                    StoreState storestate = new StoreState(study);
                    storestate.load();
                    // A non-null result means some other device follows this one in the archive
                    // chain.
                    String parent = storestate.getNextToArchiveDevice(selfDevice);
                    if (parent != null) {
                        return 0; // we are not last to archive, so we neither send nor accept commitment
                    }
                    // check also the archive setting for the server
                    String archiveServer = storestate.getArchiveServer();
                    if (archiveServer == null) {
                        // With no archive server recorded for the study, the server-wide Archive
                        // setting decides. The values "yes" and "external" both stop the
                        // commitment; any other value, or none, lets it continue.
                        String archSetting = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive");
                        if ("yes".equals(archSetting) || "external".equals(archSetting)) {
                            return 0; // some other system archives the study, no commitment to send
                        }
                    } else {
                        // A recorded archive server equal to this device's id also stops the
                        // commitment here.
                        if (archiveServer.equals(selfDevice.getId())) {
                            return 0; // this system archives the study
                        }
                    }
                } catch (IMException imEx) {
                    genLogger.syslog(3, "Exception caught in CommitmentSender for study " + study + "[" + imEx.getMessage() + "]");
                    return 1;
                }
            }
            // check if there are storage commitment devices that need object auto-forwarding
            try (Statement stmt = IMEnv.getDB().createStatement()) {
                ResultSet rs = stmt.
                            executeQuery("select DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") +
                                " where SERVICE='ComU'");

                // At least one row offering the ComU service is enough to run the script, once,
                // for the object's full path; its outcome is not checked.
                if (rs.first()) {
                    Helper.runCommand(new String[] {IMEnvBase.getEnv("COMMIT_HOME") + "/bin/commitObject.sh", "-o", 
                                                    RepositoryHandler.getLocation(Repository.DICOM,study)+"/"+file, "-s"});
                }
            }
            catch (SQLException e) {
                genLogger.syslog(3, "MySQL error occurred while checking Storage Commitment devices in " +
                            IMEnvBase.getEnv("DEVSERVTBL"));
                return 1;
            }

            StringTokenizer st = new StringTokenizer(hostid, ":");
            // For example, "hostA:104" gives two tokens and is dropped with 0, while "hostA" gives
            // one and continues.
            if (st.countTokens() > 1) {
                // Drop any request which aim at the particular device:port
                return 0;
            }
            try (Statement stmt = IMEnv.getDB().createStatement()) {
                // send commitment only to targets of type C or P
                ResultSet rs = stmt.
                                    executeQuery("select HOST from " + IMEnvBase.getEnv("TARGETTBL") +
                                                        " where ID='" + Helper.sqlEncode(hostid) + "' AND (TYPE='C' OR TYPE='P')" );
                if (!rs.first()) {
                    return 0;
                }
            }
            catch (SQLException e) {
                genLogger.syslog(3, "MySQL error occurred while checking " + hostid + " in " +
                            IMEnvBase.getEnv("TARGETTBL"));
                return 1;
            }
            try {
                // Queues the actual send as a CommitChild task with its own transaction id; this
                // task does not wait for the peer.
                CommitChild.startCommitChild(context, study, file, hostid);
            } catch (SQLException e) {
                genLogger.syslog(3, "MySQL error occurred while starting commit child task ["+study+"/"+file+"/"+hostid+"]");
                return 1;
            }
        } else {
            genLogger.syslog(3, "Missing arguments: [" + study + "/" + file + "/" + hostid + "]");
            // Missing arguments return 125 here, whereas CommitChild uses -3 for the same case.
            return 125;
        }

        return 0;
    }

    protected String getDisplayName(Properties args) {
        return "Checks if storage commitments need to be sent and start sending";
    }

    protected String getProperty(String property, Properties args) {
        if ("1PST".equals(property)) {
            return args.getProperty("study", "Unknown study");
        }
        return super.getProperty(property, args);
    }

    protected List<String> getResources(Properties args) {
        ArrayList<String> resources = new ArrayList<String>();
        //CPU is consumed by Java
        resources.add("System.CPU");
        return resources;
    }

    public DrWatson getWatsonMessage(Properties args, int execCount, int returnCode) {
        String study = args.getProperty("study","UNKNOWN_STUDY");
        String file = args.getProperty("file","UNKNOWN_OBJECT");
        String sentTo = args.getProperty("hostid","");
        // A non-empty host becomes, for example, " to hostA]". An empty one adds nothing to the
        // message.
        if (!"".equals(sentTo)) {
            sentTo = " to " + sentTo + "]";
        }

        // The id is keyed by study only, so messages for different files of the same study share
        // an id prefix.
        String id = "autofwd." + study;
        String message = "Sending commitment about reception of " + study + "/" + file + sentTo;

        // This uses the same scheme as CommitChild: -1 gives a single ".failed" message, and
        // positive codes are reported on every tenth execution.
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

    protected String toPrintString(Properties args) {
        String study = args.getProperty("study","UNKNOWN_STUDY");
        String file = args.getProperty("file","UNKNOWN_OBJECT");
        String sentTo = args.getProperty("hostid","");
        if (!"".equals(sentTo)) {
            sentTo = " to " + sentTo + "]";
        }
        // This builds the same text as the message in getWatsonMessage.
        return "Sending commitment about reception of  " + study + "/" + file + sentTo;
    }
}
