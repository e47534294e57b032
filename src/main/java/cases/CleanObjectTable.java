package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.types.IMType;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Clean objecttbl part meant only for objectless servers.<BR>
 * All instances of object in the studies belonged to the current server will be removed
 * but their references will not be unreferenced.<BR><BR>
 * Available command line parameters:<BR>
 * [ -d date ] : continue on given date.<BR>
 * [ -s study ] : continue start date ad after given study
 */
public class CleanObjectTable extends IMScript {

    /**
     * Each task cleans at most this many studies, then queues a task for the next chunk.
     */
    static final int CHUNK = 50; // amount of studies for which cleaning is done at once

    /**
     * Parse command line arguments for 'CleanObjectTable'
     */
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        // A null argument list is accepted and means an initial run.
        if (argv == null)
            return true;

        boolean bReturn = true;
        try {
            GetOpt go = new GetOpt(argv, "d:s:");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("d".equals(opt)) {
                    prpArgs.setProperty("date", go.getArgument());
                } else if ("s".equals(opt)) {
                    prpArgs.setProperty("study", go.getArgument());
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

    void cleanStudy(Syslog logger, String study) throws IMException, SQLException {
        logger.syslog(6, "Cleaning " + study);
        // check the study belongs to this server
        StoreState storestate = new StoreState(study);
        storestate.load();
        // check that object table is used by the server
        String processMode = storestate.getAttribute("ProcessMode");
        // A null or any other ProcessMode also skips the study.
        if (!"Database".equals(processMode)) {
            logger.syslog(6, "ProcessMode is '" + processMode + "' for study " + study + "; skipping");
            return;
        }
        String owner = storestate.getOwnerDevice();
        if (owner == null) {
            logger.syslog(3, "No study owner set for study " + study + "; skipping");
            return;
        }
        // find all references for the study belonged to current device (owner)
        ReferenceCounter rc = new ReferenceCounter("STUDYDIR", study);
        rc.load();
        Vector<String> refs = new Vector<String>(100);
        Enumeration<String> e = rc.referrers();
        while (e.hasMoreElements()) {
            String ref = e.nextElement();
            // Only referrers of the owning device count, e.g. owner "DEV1" matches "DEV1_FNAME_x".
            if (ref.startsWith(owner + "_FNAME_")) {
                refs.add(ref);
            }
        }
        // remove all the references belonged to current device (owner) for that study
        if (!refs.isEmpty()) {
            int numRefs = refs.size();
            // Any failure to remove these references aborts the study with an exception, before
            // its object table rows are deleted.
            if (!ReferenceCounter.batch("STUDYDIR", study, null, null, refs, null, 2)) {
                logger.syslog(3, "No study owner set for study " + study + "; skipping");
                throw new IMException("Some references could not be removed " + refs.toString());
            }
            logger.syslog(6, "" + numRefs + " references were deleted for study " + study);
        }
        // remove all the objects from object table for that study
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID='" + Helper.sqlEncode(study) + "'")) {
            int deletedRows = ps.executeUpdate();
            logger.syslog(6, "" + deletedRows + " object table entries were deleted for study " + study);
        }
    }
    /**
     * Cleans one chunk of studies and starts the task for the next chunk.
     */
    protected int runCommand(Properties prpArgs, int execNum, IMScriptContext context) {
        Syslog logger = new Syslog("CleanObjectTable", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        // check that the method is called on objectless servers
        try {
            // This runs only on servers without an object table; elsewhere it exits with 0 and
            // cleans nothing.
            if (! DotcomConfig.selfDevice().isNoObjectTable()){
                logger.syslog(3, "CleanObjectTable() is called on a non-objectless server. Exiting without any cleanup");
                return 0;
            }
        } catch (IMException imEx) {
            logger.syslog(3, "Exception: " + imEx.getMessage() + " [" + imEx.toString() + "]");
            return 1;
        }

        // get input parameters
        String parDate = prpArgs.getProperty("date");
        String parStudy = prpArgs.getProperty("study");
        // The first run has neither -d nor -s and starts from the earliest study.
        boolean isInitial = (parDate == null) && (parStudy == null);
        logger.syslog(6, "BEGIN cleaning object table " + isInitial + " / " + parDate + " / " + parStudy);
        // select the next chunk of studies
        StringBuilder query = new StringBuilder(512);
        query.append("select STYIUID, THEDATETIME from ").append(IMEnvBase.getEnv("STUDYTBL"));
        if (!isInitial) { // if it is a not first task
            // The date passed on by the previous task is the raw column value, converted here to
            // SQL form by the "Dt" type.
            String sqlDate = IMType.getTypeFor("Dt").convertSQL(parDate);
            query.append(" where (THEDATETIME>'").
                  append(Helper.sqlEncode(sqlDate)).
                  append("' OR (THEDATETIME='").append(Helper.sqlEncode(sqlDate)).
                  append("' AND STYIUID>'").append(Helper.sqlEncode(parStudy)).append("'))");
        }
        // Ordering by the same (THEDATETIME, STYIUID) pair that the where clause compares keeps
        // chunks from overlapping. After last pair (D, S), the next chunk holds rows with date >
        // D, or date = D and study > S.
        query.append(" order by THEDATETIME, STYIUID limit ").append(CHUNK);
        logger.syslog(7, "Query: [" + query + "]");
        // process all results
        String lastStudy = null;
        String lastDate = null;
        boolean hasRows = false;
        String study = null;
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query.toString())) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                hasRows = true;
                study = rs.getString("STYIUID");
                // A row with a null study is skipped and does not move the continuation point.
                if (study == null) continue;
                cleanStudy(logger, study);
                lastStudy = study;
                lastDate = rs.getString("THEDATETIME");
            }
        } catch (Exception ex) {
            logger.syslog(7, "An exception caught while cleaning " + study + ": " +  Helper.throwable2String(ex));
            return 1;
        }
        // if there are some other rows in database than process them with the following task
        if (hasRows) {
            logger.syslog(6, "Start task for next chunk ('" + lastDate + "', '" + lastStudy + "')");
            StringBuilder cmd = new StringBuilder(256);
            cmd.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))).append(".CleanObjectTable ");
            // The next task continues after the last study cleaned, in the same (date, study)
            // order.
            cmd.append("-s \"").append(lastStudy).append("\"").
                append(" -d \"").append(lastDate).append("\"");
            // The follow-up task runs under a new "system" job context, not the caller's.
            IMScriptContext newContext = new IMScriptContext(new IMScriptContext.JobInfo("system","Cleaning object table on objectless CWL server"));
            newContext.createChildTask("CLEAN_OBJECT_TABLE", cmd.toString(), "class");
        }
        else {
            logger.syslog(6, "END cleaning object table");
        }
        return 0;
    }

    /**
     * A static "main" method to start the task with system context.
     */
    public static void main(String args[]) {
        // Starts the chain with no arguments, so the first task begins at the earliest study.
        Helper.INFOLOG("Start cleaning object table on objectless CWL server");
        StringBuilder cmd = new StringBuilder(256);
        cmd.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))).append(".CleanObjectTable");
        IMScriptContext context = new IMScriptContext(new IMScriptContext.JobInfo("system","Cleaning object table on objectless CWL server"));
        context.createChildTask("CLEAN_OBJECT_TABLE", cmd.toString(), "class");
    }
 }
