// Stand-in for the PACS host's study attributes of dotcom neighbours: a study's attributes ($STUDY_DATA/<study>/storestate.rec)
// are set on a peer by copying the file into the peer's folder, which is laid out like $STUDY_DATA (<peer>/<study>/storestate.rec).
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.StoreState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;

public class StudyAttributes
{
    /** outcome of setting the attributes on the peer */
    public enum CheckResult { OK, NODEVICE, NOSTUDY }

    private final String m_study;
    private final String m_device;

    /**
     * @param study the study
     * @param device ID of the peer
     * @param context context of the running task (not used here)
     * @param storestate the study's loaded storestate (not used here: the file is copied)
     */
    public StudyAttributes(String study, String device, IMScriptContext context, StoreState storestate)
    {
        m_study = study;
        m_device = device;
    }

    /**
     * Sets the study's attributes on the peer.
     *
     * @param checkOnly not used here (the host's option)
     * @param isForced not used here (the host's option: the stand-in always copies)
     * @return the outcome
     */
    public CheckResult setAttributes(boolean checkOnly, boolean isForced) throws IMException
    {
        Path ours = Paths.get(IMEnvBase.getEnv("STUDY_DATA"), m_study, "storestate.rec");
        if (!Files.isRegularFile(ours))
            return CheckResult.NOSTUDY;
        try
        {
            String folder = Dotcom.peerFolder(m_device);
            if (folder == null)
                return CheckResult.NODEVICE;
            Path theirs = Paths.get(folder, m_study, "storestate.rec");
            Files.createDirectories(theirs.getParent());
            Files.copy(ours, theirs, StandardCopyOption.REPLACE_EXISTING);
            return CheckResult.OK;
        }
        catch (Exception e)
        {
            throw new IMException("Setting attributes of " + m_study + " on " + m_device + " failed: " + e);
        }
    }

    /**
     * Sets the study's attributes on the given peer, or on all the study's staged devices.
     *
     * @param device ID of the peer, null for all staged devices
     * @param isForced not used here (the host's option)
     */
    public static void synchronizeAttributes(IMScriptContext context, String study, String device, boolean isForced)
        throws IMException
    {
        StoreState storestate = new StoreState(study);
        storestate.load();
        Set<String> devices = device == null ? storestate.getStagedDevices() : Set.of(device);
        for (String dev : devices)
        {
            CheckResult result = new StudyAttributes(study, dev, context, storestate).setAttributes(false, isForced);
            if (result != CheckResult.OK)
                throw new IMException("Setting attributes of " + study + " on " + dev + ": " + result);
        }
    }
}
