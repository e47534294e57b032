// Stand-in for the PACS host's study forwarder: forwarding a study queues an ObjectForward task per object.
package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.http.rmi.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Forwards whole studies (or the objects selected by rules) to a device. A study-level forward leaves the mark
 * {@code <study folder>/.info/fwdlog.<device>}, so that the objects' forwards are logged on the study as well.
 */
public class StudyForwarder
{
    /**
     * @param ctx                the remote caller, null for a local call
     * @param context            the task's context
     * @param studies            Study Instance UIDs
     * @param hostId             the device
     * @param user               the user
     * @param keepSendingUpdates whether objects arriving later go to the device too
     * @param isHighPriority     whether the forwards run with high priority
     * @param stopOnError        whether to stop at the first study that cannot be forwarded
     * @return whether every study was forwarded
     */
    public static boolean forwardStudies(RMISubstitute.RMIContext ctx, IMScriptContext context, Vector<String> studies,
                                         String hostId, String user, boolean keepSendingUpdates,
                                         boolean isHighPriority, boolean stopOnError)
    {
        boolean ok = true;
        for (String study : studies) {
            ok &= forwardStudy(ctx, context, study, hostId, user, keepSendingUpdates, null, isHighPriority);
            if (!ok && stopOnError)
                break;
        }
        return ok;
    }

    /**
     * Queues a {@code cases.ObjectForward} task (holding the reference OBJECTFILE "forward_&lt;device&gt;") for each
     * object of the study that the rules select.
     *
     * @param ctx                the remote caller, null for a local call
     * @param context            the task's context
     * @param study              Study Instance UID
     * @param hostId             the device
     * @param user               the user
     * @param keepSendingUpdates whether objects arriving later go to the device too (storestate ForwardDevices)
     * @param rules              file name patterns ({@code !pattern} excludes, {@code study} is all), null for all
     * @param isHighPriority     whether the forwards run with high priority
     * @return whether the study has a folder and every forward was queued
     */
    public static boolean forwardStudy(RMISubstitute.RMIContext ctx, IMScriptContext context, String study,
                                       String hostId, String user, boolean keepSendingUpdates, Vector<String> rules,
                                       boolean isHighPriority)
    {
        String dir = RepositoryHandler.getLocation(Repository.DICOM, study);
        if (dir == null || hostId == null) {
            Helper.ERRORLOG("StudyForwarder", "Cannot forward " + study + " to " + hostId + ": no study folder or device");
            return false;
        }
        try {
            Files.createDirectories(Paths.get(dir, ".info"));
            Helper.writeTextFile(dir + "/.info/fwdlog." + hostId, user == null ? "unknown" : user);
            if (keepSendingUpdates) {
                StoreState storestate = new StoreState(study);
                storestate.setMode(1);
                Vector<String> options = new Vector<String>();
                options.add("--forward");
                options.add(hostId);
                storestate.modify(options);
            }
        } catch (IOException | IMException e) {
            Helper.ERRORLOG("StudyForwarder", "Cannot mark forward of " + study + ": " + e.getMessage());
            return false;
        }
        boolean ok = true;
        for (String file : objects(dir, rules)) {
            ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "forward_" + hostId);
            String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".ObjectForward -s \""
                    + study + "\" -o \"" + file + "\" -u \"" + (user == null ? "system" : user) + "\" -H " + hostId;
            ok &= context.createChildTask("FORWARD_OBJECT", command, "class",
                                          isHighPriority ? "DELTA_FORWARD_OBJECT_HIGH" : null);
        }
        return ok;
    }

    /**
     * @param studyDir the study folder
     * @param hostId   the device
     * @return whether the forward to the device was a study-level one (to be logged on the study too)
     * @throws IOException where the mark cannot be read
     */
    public static boolean needLog(String studyDir, String hostId) throws IOException
    {
        Path mark = Paths.get(studyDir, ".info", "fwdlog." + hostId);
        return Files.exists(mark) && Files.size(mark) > 0;
    }

    /**
     * @param dir   a study folder
     * @param rules file name patterns (glob; {@code !pattern} excludes; {@code study} is all), null for all
     * @return the object files (not hidden) that the rules select
     */
    static List<String> objects(String dir, Collection<String> rules)
    {
        List<String> files = new ArrayList<String>();
        String[] names = new File(dir).list();
        if (names != null)
            for (String name : names)
                if (!name.startsWith(".") && new File(dir, name).isFile() && matches(name, rules))
                    files.add(name);
        return files;
    }

    /**
     * @param name  a file name
     * @param rules file name patterns (glob; {@code !pattern} excludes; {@code study} is all), null for all
     * @return whether some including rule (or none at all) and no excluding rule matches
     */
    static boolean matches(String name, Collection<String> rules)
    {
        if (rules == null)
            return true;
        boolean hasInclude = false, included = false;
        for (String rule : rules) {
            boolean exclude = rule.startsWith("!");
            String pattern = exclude ? rule.substring(1) : rule;
            boolean match = "study".equals(pattern)
                    || FileSystems.getDefault().getPathMatcher("glob:" + pattern).matches(Paths.get(name));
            if (exclude && match)
                return false;
            hasInclude |= !exclude;
            included |= !exclude && match;
        }
        return included || !hasInclude;
    }
}
