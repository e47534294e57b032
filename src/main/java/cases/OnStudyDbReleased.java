/*
 * Handles the release of a study's database entry. For every file name the object table lists
 * under the study, it removes the "database" reference from that file's OBJECTFILE counter.
 * Options fill "event", "type", "study" and "check_existence". runCommand validates them, cancels
 * if the study's counter has been re-referenced, and then runs the query.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OnStudyDbReleased extends IMScript
{
	static Syslog genLogger = new Syslog("onstudydbreleased", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	protected boolean parseArguments(String[] argv, Properties prpArgs)
    {
        if (argv == null) return false;
        boolean bReturn = true;
        try
        {
            // -e, -t and -i take an argument, while -x is a bare flag stored as "true".
            GetOpt go = new GetOpt(argv, "e:t:i:x");
            String opt = null;

            while( null != (opt = go.getNextOption()))
            {
                if("e".equals(opt)) prpArgs.setProperty("event", go.getArgument());
                else if("t".equals(opt)) prpArgs.setProperty("type", go.getArgument());
                else if("i".equals(opt)) prpArgs.setProperty("study", go.getArgument());
                else if("x".equals(opt)) prpArgs.setProperty("check_existence", "true");
                else if(0 != go.getError()) bReturn = false;
            }
        }
        catch(Throwable th)
        {
            bReturn = false;
        }
        return bReturn;
    }
	
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context)
	{
		int returnCode = 0;
	
		String event = prpArgs.getProperty("event");
		String type = prpArgs.getProperty("type");
		String study = prpArgs.getProperty("study");
		boolean checkExistence = "true".equals(prpArgs.getProperty("check_existence"));
		
		// Missing values are checked first so the log shows all three together. A wrong type or
		// event then fails separately, and every one of these cases returns -3.
		if(event == null || type == null || study == null) {
			genLogger.syslog(3, "Missing arguments: [" + event + "/" + type + "/" + study + "]");
			return -3;
		} else if(!"STUDYDB".equals(type)) {
			genLogger.syslog(3, "Invalid argument: [" + type + "]");
			return -3;
		} else if(!"RELEASED".equals(event)) {
			genLogger.syslog(3, "Invalid argument: [" + event + "]");
			return -3;
		}

		if(checkExistence) {
			ReferenceCounter rc = new ReferenceCounter(type, study);
			// A loaded counter with at least one referrer means the entry is in use again.
			// Returning 0 ends the task without releasing anything.
			if(rc.load() && rc.referrers().hasMoreElements()) {// someone created a reference meanwhile
				genLogger.syslog(6, "Reference counter late-release canceled: " + type + "/" + study + " has been re-created");
				return 0;
			} else {
				genLogger.syslog(6, "Reference counter late-release: " + type + "/" + study);
			}
		}
		
		// The table name comes from the OBJECTTBL environment setting, and the study UID is bound
		// as a parameter.
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select FNAME from "
		    			+ IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?")) {
		    ps.setString(1, study);
		    ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				// The counter key has the form "<study>/<FNAME>", the same form
				// OnObjectFileReleased splits at its slash. The result of removeReference is not
				// checked, so the loop continues over every row.
				ReferenceCounter.removeReference("OBJECTFILE", study + "/" + rs.getString("FNAME"), "database");
			}
			rs.close();
		} catch(Throwable th) {
			genLogger.syslog(3, "Exception: " + Helper.throwable2String(th));
			returnCode = 1;
		}
		
		return returnCode;
	}

	protected String getDisplayName(Properties mapArgs)
	{
		return "Releases Study Database entry";
	}
	
	protected String getProperty(String name, Properties args)
	{
		if("1PST".equals( name)) {
			return args.getProperty("study", "Unknown study");
		}

		return super.getProperty(name, args);
	}
		
	protected List<String> getResources(Properties args)
	{
		ArrayList<String> resources = new ArrayList<String>();
		
		// Only the database resource is claimed.
		resources.add("System.DB");
		
		return resources;
	}
}
