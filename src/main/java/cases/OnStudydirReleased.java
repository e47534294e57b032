/*
 * Handles the release of a whole study directory. After validating the options and optionally
 * cancelling when the STUDYDIR counter has new referrers, runCommand queues a child task that
 * removes the reference on the next host toward the study top. It then deletes the study's DICOM,
 * cache and processed repository resources, its data directory and its lock file, followed by its
 * rows in the study, object and report tables. For non-order studies under a parent-database-only
 * configuration it also starts study synchronization. IMException and SQLException become return
 * code 1, and other exceptions are not caught here.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OnStudydirReleased  extends IMScript 
{
	static Syslog genLogger= 
        new Syslog("OnStudydirReleased", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	// ---------------- methods ----------------------
	protected boolean parseArguments(String[] argv, Properties prpArgs)
    {
        if (argv == null) return false;
        boolean bReturn = true;
        try
        {
            // -t, -e and -i take an argument, while -x is a bare flag stored as "true".
            GetOpt go = new GetOpt(argv, "t:e:i:x");
            String opt = null;

            while( null != (opt = go.getNextOption()))
            {
                if("t".equals(opt)) prpArgs.setProperty("type", go.getArgument());
                else if("e".equals(opt)) prpArgs.setProperty("event", go.getArgument());
                else if("i".equals(opt)) prpArgs.setProperty("id", go.getArgument());
                else if("x".equals(opt)) prpArgs.setProperty("check_existence", "true");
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
		String type = prpArgs.getProperty("type");
		String event = prpArgs.getProperty("event");
		String study = prpArgs.getProperty("id");
		boolean checkExistence = "true".equals(prpArgs.getProperty("check_existence"));
		
		// Type STUDYDIR, event RELEASED and an id are all required; otherwise the task returns -3,
		// which getWatsonMessage does not turn into an alert.
		if(!"STUDYDIR".equals(type) || !"RELEASED".equals(event) || study == null) {
			genLogger.syslog(3, "Invalid argument: Type: " + type + "; Event: " + event + "; Study: " + study);
			return -3;
		}

		if(checkExistence) {
			ReferenceCounter rc = new ReferenceCounter(type, study);
			// A counter that loads with a referrer means the directory was referenced again. The
			// task returns 0 and leaves everything in place.
			if(rc.load() && rc.referrers().hasMoreElements()) {// someone created a reference meanwhile
				genLogger.syslog(6, "Reference counter late-release canceled: " + type + "/" + study + " has been re-created");
				return 0;
			} else {
				genLogger.syslog(6, "Reference counter late-release: " + type + "/" + study);
			}
		}

		try
		{
			// Find the next host toward the study top and queue a reference removal there.
			StoreState storestate = new StoreState(study);			
			DotcomDevice selfDevice = DotcomConfig.selfDevice();
			// Without this host's device entry the parent lookup cannot run, so the release aborts
			// with 1 before anything is deleted.
			if (selfDevice == null)
				throw new IMException("Error getting device configuration from dotcom configuration");
			
			storestate.load();
			// A null parent means no next host was found, so no removal is queued and the local
			// cleanup still runs.
			String parent = storestate.getNextToStudyTop(selfDevice);
			if (parent != null)
			{
				// The command is the converted CASES_HOME value followed by ".SetStudyPrp -s
				// \"<study>\" -o removereference -H <parent>", with the study in quotes. It runs
				// as a child task of type SET_STUDY_PROPERTY.
				String opTask =
					Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + 
					".SetStudyPrp -s \"" + study + "\" -o removereference -H " + parent;
				
				context.createChildTask("SET_STUDY_PROPERTY", opTask, "class");
			}
			 
			// This is taken before the cleanup and is used only for the synchronization decision
			// at the end.
			boolean isOrder = StudyToolbox.isOrder(study);
			genLogger.syslog(7, "isOrder(" + study  + "): " + isOrder);
			
			// The cache repository is cleared under both the plain study UID and "<study>.ima".
			RepositoryHandler.removeResource(Repository.DICOM, study);
			RepositoryHandler.removeResource(Repository.CACHE, study);
			RepositoryHandler.removeResource(Repository.CACHE, study + ".ima");
			RepositoryHandler.removeResource(Repository.PROCESSED, study);
			// The lock file "r_<study>" under LOCK_VAR is removed as well, and a failed delete is
			// ignored.
			Helper.removeDirectoryRecursively(IMEnvBase.getEnv("STUDY_DATA") + "/" + study);
			(new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + study)).delete();
			
			// Each delete uses its own statement, closed by try-with-resources. Report rows match
			// on SRCSTUDY rather than STYIUID. If a statement fails, the task returns 1 with the
			// files and any earlier rows already gone.
			try (PreparedStatement ps = IMEnv.getDB()
				.prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
				ps.setString(1, study);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = IMEnv.getDB()
				.prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?")) {
				ps.setString(1, study);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = IMEnv.getDB()
				.prepareStatement("delete from " + IMEnvBase.getEnv("REPORTTBL") + " where SRCSTUDY=?")) {
				ps.setString(1, study);
				ps.executeUpdate();
			}
			
			// Synchronization starts only for a study that is not an order, and only when
			// DotcomConfig.isParentDbOnly() is true.
			if (!isOrder)
			{
				if (DotcomConfig.isParentDbOnly())
				{
					genLogger.syslog(7, "Start syncstudy for " +  study);
					StudySynchronizer.startTask(context, study, true);
				}
			}
			
			return 0;
		}
		catch(IMException imEx)
		{
			genLogger.syslog(3, "Excpetion caught while releasing " + type + " / " + study + " : " +  Helper.throwable2String(imEx));
			return 1;
		}
		catch(SQLException sqlEx)
		{
			genLogger.syslog(3, "Excpetion caught while releasing " + type + " / " + study + " : " + Helper.throwable2String(sqlEx));
			return 1;
		}
	}

 	protected String toPrintString(Properties args) 
	{
		String type = args.getProperty("type", "-");
		String event = args.getProperty("event", "-");
		String study = args.getProperty("id", "-");

		return "Handles 'study directory released' event: Type: " + type + "; Event: " + event + "; Study: " + study;
	}

	protected DrWatson getWatsonMessage(Properties args, int nTry, int returnValue)
	{
		String study = args.getProperty("id", "UNKNOWN_STUDY");
		
		String id = "onstudydirreleased." + study;
		String message= "handling study directory released event: " + study;
		
		// -1 yields the final failure alert. A positive result alerts only on tries 10, 20 and so
		// on, with an id like "onstudydirreleased.<study>.20".
		if(returnValue == -1)
			return new DrWatson(id + ".failed", 1, 0, "FAILED: " + message);
		else if(returnValue > 0 && nTry % 10 == 0)
			return new DrWatson(id + "." + nTry, 1, 0, "ERROR: " + message + " [Retry #" + nTry + "]");

		return null;
	}
	
	protected String getDisplayName(Properties mapArgs)
	{
		return "Releases Study directory";
	}
	
	protected String getProperty(String name, Properties args)
	{
		if("1PST".equals( name)) {
			return args.getProperty("id", "Unknown study");
		}

		return super.getProperty(name, args);
	}
	
	protected List<String> getResources(Properties args)
	{
		ArrayList<String> resources = new ArrayList<String>();
		
		// Only the disk resource is claimed.
		resources.add("System.DISK");
		
		return resources;
	}
}
