/*
 * Compresses one file of a study in place with the external convert tool under UTILS_HOME/bin. The
 * tool reads the file and writes a hidden temporary file beside it. Only when that output exists
 * is it moved over the original and handed to RegisterDicomFile.startDcreg for registration.
 * parseArguments stores the options under property names that runCommand reads back, and every
 * failure path returns 1.
 */
package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;

public class DcCompressDataTask extends IMScript {

	/**
	 * A file named IM0001 gets the temporary name .IM0001_TMPFL in the same directory, so the
	 * final move stays within one directory.
	 */
	private static final String TEMPFILE_PREFIX = ".";
	private static final String TEMPFILE_POSTFIX = "_TMPFL";
	/**
	 * Files whose name starts with SRt get only the +s option instead of the compression settings.
	 */
	private static final String SRT_FILE_PREFIX = "SRt";
	/**
	 * Resolved once, when the class is loaded.
	 */
	private static final String CONVERT_TOOL_PATH = IMEnvBase.getEnv("UTILS_HOME") + "/bin/convert";

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if( argv == null )
            return false;

        boolean bReturn = true;
        try {
            // Every option takes an argument; an unknown option, a GetOpt error or any exception
            // makes parsing fail.
            GetOpt go = new GetOpt( argv, "s:f:d:t:o:g:u:" );
            String opt = null;
            while( null != (opt = go.getNextOption()) ) {
            		if ( "s".equals(opt) )
            			prpArgs.setProperty( "study", go.getArgument() );
            		else if ( "f".equals(opt) )
            			prpArgs.setProperty( "fileName", go.getArgument() );
            		else if ( "d".equals(opt) )
            			prpArgs.setProperty( "dirPath", go.getArgument() );
            		else if ( "t".equals(opt) )
            			prpArgs.setProperty( "compType", go.getArgument() );
            		else if ( "o".equals(opt) )
            			prpArgs.setProperty( "overrideRule", go.getArgument() );
            		else if ( "g".equals(opt) )
            			prpArgs.setProperty( "gainRate", go.getArgument() );
            		else if ( "u".equals(opt) )
            			prpArgs.setProperty( "userId", go.getArgument() );
            		else
            			bReturn = false;
            }
            if( 0 != go.getError() )
                bReturn = false;
        }
        catch( Throwable th ) {
            bReturn = false;
        }
        return bReturn;
	}

	@Override
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext taskContext) {
		Syslog log = new Syslog("compress", 0, IMEnvBase.getEnv("LOG_FACILITY"));

		String study = prpArgs.getProperty( "study" );
		String fileName = prpArgs.getProperty( "fileName" );
		String directoryPathString = prpArgs.getProperty( "dirPath" );
		String compressionType = prpArgs.getProperty( "compType" );
		String overrideRule = prpArgs.getProperty( "overrideRule" );
		String gainRate = prpArgs.getProperty( "gainRate" );
		String userId = prpArgs.getProperty( "userId" );

		log.syslog(6, "Compress task processing started for study: "+study );
		Vector<String> command = new Vector<String>();
		String filePathString = directoryPathString + File.separator + fileName;
		String tmpFileName = TEMPFILE_PREFIX + fileName + TEMPFILE_POSTFIX;
		String tmpFilePathString = directoryPathString + File.separator + tmpFileName;
		Path tmpFilePath = null;

		command.add(CONVERT_TOOL_PATH);

		if ( fileName.startsWith(SRT_FILE_PREFIX) ) {
			command.add("+s");
		}
		else {
			// Compression type and override rule are passed as separate tool arguments in this
			// order, before the optional gain rate pair.
			command.add(compressionType);
			command.add(overrideRule);

			if ( !"0".equals(gainRate) ) { // a gain rate of "0" means no gain rate correction
				command.add("+gr");
				command.add(gainRate);
			}
		}

		tmpFilePath = Paths.get(tmpFilePathString);
		try {
			// A leftover temporary file from an earlier run is removed first, because success
			// below is judged only by whether that file exists after the tool ran.
			Files.deleteIfExists(tmpFilePath);
		} catch (IOException e) {
			// ignored
		}

		// Input path, then output path, as the last two arguments.
		command.add(filePathString);
		command.add(tmpFilePathString);

		Helper.INFOLOG("DcCompressData::compress() command:" + Helper.toString(command.toArray(new String[command.size()])));

		String strCommandOutput = Helper.runCommand(command.toArray(new String[command.size()]));

		// The tool's output text is not parsed; it only goes into the error log when no output
		// file appeared.
		if ( !Files.exists(tmpFilePath) ) {
			log.syslog(3, "Compress task failed for study: "+study+"\nConverting '" + fileName + "' file failed." +
					 					"The command's output: " + strCommandOutput);
			return 1;
		}

		try {
			// REPLACE_EXISTING lets the compressed file overwrite the original. Registration
			// starts only after the move succeeded, and if either step throws, the temporary file
			// is deleted before returning 1.
			Files.move(tmpFilePath, Paths.get(filePathString), StandardCopyOption.REPLACE_EXISTING);
			RegisterDicomFile.startDcreg(taskContext, study, fileName, userId, true, null, false, "DELTA_DCREG_CHECKINTEGRITY");
		} catch (Exception ex) {
			try {
				Files.deleteIfExists(tmpFilePath);
			} catch (IOException e) {
				// ignored
			}

			log.syslog(3, "Compress task failed for study: "+study+"\nMove/rename '" + tmpFileName + "' to " + filePathString + " was failed.");
			return 1;
		}

		log.syslog(6, "Compress task processing finished for study: "+study );
		return 0;
	}

}
