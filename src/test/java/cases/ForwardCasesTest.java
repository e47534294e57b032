/*
 * Runs the forward scripts as daemon tasks against peers that are plain folders, then checks what
 * each peer folder received and what the study's records and reference files now hold. The class
 * setup writes archive.cfg, starts the daemon with a dotcom.cfg, adds one Target row and one
 * folder under VAR/peers for each of the three peers, and gives peer1 the ComU service. Each test
 * lays out a study under its own ID, queues a task, and waits until the job's TaskQueue rows are
 * gone (done) or match an exact list (waitTasks). The assertions then read the peer folders,
 * storestate.rec, refcount files and logs.
 */
package cases;

import static mellevex.taskd.DaemonProcess.query;
import static mellevex.taskd.DaemonProcess.rows;
import static mellevex.taskd.DaemonProcess.sql;
import static mellevex.taskd.DaemonProcess.task;
import static mellevex.taskd.DaemonProcess.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.DaemonProcess;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.TaskInfo;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The forward scripts as tasks of the daemon: this server "local" is the top of its dotcom tree with the child peer1;
 * peer2 (type C) and peer3 are further devices, each played by a folder; this server archives (Archive=yes).
 */
public class ForwardCasesTest
{
    /**
     * Root for the peer folders, the refcount files, the commit log and the down marks that the
     * tests read.
     */
    private static final String VAR = IMEnvBase.getEnv("VAR");
    private static final String DATA = IMEnvBase.getEnv("STUDY_DATA");

