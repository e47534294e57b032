/*
 * Runs a daily maintenance pass driven by daily.rec in the CONF directory. When the mode argument
 * contains "|Purge|", it reads three retention ages from that file and calls purge once per band
 * of MAINST status values. Each purge turns its age into a cutoff date string and selects rows of
 * the study table whose date column is older. It then removes each row as an order or as a study,
 * writing an operation log entry after every removal. Without daily.rec the task only logs and
 * returns 0.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.types.enumeration.IMTypeos;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class DailyCleanerTask extends IMScript {

    /**
     * Builds the date string from the year, then the month and the day, each passed through
     * Helper.getIntWithZeros with width 2. Calendar.MONTH is zero-based, hence the +1, so a
     * calendar on 5 March yields the year, then 3, then 5.
     */
    String getDateFromCalendar(Calendar cal) {
        String strDate = "" + (cal.get(Calendar.YEAR));
        strDate += Helper.getIntWithZeros(cal.get(Calendar.MONTH) + 1, 2);
        strDate += Helper.getIntWithZeros(cal.get(Calendar.DATE), 2);
        return strDate;
    }

    /**
     * Turns an age such as "-30 days" into the date that many days before now: a leading minus is
     * dropped along with everything from the first space, leaving "30". Without a minus the text
     * must be a bare number, so "30 days" fails to parse. Null or unparsable input gives null, and
     * a parse failure is also logged at level 7.
     */
    String getAbsoluteDate(String relDays, Syslog log) {
        if (relDays == null) {
            return null;
        }
        String retVal = null;
        try {
            if (relDays.startsWith("-")) {
                int pos = relDays.indexOf(' ');
                if (pos != -1) {
                    relDays = relDays.substring(1, pos);
                } else {
                    relDays = relDays.substring(1);
                }
            }
            int num = Integer.parseInt(relDays);

            GregorianCalendar cal = new GregorianCalendar();
            cal.add(Calendar.DAY_OF_YEAR, -num);
            retVal = getDateFromCalendar(cal);
        }
        catch (Throwable th) {
            log.syslog(7, "getAbsoluteDate failed: " + Helper.throwable2String(th));
        }
        return retVal;
    }

    /**
     * Selects rows whose FOLDER is empty, whose MAINST lies between fromstatus and tostatus
     * inclusive, and whose datefield is below the cutoff; a null cutoff means no query at all.
     */
    void purge(IMScriptContext context, String relDays, int fromstatus, int tostatus, String datefield, Syslog log) {
        String limitTime = getAbsoluteDate(relDays, log);
        if (limitTime == null) {
            return;
        }

        log.syslog(7, "Purge check: "+limitTime+" " +fromstatus+"-"+tostatus);

        try {
            String table = IMEnvBase.getEnv("STUDYTBL");
            // The deletion flag is read from a column named after the table plus _D, and counts as
            // set only when it holds "yes".
            String deletedField = table + "_D";
            String query =
                "select PNAME,MODALITY,MAINST,STYIUID," + datefield + "," + deletedField + " from " + table +
                " where FOLDER='' and MAINST>=" + fromstatus + " and MAINST<=" + tostatus + " and " + datefield + " <'" + limitTime + "'";
            log.syslog(7, "Purge query: " + query);
            try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query)) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String study = rs.getString("STYIUID");
                    String pname = rs.getString("PNAME");
                    String mod = rs.getString("MODALITY");
                    boolean isDeleted = "yes".equals(rs.getString(deletedField));
                    int status = rs.getInt("MAINST");
                    String date = rs.getString(datefield);

                    log.syslog(
                        7, "Study to purge: STYIUID=" + study + " PNAME=" + pname + " MODALITY=" + mod + " MAINST=" + status + " " +
                        datefield + "=" + date + " " + deletedField + "=" + isDeleted);

                    // Each row has its own try block, so a failure on one study is logged and the
                    // loop goes on; only a failure of the query itself ends the pass, through the
                    // outer catch.
                    try {
                        // Orders are removed only when their StoreState has StudyOwner "yes" and
                        // the row is not flagged deleted. Each continue skips both the removal and
                        // the operation log entry below.
                        if (StudyToolbox.isOrder(study)) {
                            StoreState storestate = new StoreState(study);
                            storestate.load();
                            boolean isOwner = "yes".equals(storestate.getAttribute("StudyOwner"));
                            if (isOwner == false) {
        						log.syslog(7, "Skipping order owned by another server: " + study);
        						continue;
        					}
                            if (isDeleted) {
                                log.syslog(6, "Skipping order already in 'deleted' state: " + study + " " + pname);
                                continue;
                            } else {
                                log.syslog(7, "Purge order: " + study + " " + pname);
                                StudyToolbox.deleteOrder(study, "system");
                            }
                        } else {
                            if (isDeleted) {
                                log.syslog(6, "Skipping study already in 'deleted' state: " + study + " " + pname);
                                continue;
                            } else {
                                log.syslog(7, "Purge OK: " + study + " " + pname);
                                StudyRemover.removeStudy(null, context, study, null, null, false);
                            }
                        }

                        // Reached only after deleteOrder or removeStudy returned without throwing,
                        // so the entry records an actual removal, under user "system".
                        OperLogEntry logEntry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "purge");
                        logEntry.setField(OperLogEntry.FIELD.USER, "system");
                        logEntry.setField(OperLogEntry.FIELD.STUDY, study);
                        logEntry.setField(OperLogEntry.FIELD.PNAME, pname);
                        logEntry.setField(OperLogEntry.FIELD.MODALITY, mod);
                        logEntry.log(null, log, 6);
                    }
                    catch (Throwable th2) {
                        Helper.ERRORLOG("DailyCleanerTask", "Exception when purging " + study + ": " + Helper.throwable2String(th2));
                    }
                }
            }
        }
        catch (Throwable th) {
            Helper.ERRORLOG("DailyCleanerTask", "Exception: " + Helper.throwable2String(th));
        }
    }

    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        if (argv.length > 0 && argv[0] != null) {
            prpArgs.setProperty("mode", argv[0]);
        } else {
            prpArgs.setProperty("mode", "");
        }
        return true;
    }

    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
        Syslog log = new Syslog("daily", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        Syslog operLog = new Syslog("daily.jsp", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
        File dailyFile = new File(IMEnvBase.getEnv("CONF") + "/daily.rec");

        // A missing daily.rec counts as nothing to do and is reported as success.
        if (!dailyFile.exists()) {
            log.syslog(6, "No daily task");
            return 0;
        }
        log.syslog(6, "Daily task processing started");
        IMProperties dailyPrp = new IMProperties();
        dailyPrp.recRead(IMEnvBase.getEnv("CONF") + "/daily.rec");
        String mode = prpArgs.getProperty("mode");
        if (mode == null) {
            mode = "";
        }
        // The mode must contain the literal "|Purge|" with both bars, as in "|Backup|Purge|"; a
        // bare "Purge" does not match.
        if (mode.indexOf("|Purge|") != -1) {
            String purgeFinal = dailyPrp.getProperty("PurgeShort");
            String purgeStudy = dailyPrp.getProperty("PurgeLong");
            String purgeOrder = dailyPrp.getProperty("PurgeOrder");

            // broad default status ranges; replaced by the "eprange" state ranges when they are defined
            int finalFromStatus = 80;
            int finalToStatus = 1000;
            int studyFromStatus = 0;
            int orderFromStatus = -1000;
            // With eprange ranges defined, the order band starts at their minimum and the final
            // band ends at their maximum. The final band then starts at the lower border of the
            // range that holds that maximum.
            int[] minMaxStateRange = IMTypeos.getMinimumAndMaximumOfStateRanges("eprange");
            if (minMaxStateRange != null && minMaxStateRange.length == 2) {
                orderFromStatus = minMaxStateRange[0];
                finalToStatus = minMaxStateRange[1];
                int[] lastEpRangeBorders = IMTypeos.getSuitableRangeMinRangeMaxBorders(String.valueOf(finalToStatus));
                if (lastEpRangeBorders != null && lastEpRangeBorders.length == 2) {
                    finalFromStatus = lastEpRangeBorders[0];
                }
            }

            // The three bands meet without gaps. With the defaults, final covers 80 to 1000, study
            // 0 to 79 and order -1000 to -1. If eprange spans -50 to 200 and 200 lies in a range
            // starting at 150, they become 150–200, 0–149 and -50–-1. A missing age property only
            // skips its own band.
            purge(context, purgeFinal, finalFromStatus, finalToStatus, "RCVDATETIME", operLog);
            purge(context, purgeStudy, studyFromStatus, finalFromStatus - 1, "RCVDATETIME", operLog);
            // Orders are aged by THEDATETIME, the two study bands by RCVDATETIME.
            purge(context, purgeOrder, orderFromStatus, studyFromStatus - 1, "THEDATETIME", operLog);
        }
        log.syslog(6, "Daily task processing finished");
        return 0;
    }
}
