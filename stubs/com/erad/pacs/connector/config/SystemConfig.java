// Stand-in for the PACS host's system configuration (modules.xml): its machines and their hosts.
package com.erad.pacs.connector.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A modules.xml: {@code <system><machine id="..."><host name="..." webSocketPort="..."/></machine></system>}.
 */
public class SystemConfig
{
    private final Map<String, MachineConfig> m_machines = new HashMap<String, MachineConfig>();

    /**
     * Reads the modules.xml at path. Where that file is absent, the default configuration is the
     * modules.xml on the class path, and a site configuration is null.
     */
    public static SystemConfig load(String path, boolean isDefault) throws ConnectorConfigException
    {
        try
        {
            InputStream in;
            if (new File(path).isFile())
            {
                in = new FileInputStream(path);
            }
            else if (isDefault)
            {
                in = SystemConfig.class.getResourceAsStream("/modules.xml");
            }
            else
            {
                return null;
            }
            try (InputStream is = in)
            {
                return new SystemConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement());
            }
        }
        catch (Exception e)
        {
            throw new ConnectorConfigException("Cannot read modules.xml (" + path + ")", e);
        }
    }

    private SystemConfig(Element system)
    {
        NodeList machines = system.getElementsByTagName("machine");
        for (int i = 0; i < machines.getLength(); i++)
        {
            Element machine = (Element) machines.item(i);
            m_machines.put(machine.getAttribute("id"), new MachineConfig(machine));
        }
    }

    /** @return the machine with this ID, null if there is none */
    public MachineConfig findMachine(String machineId)
    {
        return m_machines.get(machineId);
    }
}
