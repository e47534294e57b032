package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Class to carry out the rmstudy script, which is needed for the rmstudy task to work properly.<br>
 * The script allows to delete a study from the worklist or from a user folder entirely, or to perform a
 * partial delete, thus not deleting reports.<br>
 * The Study Instance UID of the study has to be supplied.<br>
 * <br>
 * Syntax: rmstudy [options]<br>
 * <br>
 * Following commandline options are available:<br>
 * <pre>
 * -s &lt;study&gt;       Study Instance UID (mandatory)
 * -r               Keep study entry and report
 * -F &lt;folder&gt;      Folder to remove study from.
 * -u &lt;user&gt;        User for audit trail when deleting from a folder
 * -f               Perform the deletion, although opened by a worklist
 * </pre>
 */
public class RmStudy
    extends IMScript
{
    /**
     * Shared by every run of this class; built once at class load with the facility read from
     * LOG_FACILITY.
     */
    static Syslog genLogger = new Syslog("RemoveStudy", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    
    
    /**
     * @see mellevex.taskd.IMScript#parseArguments(String[], Properties)
     */
    protected boolean parseArguments(String[] oArgv, Properties oArgs)
    {
        // A null argument array counts as a parse failure, so the task is not run.
        if (null == oArgv)
            return false;

        boolean bReturn = true;
        try 
        {
            // f and r are flags; s, u and F each take a value, as marked by the colon after them.
            // Any other option letter fails the parse.
            GetOpt oGetOpt = new GetOpt( oArgv, "frs:u:F:");
            String szOption = null;
            while( null != (szOption = oGetOpt.getNextOption()))
            {
                if ("s".equals(szOption)) oArgs.setProperty("study", oGetOpt.getArgument());
                else if ("f".equals(szOption)) oArgs.setProperty("forced", "true");
                else if ("r".equals(szOption)) oArgs.setProperty("keepReports", "true");
                else if ("F".equals(szOption)) oArgs.setProperty("folder", oGetOpt.getArgument());
                else if ("u".equals(szOption)) oArgs.setProperty("user", oGetOpt.getArgument());
                else bReturn = false;
            }
            // GetOpt reports malformed input, such as an option missing its value, through
            // getError rather than by throwing.
            if( 0 != oGetOpt.getError()) bReturn = false;
        }
        catch( Throwable th)
        {
            bReturn = false;
        }
        return bReturn;
    }
    
    
    /**
     * @see mellevex.taskd.IMScript#runCommand(Properties, int, IMScriptContext)
     */
    protected int runCommand(Properties oArgs, int nRetryCnt, IMScriptContext oContext)
    {
        String study = oArgs.getProperty("study");
        String folder = oArgs.getProperty("folder");
        String user = oArgs.getProperty("user");
        boolean isForced = "true".equals(oArgs.getProperty("forced"));
        boolean keepReports = "true".equals(oArgs.getProperty("keepReports"));
        // Without -s there is nothing to delete, so -3 is returned before any removal is tried.
        if (study == null) 
        {
            genLogger.syslog(3, "Missing argument: Study Instance UID");
            return -3;
        }
        // An empty -F value is treated the same as no folder given.
        if ("".equals(folder)) folder = null;

        // With -r, the -F and -f options are ignored: the partial delete only gets study, user and
        // the rule list.
        if (keepReports)
        {
            // delete everything except the report
            Vector<String> rules = new Vector<String>();
            rules.add("!report");
            try
            {
                return (StudyRemover.partialDelete(null, oContext, study, user, rules)) ? 0 : 1;
            }
            catch (SQLException e)
            {
                Helper.ERRORLOG("RmStudy", "Exception when partial deleting "+study+": " + Helper.throwable2String(e));
            }
            catch (IMException e)
            {
                Helper.ERRORLOG("RmStudy", "Exception when partial deleting "+study+": " + Helper.throwable2String(e));
            }
            // Reached only after an SQL or IM exception; both are logged and mapped to 1.
            return 1;
        }
        else
        {
            // Full removal: 0 on success, 1 otherwise. A null folder means no folder was given.
            return (StudyRemover.removeStudy(null, oContext, study, folder, user,
                isForced)) ? 0 : 1;
        }
    }
    
    
    /**
     * @see mellevex.taskd.IMScript#getDisplayName(Properties)
     */
    protected String getDisplayName(Properties oArgs)
    {
        return "Removes study from worklist or folder";
    }
    
    protected String getProperty(String property, Properties args)
    {
        // Property "1PST" resolves to the study UID, or "Unknown study" when -s was absent. All
        // other properties go to the base class.
        if ("1PST".equals(property))
        {
            // 1st parameter = STYIUID
            return args.getProperty("study", "Unknown study");
        }
        
        return super.getProperty(property, args);
    }
    
    
    protected List<String> getResources(Properties oArgs)
    {
        ArrayList<String> arrReturn = new ArrayList<String> ();
        // System.DB is the only resource this task names.
        arrReturn.add("System.DB");
        return arrReturn;
    }
    
}
