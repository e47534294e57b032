package cases;

import mellevex.dicom.DicomFile;
import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.types.IMType;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A script for updating study data from object table.
 */
public class DcregUpdateStudy extends IMScript implements Collapsible {

    /**
    * This is just locking the actual study.
    */
    private static LockMgr LOCK_MGR = new LockMgr();

    /**
     * Separate log for this script; the update path also logs through RegisterDicomFile's logger.
     */
    private static Syslog m_genLogger = new Syslog("dcregupdatestudy", 0, IMEnvBase.getEnv("LOG_FACILITY"));


    /**
     * Returns a TaskDuplicate object representing the duplicate id, and maximum and optimum
     * allowed number of duplicates of a task.
     *
     * @param args properties of the task
     *
     * @return TaskDuplicate object
     */
    public TaskDuplicate getDuplicateID(Properties args)
    {
        String study = args.getProperty("study");

        // There should be just one running at a time. It will update the study data from object table
        return new TaskDuplicate("dcregupdatestudy_"+study, 0);
    }


    /**
     * Reads the command line arguments. All the parameters that will be passed
     * to the task are in the arguments.
     *
     * @param argv contains the command line arguments
     * @param prpArgs contains the parameter values stored in (key,value) pairs.
     * The keys are the parameter names (without "-").
     *
     * @return <code>true</code> if the parameters were parsed successfully;
     * Otherwise <code>false</code>.
     */
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        if (argv == null)
            return false;

