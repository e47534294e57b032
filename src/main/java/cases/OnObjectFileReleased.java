/*
 * Handles the release of a single object file. After an optional re-check of its reference
 * counter, it splits the id "study/file" and deletes that file from the study's DICOM repository
 * directory. It then drops the "file" reference from the study's STUDYDIR counter, refreshes the
 * study's object table entry and, unless the study is an order, starts a study synchronization
 * task. The keys "type", "event", "id" and "check_existence" drive runCommand, and the other
 * overrides reuse them for logging, display and resource claims.
 */
package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.StudySynchronizer;
import mellevex.jsputil.StudyToolbox;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OnObjectFileReleased extends IMScript
{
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
		String event = prpArgs.getProperty("event");
		String type = prpArgs.getProperty("type");
		String object = prpArgs.getProperty("id");
		boolean checkExistence = "true".equals(prpArgs.getProperty("check_existence"));
		
		// Only type OBJECTFILE with event RELEASED and a given id is accepted; anything else
		// returns -1.
		if(!"OBJECTFILE".equals(type) || !"RELEASED".equals(event) || object == null) {
			Helper.ERRORLOG("OnObjectFileReleased", "Invalid argument: Type: " + type + "; Event: " + event + "; Object: " + object);
			return -1;
		}
		
		// With -x, a counter that loads and still lists a referrer means the object was referenced
		// again after the release. The task then ends with 0 and deletes nothing.
		if(checkExistence) {
			ReferenceCounter rc = new ReferenceCounter(type, object);
			if(rc.load() && rc.referrers().hasMoreElements()) {// someone created a reference meanwhile
				Helper.INFOLOG("Reference counter late-release canceled: " + type + "/" + object + " has been re-created");
				return 0;
			} else {
				Helper.INFOLOG("Reference counter late-release: " + type + "/" + object);
			}
		}

		// The id is split at the first slash: "1.2.3/IMG0001" gives study "1.2.3" and file
		// "IMG0001". An id with no slash is rejected.
		int slash = object.indexOf('/');
		if(slash == -1) {
			Helper.ERRORLOG("OnObjectFileReleased", "Invalid object: " + object);
			return -1;
		}
		
		String study = object.substring(0, slash);
		String file = object.substring(slash + 1);

		String studyDir = RepositoryHandler.getLocation(Repository.DICOM, study);
		if(studyDir == null) {
			Helper.ERRORLOG("OnObjectFileReleased", "Study directory does not exist: " + study);
			return -1;
		}
		
		// This is checked before the file is removed, and the answer decides on synchronization at
		// the end.
		boolean isOrder = StudyToolbox.isOrder(study);
		
		File f = new File(studyDir + "/" + file);
		// A file that is already missing is not an error. Only a failed delete returns 1, and it
		// does so before any reference is touched.
		if(f.exists() && !f.delete()) {
			Helper.ERRORLOG("OnObjectFileReleased", "Object file could not be deleted: " + studyDir + "/" + file);
			return 1;
		}

		// remove file reference in STUDYDIR
		if(!ReferenceCounter.removeReference("STUDYDIR", study, "file")) {
			Helper.ERRORLOG("OnObjectFileReleased", "Removing " + file + " reference from STUDYDIR/" + study + " failed");
			return 1;
		}

		// update study table regardless whether calling StudySynchronizer or not
		RegisterDicomFile.updateStudyOnObjectTable(study);

		// Orders still get the table update above but no synchronization task.
		if(!isOrder)
			StudySynchronizer.startTask(context, study, true);
		
		return 0;
	}

 	protected String toPrintString(Properties args) 
	{
		String type = args.getProperty("type", "-");
		String event = args.getProperty("event", "-");
		String object = args.getProperty("id", "-");

		return "Handles 'object file released' event: Type: " + type + "; Event: " + event + "; object: " + object;
	}

	protected String getDisplayName(Properties mapArgs)
	{
		return "Releases object file";
	}
	
	protected String getProperty(String name, Properties args)
	{
		if("1PST".equals( name)) {
			String object = args.getProperty("id");

			String study = null;
			try {
				// This requires at least one character before the slash. A null id throws inside
				// the try and falls back to "Unknown study".
				int slash = object.indexOf('/');
				if(slash > 0)
					study = object.substring(0, slash);
			} catch (Throwable e) {}
			return study == null ? "Unknown study" : study;
		}

		return super.getProperty(name, args);
	}
	
	protected List<String> getResources(Properties args)
	{
		ArrayList<String> resources = new ArrayList<String>();
		
		// runCommand touches both the disk and the database, so both resources are claimed.
		resources.add("System.DISK");
		resources.add("System.DB");
		
		return resources;
	}
}
