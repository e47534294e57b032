package cases;

import com.erad.pacs.connector.Connector;
import com.erad.pacs.services.usermanager.client.Envelope;
import com.erad.pacs.services.usermanager.client.Session;
import com.erad.pacs.services.usermanager.client.interfaces.UserManagerFacade;

import mellevex.dcprocessing.StudyRemover;
import mellevex.http.rmi.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The class represent a task called DeleteReport, which is responsible for deleting an already existing report in the PACS.
 * 
 */
public class DeleteReport extends IMScript {

	static Syslog genLogger = new Syslog("DeleteReport", 0, IMEnvBase
			.getEnv("LOG_FACILITY"));

	/**
	 * Reads the command line arguments. All the parameters that will be passed
	 * to the task are in the arguments.
	 *
	 * @param argv contains the command line arguments
	 * @param prpArgs contains the parameter values stored in (key,value) pairs.
	 * The keys are the parameter names (without "-").
	 *  
	 * @return <code>true</code> if everything OK, otherwise <code>false</code>
	 */
	protected boolean parseArguments(String[] argv, Properties prpArgs) {

		if (argv == null) {
			return false;
		}

		boolean bReturn = true;
		try {
			// Here -r takes the deletion reason, unlike the other scripts where -r is the reindex
			// flag.
			GetOpt go = new GetOpt(argv, "r:s:u:");
			String opt = null;

			while ((opt = go.getNextOption()) != null) {
				if ("s".equals(opt))
					prpArgs.setProperty("study", go.getArgument());
				else if ("r".equals(opt))
					prpArgs.setProperty("reason", go.getArgument());
				else if ("u".equals(opt))
					prpArgs.setProperty("user", go.getArgument());
				else
					bReturn = false; //handle the unknown option
			} //end while

			if (0 != go.getError())
				bReturn = false;

		} catch (Throwable th) {
			bReturn = false;
		}

		return bReturn;
	}

	/**
	 * Deletes the report of the given study.
	 *
	 * @param prpArgs the parsed arguments
	 * @param retry the number of current attempts
	 * @param context script context for task management
	 * @return 0 on success, -1 on missing arguments, 1 on failure
	 */
	protected int runCommand(Properties prpArgs, int retry,
			IMScriptContext context) {

		String study = prpArgs.getProperty("study");
		String reason = prpArgs.getProperty("reason");
		String user = prpArgs.getProperty("user");

		// Study and reason are required. The user is optional and is passed on as null when -u is
		// absent.
		if (study == null) { 
			genLogger.syslog(3,
					"Missing argument: Study Instance UID");
			return -1;
		}
		
		if (reason == null) { 
			genLogger.syslog(3,
					"Missing argument: Reason to delete report");
			return -1;
		}

		try {
			// Each run logs in as "taskd" and builds an RMI context from that session before
			// deleting.
			UserManagerFacade userManager = (UserManagerFacade) Connector.getInstance().get(UserManagerFacade.Caller);
			Envelope envelope = userManager.loginService("taskd");
			Session session = userManager.sessionSignatureCheck(envelope);
			RMISubstitute.RMIContext rmiContext = RMISubstitute.RMIContext.contextCreator(session);
			// A false result from the delete maps to 1, the same code as an exception.
			return StudyRemover.rmiDeleteReports(rmiContext, study, reason, user) ? 0 : 1;

		} catch (Throwable th) {
			// Any failure in login, session or deletion is logged with the study and returns 1.
			Helper.ERRORLOG("DeleteReport", "Exception when deleting report of " + study + ": "
					+ Helper.throwable2String(th));
			return 1;
		}

	}

	protected String getDisplayName(Properties args) {
		return "Deletes the report of a study";
	}

	/**
	 * Implement application specific attribute resolving.
	 *
	 * @param property Attribute which needs to be resolved.
	 * @param args Contains the command line arguments.
	 * @return String which contains a properly resolved attribute.
	 */
	protected String getProperty(String property, Properties args) {

		if ("1PST".equals(property)) {
			return args.getProperty("study", "Unknown study");
		}

		// Handle properties common to all tasks.
		return super.getProperty(property, args);
	}

	/**
	 * Only the general database resource is claimed.
	 */
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		// General database resource.
		resources.add("System.DB");
		return resources;
	}

}
