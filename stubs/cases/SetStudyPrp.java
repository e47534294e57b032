// Stand-in for the PACS host's task that sets a study property on a dotcom peer (a folder, see Dotcom.peerFolder).
// Only -o removereference: this server's referrer child_<Self> goes from the peer's counter of the study folder,
// <peer folder>/refcount/STUDYDIR/<study> (as ReferenceCounter's).
package cases;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Syslog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

public class SetStudyPrp extends IMScript
{
    static Syslog genLogger = new Syslog("SetStudyPrp", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    protected boolean parseArguments(String[] argv, Properties args)
    {
        GetOpt go = new GetOpt(argv, "s:o:H:");
        for (String opt; (opt = go.getNextOption()) != null;)
            if ("s".equals(opt)) args.setProperty("study", go.getArgument());
            else if ("o".equals(opt)) args.setProperty("operation", go.getArgument());
            else if ("H".equals(opt)) args.setProperty("host", go.getArgument());
        return go.getError() == 0;
    }

    protected int runCommand(Properties args, int retry, IMScriptContext context)
    {
        String study = args.getProperty("study");
        String host = args.getProperty("host");
        if (study == null || host == null || !"removereference".equals(args.getProperty("operation"))) {
            genLogger.syslog(3, "Invalid arguments: " + args);
            return -3;
        }
        try {
            String folder = Dotcom.peerFolder(host);
            if (folder == null) {
                genLogger.syslog(3, "Unknown device " + host);
                return -1;
            }
            String referrer = "child_" + DotcomConfig.selfDevice().getId() + " ";
            Path counter = Paths.get(folder, "refcount", "STUDYDIR", study);
            if (Files.isRegularFile(counter)) {
                List<String> lines = Files.readAllLines(counter);
                lines.removeIf(line -> line.startsWith(referrer));
                if (lines.isEmpty())
                    Files.delete(counter);
                else
                    Files.write(counter, lines);
            }
            return 0;
        } catch (Exception e) {
            genLogger.syslog(3, "Removing reference on " + host + ": " + e);
            return 1;
        }
    }

    protected List<String> getResources(Properties args)
    {
        return List.of("System.NET.Devices:" + args.getProperty("host") + ".HTTP");
    }
}
