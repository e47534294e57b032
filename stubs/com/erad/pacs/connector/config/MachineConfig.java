// Stand-in for the PACS host's configuration of one machine (a <machine> of modules.xml): its hosts.
package com.erad.pacs.connector.config;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MachineConfig
{
    private final Map<String, HostConfig> m_hosts = new HashMap<String, HostConfig>();

    MachineConfig(Element machine)
    {
        NodeList hosts = machine.getElementsByTagName("host");
        for (int i = 0; i < hosts.getLength(); i++)
        {
            Element host = (Element) hosts.item(i);
            m_hosts.put(host.getAttribute("name"), new HostConfig(host));
        }
    }

    /** @return the host with this name ("" for the machine's default host), null if there is none */
    public HostConfig findHost(String hostName)
    {
        return m_hosts.get(hostName);
    }
}
