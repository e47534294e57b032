package cases;

import static mellevex.taskd.DaemonProcess.rows;
import static mellevex.taskd.DaemonProcess.query;
import static mellevex.taskd.DaemonProcess.sql;
import static mellevex.taskd.DaemonProcess.task;
import static mellevex.taskd.DaemonProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.DaemonProcess;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The removal scripts (RmStudy, NukeStudy, ObsoleteStudy, RemoveFiles, DeleteReport, DailyCleanerTask,
 * CleanObjectTable) and the release tasks the reference counter queues (OnStudyDbReleased, OnObjectFileReleased,
 * OnStudydirReleased) run as task files by the daemon. This server is "local", the top of a dotcom tree with the
 * child peer1, which has no Target row here; the children the release tasks queue for it (cases.StudySynchronizer,
 * cases.SetStudyPrp) fail on the unknown device, so their rows stay to be looked at.
 */
public class RemovalCasesTest
{
    private static final String DATA = IMEnvBase.getEnv("STUDY_DATA");
    private static final String REFS = IMEnvBase.getEnv("VAR") + "/refcount/";

    @BeforeClass
    public static void start() throws Exception
    {
        DaemonProcess.start("dotcom.cfg", "Self=\"local\"\nChildren=\"peer1\"\nNoObjectTable=\"yes\"\n");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        DaemonProcess.stop();
    }

    /**
     * A registered study as the registration leaves it: its row, storestate.rec, and per object file a row, the
     * file, the references OBJECTFILE "database" and STUDYDIR "file"; the reference STUDYDB "database".
     */
    private static void study(String study, String storestate, String... files) throws Exception
    {
        // For example, two files give the study the STUDYDIR count "file 2". A study with no files
        // gets no STUDYDIR reference.
        sql("INSERT INTO Dcstudy (STYIUID, PNAME, RCVDATETIME) VALUES ('" + study + "', 'P', NOW())");
        write(DATA + "/" + study + "/storestate.rec", storestate);
        new File(DATA + "/dicom/" + study).mkdirs();
        for (String file : files) {
            sql("INSERT INTO Dcobject (STYIUID, FNAME) VALUES ('" + study + "', '" + file + "')");
            write(DATA + "/dicom/" + study + "/" + file, file);
            ReferenceCounter.createReference("OBJECTFILE", study + "/" + file, "database");
            ReferenceCounter.addReference("STUDYDIR", study, "file");
        }
        ReferenceCounter.createReference("STUDYDB", study, "database");
    }

    /** @return "name|queue|content" of the stored tasks whose command starts with the text */
    private static List<String> tasks(String command) throws Exception
    {
        // The text is the prefix of a LIKE pattern, so any % or _ in it acts as a wildcard. Double
        // quotes are backslash-escaped for the SQL literal.
        return query("SELECT CONCAT(TQNAME, '|', TQQUEUE, '|', TQCONTENT) FROM TaskQueue WHERE TQCONTENT LIKE 'COMMAND="
                + command.replace("\"", "\\\"") + "%' ORDER BY TQNAME");
    }

    private static void write(String file, String content) throws Exception
    {
        new File(file).getParentFile().mkdirs();
        Helper.writeTextFile(file, content);
    }

    private static String text(String file)
    {
        // A missing file gives null, so content asserts compare against null and fail.
        return new File(file).exists() ? Helper.readTextFile(file) : null;
    }

