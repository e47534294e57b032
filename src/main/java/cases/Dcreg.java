/*
 * Runs as a task that registers one DICOM object file of a study. parseArguments stores command
 * line options as properties, which runCommand, cleanup and the descriptive and scheduling hooks
 * all read back. runCommand requires study and file, sets child IDs on the context, builds a
 * RegisterDicomFile and returns the code from registerDicomFile or from the thrown exception,
 * always calling rdf.cleanup afterwards. cleanup releases the OBJECTFILE reference counted under
 * study/file, and getDuplicateID keys duplicates on the same pair.
 */
package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Registration of DICOM objects
 */
public class Dcreg extends IMScript implements Collapsible
{
    /**
     * Child code 1: STUDY_SYNCHRONIZER
     * Child code 2: DCREG
     */
    static void setChildIDs(IMScriptContext context)
    {
        context.setChildID("STUDY_SYNCHRONIZER", 1);
        context.setChildID("DCREG", 2);
    }

    /**
     * Maps the command line options to task properties.
     *
     * @param argv String[]
     * @param prpArgs Properties
     */
    @Override
    protected boolean parseArguments( String[] argv, java.util.Properties prpArgs )
    {

        if( argv == null )
            return false;

        boolean bReturn = true;
        try
        {
            // s, f, H, u and D take an argument; r and o are bare flags stored as "true". An
            // unknown option or a GetOpt error makes parsing fail.
            GetOpt go = new GetOpt( argv, "s:f:H:rou:D:" );
            String opt = null;
            while( null != (opt = go.getNextOption()) )
            {
            		if ( "s".equals(opt) )
            			prpArgs.setProperty( "study", go.getArgument() );
            		else if ( "f".equals(opt) )
            			prpArgs.setProperty( "file", go.getArgument() );
            		else if( "H".equals(opt) )
                    prpArgs.setProperty( "hostid", go.getArgument() );
                else if( "u".equals(opt) )
                    prpArgs.setProperty( "user", go.getArgument() );
                else if( "D".equals(opt) )
                    prpArgs.setProperty( "studydate", go.getArgument() );
                else if( "r".equals(opt) )
                	prpArgs.setProperty( "reindex", "true" );
                else if( "o".equals(opt) )
            		prpArgs.setProperty( "isFromObsolete", "true" );
                else
                    bReturn = false;
            }
            if( 0 != go.getError() )
                bReturn = false;
        }
        catch( Throwable th )
        {
            bReturn = false;
        }
        return bReturn;
    }

    @Override
    protected int runCommand( Properties prpArgs, int retry, IMScriptContext context )
    {
        int	returnCode = 0;

        RegisterDicomFile.m_genLogger.syslog(7, "NEW Dcreg started");

        String parStudy = prpArgs.getProperty( "study" );
        String parFile = prpArgs.getProperty( "file" );
        String parHostID = prpArgs.getProperty( "hostid" );
        String parUser = prpArgs.getProperty( "user" );
        // Absent flags default to "false", so only an explicit "true" enables reindexing or the
        // obsolete path.
        boolean bReindex = "true".equals(prpArgs.getProperty("reindex", "false"));
        boolean bFromObsolete = "true".equals(prpArgs.getProperty("isFromObsolete", "false"));

        // Without study or file, nothing is registered and -3 is returned, before any child IDs
        // are set.
        if( parStudy == null || parFile == null )
        {
            RegisterDicomFile.m_genLogger.syslog(3, "Missing arguments: [" + parStudy + "/" + parFile + "]");
        	return -3;
        }

        setChildIDs(context);

        RegisterDicomFile rdf = null;
        try
        {
            rdf = new RegisterDicomFile(context,
            								parStudy, parFile, parHostID,
                                            parUser, bReindex, bFromObsolete );
            // Passes the -D value, which is null when that option was not given.
            rdf.setStudyDateFromDICOMString(prpArgs.getProperty("studydate"));
            returnCode = rdf.registerDicomFile();
        }
        catch (RegisterException ex) {
            returnCode = ex.getErrorCode();
            if (ex.wasErrorLogged() == false) {
                RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in DicomRegister: " + Helper.throwable2String(ex));
            }
        }
        catch( Throwable th )
        {
            // Any other throwable maps to return code 1.
            returnCode = 1;

            RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in DicomRegister: "+Helper.throwable2String(th));
        }
        finally {
            // rdf stays null when the constructor threw, so cleanup runs only on an object that
            // was built.
            if (rdf != null) {
                rdf.cleanup();
            }
        }

        RegisterDicomFile.m_genLogger.syslog(7, "NEW Dcreg finished");

        return returnCode;
    }

