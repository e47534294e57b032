// Stand-in for the PACS host's remote calls between dotcom neighbours: a peer is a folder on this machine laid out like
// $STUDY_DATA (see mellevex.dotcom.Dotcom.peerFolder), and the called interface is answered from that folder.
package mellevex.http.rmi;

import com.erad.pacs.services.usermanager.client.Session;
import mellevex.dotcom.Commit;
import mellevex.dotcom.Dotcom;

import java.io.File;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

public class RMISubstitute
{
    /** who calls: the session of the signed-in user */
    public static class RMIContext
    {
        private final Session m_session;

        private RMIContext(Session session)
        {
            m_session = session;
        }

        public static RMIContext contextCreator(Session session)
        {
            return new RMIContext(session);
        }

        public Session getSession()
        {
            return m_session;
        }
    }

    /**
     * Calls a method of an interface on a peer. Known interface: {@link Commit} (the peer commits an object it holds
     * in {@code <peer folder>/dicom/<study>/<file>}).
     *
     * @param context the caller, may be null
     * @param device ID of the peer
     * @param iface the interface called
     * @param method name of the method
     * @param args its arguments
     * @return what the method answered
     * @throws RemoteException for an unknown device or interface
     */
    public static Object invokeThere(RMIContext context, String device, Class<?> iface, String method, Object[] args)
        throws Exception
    {
        String folder = Dotcom.peerFolder(device);
        if (folder == null)
            throw new RemoteException("Unknown device " + device);
        Object there;
        if (iface == Commit.class)
            there = (Commit) (study, file, transid) -> new File(folder, "dicom/" + study + "/" + file).isFile();
        else
            throw new RemoteException("No " + iface.getName() + " on " + device);
        for (Method m : iface.getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length)
                return m.invoke(there, args);
        throw new RemoteException("No " + iface.getName() + "." + method + " on " + device);
    }
}
