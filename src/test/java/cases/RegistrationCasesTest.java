/*
 * Runs the registration scripts as daemon tasks on small DICOM files built here byte by byte, then
 * checks the Dcobject and Dcstudy rows, storestate.rec and the child tasks that are queued. The
 * daemon starts with one HOLD slot and none for @UNKNOWN, so registrations on HOLD run one at a
 * time and deviceless children stay queued where child() can read them. The helpers read the job's
 * TaskQueue rows as "name|queue|content": done() waits until no row of the job is scheduled to run
 * a given class, and child() picks one row out by priority type and sub-job. Each test uses its
 * own study IDs so rows from other tests do not match.
 */
package cases;

import static mellevex.taskd.DaemonProcess.command;
import static mellevex.taskd.DaemonProcess.query;
import static mellevex.taskd.DaemonProcess.sql;
import static mellevex.taskd.DaemonProcess.task;
import static mellevex.taskd.DaemonProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsInSeries;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.DaemonProcess;
import mellevex.taskd.ExitTask;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The registration scripts (Dcreg, DcregImages, DcregUpdateStudy, DcCompressDataTask, UpdateKeyImages,
 * ShortcutConverter) run as task files by the daemon, on DICOM files written here into
 * $STUDY_DATA/dicom/&lt;study&gt;. Registrations of device HOLD run one at a time; those without a device
 * (the children of DcCompressDataTask and UpdateKeyImages) never run, so their rows stay to be looked at.
 */
public class RegistrationCasesTest
{
    /**
     * Root of both the DICOM folders (DATA/dicom/<study>) and the per-study storestate.rec folders
     * (DATA/<study>).
     */
    private static final String DATA = IMEnvBase.getEnv("STUDY_DATA");

    @BeforeClass
    public static void start() throws Exception
    {
        // HOLD gets one process slot and @UNKNOWN gets none, which is what serialises the HOLD
        // registrations and parks the deviceless ones.
        DaemonProcess.start("resources.cfg", "System.DBASEREG.Process.HOLD=1\nSystem.DBASEREG.Process.@UNKNOWN=0\n");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        DaemonProcess.stop();
    }

    /** Writes a DICOM Part 10 file (explicit VR little endian) of the study with the SOP instance and patient */
    private static void dicom(String study, String file, String sop, String patient) throws Exception
    {
        // The file begins with a 128-byte zero preamble and the "DICM" marker, followed by the
        // elements with no group length.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[128]);
        b.write("DICM".getBytes());
        // Each entry holds 8 hex digits of tag, a 2-letter VR and the value; "00080018UI1.9.2"
        // gives tag 0x00080018, VR UI and value "1.9.2".
        String[] elements = {"00020010UI1.2.840.10008.1.2.1", "00080012DA20240105", "00080018UI" + sop,
            "00080020DA20240102", "00100010PN" + patient, "00100020LOID" + patient, "0020000DUI" + study,
            "0020000EUI" + study + ".1"};
        for (String e : elements) {
            int tag = Integer.parseUnsignedInt(e.substring(0, 8), 16);
            // The value has the same parity as the entry, since the tag and VR take 10 characters;
            // odd values get a trailing space. "1.9.2" (5) becomes "1.9.2 " (6).
            String value = e.length() % 2 == 0 ? e.substring(10) : e.substring(10) + " ";
            // The group and element go out as two little-endian shorts; 0x00080018 is written as
            // 08 00 18 00.
            b.write(new byte[] {(byte) (tag >> 16), (byte) (tag >> 24), (byte) tag, (byte) (tag >> 8)});
            b.write(e.substring(8, 10).getBytes());
            // The 16-bit length is little-endian with its high byte 0, which holds for values
            // shorter than 256 bytes, as all of these are.
            b.write(new byte[] {(byte) value.length(), 0});
            b.write(value.getBytes());
        }
        // Files.write does not create parent folders, so the study folder is made first.
        new File(DATA + "/dicom/" + study).mkdirs();
        Files.write(Paths.get(DATA, "dicom", study, file), b.toByteArray());
    }

    /** @return "name|queue|content" of the job's stored tasks */
    private static List<String> tasks(String jobID) throws Exception
    {
        return query("SELECT CONCAT(TQNAME, '|', TQQUEUE, '|', TQCONTENT) FROM TaskQueue WHERE TQJOBID='" + jobID + "' ORDER BY TQNAME");
    }

    /** Waits until no task of the job runs the class or waits for it in SCHEDULED */
    private static void done(String jobID, String cls) throws Exception
    {
        // (?s) lets '.' cross the joined rows, and the [ \n] after the class name keeps "Dcreg"
        // from also matching a "DcregImages" row.
        waitFor(() -> !String.join("\n", tasks(jobID)).matches("(?s).*\\|scheduled\\|COMMAND=cases." + cls + "[ \n].*"), 20000);
    }