    /**
     * Releases the reference to the object file held by this task
     */
    @Override
    protected void cleanup( Properties args )
    {
        String study = args.getProperty( "study" );
        String file = args.getProperty( "file" );

        // Without both values no reference key can be formed, so nothing is released.
        if( study == null || file == null )
            return;

        // The key joins study and file with a slash, e.g. S1/F7, and the owner is "dcreg".
        ReferenceCounter.removeReference( "OBJECTFILE", study + "/" + file, "dcreg" );
    }

    /**
     * Describes the DICOM object, the import source and the user
     */
    @Override
    protected String toPrintString( Properties args )
    {
        String study = args.getProperty( "study", "UNKNOWN_STUDY" );
        String file = args.getProperty( "file", "UNKNOWN_OBJECT" );
        String receivedFrom = args.getProperty( "hostid", "" );
        if( "".equals( receivedFrom ) == false )
            receivedFrom = " [received from: " + receivedFrom + "]";
        String reindex = "";
        if( "true".equals( args.getProperty("reindex") ) )
        	reindex = " [Reindex]";
        String user = args.getProperty( "user", "" );
        if( "".equals( user ) == false )
            user = " [user: " + user + "]";

        // Optional parts appear only when set, in the order reindex, host, user: study S, file F,
        // reindex and host H give "Registering S/F [Reindex] [received from: H]".
        return "Registering " + study + "/" + file + reindex + receivedFrom + user;
    }

    @Override
    protected DrWatson getWatsonMessage( Properties args, int retry, int returnCode )
    {
        String study = args.getProperty( "study", "UNKNOWN_STUDY" );
        String file = args.getProperty( "file", "UNKNOWN_OBJECT" );
        String receivedFrom = args.getProperty( "hostid", "" );
        if( "".equals( receivedFrom ) == false )
            receivedFrom = " [received from: " + receivedFrom + "]";
        String reindex = "";
        if( "true".equals( args.getProperty("reindex") ) )
        	reindex = " [Reindex]";
        String id = "Dcreg." + study + "." + file;
        String message = "Registering " + study + "/" + file + reindex + receivedFrom;

        // Return code -1 reports a final failure under an id ending in .failed. A positive code
        // reports an error only on retries 0, 10, 20 and so on, with the retry number in the id,
        // e.g. Dcreg.S.F.20. Every other case, including -3, reports nothing.
        if( returnCode == -1 )
        {
            return new DrWatson( id + ".failed", 1, 0, "FAILED: " + message );
        }
        if( returnCode > 0 && (retry % 10) == 0 )
        {
            return new DrWatson( id + "." + retry, 1, 0, "ERROR: " + message +
                                 " [Retry #" + retry + "]" );
        }
        return null;
    }

    @Override
    protected String getDisplayName( Properties args )
    {
        return "Registers DICOM object to the database";
    }

    @Override
    protected String getProperty( String property, Properties args )
    {
        // 1PST gives the study and 1PPE the host, each with a fixed default; other keys go to the
        // base class.
        if( "1PST".equals(property) )
        {
            return args.getProperty( "study", "Unknown study" );
        }
        else if( "1PPE".equals(property) )
        {
            return args.getProperty( "hostid", "@UNKNOWN" );
        }
        return super.getProperty( property, args );
    }

    @Override
    protected List<String> getResources( Properties args )
    {
        ArrayList<String> resources = new ArrayList<String>();
        resources.add( "System.DB" );
        resources.add( "System.CPU" );

        // Each sending host gets its own DBASEREG process resource, e.g. System.DBASEREG.Process.H
        // for host H; tasks without a host share @UNKNOWN.
        String deviceResource = args.getProperty( "hostid" );
        if( deviceResource == null )
            deviceResource = "@UNKNOWN";

        resources.add( "System.DBASEREG.Process." + deviceResource );

        return resources;
    }

    @Override
    public TaskDuplicate getDuplicateID( Properties args )
    {
        String study = args.getProperty( "study" );
        String file = args.getProperty( "file" );
        boolean isReindex = "true".equals(args.getProperty("reindex", "false"));
        // Duplicates are matched on dcreg_ plus study and file. Reindex tasks get 0 as the second
        // value, others get 1, and a missing study or file appears as null in the id.
        return new TaskDuplicate( "dcreg_" + study + "_" + file, isReindex ? 0 : 1 );
    }

    @Override
    public String[] getCollapsedArguments( String[] argRemains,
                                           String[] argDies )
    {
        // Returns null for any pair of argument lists.
        return null;
    }
}
