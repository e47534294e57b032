// Stand-in for the PACS host's study remover: removes, obsoletes and invalidates studies on their rows and folders.
package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.http.rmi.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Removes studies and objects by releasing the references registration set (STUDYDB "database", OBJECTFILE
 * "database"); the release tasks then delete rows, files and folders. Obsolescence is marked in the study's
 * storestate.rec ({@code Obsolete}, {@code InvalidatedBefore}; see {@code ObsolescenceInfo}). The work is local: the
 * dotcom neighbours are not told.
 */
public class StudyRemover
{
    static Syslog m_logger = new Syslog("StudyRemover", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Removes a study: marks its row deleted and releases its database entry.
     *
     * @param ctx     the remote caller, null for a local call
     * @param context the task's context
     * @param study   Study Instance UID
     * @param folder  the folder to remove the study from (nothing happens where it is not in that folder), or null
     * @param user    the user, for the log
     * @param forced  whether to remove it while it is open ({@code $LOCK_VAR/r_<study>})
     * @return false where it is open, or on an error
     */
    public static boolean removeStudy(RMISubstitute.RMIContext ctx, IMScriptContext context, String study,
                                      String folder, String user, boolean forced)
    {
        try {
            if (!inFolder(study, folder))
                return true;
            if (!forced && new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + study).exists()) {
                m_logger.syslog(4, "Study " + study + " is open; not removed");
                return false;
            }
            update("update " + IMEnvBase.getEnv("STUDYTBL") + " set Dcstudy_D='yes' where STYIUID=?", study);
        } catch (SQLException e) {
            m_logger.syslog(3, "Removing " + study + ": " + e.getMessage());
            return false;
        }
        m_logger.syslog(6, "Removing study " + study + " [user: " + user + "]");
        return ReferenceCounter.removeReference("STUDYDB", study, "database");
    }

    /**
     * Removes the objects of a study that the rules select, and its reports unless the rules hold {@code !report}.
     *
     * @param ctx     the remote caller, null for a local call
     * @param context the task's context
     * @param study   Study Instance UID
     * @param user    the user, for the log
     * @param rules   file name patterns (see {@link StudyForwarder#forwardStudy})
     * @return whether every object was released
     * @throws SQLException on a database error
     * @throws IMException where the study is not registered
     */
    public static boolean partialDelete(RMISubstitute.RMIContext ctx, IMScriptContext context, String study, String user,
                                        Vector<String> rules) throws SQLException, IMException
    {
        List<String> files = new ArrayList<String>();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
            ps.setString(1, study);
            if (!ps.executeQuery().next())
                throw new IMException("Study " + study + " is not registered");
        }
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?")) {
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                if (StudyForwarder.matches(rs.getString("FNAME"), rules))
                    files.add(rs.getString("FNAME"));
        }
        if (!rules.contains("!report"))
            update("delete from " + IMEnvBase.getEnv("REPORTTBL") + " where SRCSTUDY=?", study);
        return releaseObjects(study, files, user);
    }

    /**
     * Nukes a study: marks it obsolete (so nothing forwards it any more) and removes it, open or not.
     *
     * @param ctx         the remote caller, null for a local call
     * @param context     the task's context
     * @param study       Study Instance UID
     * @param exceptHost  the device that asked for it, or null
     * @param user        the user, for the log
     * @param isCompleted whether the nuke is complete on the other devices (for the log)
     * @return whether it was marked and removed
     */
    public static boolean nukeStudy(RMISubstitute.RMIContext ctx, IMScriptContext context, String study,
                                    String exceptHost, String user, boolean isCompleted)
    {
        m_logger.syslog(6, "Nuking " + study + " [from: " + exceptHost + ", completed elsewhere: " + isCompleted + "]");
        return mark(study, "Obsolete", "yes") && removeStudy(ctx, context, study, null, user, true);
    }

    /**
     * Marks a study obsolete.
     *
     * @return whether it was marked
     */
    public static boolean obsoleteStudy(RMISubstitute.RMIContext ctx, IMScriptContext context, String study,
                                        String exceptHost, String user)
    {
        m_logger.syslog(6, "Obsoleting " + study + " [from: " + exceptHost + ", user: " + user + "]");
        return mark(study, "Obsolete", "yes");
    }

    /**
     * Invalidates the objects of a study created before a time.
     *
     * @param timestamp the time, {@code YYYYMMDDHHMMSS}
     * @return whether it was marked
     */
    public static boolean invalidate(RMISubstitute.RMIContext ctx, IMScriptContext context, String study,
                                     String timestamp, String exceptHost, String user)
    {
        m_logger.syslog(6, "Invalidating " + study + " before " + timestamp + " [from: " + exceptHost + ", user: " + user + "]");
        return mark(study, "InvalidatedBefore", timestamp);
    }

    /**
     * Removes objects of a study.
     *
     * @param folder the folder to remove them from (nothing happens where the study is not in it), or null
     * @param files  the object files
     * @return whether every object was released
     */
    public static boolean removeFiles(RMISubstitute.RMIContext ctx, IMScriptContext context, String study, String folder,
                                      String user, Vector<String> files)
    {
        try {
            return !inFolder(study, folder) || releaseObjects(study, files, user);
        } catch (SQLException e) {
            m_logger.syslog(3, "Removing objects of " + study + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the reports of a study.
     *
     * @param ctx    the caller (its session user is logged where no user is given)
     * @param study  Study Instance UID
     * @param reason why
     * @param user   the user, or null
     * @return true
     * @throws SQLException on a database error
     */
    public static boolean rmiDeleteReports(RMISubstitute.RMIContext ctx, String study, String reason, String user)
        throws SQLException
    {
        int rows = update("delete from " + IMEnvBase.getEnv("REPORTTBL") + " where SRCSTUDY=?", study);
        String who = user != null ? user : ctx != null && ctx.getSession() != null ? ctx.getSession().m_user : "unknown";
        m_logger.syslog(6, "Deleted " + rows + " report(s) of " + study + " [user: " + who + ", reason: " + reason + "]");
        return true;
    }

    /** Deletes the object rows and releases the objects' "database" references. */
    private static boolean releaseObjects(String study, List<String> files, String user) throws SQLException
    {
        boolean ok = true;
        for (String file : files) {
            update("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and FNAME=?", study, file);
            ok &= ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "database");
            m_logger.syslog(6, "Removing " + study + "/" + file + " [user: " + user + "]");
        }
        return ok;
    }

    /** @return whether folder is null or the study's row is in that folder */
    private static boolean inFolder(String study, String folder) throws SQLException
    {
        if (folder == null)
            return true;
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select FOLDER from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=? and FOLDER=?")) {
            ps.setString(1, study);
            ps.setString(2, folder);
            return ps.executeQuery().next();
        }
    }

    /** Sets an attribute in the study's storestate.rec. */
    private static boolean mark(String study, String name, String value)
    {
        StoreState storestate = new StoreState(study);
        storestate.setMode(1);
        Vector<String> options = new Vector<String>();
        options.add("--set");
        options.add(name);
        options.add(value);
        try {
            storestate.modify(options);
            return true;
        } catch (IMException e) {
            m_logger.syslog(3, "Marking " + study + " " + name + ": " + e.getMessage());
            return false;
        }
    }

    private static int update(String sql, String... params) throws SQLException
    {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setString(i + 1, params[i]);
            return ps.executeUpdate();
        }
    }
}
