// Stand-in for the PACS host's study tools of its web pages: orders, DICOM tags, forward rules, study rows and reindexing.
package mellevex.jsputil;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Forward rules: the file {@code <study dir>/.info/fwdrules.<device>} holds one rule a line, either {@code study}
 * (the whole study goes to the device) or a glob of the object file names that go.
 */
public class StudyToolbox
{
    /** how a reindexing registration task registers the object */
    public enum ReindexMode { OPT_DATABASE }

    /** @return whether the study is an order: its row in the study table has a status below 0 */
    public static boolean isOrder(String study)
    {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?"))
        {
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            return rs.next() && rs.getInt("MAINST") < 0;
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyToolbox.isOrder", Helper.throwable2String(e));
            return false;
        }
    }

    /** @return the value of the tag in the DICOM file, null where it has none or cannot be read */
    public static String getDICOMTag(String file, DicomTag tag)
    {
        try
        {
            return new DicomFile(file).getValue(tag);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Appends forward rules to a rules file (made with its folder where missing).
     *
     * @param rules the rules, null for the whole study
     */
    public static void addRulesToFile(String fileName, Collection<String> rules) throws IOException
    {
        Path file = Paths.get(fileName);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, rules == null ? List.of("study") : rules, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** @return the rules of a rules file (its non-blank lines) */
    public static Collection<String> readRulesFromFile(String fileName) throws IOException
    {
        List<String> rules = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8))
            if (!line.isBlank())
                rules.add(line.trim());
        return rules;
    }

    /**
     * Adds the object files of the study that match one of the rules.
     *
     * @param objects where the file names are added
     * @param studyDir the study's folder, null for its DICOM folder
     */
    public static void collectObjectsByRules(String study, Collection<String> rules, TreeSet<String> objects,
                                             String studyDir)
    {
        String dir = studyDir != null ? studyDir : RepositoryHandler.getLocation(Repository.DICOM, study);
        String[] files = dir == null ? null : Helper.getFileNamesNotDirectories(dir);
        if (files == null)
            return;
        for (String rule : rules)
            for (String file : files)
                if ("study".equals(rule) || FileSystems.getDefault().getPathMatcher("glob:" + rule).matches(Paths.get(file)))
                    objects.add(file);
    }

    /** @return PNAME and MODALITY of the study's row (empty where there is none) */
    public static Properties getStudyDataForLogs(String study)
    {
        Properties data = new Properties();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select PNAME, MODALITY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?"))
        {
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                for (String column : new String[] {"PNAME", "MODALITY"})
                    if (rs.getString(column) != null)
                        data.setProperty(column, rs.getString(column));
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyToolbox.getStudyDataForLogs", Helper.throwable2String(e));
        }
        return data;
    }

    /**
     * Puts an order into the 'deleted' state.
     *
     * @param user who deletes it
     * @return false where the study is no order that is not deleted yet
     */
    public static boolean deleteOrder(String study, String user) throws SQLException
    {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + IMEnvBase.getEnv("STUDYTBL") + " set "
                + IMEnvBase.getEnv("STUDYTBL") + "_D='yes' where STYIUID=? and MAINST<0 and "
                + IMEnvBase.getEnv("STUDYTBL") + "_D<>'yes'"))
        {
            ps.setString(1, study);
            boolean isDeleted = ps.executeUpdate() > 0;
            if (isDeleted)
                Helper.INFOLOG("Order " + study + " deleted by " + user);
            return isDeleted;
        }
    }

    /**
     * Queues the registration (cases.Dcreg) of an object of the study again.
     *
     * @param deltaType priority delta type of the task
     * @param mode OPT_DATABASE: reindex the tables from the object
     * @return whether the task was queued
     */
    public static boolean startStorescpRegTask(IMScriptContext context, String study, String file, String deltaType,
                                               ReindexMode mode)
    {
        String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".Dcreg -s \"" + study
                + "\" -f \"" + file + "\"" + (mode == ReindexMode.OPT_DATABASE ? " -r" : "");
        return context.createChildTask("STORESCP_REG", command, "class", deltaType);
    }
}
