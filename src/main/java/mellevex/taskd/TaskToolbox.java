package mellevex.taskd;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.connector.Connector;
import com.erad.pacs.services.usermanager.client.Session;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Integration wrapper for different classes using these methods.<br>
 * A set of chores, like format conversion, exception handling, DEBUGging, etc.
 * are tackled here, instead of repeating within more than one classes.
 */
public class TaskToolbox {

    /**
     * Generates a list of task identifiers from compound IDs of the form
     * job/subjob/task ("null" parts become null).
     *
     * @param compoundIds a string array with compound IDs in them
     * @return the list of task identifiers
     */
    public static List<TaskIdentifier> decomposeIDs(String[] compoundIds) {
        // Null entries and entries that do not split into exactly three parts are skipped without
        // notice. Example: "12/null/7" gives (12, null, 7). "12/5/" splits into only two parts
        // because String.split drops trailing empty strings, so it is skipped. compoundIds itself
        // must not be null.
        List<TaskIdentifier> identifiers = new ArrayList<TaskIdentifier>();
        for (String compoundId : compoundIds) {
            if (compoundId != null) {
                String[] IDs = compoundId.split("/");
                if (IDs != null && IDs.length == 3) {
                    // Only the literal text "null" becomes null. An empty part such as the middle
                    // of "a//c" stays an empty string.
                    if ("null".equals(IDs[0])) {
                        IDs[0] = null;
                    }
                    if ("null".equals(IDs[1])) {
                        IDs[1] = null;
                    }
                    if ("null".equals(IDs[2])) {
                        IDs[2] = null;
                    }
                    TaskIdentifier tID = new TaskIdentifier(IDs[0], IDs[1], IDs[2]);
                    identifiers.add(tID);
                }
            }
        }
        return identifiers;
    }

    /**
     * Puts out the html code for the view choice combo box. In other places in the JSPs directly referred.
     *
     * @return the html code of the combo box
     */
    public static String getTableSelect(Session imSession, String actual) throws IOException {
        StringBuffer res = new StringBuffer();
        res.append("<nobr><font size=\"4\">" +
                LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_TABLE") +
                ": <select name=\"selTable\"");
        res.append("onchange='if( selectedIndex == 0 ) document.location.href=\"/imadmin/jobs.jsp\";" +
                "else if( selectedIndex == 1 ) document.location.href=\"/imadmin/subjobs.jsp\";" +
                "else document.location.href=\"/imadmin/tasksnew.jsp\";'>");

        // The option values 0, 1 and 2 must keep the order used by the selectedIndex checks in
        // onchange. If actual matches none of the three labels, no option is marked selected.
        res.append("<option value=\"0\"" + ( ( "Jobs".equals( actual ) ) ? " selected " : "" ) + ">Jobs");
        res.append("<option value=\"1\"" + ( ( "Sub-jobs".equals( actual ) ) ? " selected " : "" ) + ">Sub-jobs");
        res.append("<option value=\"2\"" + ( ( "Tasks".equals( actual ) ) ? " selected " : "" ) + ">Tasks");
        res.append("</select></font></nobr>");

        return res.toString();
    }

    /**
     * Changes the relative priority of a complete job.
     *
     * @param relPri new relative priority of given tasks
     * @param jobID  ID of the job in question
     */
    public static void changeRelPriority(String relPri, String jobID) {
        changeRelPriority(relPri, jobID, null, null);
    }

    /**
     * Changes the relative priority through the taskd RMI service in different scopes, which has a meaning of how detailed the correction would happen: a complete job, just a sub-job or just a single task.
     * Set <code>subjobID=null, taskID=null</code> for priority change for all subjobs and tasks.
     * Set <code>taskID=null</code> for priority change for all tasks in the specified sub-job.
     * Errors are only logged.
     *
     * @param relPri new relative priority of given tasks
     * @param jobID  ID of the job in question
     * @param subjobID  ID of (optional) sub-job in the job in question
     * @param taskID  ID of (optional) task  in the sub-job in question
     */
    public static void changeRelPriority(String relPri, String jobID, String subjobID, String taskID) {
        try {
            // The TaskInfo service is looked up on the local RMI registry, using the port from
            // RMIREGISTRY_PORT and the name "EradTaskInfo".
            Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
            TaskInfo stub = (TaskInfo) registry.lookup("EradTaskInfo");
            // A non-numeric relPri throws here, is caught below and only logged, and no priority
            // is changed.
            int relPriInt = Integer.parseInt(relPri);
            stub.changeRelPriority(jobID, relPriInt, subjobID, taskID);
        } catch (Throwable e) {
            Helper.ERRORLOG("TaskToolBox.changeRelPriority", "Exception: " + e.toString());
        }
    }

