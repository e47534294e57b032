// Stand-in for the PACS host's DICOM registration: enters received objects into the study and object tables.
package mellevex.dicom;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.RegistrationNotificationHandler;
import mellevex.types.IMType;
import mellevex.util.BenchTimer;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Registers the object files of a study folder ({@code Repository.DICOM}): a row per object in $OBJECTTBL, the study
 * row in $STUDYTBL (its header from the object with the lowest SOP Instance UID), the study's storestate.rec, the
 * references (STUDYDB/study "database", OBJECTFILE/study/file "database", STUDYDIR/study "file" per object) and a
 * {@link RegistrationNotificationHandler} notice per new object.
 */
public class RegisterDicomFile
{
    /** Logger of the registration tasks */
    public static Syslog m_genLogger = new Syslog("dcreg", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    private final BenchTimer m_bt;
    private final IMScriptContext m_context;
    private final String m_study;
    private final String[] m_files;
    private final String m_hostId;
    private final String m_user;
    private final boolean m_reindex;
    private final boolean m_fromObsolete;
    private final List<PreparedStatement> m_statements = new ArrayList<PreparedStatement>();
    private String m_studyDate;

    /**
     * Registration of one object.
     *
     * @param context      the task's context
     * @param study        Study Instance UID (the study folder)
     * @param file         the object file in the study folder
     * @param hostId       the device it came from, or null
     * @param user         the user, or null
     * @param reindex      whether to take the study data from this object again
     * @param fromObsolete whether the object may go into an obsoleted study
     */
    public RegisterDicomFile(IMScriptContext context, String study, String file, String hostId, String user,
                             boolean reindex, boolean fromObsolete)
    {
        this(null, context, study, new String[] {file}, hostId, user, reindex, fromObsolete);
    }

    /**
     * Registration of several objects of one study.
     *
     * @param bt the task's timer (a mark per object), or null
     * @see #RegisterDicomFile(IMScriptContext, String, String, String, String, boolean, boolean)
     */
    public RegisterDicomFile(BenchTimer bt, IMScriptContext context, String study, String[] files, String hostId,
                             String user, boolean reindex, boolean fromObsolete)
    {
        m_bt = bt;
        m_context = context;
        m_study = study;
        m_files = files;
        m_hostId = hostId;
        m_user = user;
        m_reindex = reindex;
        m_fromObsolete = fromObsolete;
    }

    /**
     * @param date a DICOM date (or date/time) that replaces the objects' study date, or null
     */
    public void setStudyDateFromDICOMString(String date)
    {
        m_studyDate = date;
    }

    /**
     * @return 0
     * @throws RegisterException with exit code -1 (bad object) or 1 (database error)
     */
    public int registerDicomFile() throws RegisterException
    {
        return batchRegisterDicomFiles();
    }

    /**
     * Registers every object of this registration, then (for new objects) queues the study's synchronization.
     *
     * @return 0
     * @throws RegisterException with exit code -1 (bad object, no study folder) or 1 (database error)
     */
    public int batchRegisterDicomFiles() throws RegisterException
    {
        if (!m_fromObsolete && ObsolescenceInfo.isStudyObsolete(m_study)) {
            m_genLogger.syslog(4, "Study " + m_study + " is obsolete; not registering " + String.join(";", m_files));
            return 0;
        }
        String dir = RepositoryHandler.getLocation(Repository.DICOM, m_study);
        if (dir == null)
            throw new RegisterException("No study folder for " + m_study, -1, false);
        try {
            Connection db = IMEnv.getDB();
            boolean anyNew = false;
            for (int i = 0; i < m_files.length; i++) {
                if (m_bt != null)
                    m_bt.benchTime(i + 1);
                anyNew |= register(db, dir, m_files[i]);
            }
            if (anyNew && m_context != null)
                StudySynchronizer.startTask(m_context, m_study, false);
        } catch (SQLException e) {
            throw new RegisterException("Database error registering " + m_study + ": " + e.getMessage(), 1, false);
        } catch (IMException e) {
            throw new RegisterException("storestate.rec of " + m_study + ": " + e.getMessage(), 1, false);
        }
        return 0;
    }

    /** Closes the statements of this registration. */
    public void cleanup()
    {
        for (PreparedStatement ps : m_statements) {
            try {
                ps.close();
            } catch (SQLException e) {
                // closed anyway
            }
        }
        m_statements.clear();
    }

    /** Registers one object file; answers whether it is new to the object table. */
    private boolean register(Connection db, String dir, String file) throws SQLException, IMException, RegisterException
    {
        DicomFile df;
        try {
            df = new DicomFile(dir + "/" + file);
        } catch (IOException e) {
            m_genLogger.syslog(3, "Cannot read " + m_study + "/" + file + ": " + e.getMessage());
            throw new RegisterException("Cannot read " + m_study + "/" + file, -1, true);
        }
        String sop = df.getValueForDbName("SOPIUID");
        String series = df.getValueForDbName("SERIUID");
        if (sop == null)
            throw new RegisterException(m_study + "/" + file + " has no SOP Instance UID", -1, false);
        if (!m_study.equals(df.getValueForDbName("STYIUID")))
            m_genLogger.syslog(4, m_study + "/" + file + " holds study " + df.getValueForDbName("STYIUID"));

        String objectTable = IMEnvBase.getEnv("OBJECTTBL"), studyTable = IMEnvBase.getEnv("STUDYTBL");
        boolean isNew = !query(db, "select FNAME from " + objectTable + " where STYIUID=? and FNAME=?", m_study, file).next();
        execute(db, isNew ? "insert into " + objectTable + " (SERIUID, SOPIUID, STYIUID, FNAME) values (?,?,?,?)"
                          : "update " + objectTable + " set SERIUID=?, SOPIUID=? where STYIUID=? and FNAME=?",
                series, sop, m_study, file);

        ResultSet rs = query(db, "select MINSOPIUID from " + studyTable + " where STYIUID=?", m_study);
        boolean isNewStudy = !rs.next();
        String minSop = isNewStudy ? "" : rs.getString("MINSOPIUID");
        StoreState storestate = new StoreState(m_study);
        if (isNewStudy) {
            execute(db, "insert into " + studyTable + " (STYIUID, RCVDATETIME) values (?,?)", m_study,
                    new Timestamp(System.currentTimeMillis()).toString());
            createStoreState(storestate);
            ReferenceCounter.createReference("STUDYDB", m_study, "database");
        }
        storestate.load();
        if (isNewStudy || m_reindex || minSop == null || minSop.isEmpty() || sop.compareTo(minSop) < 0) {
            String set = createStudyUpdateFromDicom(df, storestate, sop);
            if (m_studyDate != null)
                set += ",THEDATETIME='" + Helper.sqlEncode(IMType.getTypeFor("Dt").convertSQL(m_studyDate)) + "'";
            execute(db, "update " + studyTable + " set " + set.substring(1) + " where STYIUID=?", m_study);
        }
        if (isNew) {
            ReferenceCounter.createReference("OBJECTFILE", m_study + "/" + file, "database");
            ReferenceCounter.addReference("STUDYDIR", m_study, "file");
            RegistrationNotificationHandler.getInstance().notifyNewObject(m_study, series, file);
        }
        m_genLogger.syslog(6, "Registered " + m_study + "/" + file + (isNew ? "" : " again") + " from " + m_hostId
                              + " [user: " + m_user + "]");
        return isNew;
    }

    /** Writes the storestate.rec of a new study: its source, and its owner (the sending neighbour, else this device). */
    private void createStoreState(StoreState storestate) throws IMException
    {
        storestate.setMode(1);
        if (storestate.load())
            return;
        DotcomDevice self = null;
        try {
            self = DotcomConfig.selfDevice();
        } catch (IMException e) {
            // no dotcom tree: this device owns its studies
        }
        boolean fromNeighbour = self != null && m_hostId != null && (self.isChild(m_hostId) || self.isParent(m_hostId));
        Vector<String> options = new Vector<String>();
        options.add("--set"); options.add("ProcessMode"); options.add("Database");
        options.add("--set"); options.add("StudyOwner"); options.add(fromNeighbour ? "no" : "yes");
        if (fromNeighbour || self != null) {
            options.add("--set"); options.add("OwnerDevice"); options.add(fromNeighbour ? m_hostId : self.getId());
        }
        if (m_hostId != null) {
            options.add("--set"); options.add("SourceDevice"); options.add(m_hostId);
        }
        storestate.modify(options);
    }

    private ResultSet query(Connection db, String sql, String... params) throws SQLException
    {
        return prepare(db, sql, params).executeQuery();
    }

    private void execute(Connection db, String sql, String... params) throws SQLException
    {
        prepare(db, sql, params).executeUpdate();
    }

    private PreparedStatement prepare(Connection db, String sql, String... params) throws SQLException
    {
        PreparedStatement ps = db.prepareStatement(sql);
        m_statements.add(ps);
        for (int i = 0; i < params.length; i++)
            ps.setString(i + 1, params[i]);
        return ps;
    }

    /**
     * @param study      Study Instance UID
     * @param includePbR whether PbR objects ({@code PbR.*}) count
     * @return the lowest SOP Instance UID of the study's objects in $OBJECTTBL, "" where there are none
     * @throws SQLException on a database error
     */
    public static String calcMinSOPIUIDfromObjectDB(String study, boolean includePbR) throws SQLException
    {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select min(SOPIUID) from "
                + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?" + (includePbR ? "" : " and FNAME not like 'PbR.%'"))) {
            ps.setString(1, study);
            try (ResultSet rs = ps.executeQuery()) {
                String min = rs.next() ? rs.getString(1) : null;
                return min == null ? "" : min;
            }
        }
    }