    @Test
    public void rmStudyReleasesStudy() throws Exception
    {
        study("8.1", "OwnerDevice=\"peer1\"\nStudyOwner=\"no\"\n", "IM1", "IM2");
        // Without -r the study's Report rows go with it.
        sql("INSERT INTO Report VALUES ('8.1')");
        String job = task("RMSTUDY", "cases.RmStudy -s 8.1 -u bob");
        // STUDYDB released -> OnStudyDbReleased releases the objects -> OnObjectFileReleased deletes each file;
        // the last file releases STUDYDIR -> OnStudydirReleased removes folders and rows
        waitFor(() -> query("SELECT STYIUID FROM Dcstudy WHERE STYIUID='8.1'").isEmpty(), 30000);
        assertEquals("[]", rows(job).toString());
        assertEquals("[]", query("SELECT FNAME FROM Dcobject WHERE STYIUID='8.1'").toString());
        assertEquals("[]", query("SELECT SRCSTUDY FROM Report WHERE SRCSTUDY='8.1'").toString());
        assertFalse(new File(DATA + "/8.1").exists() || new File(DATA + "/dicom/8.1").exists());
        for (String ref : new String[] {"STUDYDB/8.1", "STUDYDIR/8.1", "OBJECTFILE/8.1/IM1", "OBJECTFILE/8.1/IM2"})
            assertFalse(ref, new File(REFS + ref).exists());
        // each released object queues the study's synchronization
        waitFor(() -> tasks("cases.StudySynchronizer -s 8.1 -c").toString().split("\\|failed\\|").length == 3, 10000);
        // the owner peer1 is told to drop its reference
        waitFor(() -> tasks("cases.SetStudyPrp").toString().contains("|failed|"), 10000);
        // Exactly one request to drop the reference is queued, for the owner peer1.
        List<String> prp = tasks("cases.SetStudyPrp");
        assertEquals(1, prp.size());
        assertTrue(prp.get(0), prp.get(0).matches("SET_STUDY_PROPERTY~[^~]+~[^~]+~1_1~class\\|failed\\|COMMAND=cases.SetStudyPrp -s 8.1 -o removereference -H peer1\n(?s).*"));
    }

    @Test
    public void rmStudyKeepingReports() throws Exception
    {
        study("8.2", "", "IM1", "report");
        sql("INSERT INTO Report VALUES ('8.2')");
        String job = task("RMSTUDY", "cases.RmStudy -s 8.2 -r");
        // The synchronizer is awaited too, so the asserts below see the end state.
        waitFor(() -> rows(job).isEmpty() && tasks("cases.StudySynchronizer -s 8.2").size() == 1, 30000);
        // only IM1 goes; the report object holds the study folder, the study row stays
        assertEquals("[report]", query("SELECT FNAME FROM Dcobject WHERE STYIUID='8.2'").toString());
        assertEquals("[report]", Arrays.asList(new File(DATA + "/dicom/8.2").list()).toString());
        assertEquals("[no]", query("SELECT Dcstudy_D FROM Dcstudy WHERE STYIUID='8.2'").toString());
        assertEquals("[8.2]", query("SELECT SRCSTUDY FROM Report WHERE SRCSTUDY='8.2'").toString());
        // The two files gave "file 2". Releasing IM1 leaves only the report's reference.
        assertEquals("file 1\n", text(REFS + "STUDYDIR/8.2"));
    }

    @Test
    public void rmStudyNotRemoving() throws Exception
    {
        study("8.3", "", "IM1");
        // A lock file under LOCK_VAR marks the study as open.
        write(IMEnvBase.getEnv("LOCK_VAR") + "/r_8.3", "");
        // not in that folder: done, nothing removed
        String folder = task("RMSTUDY", "cases.RmStudy -s 8.3 -F Cardio -f");
        // open: retried later
        String open = task("RMSTUDY", "cases.RmStudy -s 8.3");
        // The -F task ends without effect; the open study's task is retried.
        waitFor(() -> rows(folder).isEmpty() && rows(open).toString().startsWith("[retry|"), 20000);
        assertEquals("[no]", query("SELECT Dcstudy_D FROM Dcstudy WHERE STYIUID='8.3'").toString());
        // The STUDYDB reference is untouched, so nothing starts releasing the study.
        assertEquals("database 1\n", text(REFS + "STUDYDB/8.3"));
    }

    @Test
    public void nukeStudy() throws Exception
    {
        study("8.4", "OwnerDevice=\"local\"\n", "IM1");
        // This second holder of the study folder is the reason the folder must survive the nuke.
        ReferenceCounter.createReference("STUDYDIR", "8.4", "child_peer1");
        // The lock is set to show that NukeStudy removes the study even when it is open.
        write(IMEnvBase.getEnv("LOCK_VAR") + "/r_8.4", "");
        String job = task("NUKE", "cases.NukeStudy -s 8.4 -H peer1 -c -u bob");
        // removed although open; the object goes, the child's reference keeps the study folder
        waitFor(() -> rows(job).isEmpty() && tasks("cases.StudySynchronizer -s 8.4").size() == 1, 30000);
        assertEquals("Obsolete=\"yes\"\nOwnerDevice=\"local\"\n", text(DATA + "/8.4/storestate.rec"));
        assertEquals("[yes]", query("SELECT Dcstudy_D FROM Dcstudy WHERE STYIUID='8.4'").toString());
        assertEquals("[]", query("SELECT FNAME FROM Dcobject WHERE STYIUID='8.4'").toString());
        assertFalse(new File(DATA + "/dicom/8.4/IM1").exists());
        // Only the "file" reference of IM1 is gone.
        assertEquals("child_peer1 1\n", text(REFS + "STUDYDIR/8.4"));
    }

