// Stand-in for the PACS host's archive module task that puts an object into the archive: here the archive is the
// folder $ARCHIVE_VAR/store (<study>/<file>); once the copy is there, the object file's "archive" referrer goes.
package archive;

import mellevex.imsession.IMEnvBase;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.ReferenceCounter;
import mellevex.util.Syslog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class Put extends IMScript
{
    static Syslog genLogger = new Syslog("ArchivePut", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    protected boolean parseArguments(String[] argv, Properties args)
    {
        GetOpt go = new GetOpt(argv, "s:f:H:");
        for (String opt; (opt = go.getNextOption()) != null;)
            if ("s".equals(opt)) args.setProperty("study", go.getArgument());
            else if ("f".equals(opt)) args.setProperty("file", go.getArgument());
            else if ("H".equals(opt)) args.setProperty("host", go.getArgument());
        return go.getError() == 0;
    }

    protected int runCommand(Properties args, int retry, IMScriptContext context)
    {
        String study = args.getProperty("study");
        String file = args.getProperty("file");
        if (study == null || file == null) {
            genLogger.syslog(3, "Invalid arguments: " + args);
            return -3;
        }
        String dir = RepositoryHandler.getLocation(Repository.DICOM, study);
        if (dir == null || !Files.isRegularFile(Paths.get(dir, file))) {
            genLogger.syslog(3, "No object " + study + "/" + file);
            return -1;
        }
        try {
            Path target = Paths.get(IMEnvBase.getEnv("ARCHIVE_VAR"), "store", study, file);
            Files.createDirectories(target.getParent());
            Files.copy(Paths.get(dir, file), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            genLogger.syslog(3, "Archiving " + study + "/" + file + ": " + e);
            return 1;
        }
        ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "archive");
        return 0;
    }
}
