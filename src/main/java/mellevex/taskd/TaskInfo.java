/*
 * Declares the RMI interface through which clients read task information and change priority,
 * suspend, schedule or delete tasks. Tasks are named either by a file name or by a job, subjob and
 * task id triple.
 */
package mellevex.taskd;

import com.erad.pacs.services.usermanager.client.Session;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface TaskInfo extends Remote
{

    public static final int TASKINFO_SUCCESS    = 0;
	public static final int TASKINFO_INCOMPLETE = 1;
	public static final int TASKINFO_FAILED     = 2;
    
	public int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID) throws RemoteException;

    /**
     * Declaring Throwable is enough for RMI, because Throwable is a superclass of RemoteException.
     */
    public boolean changeRelPriority( String jobID, int relPriority, String subjobID, String taskID )
    throws Throwable;

	public boolean suspend( String jobID, String subjobID, String taskID )
	throws Throwable;

	public boolean schedule( String fileName )
	throws Throwable;

    public boolean schedule( String jobID, String subjobID, String taskID )
    throws Throwable;

    public boolean delete( String fileName )
    throws Throwable;

    public boolean delete( String jobID, String subjobID, String taskID )
    throws Throwable;
}
