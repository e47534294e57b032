// Stand-in for the PACS host's dotcom tools of its web pages: marks a study as staged on this device's parent.
package mellevex.jsputil;

import com.erad.pacs.services.usermanager.client.Session;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.taskd.IMScriptContext;
import mellevex.util.StoreState;

import java.util.Vector;

public class DotcomToolbox
{
    /**
     * Adds this device's parent to the devices the study is staged on (its storestate.rec).
     *
     * @param session the user's session, null for the system
     * @return false where this device has no parent
     */
    public static boolean setParentStaged(Session session, IMScriptContext context, String study) throws IMException
    {
        String parent = DotcomConfig.selfDevice().getParent();
        if (parent == null)
            return false;
        StoreState storestate = new StoreState(study);
        storestate.setMode(1);
        Vector<String> options = new Vector<String>();
        options.add("--setstaged");
        options.add(parent);
        storestate.modify(options);
        return true;
    }
}
