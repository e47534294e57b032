/*
 * Converts old-style shortcuts to the new format in one pass of FolderToolbox.convertOldShortcuts,
 * run as a task that takes no arguments. The task result comes from the count that call returns,
 * and getWatsonMessage turns failing results into messages on a thinned schedule.
 */
package cases;

import mellevex.exception.IMException;
import mellevex.jsputil.FolderToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Task to convert old Shortcuts to the new format.
 * <br><br>
 * This task takes no parameters.
 */
public class ShortcutConverter extends IMScript
{

    /**
     * This task accepts no arguments.
     *
     * @param oArgv array of arguments
     * @param oArgs properties with resulting arguments
     * @return     true if the arguments are successfully parsed.
     */
    protected boolean parseArguments(String[]   oArgv,
                                     Properties oArgs)
    {
        boolean bReturn = true;

        if(null == oArgv)
            return false;

        try
        {
            // The option string is empty, so any option given on the command line is unknown and
            // makes parsing fail.
            GetOpt oGetOpt = new GetOpt(oArgv, "");

            if(null != oGetOpt.getNextOption())
                bReturn = false;

            if(0 != oGetOpt.getError())
                bReturn = false;
        }
        catch(Throwable th)
        {
            bReturn = false;
        }
        return bReturn;
    }

    protected int runCommand(Properties oArgs,
                             int nRetryCnt, IMScriptContext oContext)
    {

        Helper.INFOLOG("Shortcut Converter started");

        int numOldLinks = 0;

        try
        {
            // The count returned here is what decides success below, so the conversion call must
            // report how many old links it found.
            numOldLinks = FolderToolbox.convertOldShortcuts(oContext);
        }
        catch(IMException imEx)
        {
            Helper.ERRORLOG("ShortcutConverter", "Exception in convertOldShortcuts(): " +
                                                 Helper.throwable2String(imEx));
            return 1;
        }
        catch(SQLException sqlEx)
        {
            Helper.ERRORLOG("ShortcutConverter", "Exception in convertOldShortcuts(): " +
                                                 Helper.throwable2String(sqlEx));
            return 1;
        }

        // Only a count of zero counts as success; for example, a count of 3 gives 1, the same
        // value that a thrown exception gives.
        if(numOldLinks == 0)
            return 0;
        else 
            return 1; // task was not successful

    }
    
    
    protected String getDisplayName(Properties oArgs)
    {
        return "Converting old style shortcuts to new format";
    }
    
    
    /**
     * Returns the printable description of the task.
     */
    protected String toPrintString(Properties oArgs)
    {
        return "Converting old style shortcuts to new format";
    }
    


    /**
     * Return Watson message as specified in interface.
     */
    protected DrWatson getWatsonMessage(Properties oArgs,
                                        int        nRetryCnt,
                                        int        nReturn)
    {
        String szMessageId = "ShortcutConverter";
        String szFriendly = "Converting old style shortcuts to new format";

        // The result -1 always produces a message with the fixed id "ShortcutConverter.failed".
        if(-1 == nReturn)
            return new DrWatson(szMessageId + ".failed", 1,
                                0, "FAILED: " + szFriendly);

        // Positive results report only on every tenth retry, for example retries 0, 10 and 20,
        // each with an id that carries the retry number; all other retries and a result of 0
        // produce no message.
        if(nReturn > 0)
            if(nRetryCnt % 10 == 0)
                return new DrWatson(szMessageId + "." + nRetryCnt,
                                    1, 0,
                                    "ERROR: " + szFriendly + " [Retry #" + nRetryCnt + "]");
            else
                return null;

        return null;

    }

}
