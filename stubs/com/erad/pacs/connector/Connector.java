// Stand-in for the PACS host's connector, which hands out the host's facades and publishes a module's
// facade in the RMI registry at 127.0.0.1:$RMIREGISTRY_PORT.
package com.erad.pacs.connector;

import mellevex.imsession.IMEnvBase;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class Connector
{
    private static Connector s_instance;

    /** the exported remote objects by registry name */
    private final Map<String, Remote> m_exported = new HashMap<String, Remote>();

    public static synchronized Connector getInstance()
    {
        if (null == s_instance)
        {
            s_instance = new Connector();
        }
        return s_instance;
    }

    /**
     * @param caller the facade's Caller, which creates the (stand-in) facade
     * @return the facade
     */
    public <T> T get(Supplier<T> caller)
    {
        return caller.get();
    }

    /** exports the exporter's remote object and binds it under its registry name (replacing an old binding) */
    public synchronized void export(Exporter<?> exporter) throws RemoteException
    {
        Remote impl = exporter.createRMIImpl();
        Remote stub = UnicastRemoteObject.exportObject(impl, 0);
        getRegistry().rebind(exporter.getRegistryName(), stub);
        m_exported.put(exporter.getRegistryName(), impl);
    }

    /** unbinds the exporter's registry name and unexports the remote object bound there */
    public synchronized void unexport(Exporter<?> exporter) throws RemoteException, NotBoundException
    {
        Remote impl = m_exported.remove(exporter.getRegistryName());
        if (null != impl)
        {
            UnicastRemoteObject.unexportObject(impl, true);
        }
        getRegistry().unbind(exporter.getRegistryName());
    }

    private static Registry getRegistry() throws RemoteException
    {
        return LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
    }
}