    /**
     * Returns the gained relative priority, for the assignation of a stat study.
     * Searches the two standard possible places for a correction rule, first in $CONF, then in $TASKD_HOME.
     * If a configuration file could not be found in either place, the default value is -50.
     * @return gained relative priority, for the reassignation of a stat study
     */
    public static int getStatStudyRelPriority() {
        try {
            // Uses the first configured value of RELATIVE_PRIORITY_STAT_STUDY. Any lookup or parse
            // error also yields -50.
            return Integer.parseInt(
                    IMEnv.getConfigProperty(
                    new String[] {
                        IMEnvBase.getEnv("CONF") + "/priorities.cfg",
                        IMEnvBase.getEnv("TASKD_HOME") + "/priorities.cfg"
                    },
                    "RELATIVE_PRIORITY_STAT_STUDY", "-50"));
        } catch (Throwable th) {
            return -50;
        }
    }

    /**
     * This function calls the priority change page for each neighbor and set the priority in their sites.
     *
     * @param relPri new relative priority of given tasks
     * @param jobId  ID of the job in question
     * @param peer peer which asked this, do not propagate to it than
     * @exception IMException if the own device could not be determined
     */
    public static void propagateRelPriorityChange(String relPri, String jobId, String peer)throws IMException {

        DotcomDevice selfDev = DotcomConfig.selfDevice();
        Helper.DEBUG("propagateRelPriorityChange called, job id:" + jobId + " rel. priority:" + relPri);
       List<String> devices=selfDev.getNeighbors();
       // The asking peer is left out so the change is not sent back to where it came from.
       if (peer!=null)
           devices.remove(peer);
       StringBuffer url=new StringBuffer();
       url.append("/dotcom/changeTaskpriority.jsp?cJobId=");
       url.append(Helper.URLEncodeUTF8(jobId));
       url.append("&cRelPriority=");
       url.append(relPri);
        // A peer that fails is logged and skipped. The remaining neighbors are still updated.
        for (Iterator<String> iter = devices.iterator(); iter.hasNext(); ) {
            String dev = iter.next();
            try {
                Dotcom.getHttpPage(dev, url.toString(), null, null, null);
            } catch (Exception e) {
                Helper.ERRORLOG("propagateRelPriorityChange", "Relative priority could not be set on peer " + dev);
            }
        }
    }

    public static void createTablePage(Session imSession, String type, String thisPage, String tableDisplay, int listType , String mainID)throws IMException {
    }


    /**
     * creates the deviceResources.cfg file for taskd to read into the attributed device query class
     * it connects to db and collects the resource limits of devices and device categories.
     */
    public static void generateDeviceResourcesFile() {
        TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
        String targetTable = IMEnvBase.getEnv("TARGETTBL");
        String categoryTable = IMEnvBase.getEnv("DEVICECATTBL");
        String catNameDBName = tb.getDbName("DCNA");
        String catParentDBName = tb.getDbName("DCPA");
        String catResnoDBName = tb.getDbName("DCRN");
        String fileName = "resources.cfg";
        DualPropsConfigReader resourcesCfg = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/" + fileName, IMEnvBase.getEnv("TASKD_HOME") + "/" + fileName);
        IMProperties resourceProps = resourcesCfg.getProperties();
        // Stays -1 when the property is missing or not an integer. In that case no wildcard
        // default rules are written.
        int deviceDefault = -1;

        if (resourceProps != null) {
            if (resourceProps.getProperty(ResourceManager.DEVICE_DEFAULT_RESOURCE) != null) {
                try {
                    deviceDefault = Integer.parseInt(resourceProps.getProperty(ResourceManager.DEVICE_DEFAULT_RESOURCE));
                } catch (Exception e) {
                }

            }
        }
        Helper.DEBUG("generateDeviceResourcesFile runs, devicedefault:"+deviceDefault);
        String content = "";
        try (Statement st = IMEnv.getDB().createStatement(); Statement st2 = IMEnv.getDB().createStatement()) {
            ResultSet resDev = st.executeQuery("select * from " +targetTable+" order by ID");
            while (resDev.next()) {
                String deviceName = resDev.getString("ID");
                String deviceLimit = resDev.getString("RESOURCENO");
                String DICOMLimit = resDev.getString("RESOURCEDICOM");
                String HTTPLimit = resDev.getString("RESOURCEHTTP");
                String RegLimit = resDev.getString("RESOURCEREG");
                String DbaseRegLimit = resDev.getString("RESOURCEDBASEREG");
                // A missing or non-numeric RESOURCENO is written as limit -1.
                int limit = -1;

                if (deviceLimit != null) {
                    try {
                        limit = Integer.parseInt(deviceLimit);
                    } catch (NumberFormatException e) {
                    }
                }
                String category = resDev.getString("CATEGORYID");
                String rule = getRule(deviceName, category, limit, DICOMLimit, HTTPLimit, false);
                content += rule;
                // The REG and DBASEREG lines are written only for integer values. Example:
                // "System.REG.Process.dev1="3"".
                if (RegLimit != null) {
                    try {
                        int RegInt = Integer.parseInt(RegLimit);
                        content += "System.REG.Process." + deviceName + "=\"" + RegInt + "\"\n";
                    } catch (NumberFormatException e) {
                    }
                }
                if (DbaseRegLimit != null) {
                    try {
                        int DbaseRegInt = Integer.parseInt(DbaseRegLimit);
                        content += "System.DBASEREG.Process." + deviceName + "=\"" + DbaseRegInt + "\"\n";
                    } catch (NumberFormatException e) {
                    }
                }
            }
            ResultSet resCat = st2.executeQuery("select * from " + categoryTable);
            while (resCat.next()) {
                String categoryName = resCat.getString(catNameDBName);
                String categoryLimit = resCat.getString(catResnoDBName);
                int limit = -1;
                if (categoryLimit != null) {
                    try {
                        limit = Integer.parseInt(categoryLimit);
                    } catch (NumberFormatException e) {
                    }
                }
                String category = resCat.getString(catParentDBName);
                String rule = getRule(categoryName, category, limit, null, null, false);
                content += rule;

                // the devicedefault is added automatically if it's something else but -1
                if (deviceDefault != -1) {
                    rule = getRule(categoryName, category, deviceDefault, null, null, true);
                    content += rule;
                }
            }
            // The file is written only after both queries succeed. On any exception nothing is
            // written and the error is only logged.
            Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/deviceResources.cfg", content);

        } catch (Exception e) {
            Helper.ERRORLOG("generateDeviceResourcesFile", "EXCEPTION:" + Helper.throwable2String(e));
        }
    }