    @Test
    public void obsoleteStudy() throws Exception
    {
        write(DATA + "/8.5/storestate.rec", "OwnerDevice=\"local\"\n");
        String obsolete = task("OBSOLETE", "cases.ObsoleteStudy -s 8.5 -H peer1");
        // 8.6 has no storestate.rec. With -t the record written holds only InvalidatedBefore.
        String invalidate = task("OBSOLETE", "cases.ObsoleteStudy -s 8.6 -t 20240101120000 -u bob");
        waitFor(() -> rows(obsolete).isEmpty() && rows(invalidate).isEmpty(), 20000);
        assertEquals("Obsolete=\"yes\"\nOwnerDevice=\"local\"\n", text(DATA + "/8.5/storestate.rec"));
        assertEquals("InvalidatedBefore=\"20240101120000\"\n", text(DATA + "/8.6/storestate.rec"));
    }

    @Test
    public void removeFiles() throws Exception
    {
        study("8.7", "", "IM1", "IM2", "IM3");
        String job = task("REMOVE_FILES", "cases.RemoveFiles -s 8.7 -f IM1 -f IM3 -u bob");
        waitFor(() -> rows(job).isEmpty() && "file 1\n".equals(text(REFS + "STUDYDIR/8.7")), 30000);
        assertEquals("[IM2]", query("SELECT FNAME FROM Dcobject WHERE STYIUID='8.7'").toString());
        assertEquals("[IM2]", Arrays.asList(new File(DATA + "/dicom/8.7").list()).toString());
        assertEquals("[no]", query("SELECT Dcstudy_D FROM Dcstudy WHERE STYIUID='8.7'").toString());
    }

    @Test
    public void deleteReport() throws Exception
    {
        // Both rows of 8.8 must go, and the row of 8.9 must stay.
        sql("INSERT INTO Report VALUES ('8.8'), ('8.8'), ('8.9')");
        String job = task("DELETE_REPORT", "cases.DeleteReport -s 8.8 -r \"wrong patient\" -u bob");
        waitFor(() -> rows(job).isEmpty(), 20000);
        assertEquals("[8.9]", query("SELECT SRCSTUDY FROM Report WHERE SRCSTUDY IN ('8.8', '8.9')").toString());
    }

    @Test
    public void dailyCleanerPurges() throws Exception
    {
        // The purge limits are read from daily.rec when the task runs, so the file is written
        // first.
        write(DaemonProcess.CONF + "/daily.rec", "PurgeShort=\"30\"\nPurgeLong=\"1000\"\nPurgeOrder=\"-50 days\"\n");
        sql("INSERT INTO Dcstudy (STYIUID, MAINST, FOLDER, RCVDATETIME, THEDATETIME) VALUES "
            + "('8.30', 100, '', NOW() - INTERVAL 100 DAY, NULL), ('8.31', 100, '', NOW() - INTERVAL 10 DAY, NULL), "
            + "('8.32', 10, '', NOW() - INTERVAL 100 DAY, NULL), ('8.33', 10, '', NOW() - INTERVAL 2000 DAY, NULL), "
            + "('8.34', -5, '', NULL, NOW() - INTERVAL 100 DAY), ('8.35', -5, '', NULL, NOW() - INTERVAL 100 DAY), "
            + "('8.36', 100, 'Cardio', NOW() - INTERVAL 100 DAY, NULL)");
        // Of the two -5 studies only 8.34 is marked as ours, so only 8.34 may go.
        write(DATA + "/8.34/storestate.rec", "StudyOwner=\"yes\"\n");
        // Dcstudy_D='yes' is how a purged study shows up.
        String deleted = "SELECT STYIUID FROM Dcstudy WHERE STYIUID LIKE '8.3_' AND Dcstudy_D='yes' ORDER BY STYIUID";
        // without the mode |Purge|: nothing
        String job = task("DAILY", "cases.DailyCleanerTask");
        waitFor(() -> rows(job).isEmpty(), 20000);
        assertEquals("[]", query(deleted).toString());
        // finished studies older than PurgeShort, others older than PurgeLong, own orders older than PurgeOrder
        String purge = task("DAILY", "cases.DailyCleanerTask \"|Purge|\"");
        waitFor(() -> rows(purge).isEmpty(), 20000);
        // 8.30 (MAINST 100, 100 days) is past PurgeShort 30, but 8.31 (10 days) is not. 8.32
        // (MAINST 10, 100 days) is under PurgeLong 1000, while 8.33 (2000 days) is over it. 8.34
        // passes the -50 days order limit. 8.36 stays despite its age because its FOLDER is
        // Cardio.
        assertEquals("[8.30, 8.33, 8.34]", query(deleted).toString());
    }

