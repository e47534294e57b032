// Stand-in for the PACS host's study store state: the study's storestate.rec record.
package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The attributes of a study in {@code $STUDY_DATA/<study>/storestate.rec}, lines {@code Key="value"}. Besides the
 * free attributes (Folder, SourceStudy, OwnerDevice, StudyOwner, ProcessMode, Retrieved, ...) it holds
 * {@code Staged} (devices the study is staged on), {@code ForwardDevices} (both blank separated) and
 * {@code ArchiveDevice} ({@code @TOP}, a server, or {@code <store>@<server>}).
 */
public class StoreState
{
    private static final Object LOCK = new Object();

    private final String m_study;
    private final File m_file;
    private IMProperties m_attributes = new IMProperties();
    private int m_mode;

    /**
     * @param study Study Instance UID
     */
    public StoreState(String study)
    {
        m_study = study;
        m_file = new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + study + "/storestate.rec");
    }

    /**
     * @param mode 0: read only (the default), 1: {@link #modify} may write the file
     */
    public void setMode(int mode)
    {
        m_mode = mode;
    }

    /**
     * Reads the file.
     *
     * @return false where the study has no storestate.rec
     * @throws IMException where it cannot be read
     */
    public boolean load() throws IMException
    {
        IMProperties attributes = new IMProperties();
        if (!m_file.exists())
            return false;
        if (!m_file.canRead())
            throw new IMException("Cannot read " + m_file);
        attributes.recRead(m_file.getPath());
        m_attributes = attributes;
        return true;
    }

    /**
     * @param name attribute name
     * @return its value, or null
     */
    public String getAttribute(String name)
    {
        return m_attributes.getProperty(name);
    }

    /**
     * @param name attribute name
     * @param def  value where it is not set
     * @return its value, or def
     */
    public String getAttribute(String name, String def)
    {
        return m_attributes.getProperty(name, def);
    }

    /** @return the devices the study is staged on */
    public Set<String> getStagedDevices()
    {
        return words("Staged");
    }

    /** @return the dotcom devices holding the study (owner and staged devices), or null where there are none */
    public String[] getDotcomDevices()
    {
        Set<String> devices = new LinkedHashSet<String>();
        if (getOwnerDevice() != null)
            devices.add(getOwnerDevice());
        devices.addAll(getStagedDevices());
        return devices.isEmpty() ? null : devices.toArray(new String[0]);
    }

    /** @return the device that owns the study, or null */
    public String getOwnerDevice()
    {
        return getAttribute("OwnerDevice");
    }

    /** @return the archive device: {@code @TOP}, a server or {@code <store>@<server>}; null where none is set */
    public String getArchiveDevice()
    {
        return getAttribute("ArchiveDevice");
    }

    /** @return the server that archives the study, or null where none is known yet */
    public String getArchiveServer()
    {
        String device = getArchiveDevice();
        if (device == null || "@TOP".equals(device))
            return null;
        return device.substring(device.indexOf('@') + 1);
    }

    /**
     * @param self this device
     * @return the neighbour to pass the study on to toward its archive server, or null where this device is the
     *         last one
     * @throws IMException where this device is unknown
     */
    public String getNextToArchiveDevice(DotcomDevice self) throws IMException
    {
        if (self == null)
            throw new IMException("No dotcom device for this server");
        String server = getArchiveServer();
        if ("@TOP".equals(getArchiveDevice()))
            return self.getParent();
        return server == null ? null : toward(self, server);
    }

    /**
     * @param self this device
     * @return the neighbour toward the study top (the owner of the study), or null where this device is the top
     * @throws IMException where this device is unknown
     */
    public String getNextToStudyTop(DotcomDevice self) throws IMException
    {
        if (self == null)
            throw new IMException("No dotcom device for this server");
        String owner = getOwnerDevice();
        if (owner == null || "yes".equals(getAttribute("StudyOwner")))
            return null;
        return toward(self, owner);
    }

    /**
     * @param resolve whether to follow the chain of source studies to its start (and answer the study itself
     *                where it has no source)
     * @return the study this one is derived from
     * @throws IMException where a source study's record cannot be read
     */
    public String getSourceStudy(boolean resolve) throws IMException
    {
        String source = getAttribute("SourceStudy");
        if (!resolve)
            return source;
        String study = m_study;
        Set<String> seen = new TreeSet<String>();
        seen.add(study);
        while (source != null && seen.add(source)) {
            study = source;
            StoreState state = new StoreState(study);
            state.load();
            source = state.getAttribute("SourceStudy");
        }
        return study;
    }

    /**
     * Changes the record and writes it (mode 1 only). Options: {@code --setstaged <device>},
     * {@code --archive @Archive-<archive device>}, {@code --forward <device>}, {@code --set <name> <value>}.
     *
     * @param options the options and their arguments
     * @throws IMException in read-only mode, on an unknown option, or where the file cannot be written
     */
    public void modify(Vector<String> options) throws IMException
    {
        if (m_mode != 1)
            throw new IMException("storestate.rec of " + m_study + " is read only");
        synchronized (LOCK) {
            load();
            for (int i = 0; i < options.size(); i++) {
                String option = options.get(i);
                String arg = i + 1 < options.size() ? options.get(++i) : null;
                if (arg == null)
                    throw new IMException("Missing argument of storestate option " + option);
                else if ("--setstaged".equals(option))
                    addWord("Staged", arg);
                else if ("--forward".equals(option))
                    addWord("ForwardDevices", arg);
                else if ("--archive".equals(option))
                    m_attributes.setProperty("ArchiveDevice", arg.replaceFirst("^@Archive-", ""));
                else if ("--set".equals(option) && i + 1 < options.size())
                    m_attributes.setProperty(arg, options.get(++i));
                else
                    throw new IMException("Unknown storestate option " + option);
            }
            StringBuilder content = new StringBuilder();
            for (String name : new TreeSet<String>(m_attributes.stringPropertyNames()))
                content.append(name).append("=\"").append(m_attributes.getProperty(name)).append("\"\n");
            try {
                m_file.getParentFile().mkdirs();
                Helper.writeTextFile(m_file.getPath(), content.toString());
            } catch (IOException e) {
                throw new IMException("Cannot write " + m_file + ": " + e.getMessage());
            }
        }
    }

    /**
     * Makes sure every child device the study is staged on holds a reference to the study folder.
     *
     * @throws IMException where this device is unknown
     */
    public void fixChildReferences() throws IMException
    {
        DotcomDevice self = DotcomConfig.selfDevice();
        if (self == null)
            throw new IMException("No dotcom device for this server");
        for (String device : getStagedDevices())
            if (self.isChild(device))
                ReferenceCounter.createReference("STUDYDIR", m_study, "child_" + device);
    }

    /** @return the next device from self toward target: target itself where it is a neighbour, else the parent */
    private static String toward(DotcomDevice self, String target)
    {
        if (target.equals(self.getId()))
            return null;
        return self.isChild(target) || self.isParent(target) ? target : self.getParent();
    }

    private Set<String> words(String name)
    {
        String value = getAttribute(name, "").trim();
        return value.isEmpty() ? new LinkedHashSet<String>()
                               : new LinkedHashSet<String>(Arrays.asList(value.split("\\s+")));
    }

    private void addWord(String name, String word)
    {
        Set<String> set = words(name);
        set.add(word);
        m_attributes.setProperty(name, String.join(" ", set));
    }
}