    /**
     * creates a rule for a device. devices are queried that way.
     * @param name ID of the device or name of the category
     * @param category the parent category of the device or category
     * @param limit the resourceno limit
     * @param DICOMlimit resourceDICOM attribute
     * @param HTTPlimit resourceHTTP attribute
     * @param isDefault create a wildcard rule for everything below the name
     */
    public static String getRule(String name, String category, int limit, String DICOMlimit, String HTTPlimit, boolean isDefault)  throws SQLException {
        TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
        String categoryTable = IMEnvBase.getEnv("DEVICECATTBL");
        String catIDDBName = tb.getDbName("DCID");
        String catNameDBName = tb.getDbName("DCNA");
        String catParentDBName = tb.getDbName("DCPA");
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select * from " + categoryTable + " where " + catIDDBName + "=?")) {
            // walk up the category tree and prefix the name with each category name
            while (category != null && !"-1".equals(category)) {
                st.setString(1, category);
                ResultSet resCat = st.executeQuery();
                if (resCat.next()) {
                    String categoryName = resCat.getString(catNameDBName);
                    if (categoryName != null) {
                        name = categoryName + "." + name;
                    }
                    category = resCat.getString(catParentDBName);
                }
                else
                    category=null;
            }
        }
        // The wildcard rule carries only the limit. DICOM and HTTP limits are ignored.
        if (isDefault)
            return "System.NET.Devices." + name + ".*=\"" + limit + "\"\n";
        String rules="System.NET.Devices." + name + "=\"" + limit + "\"\n";
        // The DICOM and HTTP rules are added only for integer values. Anything else is dropped
        // silently.
        if (DICOMlimit != null) {
            try {
                int DICOMInt = Integer.parseInt(DICOMlimit);
                rules +="System.NET.Devices." + name + ".DICOM=\"" + DICOMInt + "\"\n";
            } catch (NumberFormatException e) {
            }
        }
        if (HTTPlimit != null) {
            try {
                int HTTPInt = Integer.parseInt(HTTPlimit);
                rules +="System.NET.Devices." + name + ".HTTP=\"" + HTTPInt + "\"\n";
            } catch (NumberFormatException e) {
            }
        }

        return rules;
    }


    /**
     * run-time properties contain field Taskd == "true" in the Taskd vm. The RMI methods should know that
     */

    public static boolean isInTaskdVM(){
        Properties sp = System.getProperties();
        // True only when the system property "Taskd" is exactly "true".
        return "true".equals(sp.getProperty("Taskd"));
    }

    /**
     * schedule a task in the taskd vm, even though you are in the tomcat vm...
     */

    public static boolean scheduleVMIndependent(String fileName) throws Throwable{
        // Inside the taskd VM the call goes straight to Taskd. Elsewhere it goes through the local
        // RMI registry. Lookup and remote errors reach the caller.
        if(isInTaskdVM()) return Taskd.schedule(fileName);
        Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
        TaskInfo stub = (TaskInfo) registry.lookup("EradTaskInfo");
        return stub.schedule(fileName);
    }

    /**
     * delete a task in the taskd vm, even though you are in the tomcat vm...
     */

    public static boolean deleteVMIndependent(String taskName) throws Throwable{
        Properties sp = System.getProperties();
        // This is the same check as isInTaskdVM.
        if("true".equals(sp.getProperty("Taskd"))) return Taskd.delete(taskName);
        Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
        TaskInfo stub = (TaskInfo) registry.lookup("EradTaskInfo");
        return stub.delete(taskName);
    }

}
