/*
 * Removes a set of object files from one study through StudyRemover.removeFiles. Because
 * Properties holds only strings, parseArguments stores each -f value under a numbered key
 * ("file0", "file1", and so on) and the count under "numFiles". runCommand rebuilds the list in
 * that order from those keys before calling the remover. The other overrides supply log text,
 * display values, the database resource claim and alerts.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class RemoveFiles  extends IMScript
{
	static Syslog m_genLogger= 
        new Syslog("RemoveFiles", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	// ---------------- methods ----------------------
	protected boolean parseArguments(String[] argv, Properties prpArgs)
    {
        if (argv == null) return false;
        boolean bReturn = true;
        try
        {
            GetOpt go = new GetOpt(argv, "s:f:u:");
            String opt = null;
            // Counting the -f options gives repeated ones distinct keys instead of overwriting a
            // single property.
            int fileCounter = 0;

            while( null != (opt = go.getNextOption()))
            {
                if("s".equals(opt)) prpArgs.setProperty("study", go.getArgument());
                else if("f".equals(opt)) {
                	// "-f a -f b" stores file0=a and file1=b, and the count later becomes
                	// numFiles=2.
                	prpArgs.setProperty("file" + fileCounter, go.getArgument());
                	++fileCounter;
                }
                else if("u".equals(opt)) prpArgs.setProperty("user", go.getArgument());
                else bReturn = false;
            }

            // bReturn could be true if an argument was just expected but none found
            if(0 != go.getError()) bReturn = false;
            
            // This is written even after a rejected option, and equals "0" when no -f was given.
            // An exception thrown earlier skips it.
            prpArgs.setProperty("numFiles", fileCounter + "");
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
		String user = prpArgs.getProperty("user");
		
		int numFiles;
		try {
			// A missing or non-numeric count becomes 0, which then fails below as an empty file
			// list.
			numFiles = Integer.parseInt(prpArgs.getProperty("numFiles"));
		} catch (Throwable e) {
			numFiles = 0;
		}
		
		// The study is checked before the files, so a call with neither returns -3 rather than -1.
		if (study == null) {
			m_genLogger.syslog(3, "Missing argument: Study Instance UID");
			return -3;
		}
		
		Vector<String> files = new Vector<String>();
		for(int i = 0; i < numFiles; ++i) {
			String file = prpArgs.getProperty("file" + i);
			// A gap in the numbered keys, such as file1 without file0, stops the task with -2
			// before the remover is called.
			if (file == null) {
				m_genLogger.syslog(3, "Error processing filename arguments");
				return -2;
			}
			files.add(file);
		}
		// Reaching this point with an empty list, for example with numFiles 0, returns -1.
		if (files.isEmpty()) {
			m_genLogger.syslog(3, "Missing argument(s): files to be removed");
			return -1;
		}
		
		// The fourth argument is passed as null, and the remover's boolean maps to 0 or 1.
		return (StudyRemover.removeFiles(null, context, study, null, user, files) ? 0 : 1);
	}

 	protected String toPrintString(Properties args)
 	{
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		String receivedFrom = args.getProperty("exceptHost", "");
		if(!"".equals(receivedFrom))
			receivedFrom = " [Setting study obsolete request received from: " + receivedFrom + "]";

		return "Setting study " + study + " obsolete" + receivedFrom;
	}

	protected String getDisplayName(Properties mapArgs)
	{
		return "Removes objects from a study";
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
		
		resources.add("System.DB");
		
		return resources;
	}

	protected DrWatson getWatsonMessage(Properties args, int nTry, int returnValue)
	{
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		
		String id = "obs." + study;
		String message= "Setting study " + study + " obsolete";
		
		// -1 comes from an empty file list, so that case produces the final failure alert. A
		// positive result alerts on tries 10, 20 and so on, with an id like "obs.<study>.10".
		if(returnValue == -1)
			return new DrWatson(id + ".failed", 1, 0, "FAILED: " + message);
		else if(returnValue > 0 && nTry % 10 == 0)
			return new DrWatson(id + "." + nTry, 1, 0, "ERROR: " + message + " [Retry #" + nTry + "]");

		return null;
	}
}