    /** @return the job's task of the priority type and sub-job, "" where there is none */
    private static String child(String jobID, String priorityType, String subjob) throws Exception
    {
        // A name such as "STUDY_SYNCHRONIZER~…~1_1~class|retry|COMMAND=…" matches for type
        // STUDY_SYNCHRONIZER and sub-job 1_1 and yields "retry|COMMAND=…"; with no match the
        // result is "".
        for (String t : tasks(jobID))
            if (t.startsWith(priorityType + "~") && t.contains("~" + subjob + "~class|"))
                return t.substring(t.indexOf('|') + 1);
        return "";
    }

    @Test
    public void dcreg() throws Exception
    {
        // IM2 is written with the higher SOP UID and registered first; IM1, registered second,
        // still gives the study Doe^John because its SOP UID 1.9.1 is the lowest.
        dicom("9.1", "IM2", "1.9.2", "Doe^Jane");
        dicom("9.1", "IM1", "1.9.1", "Doe^John");
        String job = task("DCREG", "cases.Dcreg -s 9.1 -f IM2 -H HOLD");
        done(job, "Dcreg");
        String job1 = task("DCREG", "cases.Dcreg -s 9.1 -f IM1 -H HOLD -u bob");
        done(job1, "Dcreg");

        assertEquals("[9.1.1 1.9.1 IM1, 9.1.1 1.9.2 IM2]",
                query("SELECT CONCAT_WS(' ', SERIUID, SOPIUID, FNAME) FROM Dcobject WHERE STYIUID='9.1' ORDER BY FNAME").toString());
        // the object with the lowest SOP Instance UID gives the study its data
        assertEquals("[Doe^John IDDoe^John 2024-01-02 00:00:00 1.9.1]",
                query("SELECT CONCAT_WS(' ', PNAME, PID, THEDATETIME, MINSOPIUID) FROM Dcstudy WHERE STYIUID='9.1'").toString());
        // The -H device is recorded as the study's SourceDevice.
        assertTrue(Helper.readTextFile(DATA + "/9.1/storestate.rec").contains("SourceDevice=\"HOLD\""));
        // no dotcom.cfg names this server: the synchronizer is retried
        waitFor(() -> child(job1, "STUDY_SYNCHRONIZER", "1_1").matches("(?s)retry\\|COMMAND=cases.StudySynchronizer -s 9.1\n.*"), 20000);

        // With Date(0) as the start, every new object of the study is returned; IM2 is expected
        // before IM1, unlike the FNAME-sorted query above.
        TaskdFacade facade = (TaskdFacade) DaemonProcess.s_registry.lookup("TaskdFacade");
        List<NewObjectsInSeries> series = facade.getNewObjectsForStudy("9.1", new Date(0)).getSeries();
        assertEquals("9.1.1 [IM2, IM1]", series.get(0).getSeriesUid() + " " + series.get(0).getFilenames());
    }

    @Test
    public void dcregNotRegistering() throws Exception
    {
        // an obsolete study: done without registering
        dicom("9.2", "IM1", "1.9.1", "Old");
        // Obsolete="yes" lets the job finish with no rows left and nothing registered.
        new File(DATA + "/9.2").mkdirs();
        Helper.writeTextFile(DATA + "/9.2/storestate.rec", "Obsolete=\"yes\"\n");
        String obsolete = task("DCREG", "cases.Dcreg -s 9.2 -f IM1 -H HOLD");
        // no DICOM file, no study folder: failed
        Helper.writeTextFile(DATA + "/dicom/9.2/IM2", "no DICOM");
        String noDicom = task("DCREG", "cases.Dcreg -s 9.2 -f IM2 -H HOLD -o");
        String noFolder = task("DCREG", "cases.Dcreg -s 9.3 -f IM1 -H HOLD");
        waitFor(() -> tasks(obsolete).isEmpty() && tasks(noDicom).toString().contains("|failed|")
                && tasks(noFolder).toString().contains("|failed|"), 20000);
        assertTrue(query("SELECT FNAME FROM Dcobject WHERE STYIUID IN ('9.2', '9.3')").isEmpty());
    }

    @Test
    public void missingArguments() throws Exception
    {
        // Each command lacks a required argument: Dcreg has no -f, DcregImages has no -s, and
        // DcregUpdateStudy has none at all.
        for (String command : new String[] {"Dcreg -s 9.4 -H HOLD", "DcregImages -f IM1 -H HOLD", "DcregUpdateStudy"}) {
            String job = task("DCREG", "cases." + command);
            // The trailing "\n" makes the failed row's COMMAND equal the whole command, not just
            // start with it.
            waitFor(() -> tasks(job).toString().contains("|failed|COMMAND=cases." + command + "\n"), 20000);
        }
    }

