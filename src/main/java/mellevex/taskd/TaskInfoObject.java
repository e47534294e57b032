/*
 * Exports a TaskInfoObject over RMI, binds its stub in the local registry under a fixed name, and
 * passes every remote call unchanged to the static Taskd method with the same name. main retries
 * the binding with growing pauses, and stop removes the binding again.
 */
package mellevex.taskd;

import com.erad.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

public class TaskInfoObject implements TaskInfo
{

	/**
	 * The object created by the most recent attempt in main; each retry replaces it.
	 */
	static TaskInfoObject m_obj;

	public static void main( String args[] )
	{
		boolean success = false;
		// The pause starts at 1000 ms and doubles after each failure while i < 8001. That gives
		// four attempts, with pauses of 1000, 2000, 4000 and 8000 ms after the failures, before
		// giving up.
		int i=1000;
		Exception e = null;
        while (!success && i < 8001)
        {
            try
            {
                m_obj = new TaskInfoObject ();

                // Port 0 lets RMI pick any free port for the exported object.
                TaskInfo stub = (TaskInfo) UnicastRemoteObject.exportObject(m_obj, 0);

                // Bind the remote object's stub in the registry
                Registry registry = LocateRegistry.getRegistry("127.0.0.1",
                                      Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")) );
                // bind throws AlreadyBoundException if the name is already taken; that is caught
                // here and retried like any other failure.
                registry.bind("EradTaskInfo", stub);
                success = true;
            }
            catch ( Exception ex )
            {
            	Helper.ERRORLOG ("RMI binding failed, try again i="+i);
            	e = ex;
                try
                {
                    Thread.sleep(i);
                }
                catch (InterruptedException e1) {}
                i *= 2;
            }
        } //while

        // e holds only the last failure. It is logged, and main returns normally either way.
        if ( !success )
    	{
    		Helper.ERRORLOG ( "NewTaskd remote interface (1)","Exception: "+e.toString() );
    	}
	}

	public static void stop()
	{
		try{
			// Twins part of processing above in main()
            // Unbind the remote object's stub from the registry
            Registry registry = LocateRegistry.getRegistry("127.0.0.1",
                                  Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")) );
	        // Throws NotBoundException if main never bound the name; this is logged and not
	        // rethrown.
	        registry.unbind("EradTaskInfo");
		}
		catch ( Exception e )
    	{
    		Helper.ERRORLOG ( "NewTaskd remote interface stop","Exception: "+e.toString() );
    	}
	}

	/**
	 * RMI may run these calls on its own threads, so concurrent behaviour depends on Taskd.
	 */
	@Override
	public int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID)
			throws RemoteException
	{
		return Taskd.writeInfo(session, fields, type, filters, jobID);
	}

	@Override
	public boolean changeRelPriority(String jobID, int relPriority, String subjobID, String taskID)
			throws Throwable
	{
		return Taskd.changeRelPriority(jobID, relPriority, subjobID, taskID);
	}

	@Override
	public boolean suspend(String jobID, String subjobID, String taskID) throws Throwable
	{
		return Taskd.suspend(jobID, subjobID, taskID);
	}

	@Override
	public boolean schedule(String fileName) throws Throwable
	{
		return Taskd.schedule(fileName);
	}

	@Override
	public boolean schedule(String jobID, String subjobID, String taskID) throws Throwable
	{
		return Taskd.schedule(jobID, subjobID, taskID);
	}

	@Override
	public boolean delete(String fileName) throws Throwable
	{
		return Taskd.delete(fileName);
	}

	@Override
	public boolean delete(String jobID, String subjobID, String taskID) throws Throwable
	{
		return Taskd.delete(jobID, subjobID, taskID);
	}

}
