/*
 * Reindexes stored objects whose FNAME starts with "SRt" in chunks, walking newest-first by
 * RCVDATETIME and then FNAME. Each run starts one StudyToolbox reindex task per row, then
 * schedules a child UpdateKeyImages task that receives the last row's FNAME and RCVDATETIME as -f
 * and -d. The child uses those values as a cursor, so the chain of tasks ends with the first run
 * whose query returns no rows.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.types.IMType;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UpdateKeyImages extends IMScript
{
    /**
     * Row limit per run; one run starts at most 1000 reindex tasks before handing the rest to a
     * child task.
     */
    static final int CHUNK = 1000;
    
    
    
    /**
     * @see mellevex.taskd.IMScript#parseArguments(String[], Properties)
     */
    protected boolean parseArguments(String[] oArgv, Properties oArgs) 
    {
        // file and date are used to submit a new version of the script on mass storage,
        // without losing the state of the previous ones.
        
        if (null == oArgv)
            return true;

        boolean bReturn = true;
        try 
        {
            GetOpt oGetOpt = new GetOpt( oArgv, "d:f:");
            String szOption = null;
            while( null != (szOption = oGetOpt.getNextOption()))
            {
                if      ("d".equals(szOption))     oArgs.setProperty("date", oGetOpt.getArgument());
                else if ("f".equals(szOption))     oArgs.setProperty("fname", oGetOpt.getArgument());
                else bReturn = false;
            }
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
    protected int runCommand(Properties arguments, int retryCount, IMScriptContext oContext) 
    {
        Syslog logger = new Syslog("UpdateKeyImages", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        
        String parRcvdate = arguments.getProperty("date");
        String parFname = arguments.getProperty("fname");
        // A run counts as initial only when both -d and -f are absent; child tasks always get both
        // options.
        boolean isInitial = (parRcvdate == null && parFname == null);
        
        
        logger.syslog(6, "BEGIN reindexing SRt objects "+isInitial+" / "+parRcvdate+" / "+parFname);
        
        // prepare statement
        
        StringBuilder query = new StringBuilder(512);
        query .append("select STYIUID, FNAME, RCVDATETIME from ").append(IMEnvBase.getEnv("OBJECTTBL"))
              .append(" natural left join ").append(IMEnvBase.getEnv("STUDYTBL"))
              .append(" where FNAME like 'SRt%'");
        
        // For additionally started tasks, we stop when we reach the table entry we started from.
        if (isInitial == false)
        {
            // A date with a dash is used as a quoted literal. A date without one is converted
            // through the "Dt" type and moved to the start of the next day, so "RCVDATETIME <"
            // covers the whole given day.
            String sqlDate = "'"+Helper.sqlEncode(parRcvdate)+"'";
            if (parRcvdate.indexOf("-") == -1) {
                // Type Dt
                sqlDate = "DATE(DATE_ADD('"+IMType.getTypeFor("Dt").convertSQL(parRcvdate)+"', INTERVAL 1 DAY))";
            }
            // This filter continues after the cursor in the same order as the sort below. If the
            // last row had time T and name SRt5, the next run takes rows before T, or rows at T
            // whose names sort before SRt5, so no row is handled twice.
            query .append(" AND (RCVDATETIME<").append(sqlDate)
                  .append(" OR (RCVDATETIME=").append(sqlDate)
                  .append(" AND FNAME<'").append(Helper.sqlEncode(parFname))
                  .append("'))");
        }
        query .append(" order by RCVDATETIME desc, FNAME desc limit ").append(CHUNK);
        logger.syslog(7, "Query: ["+query+"]");
        
        String lastFname = null;
        String lastRcvdate = null;
        // Any returned row sets this flag, but the cursor only moves on rows that have both a
        // study and a file name.
        boolean hasRows = false;
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query.toString()))
        {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                hasRows = true;
                String study = rs.getString("STYIUID");
                String fname = rs.getString("FNAME");
                if (study != null && fname != null)
                {
                    logger.syslog(6, "Reindexing "+study+"/"+fname);
                    StudyToolbox.startStorescpRegTask(oContext, study, fname,
                            "DELTA_STORESCP_REG_KEYIMAGES", StudyToolbox.ReindexMode.OPT_DATABASE);
                    lastFname = fname;
                    lastRcvdate = rs.getString("RCVDATETIME");
                }
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("UpdateKeyImages", Helper.throwable2String(e));
            return 1;
        }
        
        // Another chunk is scheduled whenever this run saw rows, so the chain only stops after a
        // query that returns no rows.
        if (hasRows)
        {
            logger.syslog(6, "Start task for next chunk ('"+lastRcvdate+"', '"+lastFname+"')");
            StringBuilder cmd = new StringBuilder(256);
            // The child command line quotes both cursor values, so runs of blanks in FNAME or in
            // the datetime text stay inside a single argument.
            cmd .append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")))
                .append(".UpdateKeyImages ")
                .append("-f \"").append(lastFname).append("\" -d \"").append(lastRcvdate).append("\"");
            oContext.createChildTask("UPDATE_KEY_IMAGES", cmd.toString(), "class");
        }
        else
        {
            logger.syslog(6, "END reindexing SRt objects");
        }
        // The run returns 0 even when more chunks remain, because the rest of the work is handed
        // to the child task.
        return 0;
    }
    
    
    /**
     * @see mellevex.taskd.IMScript#getDisplayName(Properties)
     */
    protected String getDisplayName(Properties arguments) 
    {
        return "Reindexes report files to fill the # Key Images field";
    }

    
    /**
     * @see mellevex.taskd.IMScript#getResources(Properties)
     */
    protected List<String> getResources(Properties args) 
    {
        // The run queries the database directly, so "System.DB" is its only declared resource.
        ArrayList<String> resources = new ArrayList<String> ();
        resources.add("System.DB");
        return resources;
    }

}