    @Test
    public void dcregImagesCollapse() throws Exception
    {
        dicom("9.5", "IM1", "1.9.1", "A");
        dicom("9.5", "IM2", "1.9.2", "A");
        // a task holding HOLD keeps the registrations waiting
        String hold = CreateTaskFile.generateJobIDNative();
        // An ExitTask that takes the resource System.DBASEREG.Process.HOLD fills the single HOLD
        // slot.
        CreateTaskFile.createTask("TEST", ExitTask.class.getName() + " -f " + DaemonProcess.TMP + "/hold -s 3000 -R System.DBASEREG.Process.HOLD",
                "class", null, hold, null, null, 0);
        // The registrations are queued only after info lists the holding job, so they must wait.
        waitFor(() -> command("info").contains(hold), 10000);
        String job = task("DCREGIMGS", "cases.DcregImages -s 9.5 -f IM1 -H HOLD");
        // A second registration queued while the first waits is merged into it: it keeps no rows,
        // and the first one's -f becomes "IM1;IM2".
        String second = task("DCREGIMGS", "cases.DcregImages -s 9.5 -H HOLD -f IM2");
        assertEquals("[]", tasks(second).toString());
        assertTrue(child(job, "DCREGIMGS", "0").startsWith("scheduled|COMMAND=cases.DcregImages -s 9.5 -f IM1;IM2 -H HOLD\n"));
        done(job, "DcregImages");

        assertEquals("[IM1, IM2]", query("SELECT FNAME FROM Dcobject WHERE STYIUID='9.5' ORDER BY FNAME").toString());
        assertEquals("[1.9.1]", query("SELECT MINSOPIUID FROM Dcstudy WHERE STYIUID='9.5'").toString());
        assertTrue(child(job, "STUDY_SYNCHRONIZER", "1_1").contains("COMMAND=cases.StudySynchronizer -s 9.5"));
    }

    @Test
    public void dcregUpdateStudy() throws Exception
    {
        dicom("9.6", "IM1", "1.9.1", "New");
        dicom("9.6", "IM2", "1.9.2", "Other");
        // The stale data to be corrected: a wrong name, MINSOPIUID 1.9.2, and a GONE row with no
        // file behind it.
        sql("INSERT INTO Dcstudy (STYIUID, PNAME, MINSOPIUID) VALUES ('9.6', 'Stale', '1.9.2')");
        sql("INSERT INTO Dcobject VALUES ('9.6', '9.6.1', '1.9.1', 'IM1'), ('9.6', '9.6.1', '1.9.2', 'IM2'), ('9.6', '9.6.1', '1.9.9', 'GONE')");
        new File(DATA + "/9.6").mkdirs();
        // The storestate entries reach the study row as the assertion below shows: Cardio%20Lab
        // becomes FOLDER "Cardio Lab", and the other three each give "yes".
        Helper.writeTextFile(DATA + "/9.6/storestate.rec", "Folder=\"Cardio%20Lab\"\nDerived=\"yes\"\nFromQR=\"yes\"\nProcessMode=\"Deleted\"\n");
        String job = task("STUDY_UPDATE", "cases.DcregUpdateStudy -s 9.6");
        done(job, "DcregUpdateStudy");

        // the study takes the data of the lowest SOP Instance UID's object; the row of a file that is gone goes
        assertEquals("[IM1, IM2]", query("SELECT FNAME FROM Dcobject WHERE STYIUID='9.6' ORDER BY FNAME").toString());
        // RCVDATETIME comes from the 20240105 date that dicom() writes into IM1.
        assertEquals("[New 1.9.1 2024-01-05 00:00:00]",
                query("SELECT CONCAT_WS(' ', PNAME, MINSOPIUID, RCVDATETIME) FROM Dcstudy WHERE STYIUID='9.6'").toString());
        assertEquals("[Cardio Lab yes yes yes]",
                query("SELECT CONCAT_WS(' ', FOLDER, DERIVED, Dcstudy_D, RETRIEVED) FROM Dcstudy WHERE STYIUID='9.6'").toString());
        assertTrue(child(job, "STUDY_SYNCHRONIZER", "1_1").contains("COMMAND=cases.StudySynchronizer -s 9.6"));

        // a waiting duplicate takes the reindex option of one collapsed into it, also as the last argument
        String delayed = CreateTaskFile.generateJobIDNative();
        // The class_delay queue keeps this job in delay, so the later "-r" request collapses into
        // it, and its command gains -r at the end.
        CreateTaskFile.createTask("STUDY_UPDATE", "cases.DcregUpdateStudy -s 9.6", "class_delay", null, delayed, null, null, 0);
        waitFor(() -> tasks(delayed).toString().contains("|delay|"), 20000);
        task("STUDY_UPDATE", "cases.DcregUpdateStudy -s 9.6 -r");
        waitFor(() -> tasks(delayed).toString().contains("|delay|COMMAND=cases.DcregUpdateStudy -s 9.6 -r\n"), 20000);
    }

