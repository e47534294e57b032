/*
 * Decides, after a DICOM object arrives in a study, which devices of the dotcom tree receive it,
 * whether this node archives it, and whether a storage commitment goes back to the sender, then
 * starts one child task per action. parseArguments fills the study, file, sender host and edit
 * flag from the command line. runCommand reads the study's storestate.rec and filters out copied,
 * derived and obsolete studies or objects. It then builds the set of target devices, settles the
 * archive and commitment cases, and calls startForwardToDev per device. Reference counts on object
 * files and the study directory are added before each child task is created, so the files stay
 * until that task releases them.
 */
package cases;

import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScript;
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
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class DcAutoForward extends IMScript
{
  /**
   * operLogger receives operation log entries, such as the missing-file record; genLogger receives
   * diagnostic messages at the levels passed to syslog.
   */
  static Syslog operLogger = new Syslog("DcAutoForward", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
  static Syslog genLogger  = new Syslog("DcAutoForward", 0, IMEnvBase.getEnv("LOG_FACILITY"));


  /**
   * Registers the numeric IDs of the child-task kinds; runCommand calls this before it creates any
   * child task with these names.
   */
  static void setChildIDs(IMScriptContext context)
  {
    context.setChildID("FORWARD_OBJECT",         1);
    context.setChildID("ARCHIVE_PUT",            2);
    context.setChildID("COMMITMENT_SENDER",      3);
    context.setChildID("SET_STUDY_ATTRIBUTES",   4);
    context.setChildID("SET_STUDY_PROPERTY",     5);

  }

  // returns false if an error occurred during argv parsing phase
  protected boolean parseArguments(String[] argv, Properties prpArgs)
  {
    // A null argument array counts as a parse error.
    if (argv == null)
      return false;

    boolean bReturn = true;
    try {
      // "s", "f" and "H" take a value and "E" is a bare flag. For example, argv
      // {"-s","1.2","-f","img1","-E"} yields study=1.2, file=img1 and hasEditChanges=true.
      GetOpt go = new GetOpt(argv, "s:f:H:E");
      String opt = null;
      while (null != (opt = go.getNextOption())) {
        if ("s".equals(opt))
          prpArgs.setProperty("study", go.getArgument());
        else if ("f".equals(opt))
          prpArgs.setProperty("file", go.getArgument());
        else if ("H".equals(opt))
          prpArgs.setProperty("hostid", go.getArgument());
        else if ("E".equals(opt))
          prpArgs.setProperty("hasEditChanges", "true");
        else
          bReturn = false;
      }
      // An unknown option, a GetOpt error or any Throwable during parsing makes the result false.
      if (0 != go.getError()) bReturn = false;
    }
    catch (Throwable th) { bReturn = false; }

    return bReturn;
  }

  // Returns:
  //   0: when job should be finished (success).
  //  -1: when job should not be restarted (failure).
  //   1 or greater: when job should be restarted (continue to try).
  protected int runCommand(Properties prpArgs, int retry, IMScriptContext context)
  {
    // hostid is the device the object came from and may be null; hasEditChanges is true only for
    // the exact string "true".
    String study = prpArgs.getProperty("study");
    String file = prpArgs.getProperty("file");
    String hostid = prpArgs.getProperty("hostid");
    boolean hasEditChanges = "true".equals(prpArgs.getProperty("hasEditChanges"));

    // -3 is below 1, so the job is not restarted, and getWatsonMessage reports only -1 and
    // positive codes, so no message follows.
    if (study == null || file == null) {
      genLogger.syslog(3, "Missing arguments: ["+study+"/"+file+"]");
      return -3;
    }

    // IDs must be registered before any createChildTask call below.
    setChildIDs(context);

    genLogger.syslog(7, "Auto Forward "+study+" "+file+" "+hostid);

    // If load returns false, neither the folder-copy check nor the derived-study check applies and
    // processing goes on. A load exception returns 1 so the job is retried.
    StoreState ss = new StoreState(study);
    ss.setMode(1);
    try {
      if (ss.load()) // read object attributes from storestate.rec file
      {
        String folder = ss.getAttribute("Folder");
        String sSourceStudy = ss.getAttribute("SourceStudy");
        if(folder != null)
          {
            folder = mellevex.util.Helper.URLDecodeUTF8(folder); // in order to have a nice log message
            genLogger.syslog(3, "The study is a copy in the '" + folder + "' folder");
            return 0;
          }
        else if (sSourceStudy != null)
          {
            genLogger.syslog(3, "The study is derived from '"+sSourceStudy + "'");
            return 0; // don't post-process studies which are derived from a source study.
          }
      }
    } catch ( IMException e) { // check failed (couldn't load the file)
      genLogger.syslog(3, "Error converting storestate.rec file of "+study);
      return 1;
    }

    // Only non-order PbR objects may carry on through an obsolete study; obsoletePbR records that,
    // so later checks can still stop order PbRs.
    boolean isNonOrderPbR = file.startsWith("PbR.") && !StudyToolbox.isOrder(study);
    boolean obsoletePbR = false;

    // An obsolete study ends the job successfully unless the object is a non-order PbR.
    if (ObsolescenceInfo.isStudyObsolete(study)) {
      if (isNonOrderPbR) {
        obsoletePbR = true;
      } else {
        genLogger.syslog(3, "The study "+study+" is nuked/obsoleted");
        return 0;
      }
    }

    genLogger.syslog(7, study+"/"+file+" [isNonOrderPbR: "+isNonOrderPbR+"] [obsoletePbR: "+obsoletePbR+"]");


    DotcomDevice selfDevice = null;
    boolean isParentDbOnly = false;
    boolean amIMultipleCluster = false;

    try {
      selfDevice = DotcomConfig.selfDevice();
      isParentDbOnly = DotcomConfig.isParentDbOnly();
      amIMultipleCluster = selfDevice.hasMultipleClusters();
    } catch (IMException e) {
      genLogger.syslog(3, "Dotcom Configuration contains no information on current device");
      return 1;
    }

    // Collect info for operation logging
    String patientName = null;
    // Patient name and modality only feed the operation log entry; on an SQL error they stay null
    // and the error is logged at debug level only.
    String modality = null;
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      if(rs.first()) {
        patientName = rs.getString("PNAME");
        modality    = rs.getString("MODALITY");
      }
    } catch (java.sql.SQLException ex) {
      Helper.DEBUG("DcAutoForward.runCommand", Helper.throwable2String(ex));
    }

    // Make sure file exists
    String studyDir = RepositoryHandler.getLocation(Repository.DICOM, study);
    // A missing object is logged to the operation log as "missing_file" and returns -1, so the job
    // is not retried.
    File objectFile = new File(studyDir + "/" + file);
    if(!objectFile.exists()) {
        OperLogEntry logEntry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "fwd");
        logEntry.setField(OperLogEntry.FIELD.USER,     "system");
        logEntry.setField(OperLogEntry.FIELD.FNAME,    file);
        logEntry.setField(OperLogEntry.FIELD.STUDY,    study);
        logEntry.setField(OperLogEntry.FIELD.PNAME,    patientName);
        logEntry.setField(OperLogEntry.FIELD.MODALITY, modality);
        logEntry.setField(OperLogEntry.FIELD.MESSAGE,  "missing_file");
        logEntry.log(null, operLogger, 3);
      return -1;
    }

    String filePath = objectFile.getAbsolutePath();
    try{
      // The per-object obsolescence check is skipped once obsoletePbR is set. Any exception while
      // reading the file returns 1 for a retry.
      if(!obsoletePbR && ObsolescenceInfo.isDicomFileObsolete(study, filePath)) {
          genLogger.syslog(7, study+"/"+file+" [isNonOrderPbR: "+isNonOrderPbR+"] [obsoletePbR: "+obsoletePbR+"] After hasObsolescenceInfo");
          if (isNonOrderPbR) {
              obsoletePbR = true;
          } else {
              genLogger.syslog(3, "The object "+study+"/"+file+" is invalidated");
              return 0;
          }
      }

    }catch(Exception e){
      genLogger.syslog(3, "The DICOM object "+study+"/"+file+" could not be parsed: " + Helper.throwable2String(e));
      return 1;
    }
    boolean isOrder = false;
    boolean isPbR = false;
    String PBStatus = null;
    // This test uses the "PbR" prefix without the dot used for isNonOrderPbR. The object counts as
    // an order when the tag value starts with "-". An order PbR that is obsolete ends here.
    if(file.startsWith("PbR")) {
      isPbR = true;
      PBStatus = StudyToolbox.getDICOMTag(filePath, new DicomTag(0xF215, 0x1002));  // Get PB Status attribute
      if (PBStatus != null)
        isOrder = PBStatus.startsWith("-");
      if(isOrder && obsoletePbR) {
          genLogger.syslog(3, "The object "+study+"/"+file+" is invalidated");
          return 0;
      };
    }

    boolean propagateOrdersToParent = false;

    try{
        // The configuration decides from PBStatus, which may be null for non-PbR objects, whether
        // orders go up to the parent.
        propagateOrdersToParent = DotcomConfig.propagateOrdersToParent(PBStatus);
    } catch (IMException e) {
        genLogger.syslog(3, "Dotcom Configuration contains no information on current device (1)");
        return 1;
    }


    // SourceDevice and ForwardDevices default to "" so the string calls below cannot hit null.
    String ownerDevice = ss.getAttribute("OwnerDevice");
    Set<String> stagedDevices = ss.getStagedDevices();
    String sourceDevice = ss.getAttribute("SourceDevice", "");
    String forwardDevices = ss.getAttribute("ForwardDevices", "");
    String archiveDevice = ss.getArchiveDevice();

    String studyParent = null;

    // Forward the object to all devices in the "staged" attribute of storestate.rec file
    // Forward the pbr, too.

    // Collecting the forward devices

    Set<String> fwdDevices = new HashSet<>(), afwdDevices = new HashSet<>();

    // ForwardDevices is split on whitespace. For each listed device, an empty rules file
    // .info/fwdrules.<dev> is created if none exists, so the rules read in the forward loop find a
    // file; IO errors are ignored.
    if(forwardDevices.length()>0) // all devices mentioned in the autoforward command
    {
      for(StringTokenizer fwds = new StringTokenizer(forwardDevices); fwds.hasMoreTokens(); )
      {
        String afwdDev = fwds.nextToken();
        afwdDevices.add(afwdDev);
        try {
          String rulesFileName = studyDir+"/.info/fwdrules."+afwdDev;
          if(!new File(rulesFileName).exists())
            StudyToolbox.addRulesToFile(rulesFileName, null);
        } catch (IOException e) {/*Ignore*/}
      }
    }

    // Find the next devices toward the archive and toward the study top
    try {
      // studyParent is later compared with each target so that no child_ reference is added for
      // the study's parent.
      String toArchiveDev = ss.getNextToArchiveDevice(selfDevice);
      if(toArchiveDev != null) fwdDevices.add(toArchiveDev);
      studyParent         = ss.getNextToStudyTop (selfDevice);

    } catch (IMException e) {
      genLogger.syslog(3,  "Could not find root toward archive device " + archiveDevice);
      return 1;
    }

    // Orders on a single-cluster node are pushed to all children. Example: children {A,B,C},
    // staged {A}, owner C gives params ["--setstaged","B"].
    if(isOrder)
    {
      if (!amIMultipleCluster)
      {
        String[] children = selfDevice.getChildren();

        if(children != null)
        {
          Vector<String> params = new Vector<>();

          for (int i = 0; i < children.length; i++)
          {
            genLogger.syslog(7, "Check and add child to stagedDevices: "+children[i]);
            //  Add these child devices to stagedDevices

            if(!stagedDevices.contains(children[i]) && !children[i].equals(ownerDevice)) {
              params.add("--setstaged");
              params.add(children[i]);
            }
          }

          try{
            // modify is called even when params is empty; a failure returns 1 for a retry.
            ss.modify(params);
          } catch (IMException e) {
           genLogger.syslog(3,  "Error adding staged device(s) to storestate.rec file of "+study);
            return 1;
          }

          // The same test as the first loop runs against the set read before modify, so a child_
          // reference is created only for children newly staged above, and only after modify
          // succeeded.
          for (int i = 0; i < children.length; i++)
          {
            if(!stagedDevices.contains(children[i]) && !children[i].equals(ownerDevice))
            {
              ReferenceCounter.createReference("STUDYDIR", study, "child_"+children[i]);
            }
          }

          // Re-reading picks up the newly staged children, so the staged-device loop below
          // forwards to them.
          stagedDevices = ss.getStagedDevices();
        }
      }

      // Add parent to forward devices
      String parent = selfDevice.getParent();

      // The parent is added here for orders, but it can be removed again by the dbonly/propagation
      // check further down.
      if(parent != null) {
        fwdDevices.add(parent);
      }

    }
    else // not isOrder
    {
      // Devices from the ForwardDevices list are forwarded to only for non-orders.
      fwdDevices.addAll(afwdDevices);
    }

    // Add ownerDevice if it is a child or the parent in the dotcom tree
    if(ownerDevice != null && !ownerDevice.equals(hostid) &&
            (selfDevice.isChild(ownerDevice) || selfDevice.isParent(ownerDevice)))
      fwdDevices.add(ownerDevice);

    // Add any staged devices
    if(!stagedDevices.isEmpty())
    {
      // Every staged device becomes a target, including children staged just above.
      for(Iterator<String> i = stagedDevices.iterator(); i.hasNext();)
        fwdDevices.add(i.next());
    }

    // Auto Forward should handle archiving
    String selfServerID = selfDevice.getId();
    // Archiving starts enabled for non-orders; the retrieved and not-retrieved branches below
    // refine this value.
    boolean startArchive = !isOrder;

    // The Archive setting selects an internal archive ("yes") or an external one ("external"); any
    // other value means neither.
    boolean hasArchive = "yes".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
    boolean hasExternalArchive = "external".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
    String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");
    boolean startSetParentStaged = false;

    genLogger.syslog(7,  "Start Archive 0 : " + startArchive + " Has Archive: " + hasArchive + " [ArchiveDevice: " + archiveDevice + "]");

    // Handle "retrieved" studies
    if("yes".equals(ss.getAttribute("Retrieved")))
    {
      // A retrieved study is only re-archived when this node is the archive device or is the top
      // of the tree for "@TOP".
      genLogger.syslog(7,  "Retrieved");

      if(hasArchive)
      {
        // An object sent by the archive itself is not archived again; instead the parent chain is
        // marked staged.
        if("archive".equals(hostid))
        {
          startArchive = false;
          startSetParentStaged = true;
          genLogger.syslog(7,  "Host ID is 'archive' " + startArchive);
        }
        else if(archiveDevice == null)
          startArchive = false;
        else if("@TOP".equals(archiveDevice))
          startArchive = startArchive && (selfDevice.getParent() == null || isParentDbOnly);
        else
          startArchive = archiveDevice.equals(selfServerID);
      }
      else if(hasExternalArchive)      // does not have real archive
      {
        // With an external archive, a top node records "<ExternalStore>@<selfId>" as the archive
        // device; an archive device owned by another node stops archiving here.
        String externalRetrieve = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalRetrieve");

        if("@TOP".equals(archiveDevice))
        {
          startArchive = startArchive && (selfDevice.getParent() == null || isParentDbOnly);
          if(startArchive) {
            if(!setArchiveDevice(context, ss, study, externalStore + "@" + selfServerID))
              return 1;
          }
        }
        else if(archiveDevice != null && !archiveDevice.equals(externalStore + "@" + selfServerID))
          startArchive = false;
        else if(!sourceDevice.equals(externalRetrieve))
        {
        }

        // Don't forward retrieved objects to external store
        if(hostid != null && hostid.equals(externalRetrieve))
        {
          // An object that came from the external retrieve host is neither archived nor sent back
          // to the external store.
          startArchive = false;
          fwdDevices.remove(externalStore);
          startSetParentStaged = true;
        }
      }
    }
    else // if study is not retrieved
    {
      // A study that was not retrieved is archived here only if its archive device names this
      // node, directly or as "<ExternalStore>@<selfId>".
      genLogger.syslog(7,  "NOT Retrieved");

      if(archiveDevice != null)
      {
        if(archiveDevice.equals("@TOP"))
        {
          // "@TOP" resolves to the node with no parent or whose parent is DB-only; that node
          // claims the archive by writing its own ID.
          startArchive = startArchive && (selfDevice.getParent() == null || isParentDbOnly);

          if(startArchive) {
            if(!setArchiveDevice(context, ss, study, selfServerID))
              return 1;
          }
        }
        else if(hasExternalArchive && archiveDevice.indexOf("@") != -1)
          startArchive = startArchive && archiveDevice.equals(externalStore + "@" + selfServerID);
        else
          startArchive = startArchive && archiveDevice.equals(selfServerID);
      }
      else if(!isOrder && (hasArchive || hasExternalArchive))
      {
        // A non-order study with no archive device yet is claimed by this node when it has an
        // archive. Example: ExternalStore "EXT", self ID "N1" gives "EXT@N1", stored as
        // "@Archive-EXT@N1".
        String archDev = hasExternalArchive ? (IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore") + "@" + selfServerID) : selfServerID;

        if(!setArchiveDevice(context, ss, study, archDev))
          return 1;

        startSetParentStaged = true;
      }
    }

    // Remove parent from fwdDevices if in dbonly mode or (if it is a Order)
    // and not propagating orders to parent.
    if(!isOrder && isParentDbOnly || isOrder && !propagateOrdersToParent)
    {
      fwdDevices.remove(selfDevice.getParent());
    }
    else // if we are not obeying the restrictions listed above
    {
      if(startSetParentStaged)
      {
        try {
          genLogger.syslog(6, "Set parent staged recursively for " + study);
          // Any failure to start the recursive parent-staged update returns 1 for a retry.
          DotcomToolbox.setParentStaged(null, context, study);
        } catch (Throwable t) {
          genLogger.syslog(3, "Could not start setting parent staged recursively for " + study);
          return 1;
        }
      }
    }

    genLogger.syslog(7,  "Start Archive 1 : " + startArchive + " Has Archive: " + hasArchive + " [ArchiveDevice: " + archiveDevice + "]");
    // An "archive" reference is taken on the object before the ARCHIVE_PUT task starts; -H is
    // passed only for a non-empty hostid, and PbR objects get their own priority delta.
    if(startArchive) {
      if(hasArchive) {
        ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "archive");
        String peerDevice = hostid != null && hostid.length() != 0 ? (" -H " + hostid) : "";
        String deltaPriority = isPbR ? "DELTA_ARCHIVE_PUT_PBR" : null;
        String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("ARCHIVE_HOME")) +
                ".Put -s \"" + study + "\" -f \"" + file + "\"" + peerDevice;

        context.createChildTask("ARCHIVE_PUT", command, "class", deltaPriority);
      } else if(hasExternalArchive) {
        // When the external store is not a forward target, a commit_dev_ reference and a
        // CommitmentSender task are created; otherwise only the reference is added.
        if(!fwdDevices.contains(externalStore)) {
          ReferenceCounter.createReference("OBJECTFILE", study + "/" + file, "commit_dev_" + externalStore);
          String casesStr = IMEnvBase.getEnv("CASES_HOME");
          // Only the last path segment of CASES_HOME is used as the class prefix, e.g.
          // "/opt/x/cases" gives "cases".
          int pos = casesStr.lastIndexOf('/');
          if (pos != -1) {
            casesStr = casesStr.substring(pos+1);
          }
          String command = casesStr + ".CommitmentSender -f -s \""+study+"\" -o \""+file+"\" -H \""+hostid+"\"";

          context.createChildTask("COMMITMENT_SENDER", command, "class");
        } else {
          ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "commit_dev_" + externalStore);
        }
      } else if(hostid != null && !"archive".equals(hostid)) {
        // Send commitment if object has been received
        String casesStr = IMEnvBase.getEnv("CASES_HOME");
        int pos = casesStr.lastIndexOf('/');
        if (pos != -1) {
          casesStr = casesStr.substring(pos+1);
        }
        String taskCmd = casesStr + ".CommitmentSender -f -s \"" + study + "\" -o \"" + file + "\" -H \"" + hostid + "\"";
        context.createChildTask("COMMITMENT_SENDER", taskCmd, "class");
      }
    }
    // Send commitment to the originating device if archiving happens elsewhere
    else if("yes".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"))) {
      if(hostid != null && !"archive".equals(hostid)) {
        String casesStr = IMEnvBase.getEnv("CASES_HOME");
        int pos = casesStr.lastIndexOf('/');
        if (pos != -1) {
          casesStr = casesStr.substring(pos+1);
        }
        String taskCmd = casesStr + ".CommitmentSender -f -s \"" + study + "\" -o \"" + file + "\" -H \"" + hostid + "\"";
        context.createChildTask("COMMITMENT_SENDER", taskCmd, "class");
      }
    }
    else if(hasExternalArchive) {
      // The commitment is skipped when the external store is itself a forward target.
      if(hostid != null && !fwdDevices.contains(externalStore)) {
        String casesStr = IMEnvBase.getEnv("CASES_HOME");
        int pos = casesStr.lastIndexOf('/');
        if (pos != -1) {
          casesStr = casesStr.substring(pos+1);
        }
        String taskCmd = casesStr + ".CommitmentSender -f -s \"" + study + "\" -o \"" + file + "\" -H \"" + hostid + "\"";
        context.createChildTask("COMMITMENT_SENDER", taskCmd, "class");
      }
    }

    // Exclude the source-device (on which the file has just arrived) from fwdDevices
    fwdDevices.remove(hostid);

    // The STUDYDIR counter is loaded once so the loop can check for existing child_ referrers
    // before adding one.
    if(!fwdDevices.isEmpty())
    {
      ReferenceCounter dirRefs = new ReferenceCounter("STUDYDIR", study);
      dirRefs.load();

      String pbRFile = null;
      boolean isHighPriority = false;

      if (!isPbR) // searching the study directory for a PbR file
      { 
        try(
            DirectoryStream<Path> ds = Helper.getDirectoryStream(studyDir, "PbR*");
        ){
          if(ds != null) {
            for(Path path : ds) {
              // Entries without a usable file name are skipped.
              if(path == null) continue;
              Path fileNamePath = path.getFileName();
              if(fileNamePath == null) continue;
              pbRFile = fileNamePath.toString();

              // Get PB High priority
              String dPriority = StudyToolbox.getDICOMTag(studyDir + "/" + pbRFile, new DicomTag(0x0032, 0x000C));
              isHighPriority   = "HIGH".equals(dPriority);

              ReferenceCounter.addReference("OBJECTFILE", study + "/" + pbRFile, "startafwd_"+file);
              // Only the first matching PbR file is used.
              break;
            }
          }
        } catch (IOException e) {
            // Ignored
          }
      } else {
        // Get PB High priority
        String dPriority = StudyToolbox.getDICOMTag(studyDir + "/" + file, new DicomTag(0x0032, 0x000C));
        isHighPriority   = "HIGH".equals(dPriority);
      }

      for(Iterator<String> devs = fwdDevices.iterator(); devs.hasNext(); )
      {
        String dev = devs.next();

        // Devices without a row in TARGETTBL are skipped; on an SQL error the device is still
        // processed.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
          ps.setString(1, dev);
          ResultSet rs = ps.executeQuery();

          if(!rs.next()) {
            rs.close();
            continue;
          }

          rs.close();
        } catch(SQLException e) { }

        // A missing rules file leaves rules null, and the whole object is forwarded.
        Collection<String> rules = null;
        try {
          rules = StudyToolbox.readRulesFromFile(studyDir+"/.info/fwdrules."+dev);
        } catch (IOException e) {/*Ignore*/}

        TreeSet<String> ruleObjects = null;
        // Rules without "study" mean a partial forward: the object goes out only if the rules
        // select it.
        if(rules != null && !rules.contains("study")) {
          ruleObjects = new TreeSet<>();
          StudyToolbox.collectObjectsByRules(study, rules, ruleObjects, null);
          if(!ruleObjects.contains(file)) {
            genLogger.syslog(6, "do not autoforward (due to partial fwd)" + study + "/" + file + " to " + dev);
            continue;
          }
        }

        if(stagedDevices.contains(dev) && !dirRefs.containsReferrer("child_" + dev) && !dev.equals(studyParent))
        // if autoforwarding to a staged device having no reference set yet
        //      AND the device is not the study parent,
        // then add a reference from us.
        {
          genLogger.syslog(7, "Adding child_"+dev+" reference to study " + study+" (forwarding to a staged device having no reference set yet; study parent: "+studyParent+")");
          dirRefs.createReferrer("child_" + dev);
        }
        // start auto/re-fwd
        String fwdPriorityDelta = null;
        // Precedence is external store, then high priority, then PbR. Example: a high-priority PbR
        // sent to a non-external device gets DELTA_FORWARD_OBJECT_PBR_HIGH; a normal non-PbR
        // object gets null.
        if(dev.equals(externalStore))
          fwdPriorityDelta = isPbR ? "DELTA_FORWARD_OBJECT_PBR_EXTERNAL" : "DELTA_FORWARD_OBJECT_EXTERNAL";
        else
          if (isHighPriority)
            fwdPriorityDelta = isPbR ? "DELTA_FORWARD_OBJECT_PBR_HIGH" : "DELTA_FORWARD_OBJECT_HIGH";
          else
             if(isPbR) fwdPriorityDelta = "DELTA_FORWARD_OBJECT_PBR";

        // hostid is passed as the commit host, so ObjectForward receives -C only when the sender
        // is known.
        startForwardToDev(context, study, file, pbRFile, fwdPriorityDelta, dev, hostid, hasEditChanges);
      }

      // The forward tasks now hold their own fwd_ references, so the temporary one can go.
      if(pbRFile != null)
        ReferenceCounter.removeReference("OBJECTFILE", study + "/" + pbRFile, "startafwd_"+file);
    }

    // The job also succeeds when no device was eligible.
    return 0;
  }

  public static void startForwardToDev(IMScriptContext context, String study, String file, String pbrFile, String priorityDelta, String device, String commitHost, boolean hasEditChanges)
  {
    Helper.INFOLOG("start auto/re-forward " + study + "/" + file + " to " + device);

    if(pbrFile != null)
      ReferenceCounter.addReference("OBJECTFILE", study + "/" + pbrFile, "fwd_"+file+"_"+device);

    ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "forward_" + device);

    StringBuffer command = new StringBuffer(512);
    // Unlike the CommitmentSender commands, the class prefix here comes from
    // convertPathForJavaTask.
    command.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) ).append(".ObjectForward");
    command.append(" -s \"").append(study).append("\"");
    command.append(" -o \"").append(file).append("\"");
    command.append(" -u system -H ").append(device);
    if(commitHost != null)
      command.append(" -C \"").append(commitHost).append("\"");
    if(pbrFile != null)
      command.append(" -r \"").append(pbrFile).append("\"");
    if(hasEditChanges)
      command.append(" -E");

    context.createChildTask("FORWARD_OBJECT", command.toString(), "class", priorityDelta);
  }

  private boolean setArchiveDevice(IMScriptContext context, StoreState ss, String study, String archiveDevice)
  {
    Vector<String> params = new Vector<>();
    params.add("--archive");
    params.add("@Archive-" + archiveDevice);

    try {
      ss.modify(params);
      ss.fixChildReferences(); // Make sure children of study have references to
      // study so they are not deleted too early
    } catch (IMException e) {
      genLogger.syslog(3, "Error setting archive device for " + study);
      return false;
    }

    try {
      genLogger.syslog(6, "Start synchronizing study attributes from autoforward for " + study);
      StudyAttributes.synchronizeAttributes(context, study, null, false);
    } catch (Throwable t) {
      genLogger.syslog(3, "could not start synchronizing study attributes from autoforward for " + study);
      return false;
    }

    return true;
  }

  protected String getDisplayName(Properties args)
  {
    return "Auto forward DICOM objects to pre-configured devices and archive";
  }

    /**
     * Property "1PST" yields the study UID; all other properties are handled by the superclass.
     */
    protected String getProperty(String property, Properties args)
    {
      return "1PST".equals(property) ? args.getProperty("study", "Unknown study") : super.getProperty(property, args);
    }
  /**
   * Declares CPU as the only resource this task needs.
   */
  protected List<String> getResources(Properties args)
  {
    ArrayList<String> resources = new ArrayList<>();
    resources.add("System.CPU");
    return resources;
  }

  /**
   * Releases the "autofwd" reference on the object; nothing happens if study or file is missing.
   */
  protected void cleanup(Properties args)
  {
    String study = args.getProperty("study");
    String file = args.getProperty("file");

    if(study == null || file == null) return;

    ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "autofwd");
  }

  protected String toPrintString(Properties args)
  {
    String study = args.getProperty("study", "UNKNOWN_STUDY");
    String file = args.getProperty("file", "UNKNOWN_OBJECT");
    String receivedFrom = args.getProperty("hostid", "");
    // The sender is shown only when hostid was given.
    if(!"".equals(receivedFrom)) receivedFrom = " [received from: "+receivedFrom+"]";

    return "Autoforwarding " + study + "/" + file + receivedFrom;
  }

  protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode)
  {
    String study = args.getProperty("study", "UNKNOWN_STUDY");
    String file = args.getProperty("file", "UNKNOWN_OBJECT");
    String receivedFrom = args.getProperty("hostid", "");
    if(!"".equals(receivedFrom)) receivedFrom = " [received from: "+receivedFrom+"]";

    String id = "autofwd."+study;
    String message = "Autoforwarding " + study + "/" + file + receivedFrom;

    // -1 gives a "failed" message. A positive code gives one only when retry is a multiple of 10,
    // including 0; e.g. retry 20 gives id "autofwd.<study>.20". Every other case returns null.
    if(returnCode == -1)
      return new DrWatson(id+".failed", 1, 0, "FAILED: "+message);
    else if(returnCode > 0 && (retry % 10) == 0)
      return new DrWatson(id+"."+retry, 1, 0, "ERROR: "+message+" [Retry #"+retry+"]");
    else
      return null;
  }
}
