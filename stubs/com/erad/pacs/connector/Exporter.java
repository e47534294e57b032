// Stand-in for the PACS host's connector: what a module hands the connector to publish its facade over RMI.
package com.erad.pacs.connector;

import java.rmi.Remote;

/**
 * A facade to export: the remote object to bind and the registry name to bind it under.
 * @param <T> the facade interface
 */
public interface Exporter<T>
{
    public Remote createRMIImpl();

    public String getRegistryName();
}