    @Test
    public void cleanObjectTable() throws Exception
    {
        // 8.20 keeps peer1's reference; 8.21 loses its last one, so its folder is released (checked with -x)
        study("8.20", "ProcessMode=\"Database\"\nOwnerDevice=\"local\"\n", "IM1", "IM2");
        // 8.21 has no files, so its only folder reference is the one added below.
        study("8.21", "ProcessMode=\"Database\"\nOwnerDevice=\"local\"\n");
        // The Deleted process mode keeps 8.22's object row.
        study("8.22", "ProcessMode=\"Deleted\"\nOwnerDevice=\"local\"\n", "IM1");
        for (String ref : new String[] {"8.20 local_FNAME_IM1", "8.20 peer1_FNAME_IM1", "8.21 local_FNAME_IM1"})
            ReferenceCounter.createReference("STUDYDIR", ref.split(" ")[0], ref.split(" ")[1]);
        // Both get the same date, so the next chunk begins after them at "2099-01-01 00:00:00 /
        // 8.21", as the BEGIN line asserts.
        sql("UPDATE Dcstudy SET THEDATETIME='2099-01-01' WHERE STYIUID IN ('8.20', '8.21')");
        // main starts the cleaning in this test's process, and the following chunks run as daemon
        // tasks.
        CleanObjectTable.main(new String[0]);
        // the task of the next chunk starts after the last study and finds nothing more
        String log = IMEnvBase.getEnv("VAR") + "/log/" + IMEnvBase.getEnv("LOG_FACILITY") + ".log";
        // String.valueOf turns a not-yet-written log into "null" instead of throwing.
        waitFor(() -> String.valueOf(text(log)).contains("END cleaning object table"), 30000);
        assertTrue(text(log).contains("BEGIN cleaning object table false / 2099-01-01 00:00:00 / 8.21"));
        assertEquals("[8.22]", query("SELECT STYIUID FROM Dcobject WHERE STYIUID LIKE '8.2_'").toString());
        // Only the local_ reference goes. The count of 2 from study() and peer1's reference stay.
        assertEquals("file 2\npeer1_FNAME_IM1 1\n", text(REFS + "STUDYDIR/8.20"));
        // Losing its last reference releases 8.21's folder, and the release task then drops its
        // row.
        waitFor(() -> !new File(DATA + "/8.21").exists(), 20000);
        assertEquals("[]", query("SELECT STYIUID FROM Dcstudy WHERE STYIUID='8.21'").toString());
    }

    @Test
    public void failsOnBadArguments() throws Exception
    {
        // Each command lacks a required option or names the wrong type or event for its script.
        for (String command : new String[] {"RmStudy -u bob", "NukeStudy", "ObsoleteStudy -H peer1", "RemoveFiles -s 8.40",
            "DeleteReport -s 8.40", "OnStudyDbReleased -t STUDYDIR -e RELEASED -i 8.40",
            "OnObjectFileReleased -t OBJECTFILE -e RELEASED -i 8.40", "OnStudydirReleased -t STUDYDIR -e CREATED -i 8.40"}) {
            String job = task("BAD", "cases." + command);
            // The "\n" after the command makes the row match the whole command line, not just a
            // prefix of it.
            waitFor(() -> rows(job).toString().startsWith("[failed|COMMAND=cases." + command + "\n"), 20000);
        }
    }

    @Test
    public void lateReleaseCanceled() throws Exception
    {
        // -x: a reference made meanwhile keeps the study folder
        study("8.41", "", "IM1");
        // study() already gave 8.41 a STUDYDIR reference, which is the one -x finds.
        String job = task("REFERENCE_RELEASED", "cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i 8.41 -x");
        waitFor(() -> rows(job).isEmpty(), 20000);
        assertTrue(new File(DATA + "/dicom/8.41/IM1").exists() && new File(DATA + "/8.41").exists());
        assertEquals("[8.41]", query("SELECT STYIUID FROM Dcstudy WHERE STYIUID='8.41'").toString());
    }
}
