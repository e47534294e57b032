/*
 * Removes a study from the entire hierarchy as a task script, optionally sparing one host.
 * parseArguments fills a Properties set from command-line options, and runCommand and getProperty
 * read it back by key. runCommand checks that a study was given, then hands the removal to the
 * study remover and turns its boolean result into an exit status.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Syslog;

import java.util.Properties;

/**
 * Nukes a study from the entire hierarchy
 */
@SuppressWarnings("synthetic-access")
public class NukeStudy extends IMScript {
  /**
   * General Logger
   */
  static Syslog genLogger = new Syslog("NukeStudy", 0, IMEnvBase.getEnv("LOG_FACILITY"));

  // //////////////////////
  // Method Overrides //
  // //////////////////////

  protected boolean parseArguments(String[] argv, Properties prpArgs) {
    if (null == argv) return false;
    boolean bReturn = true;
    try {
      // c is a bare flag stored as completed=true; H, s and u carry values read with getArgument.
      GetOpt go = new GetOpt(argv, "cH:s:u:");
      String opt = null;
      while (null != (opt = go.getNextOption())) {
        if ("c".equals(opt)) {
          prpArgs.setProperty("completed", "true");
        } else if ("s".equals(opt)) {
          prpArgs.setProperty("study", go.getArgument());
        } else if ("H".equals(opt)) {
          prpArgs.setProperty("exceptHost", go.getArgument());
        } else if ("u".equals(opt)) {
          prpArgs.setProperty("user", go.getArgument());
        } else bReturn = false;
      }
      // An unknown option, a nonzero parser error or any exception all make the parse report
      // failure.
      if (0 != go.getError()) bReturn = false;
    } catch (Throwable th) {
      bReturn = false;
    }
    return bReturn;
  }

  protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
    String study = prpArgs.getProperty("study");
    String exceptHost = prpArgs.getProperty("exceptHost");
    String user = prpArgs.getProperty("user");
    boolean isCompleted = "true".equals(prpArgs.getProperty("completed"));

    // A missing -s is caught here and answered with -3, kept apart from the 1 returned when the
    // removal itself fails.
    if (study == null) {
      genLogger.syslog(3, "Missing argument: Study Instance UID");
      return -3;
    }

    // exceptHost and user may be null when their options were not given; they are passed through
    // unchanged.
    return StudyRemover.nukeStudy(null, context, study, exceptHost, user, isCompleted)
        ? 0 : 1;
  }

  protected String getDisplayName(Properties args) {
    return "Nukes study from the entire hierarchy";
  }

  protected String getProperty(String property, Properties args) {
    if ("1PST".equals(property)) {
      return args.getProperty("study", "Unknown study");
    }
    return super.getProperty(property, args);
  }
}
