package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A subclass of IMScript which supports <b><i>peer-down-handling</i></b>.
 * <br>
 * <br>
 * It is often neccessary to transfer data between various machines through the network.
 * If the target of a network transfer is down, every task trying to reach it fails, and
 * if the target has to be off-line for maintenance, many failing trials may be written to
 * the logfile within a few minutes.
 * <br>
 * <br>
 * The solution is a <i>lock-file</i> named [&lt;host&gt;.down] in the VAR directory. If such
 * a lock-file exists, it indicates that the host is down and the scripts should not try to
 * contact this host. The lock-file contains the down time in minutes; if no time is given,
 * it expires after a default time and is then deleted.
 * <br>
 * <br>
 * If the lock-file exists and the current time is greater than its modification time plus
 * the given down time, the lock-file is deleted and the task-script proceeds as usual.
 * Otherwise the task is delayed. The default peer-down-time is 2880 minutes (two days).
 *
 */
public abstract class IMNetScript
    extends IMScript
{
    /**
     * Test, whether the given peer is marked as down.
     *
     * @param peer the name of the peer to test
     * @return true if the peer is marked down and the mark has not expired
     */
    public static boolean isPeerDown(String peer)
    {
        // Lock-file path is <VAR>/<peer>.down.
        File downFile = new File(IMEnvBase.getEnv("VAR") + "/" + peer + ".down");

        if(!downFile.exists())
            return false;
        else
        {
            long   timeout = 0L;

            try
            {
                // The content is the down time in minutes. Unreadable or non-numeric content is
                // logged and leaves timeout at 0.
                String strTimeout = Helper.readTextFile(downFile.getAbsolutePath()).trim();

                timeout = Long.parseLong(strTimeout);
            }
            catch(Throwable th)
            {
                IMEnv.debugLog("isPeerDown() Exception caught: " + th.toString());
            }

            // 0, whether read from the file or left by a parse failure, selects the default.
            if(timeout == 0L)
                timeout = 2880;      // 48h

            long lastModified = downFile.lastModified();
            long currentTime = System.currentTimeMillis();
            // Minutes become milliseconds added to the modification time. For example, 2880
            // minutes is 172,800,000 ms, so the mark lasts two days from the last write of the
            // file.
            long expireTime = lastModified + (timeout * 60 * 1000);
            boolean isDown = (expireTime) > currentTime;

            // An expired mark is deleted as a side effect, so the next check sees the peer as up.
            if(isDown == false)
                downFile.delete();

            return isDown;
        }
    }


    /**
     * Returns the time, when the peer will be attached again
     *
     * @param peer to check
     * @return time when this peer is attached again, 0, when the peer is attached
     */
    public static long getPeerDownExpireTime(String peer)
    {
        File downFile = new File(IMEnvBase.getEnv("VAR") + "/" + peer + ".down");

        // Returns 0 without a file. Otherwise the expiry is returned even if it lies in the past,
        // and the file is not deleted.
        if(!downFile.exists())
            return 0;
        else
        {
            long   timeout = 0L;

            try
            {
                String strTimeout = Helper.readTextFile(downFile.getAbsolutePath()).trim();

                IMEnv.debugLog(strTimeout);
                timeout = Long.parseLong(strTimeout);
            }
            catch(Throwable th)
            {
                IMEnv.debugLog("getPeerDownExpireTime() Exception caught: " + th.toString());
            }

            if(timeout == 0L)
                timeout = 2880;      // 48h

            long lastModified = downFile.lastModified();
            // Same computation as isPeerDown, in epoch milliseconds.
            return lastModified + (timeout * 60 * 1000);
        }
    }

    /**
     * Attach the given peer and delete the lock-file immediately.
     *
     * @param peer the name of the peer to attach
     *
     * @return true if operation succeeded.
     */
    public static boolean attachPeer(String peer)
    {
        File   downFile = new File(IMEnvBase.getEnv("VAR") + "/" + peer + ".down");

        // False when no lock-file existed.
        return(downFile.delete());
    }

    /**
     * Set the given peer in a state of hold down for the given amount of minutes.
     *
     * @param peer the name of the peer to detach
     * @param timeout time in minutes to hold this peer down.
     */
    public static void detachPeer(String peer,
                                  long   timeout)
    {
        try
        {
            File   downFile = new File(IMEnvBase.getEnv("VAR") + "/" + peer + ".down");

            // Writing the file sets its modification time, so the hold runs from now. A timeout of
            // 0 reads back as the 2880-minute default.
            Helper.writeTextFile(downFile.getAbsolutePath(), new Long(timeout).toString());
        }
        catch(Throwable th)
        {
            IMEnv.debugLog("detachPeer() Exception caught: " + th.toString());
        }
    }


    /**
     * Return the peer (or several whitespace separated peers) of this task.
     */
    protected abstract String getPeer(Properties oArgs);


    /**
     * @see mellevex.taskd.IMScript#getProperty(java.lang.String, java.util.Properties)
     */
    protected String getProperty(String property, Properties args)
    {
        // "1PPE" resolves to the peer string; a null peer falls through to the base class.
        if ("1PPE".equals(property))
        {
            String peer = getPeer(args);
            if (peer != null)
            {
                return peer;
            }
        }
        
        return super.getProperty(property, args);
    }
    
    /**
     * Overwrite the run method of the base class. It parses the arguments and tests for each peer
     * of the task whether it is down. If one is down, the task is delayed, otherwise the command is run.
     * 
     * @param oArgv a String Array with Arguments from the Task-File [Task].Arguments
     * @param nRetryCnt the current retry count
     * @return a value < 0 = insuccess, 0 = success, > 0 = reschedule
     */
    public int run(String[] oArgv,
                   int      nRetryCnt,
                   String   szJobID,
                   String   szSubJobID)
    {
        // all arguments go in here
        Properties oArgs = new Properties();
        // A parse failure returns -1 before any peer is checked.
        if (!parseArguments(oArgv, oArgs))
        {
            return -1; // abnormal condition
        }
        
        String peer = getPeer(oArgs);
        
        if (peer != null)
        {
            // special handling for Multiple hostnames
            StringTokenizer hosts = new StringTokenizer(peer);
            
            // The peer string may hold several whitespace-separated hosts; the first one that is
            // down delays the task.
            while ( hosts.hasMoreTokens() )
            {
                if (isPeerDown(hosts.nextToken()))
                {
                    // 1 means reschedule, and runCommand is not called.
                    return 1;
                }
            }
        }
        
        return runCommand(oArgs, nRetryCnt, new IMScriptContext(szJobID, szSubJobID));
    }
}
