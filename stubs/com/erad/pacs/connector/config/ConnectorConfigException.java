// Stand-in for the PACS host's connector configuration: the error of reading modules.xml.
package com.erad.pacs.connector.config;

public class ConnectorConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConnectorConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
