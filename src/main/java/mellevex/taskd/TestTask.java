/*
 * A test script task. It reads -i, -a, -b and -p options into properties, then runs by logging 100
 * times with a 10 ms sleep each time. It needs no resources and supports collapsing duplicates
 * through an id-based key and concatenated arguments.
 */
package mellevex.taskd;

import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TestTask extends IMScript implements Collapsible {

	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if (argv == null)
			return false;
		boolean bReturn = true;
		try {
			// Each option letter takes an argument. An unknown option, a parser error or any
			// thrown exception makes parsing report failure.
			GetOpt go = new GetOpt(argv, "i:a:b:p:");
			String opt = null;
			while (null != (opt = go.getNextOption())) {
				if ("i".equals(opt)) {
					prpArgs.setProperty("id", go.getArgument());
				} else if ("a".equals(opt)) {
					prpArgs.setProperty("a", go.getArgument());
				} else if ("b".equals(opt)) {
					prpArgs.setProperty("b", go.getArgument());
				} else if ("p".equals(opt)) {
					prpArgs.setProperty("pri", go.getArgument());
				} else {
					bReturn = false;
				}
			}
			if (0 != go.getError()) {
				bReturn = false;
			}
		} catch (Throwable th) {
			bReturn = false;
		}
		return bReturn;
	}

	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
		Helper.DEBUG("NewTaskd: TestTask running, args: " + Helper.toString(prpArgs));
		for (int i = 0; i < 100; ++i) {
			Helper.DEBUG("NewTaskd: TestTask running... " + i);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		return resources;
	}
	public TaskDuplicate getDuplicateID(Properties args) {
		String id = args.getProperty("id");
		String pri = args.getProperty("pri");
		// The "pri" property must be present and numeric, otherwise parseInt throws.
		int pr = Integer.parseInt(pri);
		// Tasks that share an id produce the same key, "TestTask_" plus the id, together with the
		// given priority.
		return new TaskDuplicate("TestTask_" + id, pr);
	}

	public String[]  getCollapsedArguments(String[] argRemains, String[] argDies) {
		// If one side is null, the other array is returned unchanged instead of being copied.
		if (argRemains == null) {
			return argDies;
		} else if (argDies == null) {
			return argRemains;
		} else {
			// The surviving task's arguments come first, so {"-i","1"} and {"-p","2"} give
			// {"-i","1","-p","2"}.
			int aLen = argRemains.length;
			int bLen = argDies.length;
			String[] argRet = new String[aLen + bLen];
			System.arraycopy(argRemains, 0, argRet, 0, aLen);
			System.arraycopy(argDies, 0, argRet, aLen, bLen);
			Helper.DEBUG("collapse arguments, remaining:" + Helper.toString(argRemains) 
					+ " dying:" + Helper.toString(argDies) + " new:" + Helper.toString(argRet));
			return argRet;
		}			
	}
	protected void cleanup(Properties args)	{
		
		Helper.DEBUG("testtask cleanup runs");
		
	}
	
}