    @BeforeClass
    public static void start() throws Exception
    {
        // The archive folder is made first so archive.cfg can be written into it before the daemon
        // starts.
        new File(IMEnvBase.getEnv("ARCHIVE_VAR")).mkdirs();
        Helper.writeTextFile(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive=\"yes\"\n");
        DaemonProcess.start("dotcom.cfg", "Self=\"local\"\nChildren=\"peer1\"\n");
        // Each entry is "id type", so "peer2 C" gives ID peer2, TYPE C and HOST VAR/peers/peer2,
        // and that folder is created as the peer's receiving side.
        for (String peer : new String[] {"peer1 P", "peer2 C", "peer3 P"}) {
            String[] p = peer.split(" ");
            sql("INSERT INTO Target (ID, HOST, TYPE) VALUES ('" + p[0] + "', '" + peer(p[0]) + "', '" + p[1] + "')");
            new File(peer(p[0])).mkdirs();
        }
        // objectForwardQueuesCommitment depends on peer1 being a ComU device.
        sql("INSERT INTO DeviceService (DEVICE, SERVICE) VALUES ('peer1', 'ComU')");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // archive.cfg is deleted after the daemon stops so the archive setting does not outlast
        // this class.
        DaemonProcess.stop();
        new File(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg").delete();
    }

    /**
     * The same path serves as the Target HOST, so whatever is forwarded to a peer lands under this
     * folder.
     */
    private static String peer(String id)
    {
        return VAR + "/peers/" + id;
    }

    /** Lays out a study folder with the files (content: their names) and, where given, its storestate.rec */
    private static void study(String study, String storestate, String... files) throws Exception
    {
        // The study's .info folder is made even when there are no files, so
        // blueLineForwardSendsInfoObject can write SOI.1 there. The object files go under
        // DATA/dicom/<study>, while storestate.rec sits apart under DATA/<study>.
        new File(DATA + "/dicom/" + study + "/.info").mkdirs();
        for (String file : files)
            Helper.writeTextFile(DATA + "/dicom/" + study + "/" + file, file);
        if (storestate != null) {
            new File(DATA + "/" + study).mkdirs();
            Helper.writeTextFile(DATA + "/" + study + "/storestate.rec", storestate);
        }
    }

    /** @return the files the peer received of the study, sorted */
    private static String[] received(String peer, String study)
    {
        // File.list returns null when the folder is missing, and that case becomes an empty array
        // so a test can assert that nothing arrived.
        String[] files = new File(peer(peer) + "/dicom/" + study).list();
        if (files == null)
            return new String[0];
        // File.list gives no fixed order, so the array is sorted before it is compared.
        Arrays.sort(files);
        return files;
    }

    /** @return "priority type|queue|sub-job" of the job's stored tasks */
    private static List<String> tasks(String job) throws Exception
    {
        // SUBSTRING_INDEX keeps the part of TQNAME before the first '~', so a row becomes e.g.
        // "COMMIT_CHILD|retry|2_3_1".
        return query("SELECT CONCAT(SUBSTRING_INDEX(TQNAME, '~', 1), '|', LOWER(TQQUEUE), '|', TQSUBJOBID) FROM TaskQueue"
                + " WHERE TQJOBID='" + job + "' ORDER BY TQNAME");
    }

    private static void done(String job) throws Exception
    {
        waitFor(() -> rows(job).isEmpty(), 30000);
    }

    private static void waitTasks(String job, String... expected) throws Exception
    {
        // The whole ordered list must match, so an extra or missing task keeps the wait going
        // until the 30 s limit.
        waitFor(() -> tasks(job).equals(Arrays.asList(expected)), 30000);
    }

    private static String read(String file)
    {
        // A missing file reads as "", so the contains() checks fail as assertions instead of
        // throwing.
        String content = Helper.readTextFile(file);
        return content == null ? "" : content;
    }

    @Test
    public void forwardStudyByRules() throws Exception
    {
        // c.txt is there to show that the -r *.dcm rule leaves it behind.
        study("F1", null, "a.dcm", "b.dcm", "c.txt");
        done(task("FORWARD", "cases.Forward -s F1 -H peer1 -u tester -r *.dcm"));
        assertArrayEquals(new String[] {"a.dcm", "b.dcm"}, received("peer1", "F1"));
        // The -u user is written to the per-peer fwdlog file.
        assertEquals("tester", read(DATA + "/dicom/F1/.info/fwdlog.peer1"));
        // peer1 is a child: the study is staged on it and its attributes copied there
        assertTrue(read(DATA + "/F1/storestate.rec").contains("Staged=\"peer1\""));
        assertTrue(new File(peer("peer1") + "/F1/storestate.rec").isFile());
        // The study folder's reference file gains a child_peer1 entry.
        assertTrue(read(VAR + "/refcount/STUDYDIR/F1").contains("child_peer1"));
    }

    @Test
    public void forwardSeveralStudiesSkipsObsoleteOne() throws Exception
    {
        study("F2", null, "x.dcm");
        study("F3", "Obsolete=\"yes\"\n", "y.dcm");
        // Both studies go in one quoted -s argument; F3 is marked Obsolete, so only F2 reaches
        // peer3.
        done(task("FORWARD", "cases.Forward -s \"F2 F3\" -H peer3"));
        assertArrayEquals(new String[] {"x.dcm"}, received("peer3", "F2"));
        assertArrayEquals(new String[0], received("peer3", "F3"));
    }

    @Test
    public void objectForwardQueuesCommitment() throws Exception
    {
        study("O1", "OwnerDevice=\"peer1\"\n", "a.dcm");
        // peer1 owns the study: ObjectForward -> CommitmentSender (peer1 is a ComU device) -> CommitChild on peer1
        done(task("FORWARD_OBJECT", "cases.ObjectForward -s O1 -o a.dcm -H peer1 -C peer1"));
        assertArrayEquals(new String[] {"a.dcm"}, received("peer1", "O1"));
        assertTrue(read(VAR + "/commit.log").contains(DATA + "/dicom/O1/a.dcm send=yes"));
        assertTrue(read(VAR + "/refcount/OBJECTFILE/O1/a.dcm").contains("commit_peer1 1"));
        // the batch was closed: no send process is left
        waitFor(() -> new File(IMEnvBase.getEnv("TMP") + "/sendman").list().length == 0, 10000);
    }

    @Test
    public void blueLineForwardSendsInfoObject() throws Exception
    {
        study("B1", null);
        Helper.writeTextFile(DATA + "/dicom/B1/.info/SOI.1", "soi");
        done(task("FORWARD_OBJECT", "cases.BlueLineForward -s B1 -o SOI.1 -H peer3"));
        assertArrayEquals(new String[] {"SOI.1"}, received("peer3", "B1"));
        assertFalse(new File(DATA + "/dicom/B1/.info/SOI.1").exists());
    }

    @Test
    public void unknownDeviceAndMissingInput() throws Exception
    {
        study("U1", null, "a.dcm");
        // nodev has no Target row; the job still finishes, and its jobtracker record holds JTNS=1.
        String job = task("FORWARD_OBJECT", "cases.ObjectForward -s U1 -o a.dcm -H nodev");
        done(job);
        assertTrue(read(VAR + "/jobtracker/" + job + ".rec").contains("JTNS=1"));
        // Each bad call leaves one task on sub-job 0, in failed for ObjectForward, BlueLineForward
        // and CommitChild but in retry for CommitmentSender.
        job = task("FORWARD_OBJECT", "cases.ObjectForward -s U1 -o missing.dcm -H peer3");
        waitTasks(job, "FORWARD_OBJECT|failed|0");
        job = task("FORWARD_OBJECT", "cases.BlueLineForward -s U1 -H peer3");
        waitTasks(job, "FORWARD_OBJECT|failed|0");
        job = task("COMMIT_CHILD", "cases.CommitChild -s U1 -H peer3");
        waitTasks(job, "COMMIT_CHILD|failed|0");
        job = task("COMMITMENT_SENDER", "cases.CommitmentSender -s U1 -H peer3");
        waitTasks(job, "COMMITMENT_SENDER|retry|0");
        assertArrayEquals(new String[0], received("peer3", "U1"));
    }

    @Test
    public void objectForwardWaitsUntilDownMarkExpires() throws Throwable
    {
        study("D1", null, "a.dcm");
        // While this mark is fresh the forward to peer3 stays in retry and nothing arrives; moving
        // its modification time six minutes back lets the next run send the file and delete the
        // mark.
        File down = new File(VAR + "/peer3.down");
        Helper.writeTextFile(down.getPath(), "5");
        String job = task("FORWARD_OBJECT", "cases.ObjectForward -s D1 -o a.dcm -H peer3");
        waitTasks(job, "FORWARD_OBJECT|retry|0");
        assertArrayEquals(new String[0], received("peer3", "D1"));
        down.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
        ((TaskInfo) DaemonProcess.s_registry.lookup("EradTaskInfo")).schedule(job, null, null);
        // The job is scheduled again through the TaskInfo from the registry, so the retried task
        // runs now instead of waiting.
        done(job);
        assertArrayEquals(new String[] {"a.dcm"}, received("peer3", "D1"));
        assertFalse(down.exists());
    }

    @Test
    public void autoForwardArchivesAndForwards() throws Exception
    {
        // ForwardDevices names peer1, which receives the file, and nodev, which is not a Target
        // and leaves a fwdrules.nodev file instead.
        study("A1", "ForwardDevices=\"peer1 nodev\"\n", "a.dcm");
        // The "database" reference on the object file is set up in advance.
        ReferenceCounter.createReference("OBJECTFILE", "A1/a.dcm", "database");
        String job = task("AUTOFORWARD", "cases.DcAutoForward -s A1 -f a.dcm -H modality");
        done(job);
        // This server archives, so the study records local as its ArchiveDevice.
        assertTrue(read(DATA + "/A1/storestate.rec").contains("ArchiveDevice=\"local\""));
        assertArrayEquals(new String[] {"a.dcm"}, received("peer1", "A1"));
        assertTrue(new File(DATA + "/dicom/A1/.info/fwdrules.nodev").exists());
    }

    @Test
    public void autoForwardRetrievedWithoutHost() throws Exception
    {
        study("R1", "Retrieved=\"yes\"\n", "a.dcm");
        // The same retrieved study without -H is auto-forwarded once with Archive="yes" and once
        // with Archive="external"; only that each job finishes is checked.
        done(task("AUTOFORWARD", "cases.DcAutoForward -s R1 -f a.dcm"));
        Helper.writeTextFile(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive=\"external\"\n");
        done(task("AUTOFORWARD", "cases.DcAutoForward -s R1 -f a.dcm"));
        // The archive setting is put back for the tests that follow.
        Helper.writeTextFile(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive=\"yes\"\n");
    }

    @Test
    public void autoForwardCommitsToPeerOnceAttached() throws Throwable
    {
        // peer2 archives the study and sent the object; its commitment waits while peer2 is marked down
        study("A2", "ArchiveDevice=\"peer2\"\n", "a.dcm");
        // peer2 already holds the object, as the sender of it.
        new File(peer("peer2") + "/dicom/A2").mkdirs();
        Helper.writeTextFile(peer("peer2") + "/dicom/A2/a.dcm", "a.dcm");
        IMNetScript.detachPeer("peer2", 60);
        String job = task("AUTOFORWARD", "cases.DcAutoForward -s A2 -f a.dcm -H peer2");
        // The job waits as a CommitChild task in retry on sub-job 2_3_1 while peer2 is detached.
        waitTasks(job, "COMMIT_CHILD|retry|2_3_1");
        assertTrue(rows(job).get(0).contains("cases.CommitChild"));
        // attachPeer reports true, and the retry is then scheduled so the commitment can go
        // through.
        assertTrue(IMNetScript.attachPeer("peer2"));
        ((TaskInfo) DaemonProcess.s_registry.lookup("EradTaskInfo")).schedule(job, null, null);
        done(job);
    }
}
