package cases;

import mellevex.dcprocessing.SendMan;
import mellevex.dcprocessing.StudyForwarder;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.JobTrackerToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class ObjectForward extends IMNetScript
{
   /**
    * Operation logger
    */
   static Syslog operLogger =
      new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

   /**
    * General logger
    */
   static Syslog genLogger =
      new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_FACILITY"));

   /**
    * The Send Manager
    */
   static SendMan s_sendManager = null;

   /**
    * Set child task number for sub tasks.
    * @param context the script task context
    */
   static void setChildIDs(IMScriptContext context)
   {
      // These ids must be registered before any child task is created in runCommand.
      context.setChildID("COMMITMENT_SENDER", 1);
      context.setChildID("FORWARD_OBJECT", 2);
   }

   /**
    * Check if send manager has been created and create it if necessary.
    * @return <code>true</code> if send manager was or is started,
    *                   <code>false</code> if it could not be started
    */
   static synchronized boolean checkAndCreateSendMan()
   {
      // The method is synchronized so concurrent batch opens share a single SendMan.
      if (s_sendManager != null) return true;

      s_sendManager = new SendMan(
         IMEnvBase.getEnv("TMP") + "/sendman");
         return s_sendManager != null;
   }

   /**
    * Parses arguments and places them in a <code>Properties</code> object.
    * @param argv the arguments.
    * @param prpArgs the properties with the arguments
    * @return <code>true</code> if there was no problem parsing them.
    * @see mellevex.taskd.IMNetScript#parseArguments(java.lang.String[], java.util.Properties)
    */
   @Override
   protected boolean parseArguments(String[] argv, Properties prpArgs) {
      if (argv == null)
         return false;

      boolean bReturn = true;

      try
      {
         // Options followed by ':' take a value, and -E is a flag. -m, -i and -t are accepted but
         // ignored.
         GetOpt go = new GetOpt(argv, "s:o:H:u:i:m:C:t:r:E");
         String opt = null;

         while (null != (opt = go.getNextOption()))
         {
            if ("s".equals(opt))
               prpArgs.setProperty("study", go.getArgument());
            else if ("o".equals(opt))
               prpArgs.setProperty("file", go.getArgument());
            else if ("H".equals(opt))
               prpArgs.setProperty("hostid", go.getArgument());
            else if ("r".equals(opt)) // associated PbR file
               prpArgs.setProperty("pbrFile", go.getArgument());
            else if ("u".equals(opt)) // user responsible
               prpArgs.setProperty("user", go.getArgument());
            else if ("C".equals(opt)) // commitment status will be sent
               prpArgs.setProperty("commitHost", go.getArgument());
            else if ("E".equals(opt)) // has edit changes
               prpArgs.setProperty("hasEditChanges", "true");
            else if ("m".equals(opt) || "i".equals(opt) || "t".equals(opt))
               Helper.DEBUG("not used parameter:" + opt);
            else
            {
               Helper.ERRORLOG("invalid parameter:" + opt);

               bReturn = false;
            }
         }

         // Errors found by GetOpt, as well as unknown options, make parsing fail, even after valid
         // options were stored.
         if (0 != go.getError())
         {
            Helper.ERRORLOG("invalid:" + go.getError());
            bReturn = false;
         }
      }
      catch (Throwable th)
      {
         Helper.ERRORLOG("invalid:" + Helper.throwable2String(th));
         bReturn = false;
      }

      return bReturn;
   }

   /**
    * Returns the peer name
    * @param args the properties with the arguments
    * @return the name of the peer
    * @see mellevex.taskd.IMNetScript#getPeer(java.util.Properties)
    */
   @Override
   protected String getPeer(Properties args)
   {
      return args.getProperty("hostid");
   }

   /**
    * Runs this script
    * @param prpArgs the properties with the arguments
    * @param retry - the number of retries
    * @param context the script task context
    * @return the exit code of the script.
    * @see mellevex.taskd.IMNetScript#runCommand(java.util.Properties, int, mellevex.taskd.IMScriptContext)
    */
   @Override
   protected int runCommand(Properties prpArgs, int retry,
                            IMScriptContext context)
   {
      String study = prpArgs.getProperty("study");
      String file = prpArgs.getProperty("file");
      String hostid = prpArgs.getProperty("hostid");
      String pbrFile = prpArgs.getProperty("pbrFile");
      String user = prpArgs.getProperty("user");
      String commitHost = prpArgs.getProperty("commitHost");
      boolean hasEditChanges = "true".equals(prpArgs.getProperty("hasEditChanges"));

      // study, file and hostid are required; -3 is a permanent failure.
      if (study == null || file == null || hostid == null)
      {
         genLogger.syslog(3, "Missing arguments: [" + study + "/" +
                          file + "/" + hostid + "]");

         JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");

         return -3;
      }

      setChildIDs(context);

      // A PbR object that is not part of an order is still forwarded when its study or the object
      // itself is obsolete. Every other object of an obsolete study is dropped.
      boolean isNonOrderPbR = file.startsWith("PbR.") &&
                              !StudyToolbox.isOrder(study);
      boolean obsoletePbR = false;

      // An obsolete study is counted as done (JTNS) and returns 0, so it is not retried.
      if (ObsolescenceInfo.isStudyObsolete(study))
      {
         if (!isNonOrderPbR)
         {
            genLogger.syslog(3, "The study " + study +
                             " is nuked/obsoleted");
            JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");

            return 0;
         }

         obsoletePbR = true;
      }

      genLogger.syslog(7, "Object Forward " + study + " " + file + " " + hostid + " #1");

      DotcomDevice selfDevice = null;

      try
      {
         selfDevice = DotcomConfig.selfDevice();
      }
      catch (IMException imEx)
      {
         genLogger.syslog(3, "Dotcom Configuration contains no " +
                          "information on current device");
         JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");

         // With no self device configured, the job returns 1 and is retried.
         return 1;
      }

      String studyDir = RepositoryHandler.getLocation(Repository.DICOM, study);
      String objectFile =  studyDir + "/" + file;
      File dicomFile = new File(objectFile);

      if (!dicomFile.exists())
      {
         createLogEntry(study, file, hostid, user, false,
                        "The dicom file does not exist", true,
                        JobTrackerToolbox.ProblemType.NOTEXIST, true, context);

         JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");

         // A missing object file is a permanent failure (-1), and getWatsonMessage then reports
         // "FAILED".
         return -1;
      }

      // An order is never forwarded to the external archive. The job is counted as successful and
      // is not retried.
      if (StudyToolbox.isOrder(study))
      {
         boolean hasExternalArchive =
            "external".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
         String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");

         if (hasExternalArchive && hostid.equals(externalStore))
         {
            createLogEntry(study, file, hostid, user, false, "Reject forwarding order to external archive", false,
                           JobTrackerToolbox.ProblemType.NOTEXIST, true, context);

            JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");

            return 0;
         }
      }

      try
      {
         // When the study is already known to be obsolete for a PbR, the per-file check is
         // skipped.
         if (!obsoletePbR && ObsolescenceInfo.isDicomFileObsolete(study, objectFile))
         {
            if (!isNonOrderPbR)
            {
               genLogger.syslog(3, "The object " + study + "/" +
                                file + " is invalidated");
               JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");

               return 0;
            }

            obsoletePbR = true;
         }
      }
      catch (Exception e)
      {
         genLogger.syslog(3, "The DICOM object " + study + "/" +
                          file + " could not be parsed: " +
                          Helper.throwable2String(e));
         JobTrackerToolbox.addOneToField(context.getJobId(), "JTNR");

         // If the object cannot be parsed, the job is counted as a retry (JTNR).
         return 1;
      }

      StoreState storestate = new StoreState(study);
      String studyParent = null;

      genLogger.syslog(7, "Object Forward " + study + " " + file + " " + hostid + " #2");

      try
      {
         storestate.load();

         studyParent = storestate.getNextToStudyTop(selfDevice);

         // Study attributes are pushed only to a direct child or parent device. If that fails, the
         // forward is retried.
         if (selfDevice.isChild(hostid) || selfDevice.isParent(hostid))
         {
            String[] dotcomDevices = storestate.getDotcomDevices();
            boolean isOwnerStaged = false;

            if (dotcomDevices != null)
               for (int i = 0; i < dotcomDevices.length; ++i)
                  if (hostid.equals(dotcomDevices[i]))
                  {
                     isOwnerStaged = true;

                     break;
                  }

            // The host is marked staged in the store state only once. A child reference on the
            // study directory is added only when the host is not the study parent.
            if (!isOwnerStaged)
            {
               Vector<String> modStorestate = new Vector<String>();

               modStorestate.add("--setstaged");
               modStorestate.add(hostid);

               storestate.setMode(1);
               storestate.modify(modStorestate);

               if (!hostid.equals(studyParent))
                  ReferenceCounter.createReference("STUDYDIR", study,
                                                   "child_" + hostid);
            }

            StudyAttributes studyAttributes = new StudyAttributes(study,
                   hostid, context, storestate);

            if (studyAttributes.setAttributes(false, false) !=
                StudyAttributes.CheckResult.OK)
            {
               genLogger.syslog(3, "Setting study attributes for " +
                                study + " on the target device (" + hostid +
                                ") failed");
               JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");

               return 1;
            }
         }

         // The commit reference is taken before the send when the target is the study parent. A
         // failed send releases it again. A good send leaves it in place; cleanup does not release
         // it.
         if (hostid.equals(studyParent))
            ReferenceCounter.addReference("OBJECTFILE", study + "/" + file,
                                          "commit_" + hostid);
      }
      catch (IMException imEx)
      {
         genLogger.syslog(3, "IMException caught when loading " +
                          "storestate.rec file for " + study);
         JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");

         return 1;
      }

      genLogger.syslog(7, "Object Forward " + study + " " + file + " " + hostid + " #3");

      String fullPbRPath = null;

      // An explicit -r PbR file takes precedence. Without one, a file named PbR.* is its own PbR.
      // Otherwise no PbR path is passed.
      if (pbrFile != null)
         fullPbRPath = studyDir + "/" + pbrFile;
      else if (file.startsWith("PbR."))
         fullPbRPath = objectFile;

      // This flag file carries state from one attempt to the next. It is created when a send comes
      // back broken and removed after a good send. Its existence is passed to sendObject. The name
      // holds study, file and host, so each object and target pair has its own flag.
      File fwdFallback = new File(
         IMEnvBase.getEnv("TMP") + "/fwdfallback-" + study + "-" + file +
         "-" + hostid);
      // The thread id is the key of the send process. batchOpen creates it and batchClose deletes
      // it under the same key, so the open, the run and the close of a batch must all happen on
      // one thread, or the send finds no process.
      String procId = Long.toString(Thread.currentThread().getId());
      SendMan.SendResult result = s_sendManager.sendObject(
         procId, objectFile, fullPbRPath,
         context != null ? context.getJobId() : null, fwdFallback.exists());

      genLogger.syslog(7, "Object Forward " + study + " " + file + " " + hostid + " #4");

      if (!result.isGood())
      {
         genLogger.syslog(7, "Object Forward " + study + " " + file + " " + hostid + " #RESULT is error");

         // This releases the commit reference taken above, so a failed attempt does not leave a
         // reference behind; the next retry adds it again.
         if (hostid.equals(studyParent))
            ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file,
                                             "commit_" + hostid);

         if (result.getCode() == SendMan.ResultCode.SEND_NODEVICE)
         {
            createLogEntry(study, file, hostid, user, false,
                           "Device was not found in the devices table", false,
                           JobTrackerToolbox.ProblemType.NOTEXIST, true,
                           context);

            JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");

            return 0;
         }

         String errMsg = result.getMessage();

         if (result.getCode() == SendMan.ResultCode.SEND_BROKEN)
         {
            try
            {
               // The flag is only set; the send above is still reported as an error and retried.
               // If the file cannot be created, only a log entry is written and the next attempt
               // runs as before.
               fwdFallback.createNewFile();

               // Without this, a null message would be joined to the note as the text "null".
               if (errMsg == null)
                  errMsg = "";
               else
                  errMsg += " ";

               errMsg += "(skip TS conversion at next attempt)";
            }
            catch (IOException e)
            {
               Helper.ERRORLOG("Flag file " + fwdFallback.getAbsolutePath() +
                               " could not be created");

            }
         }

         // Negative exit codes count as JTNF and mark the job failed. Zero and positive codes
         // count as JTNR and mark it for retry. The same code is returned to the task framework.
         boolean failed = result.getCode().getExitCode() < 0;
         JobTrackerToolbox.addOneToField(context.getJobId(),
                                         failed ? "JTNF" : "JTNR");
         createLogEntry(study, file, hostid, user, false, errMsg, true,
                        JobTrackerToolbox.ProblemType.TEMP, failed, context);

         return result.getCode().getExitCode();
      }

      // A message returned with a good result is logged as an information entry and does not count
      // as an error.
      if (result.getMessage() != null)
         createLogEntry(study, file, hostid, user, false, result.getMessage(),
                        false, JobTrackerToolbox.ProblemType.NOTEXIST, true,
                        context);

      if (result.isGood() && fwdFallback.exists())
         fwdFallback.delete();

      genLogger.syslog(7, "Object Forward " + study + " " + file + " " + hostid + " #5");
      // A good send that reports SEND_OK_APPLY on a job with edit changes makes the rest of the
      // study go to the same device. This branch returns early, so no commitment is requested and
      // the final success entry is not written.
      if (hasEditChanges &&
          result.getCode() == SendMan.ResultCode.SEND_OK_APPLY)
      {
        // Verify if host is "external" and assign the priority delta
        String externalStore = IMEnv.getConfigProperty(
           IMEnv.ARCHIVE_CONF, "ExternalStore");
        boolean isHighPriority = false;
        String dPriority = StudyToolbox.getDICOMTag(
              studyDir + "/" + file, new DicomTag(0x0032, 0x000C));

        isHighPriority = "HIGH".equals(dPriority);

      // Send also all other instances of the study to the device, limited
      // to the objects matching the forward rules unless the rules cover
      // the whole study.
         String priorityDelta = null;
         // The external store takes precedence over a HIGH value in the object. With neither, the
         // delta stays null.
         if (hostid.equals(externalStore))
            priorityDelta = "DELTA_FORWARD_OBJECT_EXTERNAL";
         else if (isHighPriority)
            priorityDelta = "DELTA_FORWARD_OBJECT_HIGH";

         Collection<String> rules = null;

         try
         {
            // If the rules file cannot be read, it is ignored; rules stay null and every object of
            // the study is forwarded.
            rules = StudyToolbox.readRulesFromFile(
                   studyDir + "/.info/fwdrules." + hostid);
         }
         catch (IOException e)
         {
         }

         TreeSet<String> ruleObjects = null;

         // A "study" rule covers the whole study, so no filtering set is built.
         if (rules != null && !rules.contains("study"))
         {
            ruleObjects = new TreeSet<String>();
            StudyToolbox.collectObjectsByRules(study, rules, ruleObjects, null);
         }

         try (DirectoryStream<Path> ds = Helper.getDirectoryStream(studyDir))
         {
            if (ds != null)
               for (Path path: ds)
               {
                  // Directories and hidden entries, such as the .info directory, are never
                  // forwarded.
                  if (Files.isDirectory(path) || Files.isHidden(path))
                     continue;

                  String fname = path.getFileName().toString();

                  // The object that triggered this job was just sent, so it is not queued again.
                  if (file.equals(fname))
                     continue;

                  if (ruleObjects != null && !ruleObjects.contains(fname))
                     continue;

                  DcAutoForward.startForwardToDev(
                     context, study, fname, file, priorityDelta, hostid, null, false);
               }
         }
         catch (IOException ioe)
         {
            Helper.ERRORLOG(
                "ObjectForward",
                "Forward all objects to autoforward devices for Edit changes was not successful. ["
                        + ioe.getMessage() + "]");
            ioe.printStackTrace();
         }

         createLogEntry(study, file, hostid, user, true,
                        "Resends entire study to apply edit changes", false,
                        JobTrackerToolbox.ProblemType.NONE, true, context);
         JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");

         return 0;
      }

      if (commitHost != null)
      {
         genLogger.syslog(7, "Object Forward " + study + " " + file + " " + hostid + " #Send Commitment");
         boolean sendCommitment = false;

         // Commitment is requested only when the target is the study parent, or when the target is
         // the external store and the archive is external.
         if (hostid.equals(studyParent))
            sendCommitment = true;
         else if ("external".equals(
                     IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive")))
            sendCommitment = hostid.equals(
                                IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore"));

         if (sendCommitment)
         {
            // Only the last path element of CASES_HOME is used as the package of the child class.
            // For example, "/x/y/cases" gives "cases.CommitmentSender".
            String casesStr = IMEnvBase.getEnv("CASES_HOME");
            int pos = casesStr.lastIndexOf('/');

            if (pos != -1)
               casesStr = casesStr.substring(pos + 1);

            String taskCmd = casesStr + ".CommitmentSender -f -s \"" + study +
                             "\" -o \"" + file + "\" -H \"" + commitHost + "\"";

            // This relies on setChildIDs having registered "COMMITMENT_SENDER" earlier in
            // runCommand.
            context.createChildTask("COMMITMENT_SENDER", taskCmd, "class");
         }
      }

      String logMessage = null;

      // An object outside the SOP class list still counts as success. The reason is put in the log
      // entry.
      if (result.getCode() == SendMan.ResultCode.SEND_OK_SOPLIST)
         logMessage = "Not sent due to object is not in the SOP class list";

      createLogEntry(study, file, hostid, user, true, logMessage, false,
                     JobTrackerToolbox.ProblemType.NONE, true, context);
      JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");

      return 0;
   }

   /**
    * Create a log entry
    * @param study          the study name
    * @param file           the file name
    * @param hostid         the target device
    * @param user           the user id
    * @param isOK           if <code>true</code> if operation was successful.
    * @param message        a message to put in the log file
    */
   void createLogEntry(String study, String file, String hostid,
                               String user, boolean isOK, String message)
   {
      createLogEntry(study, file, hostid, user, isOK, message, false, null,
                     false, null);
   }

   /**
    * Create a log entry
    * @param study          the study name
    * @param file           the file name
    * @param hostid         the target device
    * @param user           the user id
    * @param isOK           if <code>true</code> if operation was successful.
    * @param message        a message to put in the log file
    * @param trackError     whether an error should be logged into the job
    *                       tracking table if <code>isOK</code> is set to
    *                       <code>false</code>
    * @param problemType    the type of problem that has occurred
    * @param failed         whether the job should go into the failed status
    *                       area
    * @param context        context of the Dicomd job command
    */
   void createLogEntry(String study, String file, String hostid,
                               String user, boolean isOK, String message,
                               boolean trackError,
                               JobTrackerToolbox.ProblemType problemType,
                               boolean failed, IMScriptContext context)
   {
      Properties logPrp = StudyToolbox.getStudyDataForLogs(study);
      String logUser;

      if (user == null)
         logUser = "unknown";
      else
         logUser = user;

      OperLogEntry logEntry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "fwd");

      logEntry.setField(OperLogEntry.FIELD.USER, logUser);
      logEntry.setField(OperLogEntry.FIELD.FNAME, file);
      logEntry.setField(OperLogEntry.FIELD.STUDY, study);
      logEntry.setField(OperLogEntry.FIELD.PNAME, logPrp.getProperty("PNAME"));
      logEntry.setField(OperLogEntry.FIELD.MODALITY, logPrp.getProperty("MODALITY"));
      logEntry.setField(OperLogEntry.FIELD.HOST, hostid);

      if (message != null)
         logEntry.setField(OperLogEntry.FIELD.MESSAGE, message);

      if (isOK)
         logEntry.log(null, operLogger, 6);
      else
      {
         logEntry.log(null, operLogger, 3);

         // Job tracking needs a non-null context. The six-argument overload passes trackError
         // false, so its null context is never used.
         if (trackError)
            JobTrackerToolbox.logError(operLogger, logEntry, context.getJobId(),
                                       failed, problemType);
      }

      boolean logNeeded = false;

      try
      {
         String studyDir = RepositoryHandler.getLocation(Repository.DICOM,
                                                         study);

         // If the study location cannot be resolved, or reading the log setting throws, the entry
         // stays at object level only.
         if (studyDir != null)
            logNeeded = StudyForwarder.needLog(studyDir, hostid);
      }
      catch (IOException ioe)
      {
      }

      // Log into the study level if needed as well.
      if (logNeeded)
      {
         logEntry.setLevel(OperLogEntry.LEVEL.STUDY);

         if (isOK)
            logEntry.log(null, operLogger, 6);
         else if (!trackError)
            logEntry.log(null, operLogger, 3);
      }
   }

   /**
    * Clean up after script has completed or timed out
    * @param args the properties with the arguments
    * @see mellevex.taskd.IMNetScript#cleanup(java.util.Properties)
    */
   @Override
   protected void cleanup(Properties args)
   {
      String study = args.getProperty("study");
      String file = args.getProperty("file");
      String hostid = args.getProperty("hostid");
      String pbrFile = args.getProperty("pbrFile");

      // Without all three keys no reference names can be built, so nothing is released.
      if (null == study || null == file || hostid == null)
         return;

      // The reference names are built from the job arguments, so they match only if the arguments
      // are the same as when the references were taken.
      ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file,
                                       "forward_" + hostid);

      if (pbrFile != null)
         ReferenceCounter.removeReference("OBJECTFILE", study + "/" + pbrFile, "fwd_" + file +
                                          "_" + hostid);

      if ("external".equals(
             IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive")) &&
          hostid.equals(
             IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore")))
      {
         // This is released only while the target is the configured external store and the archive
         // is external. If that configuration changes, the reference stays.
         ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file,
                                          "commit_dev_" + hostid);
      }
   }

   /**
    * Return what command is doing
    * @param args the properties with the arguments
    * @return what command is doing
    * @see mellevex.taskd.IMNetScript#toPrintString(java.util.Properties)
    */
   @Override
   protected String toPrintString(Properties args)
   {
      String study = args.getProperty("study");
      String file = args.getProperty("file");
      String hostid = args.getProperty("hostid");
      String pbrFile = args.getProperty("pbrFile");
      String user = args.getProperty("user");
      StringBuffer printString =
         new StringBuffer("Forward DICOM file " + study + "/" + file + " to " +
                          hostid + " [user: " + user + "]");

      if (pbrFile != null)
         printString.append(" [PbR: " + pbrFile + "]");

      return printString.toString();
   }

   /**
    * Returns the watson message for a failed or repeatedly retried forward.
    * @param args        the properties with the arguments
    * @param retry       the number of retries
    * @param returnCode  the exit code of the script, -1 for a permanent error
    * @return the watson message, or <code>null</code> if none is needed
    * @see mellevex.taskd.IMNetScript#getWatsonMessage(java.util.Properties, int, int)
    */
   @Override
   protected DrWatson getWatsonMessage(Properties args, int retry,
                                       int returnCode)
   {
      String study = args.getProperty("study");
      String hostid = args.getProperty("hostid");
      String id = "fwd." + study + "." + hostid;
      String message = "Error forwarding study to " + hostid + " (" + study + ")";

      // -1 reports a permanent failure once. A positive code reports on retries 0, 10, 20 and so
      // on, for example "fwd.<study>.<host>.10". Every other code and retry gives no message.
      if (returnCode == -1)
         return new DrWatson(id + ".failed", 1, 0, "FAILED: " + message);
      else if ((returnCode > 0) && (((retry % 10) == 0)))
         return new DrWatson(id + "." + retry, 1, 0,
                             "ERROR: " + message + " [Retry #" + retry + "]");
      else
         return null;
   }

   /**
    * Returns the display name of this script
    * @param args        the properties with the arguments
    * @return the display name of this script
    * @see mellevex.taskd.IMNetScript#getDisplayName(java.util.Properties)
    */
   @Override
   protected String getDisplayName(Properties args)
   {
      return "Forwards DICOM object to peer";
   }

   /**
    * Returns the value of the requested property
    * @param property the property for which a value is needed
    * @param args     a <code>Properties</code> object with the job arguments
    * @return the value of the requested property.
    * @see mellevex.taskd.IMNetScript#getProperty(java.lang.String, java.util.Properties)
    */
   @Override
   protected String getProperty(String property, Properties args)
   {
      if ("1PST".equals(property))
         return args.getProperty("study", "Unknown study");
      if ("1PPE".equals(property))
         return args.getProperty("hostid", "Unknown peer");

      return super.getProperty(property, args);
   }

   /**
    * Returns the list of resources that needed to be allocated for the job to
    * be able to run
    * @param args     a <code>Properties</code> object with the job arguments
    * @return the list of resources that needed to be allocated for the job to
    *         be able to run
    * @see mellevex.taskd.IMNetScript#getResources(java.util.Properties)
    */
   @Override
   protected List<String> getResources(Properties args)
   {
      ArrayList<String> resources = new ArrayList<String>();
      String device = getPeer(args);

      resources.add("System.NET.Devices:" + device + ".DICOM");

      // With KEEP_ALIVE_BETWEEN_STUDIES (default) all studies share one
      // batch resource per device, otherwise each study gets its own.
      IMEnv.debugLog("ObjectForward KEEP_ALIVE_BETWEEN_STUDIES setting for " +
                     device + " is " +
                     IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") +
                        "/devices/" + device + ".cfg",
                        "KEEP_ALIVE_BETWEEN_STUDIES", "true"));

      // The setting defaults to "true" when the device file does not set it. All studies to the
      // device then share one batch resource.
      if ("true".equals(
          IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") +
             "/devices/" + device + ".cfg", "KEEP_ALIVE_BETWEEN_STUDIES",
             "true")))
      {
         IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_" +
                        device + "]");
         resources.add("Batch.ForwardTo_" + device);
      }
      else
      {
         IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_" +
                        device + "_" + args.getProperty("study") + "]");
         // Dots in the study are replaced. For example, study "1.2.3" on device "dev" gives
         // "Batch.ForwardTo_dev_1_2_3".
         resources.add("Batch.ForwardTo_" + device + "_" +
            args.getProperty("study", "unknown").replace(".", "_"));
      }

      return resources;
   }

   /**
    * Closes batch
    * @param args     a <code>Properties</code> object with the job arguments
    * @param retry    the number of retries
    * @return <code>true</code> if batch was closed.
    * @see mellevex.taskd.IMNetScript#batchClose(java.util.Properties, int)
    */
   @Override
   protected boolean batchClose(Properties args, int retry)
   {
      // This removes the send process that batchOpen created for this thread.
      s_sendManager.deleteProcess(Long.toString(Thread.currentThread().getId()));

      return true;
   }

   /**
    * Open a batch
    * @param args           a <code>Properties</code> object with the job
    *                       arguments
    * @param retry          the number of retries
    * @return the status that will be returned
    * @see mellevex.taskd.IMNetScript#batchOpen(java.util.Properties, int)
    */
   @Override
   protected int batchOpen(Properties args, int retry)
   {
      // Failures that may pass, such as the manager, a down peer or process creation, return 1 to
      // retry. A missing peer returns -1 and cannot be fixed by retrying.
      if (!checkAndCreateSendMan())
      {
         genLogger.syslog(3, "Send Manager could not be started");

         return 1;
      }

      String peer = getPeer(args);

      if (peer == null)
      {
         genLogger.syslog(3, "Peer is null");

         return -1;
      }

      if (isPeerDown(peer))
         return 1; // retry later

      return s_sendManager.createProcess(Long.toString(
         Thread.currentThread().getId()), peer) ? 0 : 1;
   }
}
