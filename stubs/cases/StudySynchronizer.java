// Stand-in for the PACS host's study synchronizer task: brings the dotcom neighbours' records of a study up to date.
// A neighbour holds the study where its folder has <study>/storestate.rec (the copy StudyAttributes sets); that copy
// is synchronized, or deleted with -c where the study is gone here.
package cases;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudyAttributes;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

public class StudySynchronizer extends IMScript
{
    static Syslog genLogger = new Syslog("StudySynchronizer", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    protected boolean parseArguments(String[] argv, Properties args)
    {
        GetOpt go = new GetOpt(argv, "s:c");
        for (String opt; (opt = go.getNextOption()) != null;)
            if ("s".equals(opt)) args.setProperty("study", go.getArgument());
            else if ("c".equals(opt)) args.setProperty("check_existence", "true");
        return go.getError() == 0;
    }

    protected int runCommand(Properties args, int retry, IMScriptContext context)
    {
        String study = args.getProperty("study");
        if (study == null) {
            genLogger.syslog(3, "Missing argument: Study Instance UID");
            return -3;
        }
        try {
            boolean gone = "true".equals(args.getProperty("check_existence")) && !new StoreState(study).load();
            for (String device : DotcomConfig.selfDevice().getNeighbors()) {
                String folder = Dotcom.peerFolder(device);
                if (folder == null) {
                    genLogger.syslog(3, "Unknown device " + device);
                    return -1;
                }
                Path record = Paths.get(folder, study, "storestate.rec");
                if (gone)
                    Files.deleteIfExists(record);
                else if (Files.isRegularFile(record))
                    StudyAttributes.synchronizeAttributes(context, study, device, false);
            }
            return 0;
        } catch (Exception e) {
            genLogger.syslog(3, "Synchronizing " + study + ": " + e);
            return 1;
        }
    }

    protected List<String> getResources(Properties args)
    {
        return List.of("System.NET");
    }
}