    /**
     * @param df         an object of the study
     * @param storestate the study's record (not needed for the columns set here)
     * @param minSOPIUID the lowest SOP Instance UID of the study
     * @return the study columns from the object, as {@code ,COLUMN='value'...} for an SQL update
     */
    public static String createStudyUpdateFromDicom(DicomFile df, StoreState storestate, String minSOPIUID)
    {
        StringBuilder set = new StringBuilder();
        for (String column : new String[] {"PNAME", "PID", "ACCNO", "MODALITY", "THEDATETIME"}) {
            String value = df.getValueForDbName(column);
            if ("THEDATETIME".equals(column))
                value = IMType.getTypeFor("Dt").convertSQL(value);
            if (value != null)
                set.append(',').append(column).append("='").append(Helper.sqlEncode(value)).append('\'');
        }
        return set.append(",MINSOPIUID='").append(Helper.sqlEncode(minSOPIUID)).append('\'').toString();
    }

    /**
     * @param fileName an object file of the study
     * @param study    Study Instance UID
     * @return the object read from the study folder
     * @throws RegisterException (exit code -1) where it cannot be read
     */
    public static DicomFile readDicomFile(String fileName, String study) throws RegisterException
    {
        String path = RepositoryHandler.getLocation(Repository.DICOM, study) + "/" + fileName;
        try {
            return new DicomFile(path);
        } catch (IOException e) {
            throw new RegisterException("Cannot read " + path + ": " + e.getMessage(), -1, false);
        }
    }

