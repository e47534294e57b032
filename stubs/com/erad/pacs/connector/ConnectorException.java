// Stand-in for the PACS host's connector: its error.
package com.erad.pacs.connector;

public class ConnectorException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConnectorException(String message)
    {
        super(message);
    }
}
