// Stand-in for the PACS host's configuration of one host (a <host> of modules.xml): its ports.
package com.erad.pacs.connector.config;

import org.w3c.dom.Element;

public class HostConfig
{
    private final Integer m_webSocketPort;

    HostConfig(Element host)
    {
        String port = host.getAttribute("webSocketPort");
        m_webSocketPort = port.isEmpty() ? null : Integer.valueOf(port.trim());
    }

    /** @return the port of the host's WebSocket server, null if it has none */
    public Integer getWebSocketPort()
    {
        return m_webSocketPort;
    }
}