        boolean bReturn = true;
        try {
            // Here -r is a bare flag and -s takes the study.
            GetOpt go = new GetOpt(argv, "s:r");
            String opt = null;

            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt))
                    prpArgs.setProperty("study", go.getArgument());
                else if ("r".equals(opt)) // reindex
                    prpArgs.setProperty("reindex", "true");
                else
                    bReturn = false;    // handle the unknown option
            } // end while

            if (0 != go.getError())
                bReturn = false;

        } catch (Throwable th) {
            bReturn = false;
        }

        return bReturn;
    }


    /**
     * Running the updateStudy() method to sync. the study data from object data.
     *
     * @param prpArgs    arguments supplied with the path.
     * @param retry      indicates the number of current attempts.
     * @param context   Script context for task management.
     *
     * @return 0 on success, -3 on missing arguments, 1 on a temporary error.
     */
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {

        int returnCode = 0;
        Helper.DEBUG("DcregUpdateStudy started");
        String parStudy = prpArgs.getProperty("study");
        boolean isReindex = "true".equals(prpArgs.getProperty("reindex","false"));

        // parameter check
        if (null == parStudy) {
            // Only reached when the study is null, so the brackets always show null.
            m_genLogger.syslog(3, "Missing arguments: [" + parStudy + "]");
            return -3;
        }

        try {
             // The synchronizer is started only if updateStudy completes without an exception.
             updateStudy(parStudy, isReindex);

            // start synchronizer for the study
            StudySynchronizer.startTask(context, parStudy, false, false);

        } catch (SQLException e) {
            // Every checked failure maps to 1, a temporary error. Unchecked exceptions are not
            // caught here.
            returnCode = 1; // treat as temporary error
            Helper.ERRORLOG("SQLException:"+Helper.throwable2String(e));
        } catch (RegisterException e) {
            returnCode = 1; // treat as temporary error
            Helper.ERRORLOG("RegisterException:"+Helper.throwable2String(e));
        }catch (IMException e) {
            returnCode = 1; // treat as temporary error
            Helper.ERRORLOG("IMException:"+Helper.throwable2String(e));
        }



        Helper.DEBUG("DcregUpdateStudy finished BUU");
        Helper.INFOLOG("DcregUpdateStudy finished for study:"+parStudy+
                        " result:"+returnCode);

        return returnCode;
    }


    /**
     * Update the actual study from the object table. If there was a new object(file) registered
     * which can change to the Dicom header info of the study it will select that one and update
     * the values.
     *
     * @param study the study to update.
     * @param isReindex forces the update from the object with the minimal SOP instance UID.
     */   
    public static void updateStudy(String study, boolean isReindex) throws SQLException, IMException, RegisterException {

        // One lock id per study, so updates of different studies do not block each other.
        String lockId = "UpdateStudy_" + study;

        StoreState storestate = new StoreState(study);
        storestate.load();

        // lock the study before processing.
        LOCK_MGR.lock(lockId);

        try {
	        StringBuffer strSet = new StringBuffer();
	        List<String> setParams = new ArrayList<String>();
	        // Folder is stored URL-encoded and decoded here. An empty folder leaves the FOLDER
	        // column unchanged.
	        String folder = Helper.URLDecodeUTF8(storestate.getAttribute("Folder", ""));
	        if (!"".equals(folder)) {
	            strSet.append(",FOLDER=?");
	            setParams.add(folder);
	        }
	        String derived = storestate.getAttribute("Derived", "no");
	        // DERIVED is always set, defaulting to "no", so strSet is never empty by the time of
	        // the update.
	        strSet.append(",DERIVED=?");
	        setParams.add(derived);
	        // This value and RETRIEVED are inlined as literals, so they add no entry to setParams.
	        // Each "?" must have a setParams entry in the same order.
	        strSet.append(",Dcstudy_D='").append(
	                ("Deleted".equals(storestate.getAttribute("ProcessMode")))? "yes" : "no").append("'");
	
	        // Retrieved study calculation.
	        boolean bIsRetrieve = (("yes".equals(storestate.getAttribute("Retrieved"))) ||
	                               ("yes".equals(storestate.getAttribute("FromQR"))));
	        strSet.append(",RETRIEVED='").append(bIsRetrieve ? "yes" : "no").append("'");
	
	        // Resolve the source study.
	        String sourceStudy = storestate.getSourceStudy(true);
	
	        // Grab MinSOPIUID
	        // get the minSOPIUID of the actual study from the database
	        String minSOPIUIDstored = "ZZZZZZZZZZ";	       
	        
	        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select MINSOPIUID from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?")) {
	        	ps.setString(1, sourceStudy);
	        	try (ResultSet rs = ps.executeQuery()){        	
	        		if(rs.next()){
		            	minSOPIUIDstored = rs.getString("MINSOPIUID");
	        		}
	        	}
	        }
	        
	        String minSOPIUIDcalculated = RegisterDicomFile.calcMinSOPIUIDfromObjectDB(sourceStudy, false);
	        Helper.DEBUG("DcregUpdateStudy checking minsopiuid [" + minSOPIUIDcalculated +
	                     "]<>[" + minSOPIUIDstored + "]");
	        // Reindex forces the header refresh even when the stored minimum matches the
	        // calculated one.
	        if (isReindex || minSOPIUIDcalculated.compareTo(minSOPIUIDstored) != 0) {
	
	            Helper.DEBUG("Dcreg new minsopiuid update needed");
	
	            // the objID and fName should be there to minSOPID
	           	try (PreparedStatement ps1 = IMEnv.getDB().prepareStatement("select FNAME from "+ IMEnvBase.getEnv("OBJECTTBL") +
	               " where STYIUID=?" +
	               " AND SOPIUID=?")) {
	           	ps1.setString(1, sourceStudy);
	           	ps1.setString(2, minSOPIUIDcalculated);
	           	
	   	        try (ResultSet rs = ps1.executeQuery()){        	
	   	        	// If no object row matches the calculated SOP instance UID, only the
	   	        	// state-derived columns are updated.
	   	        	if(rs.next()){
	   	            String fileName = rs.getString("FNAME");

	                // read the minSOP
	                DicomFile df = RegisterDicomFile.readDicomFile(fileName, sourceStudy);
	                Helper.DEBUG("createStudyUpdateFromDicom() : 1");
	                // This fragment adds nothing to setParams, so the placeholder order stays
	                // aligned only if it contains no "?".
	                strSet.append(RegisterDicomFile.createStudyUpdateFromDicom(df, storestate,
	                                            minSOPIUIDcalculated));
	
	                // check RCVDATETIME of the DICOM Header
	                String rcvDTSet = "";
	                String rcvDateTime = df.getValueForDbName("RCVDATETIME");
	                if (null != rcvDateTime && !"".equals(rcvDateTime)) {
	                    rcvDTSet = ",RCVDATETIME=?";
	                    // The header value goes through the "Dt" type conversion before binding.
	                    setParams.add(IMType.getTypeFor("Dt").convertSQL(rcvDateTime));
	                }
	                strSet.append(rcvDTSet);
	                // substring(1) drops the leading comma that every fragment starts with.
	                Helper.DEBUG("DcregUpdateStudy new minsopiuid parsed [" + strSet.substring(1) + "]");
	   	        	}
	            }
	           	}
	        }

	        // if not empty, we need to update the StudyRecord
           	if (strSet.length() > 0) {
           		try (PreparedStatement ps1 = IMEnv.getDB().prepareStatement("update " + IMEnvBase.getEnv("STUDYTBL") +
                               " set " + strSet.substring(1) + " where STYIUID=?")) {
                    // Parameters are bound in the order they were appended, and study takes the
                    // last slot for the WHERE clause.
                    int paramIndex = 1;
                    for (String param : setParams) {
                        ps1.setString(paramIndex++, param);
                    }
                    ps1.setString(paramIndex, study);
                    ps1.executeUpdate();
                }
            }
        }
        catch(Exception e) {
            // Logs and rethrows the original exception. The finally block releases the lock on
            // every path.
            RegisterDicomFile.m_genLogger.syslog(7, "DcregUpdateStudy exception " + e.getMessage());
            throw e;
        } finally {
            // release lock
            LOCK_MGR.release(lockId);
        }

        // Runs after the lock is released. A false result becomes an IMException, which runCommand
        // reports as 1.
        if (!RegisterDicomFile.updateStudyOnObjectTable(study)) {
            throw new IMException("RegisterDicomFile.updateStudyOnObjectTable returned false");
        }

    }


    /**
     * Returns a description of the script that needs to be displayed
     * to the user or operator upon task submission or task check.
     *
     * @param args Contains the command line arguments.
     *
     * @return Implementation specific string describing the script.
     */
    protected String getDisplayName(Properties args) {
        return "Updates study table entry from object table data for a specific study";
    }


    /**
     * Creates the message which will be displayed the task monitor
     *
     * @param args Contains the command line arguments.
     *
     * @return String informing the user about the actual task.
     */
    protected String toPrintString(Properties args) {

        String study = args.getProperty("study", "UNKNOWN_STUDY");
        return ("Updating study table for study"+ study);
   }


   /**
    * @see mellevex.taskd.IMScript#getResources(java.util.Properties)
    */
   protected List<String> getResources(Properties args) {
       ArrayList<String> resources = new ArrayList<String>();
       resources.add("System.DB");
       return resources;
   }


   /**
    * Collapse this task with another one in the queue, keeping the arguments
    * which carry the reindex flag.
    *
    * @param argRemains from the ones that stay in the queue
    * @param argDies from the ones that dies
    *
    * @return the arguments of the task to keep
    */
   public String[] getCollapsedArguments(String[] argRemains, String[] argDies) {

       // If one side is missing, the other is returned as it is.
       if (null == argRemains) return argDies;
       if (null == argDies) return argRemains;

       // If reindex param is set to one instance, that instance is kept.
       // There is only one task to be kept.

       int iArgR = 0; // index for the remaining task.
       // The task carrying "-r" is kept whole, checking the remaining task first. Nothing is
       // merged, because the only value is the study, which duplicates share.
       for (; iArgR < argRemains.length; ++iArgR) {
           if ("-r".equals(argRemains[iArgR])) {
               Helper.DEBUG("collapsed arguments, result:" +
                            Helper.toString(argRemains));
               return argRemains;
           }

       }

       int iArgD = 0; // index for the dying task.
       for (; iArgD < argDies.length; ++iArgD) {
           if ("-r".equals(argDies[iArgD])) {
               Helper.DEBUG("collapsed arguments, result:" +
                            Helper.toString(argDies));               
               return argDies;
           }
       }

       Helper.DEBUG("collapsed arguments, result:"+ Helper.toString(argRemains));

       // Neither task is a reindex, so the remaining task's arguments stand.
       return argRemains;
   }

}
