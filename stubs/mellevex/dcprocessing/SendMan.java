// Stand-in for the PACS host's DICOM send manager: sending an object to a device copies it into the device's folder.
package mellevex.dcprocessing;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Sends objects to devices. A device is played by a folder: the HOST of its $TARGETTBL row, else
 * {@code $VAR/peers/<device>}; a sent object lands in {@code <folder>/dicom/<study>/<file>}. A device whose
 * {@code $DICOM_VAR/devices/<device>.cfg} sets {@code SOP_CLASSES} (blank separated UIDs) takes only those SOP
 * classes. A send process (one per sending thread) is a file {@code <work folder>/<process id>} naming the device.
 */
public class SendMan
{
    /** Outcome of a send */
    public enum ResultCode
    {
        /** sent */
        SEND_OK(0),
        /** sent with its PbR, which the device applies */
        SEND_OK_APPLY(0),
        /** not sent: the SOP class is not in the device's list */
        SEND_OK_SOPLIST(0),
        /** the device is unknown */
        SEND_NODEVICE(-1),
        /** the object could not be read or copied (retry) */
        SEND_BROKEN(1),
        /** the device cannot be reached (retry) */
        SEND_ERROR(1);

        private final int m_exitCode;

        ResultCode(int exitCode)
        {
            m_exitCode = exitCode;
        }

        /** @return the exit code of the sending task: 0 done, above 0 retry, below 0 failed */
        public int getExitCode()
        {
            return m_exitCode;
        }
    }

    /** Outcome of a send, with its message */
    public static class SendResult
    {
        private final ResultCode m_code;
        private final String m_message;

        SendResult(ResultCode code, String message)
        {
            m_code = code;
            m_message = message;
        }

        /** @return whether the object needs no further sending */
        public boolean isGood()
        {
            return m_code.getExitCode() == 0;
        }

        /** @return the outcome */
        public ResultCode getCode()
        {
            return m_code;
        }

        /** @return a message, or null */
        public String getMessage()
        {
            return m_message;
        }
    }

    private final File m_workDir;

    /**
     * @param workDir the folder for the send processes
     */
    public SendMan(String workDir)
    {
        m_workDir = new File(workDir);
        m_workDir.mkdirs();
    }

    /**
     * Opens a send process to a device.
     *
     * @param procId the process
     * @param device the device
     * @return whether the process could be recorded
     */
    public boolean createProcess(String procId, String device)
    {
        try {
            Helper.writeTextFile(new File(m_workDir, procId).getPath(), device);
            return true;
        } catch (IOException e) {
            Helper.ERRORLOG("SendMan", "Cannot create process " + procId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Closes a send process.
     *
     * @param procId the process
     */
    public void deleteProcess(String procId)
    {
        new File(m_workDir, procId).delete();
    }

    /**
     * Sends an object to the device of a process.
     *
     * @param procId       the process
     * @param objectFile   the object (in a study folder, or in its {@code .info} folder)
     * @param pbrFile      a PbR that goes with it, or null
     * @param jobId        the sending job (for the log), or null
     * @param skipConvert  whether to send the object as it is (the stand-in never converts)
     * @return the outcome
     */
    public SendResult sendObject(String procId, String objectFile, String pbrFile, String jobId, boolean skipConvert)
    {
        String device = Helper.readTextFile(new File(m_workDir, procId).getPath());
        if (device == null)
            return new SendResult(ResultCode.SEND_ERROR, "No send process " + procId);
        String folder;
        try {
            folder = Dotcom.peerFolder(device);
        } catch (SQLException e) {
            return new SendResult(ResultCode.SEND_ERROR, "Device lookup failed: " + e.getMessage());
        }
        if (folder == null || !new File(folder).isAbsolute())
            folder = IMEnvBase.getEnv("VAR") + "/peers/" + device;
        if (!new File(folder).isDirectory())
            return new SendResult(ResultCode.SEND_NODEVICE, "Unknown device " + device);

        File object = new File(objectFile);
        File studyDir = object.getParentFile();
        if (".info".equals(studyDir.getName()))
            studyDir = studyDir.getParentFile();
        Path target = Paths.get(folder, "dicom", studyDir.getName());
        try {
            IMProperties cfg = new IMProperties();
            cfg.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + device + ".cfg");
            String sops = cfg.getProperty("SOP_CLASSES");
            if (sops != null && !object.getName().startsWith(".")) {
                String sopClass = new DicomFile(objectFile).getValue(new DicomTag(0x0008, 0x0016));
                if (!Arrays.asList(sops.trim().split("\\s+")).contains(sopClass))
                    return new SendResult(ResultCode.SEND_OK_SOPLIST, null);
            }
            Files.createDirectories(target);
            Files.copy(object.toPath(), target.resolve(object.getName()), StandardCopyOption.REPLACE_EXISTING);
            Helper.DEBUG("SendMan", "sent " + objectFile + " to " + device + " [job " + jobId + "]");
            if (pbrFile == null || pbrFile.equals(objectFile))
                return new SendResult(ResultCode.SEND_OK, null);
            Files.copy(Paths.get(pbrFile), target.resolve(new File(pbrFile).getName()), StandardCopyOption.REPLACE_EXISTING);
            return new SendResult(ResultCode.SEND_OK_APPLY, null);
        } catch (IOException e) {
            return new SendResult(ResultCode.SEND_BROKEN, "Sending " + objectFile + " to " + device + ": " + e.getMessage());
        }
    }
}
