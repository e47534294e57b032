/*
 * Marks one study obsolete, or invalidates it against a timestamp, by parsing command-line options
 * into a Properties map and passing them to StudyRemover. parseArguments fills the "study",
 * "exceptHost", "user" and "timestamp" keys. runCommand reads those keys back and turns the
 * remover's boolean result into 0 or 1. The remaining overrides build log text, alert messages and
 * display values from the same map.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Syslog;

import java.util.Properties;

public class ObsoleteStudy extends IMScript
{
	/**
	 * One logger is shared by every instance, and its facility comes from the LOG_FACILITY
	 * environment setting.
	 */
	static Syslog genLogger = new Syslog("ObsoleteStudy", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	// ---------------- methods ----------------------
	protected boolean parseArguments(String[] argv, Properties prpArgs)
    {
        if (argv == null) return false;
        boolean bReturn = true;
        try
        {
            // Each option letter followed by a colon takes an argument, and any letter not matched
            // below makes parsing fail.
            GetOpt go = new GetOpt(argv, "H:s:u:t:");
            String opt = null;

            while( null != (opt = go.getNextOption()))
            {
                if("s".equals(opt)) prpArgs.setProperty("study", go.getArgument());
                else if("H".equals(opt)) prpArgs.setProperty("exceptHost", go.getArgument());
                else if("u".equals(opt)) prpArgs.setProperty("user", go.getArgument());
                else if("t".equals(opt)) prpArgs.setProperty("timestamp", go.getArgument());
                else bReturn = false;
            }

            // bReturn could be true if an argument was just expected but none found
            if(0 != go.getError()) bReturn = false;
        }
        catch(Throwable th)
        {
            bReturn = false;
        }
        return bReturn;
    }
	
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context)
	{
		String study = prpArgs.getProperty("study");
		String exceptHost = prpArgs.getProperty("exceptHost");
		String user = prpArgs.getProperty("user");
		String timestamp = prpArgs.getProperty("timestamp");
		
		// Only the study is required; exceptHost, user and timestamp may stay null and are passed
		// through unchanged.
		if (study == null) {
			genLogger.syslog(3, "Missing argument: Study Instance UID");
			return -3;
		}
		
		// A timestamp selects invalidate over obsoleteStudy: "-s X -t T" invalidates, while "-s X"
		// alone obsoletes.
		if(timestamp != null)
			return (StudyRemover.invalidate(null, context, study, timestamp, exceptHost, user) ? 0 : 1);			
		else
			return (StudyRemover.obsoleteStudy(null, context, study, exceptHost, user) ? 0 : 1);
	}

 	protected String toPrintString(Properties args) 
	{
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		String receivedFrom = args.getProperty("exceptHost", "");
		// The suffix is added only when -H was given a non-empty host.
		if(!"".equals(receivedFrom))
			receivedFrom = " [Setting study obsolete request received from: " + receivedFrom + "]";
		
		return "Setting study " + study + " obsolete" + receivedFrom;
	}

	protected DrWatson getWatsonMessage(Properties args, int nTry, int returnValue)
	{
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		
		String id = "obs." + study;
		String message= "Setting study " + study + " obsolete";
		
		// Only -1 produces the final failure alert, so the -3 from a missing study produces none.
		// A positive result alerts on every tenth try: nTry 10 gives id "obs.<study>.10", while
		// nTry 11 gives null.
		if(returnValue == -1)
			return new DrWatson(id + ".failed", 1, 0, "FAILED: " + message);
		else if(returnValue > 0 && nTry % 10 == 0)
			return new DrWatson(id + "." + nTry, 1, 0, "ERROR: " + message + " [Retry #" + nTry + "]");

		return null;
	}
	
	protected String getDisplayName(Properties mapArgs)
	{
		return "Sets study obsolete in the entire hierarchy";
	}
	
	protected String getProperty(String name, Properties mapArgs)
	{
		if("1PST".equals( name)) {
			return mapArgs.getProperty("study", "Unknown study");
		}

		return super.getProperty(name, mapArgs);
	}
}