    /**
     * Drops the $OBJECTTBL rows of the study whose files are gone from the study folder.
     *
     * @param study Study Instance UID
     * @return false on a database error
     */
    public static boolean updateStudyOnObjectTable(String study)
    {
        String dir = RepositoryHandler.getLocation(Repository.DICOM, study);
        String table = IMEnvBase.getEnv("OBJECTTBL");
        try (PreparedStatement select = IMEnv.getDB().prepareStatement("select FNAME from " + table + " where STYIUID=?");
             PreparedStatement delete = IMEnv.getDB().prepareStatement("delete from " + table + " where STYIUID=? and FNAME=?")) {
            select.setString(1, study);
            delete.setString(1, study);
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    String file = rs.getString("FNAME");
                    if (dir == null || !new File(dir, file).exists()) {
                        delete.setString(2, file);
                        delete.executeUpdate();
                    }
                }
            }
            return true;
        } catch (SQLException e) {
            m_genLogger.syslog(3, "Updating object table of " + study + ": " + Helper.throwable2String(e));
            return false;
        }
    }

    /**
     * Queues the registration of an object (a cases.Dcreg task, or cases.DcregImages for {@code batch}); the task
     * holds the reference OBJECTFILE/study/file "dcreg" that its cleanup releases.
     *
     * @param context       the task's context (the new task is its child unless newJob)
     * @param study         Study Instance UID
     * @param file          the object file (for DcregImages: files separated by ';')
     * @param user          the user, or null
     * @param reindex       whether to take the study data from this object again
     * @param hostId        the device it came from, or null
     * @param batch         whether to queue DcregImages instead of Dcreg
     * @param fromObsolete  whether the object may go into an obsoleted study
     * @param priorityDelta the priority delta type, or null
     * @param newJob        whether the task starts a job of its own
     * @param studyDate     a DICOM study date that replaces the object's, or null
     * @return whether the task was queued
     */
    public static boolean startDcreg(IMScriptContext context, String study, String file, String user, boolean reindex,
                                     String hostId, boolean batch, boolean fromObsolete, String priorityDelta,
                                     boolean newJob, String studyDate)
    {
        StringBuilder cmd = new StringBuilder(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")));
        cmd.append(batch ? ".DcregImages" : ".Dcreg").append(" -s \"").append(study).append("\" -f \"").append(file).append('"');
        if (hostId != null)
            cmd.append(" -H \"").append(hostId).append('"');
        if (user != null)
            cmd.append(" -u \"").append(user).append('"');
        if (studyDate != null)
            cmd.append(" -D \"").append(studyDate).append('"');
        if (reindex)
            cmd.append(" -r");
        if (fromObsolete)
            cmd.append(" -o");
        for (String f : file.split(";"))
            ReferenceCounter.addReference("OBJECTFILE", study + "/" + f, "dcreg");
        IMScriptContext ctx = newJob || context == null
                ? new IMScriptContext(new IMScriptContext.JobInfo(user, "Registers DICOM objects")) : context;
        return ctx.createChildTask(batch ? "DCREGIMGS" : "DCREG", cmd.toString(), "class", priorityDelta);
    }

    /**
     * Queues the registration of an object.
     *
     * @see #startDcreg(IMScriptContext, String, String, String, boolean, String, boolean, boolean, String, boolean, String)
     */
    public static boolean startDcreg(IMScriptContext context, String study, String file, String user, boolean reindex,
                                     String hostId, boolean batch, String priorityDelta)
    {
        return startDcreg(context, study, file, user, reindex, hostId, batch, false, priorityDelta, false, null);
    }
}
