/*
 * Forwards one or more studies to a peer host as a task script. parseArguments turns command-line
 * options into a Properties set, and runCommand, cleanup, getProperty and toPrintString later read
 * that same set by key. runCommand splits the space-separated study list and picks either the
 * multi-study or the single-study forwarding call, passing rules only in the single case. cleanup
 * drops, for each study, a reference whose owner tag is built from the peer host id.
 */
package cases;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.ReferenceCounter;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Forward a study to a peer.
 */
@SuppressWarnings("synthetic-access")
public class Forward extends IMScript {
  /**
   * Operational Logger
   */
  static Syslog operLogger = new Syslog("Forward", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

  // //////////////////////
  // Method Overrides //
  // //////////////////////

  protected boolean parseArguments(String[] argv, Properties prpArgs) {
    if (null == argv) return false;
    // Starts as true and is only ever cleared, so any unknown option still lets the loop run to
    // the end of the option list before failure is reported.
    boolean bReturn = true;
    try {
      // H, t, u, s and r carry a value fetched with getArgument, while k is a bare flag that only
      // sets sendUpdates.
      GetOpt go = new GetOpt(argv, "H:t:u:s:r:k");
      String opt = null;
      while (null != (opt = go.getNextOption())) {
        if ("s".equals(opt)) {
          prpArgs.setProperty("studies", go.getArgument());
        } else if ("H".equals(opt)) {
          prpArgs.setProperty("hostid", go.getArgument());
        } else if ("t".equals(opt)) {
          prpArgs.setProperty("logTime", go.getArgument());
        } else if ("r".equals(opt)) {
          // Repeated -r options accumulate space-separated, e.g. -r a -r b stores rules as "a b",
          // which runCommand later splits back into two tokens.
          String curRules = prpArgs.getProperty("rules");
          if (curRules == null) prpArgs.setProperty("rules", go.getArgument());
          else prpArgs.setProperty("rules", curRules + " " + go.getArgument());
        } else if ("u".equals(opt)) {
          prpArgs.setProperty("user", go.getArgument());
        } else if ("k".equals(opt)) {
          prpArgs.setProperty("sendUpdates", "true");
        } else bReturn = false;
      }
      // Even when every option matched, a nonzero parser error makes the whole parse fail.
      if (0 != go.getError()) bReturn = false;
    } catch (Throwable th) {
      bReturn = false;
    }
    return bReturn;
  }

  protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
    String studies = prpArgs.getProperty("studies");
    String hostid = prpArgs.getProperty("hostid");
    String user = prpArgs.getProperty("user");
    String rules = prpArgs.getProperty("rules");
    boolean keepSendingUpdates = "true".equals(prpArgs.getProperty("sendUpdates"));

    Vector<String> vStudies = new Vector<String>();
    // Expects studies to have been set through -s; tokens are split on whitespace.
    StringTokenizer st = new StringTokenizer(studies);
    while (st.hasMoreTokens()) {
      vStudies.add(st.nextToken());
    }
    boolean bResult = false;
    // With two or more studies the list form is used and any rules are not passed on.
    if (vStudies.size() > 1) bResult = StudyForwarder.forwardStudies(null, context, vStudies,
        hostid, user, keepSendingUpdates, false, false);
    else {
      Vector<String> vRules = null;
      if (rules != null) {
        vRules = new Vector<String>();
        StringTokenizer stRules = new StringTokenizer(rules);
        while (stRules.hasMoreTokens()) {
          vRules.add(stRules.nextToken());
        }
      }
      // Reached with one token or none; the original studies string is passed rather than the
      // parsed token, and vRules stays null when no -r was given.
      bResult = StudyForwarder.forwardStudy(null, context, studies, hostid, user,
          keepSendingUpdates, vRules, false);
    }
    // Exit status is 0 when forwarding reported success and 1 otherwise.
    return bResult ? 0 : 1;

  }

  @Override
  protected void cleanup(Properties args) {
    String studies = args.getProperty("studies");
    String hostid = args.getProperty("hostid");
    StringTokenizer st = new StringTokenizer(studies);
    while (st.hasMoreTokens()) {
      String study = st.nextToken();
      // The owner tag is built from the host, e.g. hostid peer1 gives forward_peer1 for every
      // study in the list.
      ReferenceCounter.removeReference("STUDYDB", study, "forward_" + hostid);
    }
  }

  protected String getDisplayName(Properties args) {
    return "Forwards study to DICOM device";
  }

  protected String getProperty(String property, Properties args) {
    if ("1PST".equals(property)) {
      // Falls back to placeholder text when the argument was never set.
      return args.getProperty("studies", "Unknown study");
    } else if ("1PPE".equals(property)) {
      return args.getProperty("hostid", "Unknown peer");
    }
    return super.getProperty(property, args);
  }

  @Override
  protected List<String> getResources(Properties args) {
    ArrayList<String> resources = new ArrayList<String>();
    resources.add("System.CPU");
    resources.add("System.DISK");
    return resources;
  }

  @Override
  protected String toPrintString(Properties args) {
    String studies = args.getProperty("studies");
    String hostid = args.getProperty("hostid");
    String rules = args.getProperty("rules");
    // A rules argument marks the task as partial, e.g. studies 1.2 with host peer1 and some rules
    // prints Partial forward 1.2 to peer1.
    String strFwd = (rules == null) ? "Forward" : "Partial forward";
    return strFwd + " " + studies + " to " + hostid;
  }
}