    @Test
    public void dcCompressData() throws Exception
    {
        dicom("9.7", "IM1", "1.9.1", "C");
        String dir = DATA + "/dicom/9.7";
        String job = task("COMPRESS", "cases.DcCompressDataTask -s 9.7 -f IM1 -d " + dir + " -t +cj -o 1 -g 0 -u bob");
        done(job, "DcCompressDataTask");
        // The folder still holds only IM1, so the compressed output keeps the original file name.
        assertEquals("[IM1]", Arrays.asList(new File(dir).list()).toString());
        // The re-registration child carries the user and -r and has DELTA_DCREG_CHECKINTEGRITY.
        assertTrue(child(job, "DCREG", "1_1").matches("(?s)scheduled\\|COMMAND=cases.Dcreg -s 9.7 -f IM1 -u bob -r\nDELTA=DELTA_DCREG_CHECKINTEGRITY\n.*"));

        // convert finds no file: retried later
        String missing = task("COMPRESS", "cases.DcCompressDataTask -s 9.7 -f IM9 -d " + dir + " -t +cj -o 1 -g 0");
        waitFor(() -> tasks(missing).toString().contains("|retry|"), 20000);
    }

    @Test
    public void updateKeyImages() throws Exception
    {
        sql("INSERT INTO Dcstudy (STYIUID, RCVDATETIME) VALUES ('9.8', '2024-01-02 10:00:00')");
        // Only the SRt files produce Dcreg children, ordered by TQNAME with SRt2 before SRt1; IM3
        // produces none.
        sql("INSERT INTO Dcobject VALUES ('9.8', '9.8.1', '1.9.1', 'SRt1'), ('9.8', '9.8.1', '1.9.2', 'SRt2'), ('9.8', '9.8.1', '1.9.3', 'IM3')");
        String job = task("UPDATE_KEY_IMAGES", "cases.UpdateKeyImages");
        // the next chunk's task finds nothing more
        waitFor(() -> !tasks(job).toString().contains("UpdateKeyImages"), 20000);
        List<String> tasks = tasks(job);
        assertTrue(tasks.get(0).contains("-f SRt2 -r\n") && tasks.get(1).contains("-f SRt1 -r\n") && tasks.size() == 2);
        for (String t : tasks)
            assertTrue(t, t.matches("(?s)STORESCP_REG~.*~1_1~class\\|scheduled\\|COMMAND=cases.Dcreg -s 9.8 -f SRt[12] -r\nDELTA=DELTA_STORESCP_REG_KEYIMAGES\n.*"));

        // -d YYYYMMDD: the objects received up to that day
        sql("INSERT INTO Dcstudy (STYIUID, RCVDATETIME) VALUES ('9.11', '2024-03-05 10:00:00'), ('9.12', '2024-03-06 10:00:00')");
        sql("INSERT INTO Dcobject VALUES ('9.11', '9.11.1', '1.9.4', 'SRt4'), ('9.12', '9.12.1', '1.9.5', 'SRt5')");
        String dated = task("UPDATE_KEY_IMAGES", "cases.UpdateKeyImages -d 20240305 -f SRtB");
        waitFor(() -> !tasks(dated).toString().contains("UpdateKeyImages"), 20000);
        assertTrue(tasks(dated).toString(), tasks(dated).toString().contains("-s 9.11 -f SRt4 -r\n") && !tasks(dated).toString().contains("SRt5"));
    }

    @Test
    public void shortcutConverter() throws Exception
    {
        new File(DATA + "/9.9").mkdirs();
        // 9.10 is a symbolic link to 9.9; after the job it is a real folder whose shortcut file
        // holds the target path followed by a newline.
        Files.createSymbolicLink(Paths.get(DATA, "9.10"), Paths.get(DATA, "9.9"));
        String job = task("SHORTCUT", "cases.ShortcutConverter");
        done(job, "ShortcutConverter");
        assertEquals("[]", tasks(job).toString());
        assertFalse(Files.isSymbolicLink(Paths.get(DATA, "9.10")));
        assertEquals(DATA + "/9.9\n", Helper.readTextFile(DATA + "/9.10/shortcut"));
    }
}
