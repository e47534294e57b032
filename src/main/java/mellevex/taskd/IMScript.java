/*
 * Abstract base for tasks run by the task daemon: subclasses supply parseArguments and runCommand,
 * and each public final method here turns a raw argv into fresh Properties through parseArguments
 * before calling a protected hook that subclasses may override. Retry timing defaults are static,
 * loaded once when the class loads from the file named by TASKD_CONF, and shared by every task
 * through getRetrySec. getAllProperties combines the hook's study value with a study-table lookup
 * of patient fields. Only run stops when parsing fails; the other wrappers ignore parseArguments'
 * result.
 */
package mellevex.taskd;

import com.erad.pacs.app.broker.table.internals.imtables.IMBaseFieldManagerImpl;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public abstract class IMScript {
	/**
	 * A value of -1 means unlimited retries, because getRetrySec gives up only when this is
	 * positive.
	 */
	static int defaultMaxRetryNum = -1;
	static int defaultMaxDelaySec = 7200; // 2 hours
	static int defaultFirstDelaySec = 120; // 2 mins
	static int defaultIncreaseDelaySec = 600; // 10 mins
	static int defaultIncreaseDelayStep = 5; // every 5 retries

	static {
		initIMScript();
	}

	/**
	 * Keeps the built-in defaults when HOME or TASKD_CONF is unset; each key is parsed in its own
	 * try, so a missing key (parseInt(null) throws) or a non-numeric value keeps only that one
	 * default.
	 */
	protected static void initIMScript() {
		if (IMEnvBase.getEnv("HOME") == null)
			return;
		String strTaskdRc = IMEnvBase.getEnv("TASKD_CONF");
		if (strTaskdRc == null)
			return;
		IMProperties RC = new IMProperties();
		RC.recRead(strTaskdRc);
		try {
			defaultMaxRetryNum = Integer.parseInt(RC
					.getProperty("DEFAULT_MAX_RETRY_NUM"));
		} catch (Throwable th) {
		}
		try {
			defaultMaxDelaySec = Integer.parseInt(RC
					.getProperty("DEFAULT_MAX_DELAY_SEC"));
		} catch (Throwable th) {
		}
		try {
			defaultFirstDelaySec = Integer.parseInt(RC
					.getProperty("DEFAULT_FIRST_DELAY_SEC"));
		} catch (Throwable th) {
		}
		try {
			defaultIncreaseDelaySec = Integer.parseInt(RC
					.getProperty("DEFAULT_INCREASE_DELAY_SEC"));
		} catch (Throwable th) {
		}
		try {
			defaultIncreaseDelayStep = Integer.parseInt(RC
					.getProperty("DEFAULT_INCREASE_DELAY_STEP"));
		} catch (Throwable th) {
		}
	}

	/**
	 * Splits only on unquoted spaces (tabs stay literal), honouring single or double quotes and
	 * backslash escapes; runs of spaces give no empty tokens, and null input returns null.
	 * Example: a "b c" '' d\ e yields [a, b c, "", d e].
	 */
	public static Vector<String> parseCommandLine(String cmdline) {
		if (cmdline == null)
			return null;
		Vector<String> params = new Vector<String>(16);
		String param = "";
		// A space means outside quotes; otherwise it holds the opening quote, so the other quote
		// character inside it is kept as text.
		char cQuote = ' ';
		boolean bBackSlash = false;
		// Lets an empty quoted pair such as '' become an empty argument instead of being dropped.
		boolean bValidParam = false;
		try {
			for (int i = 0; i < cmdline.length(); i++) {
				char c = cmdline.charAt(i);
				if (bBackSlash) {
					param += c;
					bBackSlash = false;
					bValidParam = true;
				} else if (c == '\\') {
					bBackSlash = true;
				} else if (c == ' ') {
					if (cQuote != ' ') {
						param += " ";
					} else {
						if (param.length() > 0 || bValidParam)
							params.add(param);
						param = "";
						bValidParam = false;
					}
				} else if (c == cQuote) {
					bValidParam = true;
					cQuote = ' ';
				} else if ((c == '\'' || c == '"') && cQuote == ' ') {
					cQuote = c;
				} else {
					param += c;
				}
			}
			// Flushes the last token; an unclosed quote simply ends it with the text gathered so
			// far.
			if (param.length() > 0 || bValidParam)
				params.add(param);
		} catch (Throwable th) {
		}
		return params;
	}

	/**
	 * Joins the escaped class name and each escaped argument with single spaces; null args gives
	 * the class name alone.
	 */
	public static String createCommandLine(String classname, String[] args) {
		StringBuffer ret = new StringBuffer();
		ret.append(Helper.escapeString(classname));
		if (args != null) {
			for (int i = 0; i < args.length; i++)
				ret.append(" " + Helper.escapeString(args[i]));
		}
		return ret.toString();
	}

	protected String getDisplayName(Properties args) {
		return "Unknown base task";
	}

	/**
	 * Each public final wrapper parses argv into new Properties and delegates to the matching
	 * protected hook, so subclasses override only the Properties form.
	 */
	public final String getDisplayName(String argv[]) {
		Properties args = new Properties();
		parseArguments(argv, args);
		return getDisplayName(args);
	}

	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System");
		return resources;
	}

	public final List<String> getResources(String argv[]) {
		Properties args = new Properties();
		parseArguments(argv, args);
		return getResources(args);
	}

	/**
	 * Defaults for the property codes; an empty "1PST" means no study, which makes
	 * getAllProperties skip the database.
	 */
	protected String getProperty(String property, Properties args) {
		if ("1PST".equals(property)) {
			return "";
		} else if ("1PPE".equals(property)) {
			return "Unknown peer";
		} else if ("1PNA".equals(property)) {
			return "Unknown patient name";
		} else if ("1PID".equals(property)) {
			return "Unknown patient id";
		} else if ("1ACC".equals(property)) {
			return "Unknown accession number";
		} else {
			return "";
		}
	}

	public final String getProperty(String property, String argv[]) {
		Properties args = new Properties();
		parseArguments(argv, args);
		return getProperty(property, args);
	}

	/**
	 * With a null or empty study all four codes become "Unknown" and no query runs. Otherwise the
	 * study table is searched by study UID; a row with a null column gives "Unknown" for that
	 * field, no matching row leaves 1PNA, 1PID and 1ACC unset, and a database error is passed to
	 * Helper.defaultCatch while the properties gathered so far are still returned.
	 */
	protected IMProperties getAllProperties(Properties args) {
		IMProperties props = new IMProperties();
		String peer = getProperty("1PPE", args);
		if (peer != null) {
			props.setProperty("1PPE", peer);
		} else {
			props.setProperty("1PPE", "Unknown");
		}

		String study = getProperty("1PST", args);
		if (study == null || study.length() == 0) {
			// no smart behavior
			props.setProperty("1PST", "Unknown");
			props.setProperty("1PNA", "Unknown");
			props.setProperty("1PID", "Unknown");
			props.setProperty("1ACC", "Unknown");
			return props;
		}
		props.setProperty("1PST", study);

		// The table name comes from the STUDYTBL environment value, while the study UID is bound
		// as a parameter.
		String query = "select * from " + IMEnvBase.getEnv("STUDYTBL")
				+ " where STYIUID=?"
				+ " and Dcstudy_D='no' and FOLDER=''";
		Helper.DEBUG("query:" + query);
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query)) {
			ps.setString(1, study);
			ResultSet rs = ps.executeQuery();

			// Each row overwrites the same keys, so with several matches the last row wins.
			while (rs.next()) {
				String pname = rs.getString(IMBaseFieldManagerImpl.staticGetDbName("PANM"));
				if (pname != null) {
					props.setProperty("1PNA", pname);
				} else {
					props.setProperty("1PNA",
							"Unknown");
				}

				String pid = rs.getString(IMBaseFieldManagerImpl.staticGetDbName("PAID"));
				if (pid != null) {
					props.setProperty("1PID", pid);
				} else {
					props.setProperty("1PID", "Unknown");
				}

				String accno = rs.getString(IMBaseFieldManagerImpl.staticGetDbName("ACCN"));
				if (accno != null) {
					props.setProperty("1ACC", accno);
				} else {
					props.setProperty("1ACC",
							"Unknown");
				}
			}
		} catch (Throwable err) {
			Helper.defaultCatch(err);
		}
		return props;
	}

	public final IMProperties getAllProperties(String argv[]) {
		Properties args = new Properties();
		parseArguments(argv, args);
		return getAllProperties(args);
	}

	/**
	 * Delay grows by the increase amount every step retries, using integer division, and is capped
	 * at the maximum. With defaults: retry 0 gives 120, retry 7 gives 120 + 1*600 = 720, retry 60
	 * gives 7320, capped to 7200. A configured step of 0 throws ArithmeticException, which is
	 * caught, leaving the maximum delay.
	 */
	public int getRetrySec(int retry) {
		if (defaultMaxRetryNum > 0 && retry >= defaultMaxRetryNum)
			return -1;
		int delay = defaultMaxDelaySec;
		try {
			delay = defaultFirstDelaySec + retry / defaultIncreaseDelayStep
					* defaultIncreaseDelaySec;
			if (delay > defaultMaxDelaySec)
				delay = defaultMaxDelaySec;
		} catch (Throwable ex) {
		}
		return delay;
	}

	/**
	 * Default supplies no message; subclasses can build one from the retry count and return code.
	 */
	protected DrWatson getWatsonMessage(Properties args, int retry,
			int returnCode) {
		return null;
	}

	public final DrWatson getWatsonMessage(String[] argv, int retry,
			int returnCode) {
		Properties args = new Properties();
		parseArguments(argv, args);
		return getWatsonMessage(args, retry, returnCode);
	}

	protected void cleanup(Properties args) {
	}

	public final void cleanup(String[] argv) {
		Properties args = new Properties();
		parseArguments(argv, args);
		cleanup(args);
	}

	protected String toPrintString(Properties args) {
		return "Unknown java task";
	}

	public final String toPrintString(String[] argv) {
		Properties args = new Properties();
		parseArguments(argv, args);
		return toPrintString(args);
	}

	/**
	 * The PrintWriters passed here auto-flush, so println writes the line through at once.
	 */
	private final void printTask(PrintWriter out, String[] argv) {
		out.println(toPrintString(argv));
	}

	public final void print(OutputStream os, String[] argv) {
		printTask(new PrintWriter(os, true), argv);
	}

	public final void print(Writer writer, String[] argv) {
		printTask(new PrintWriter(writer, true), argv);
	}

	protected abstract boolean parseArguments(String[] argv, Properties args);

	protected abstract int runCommand(Properties args, int retry,
			IMScriptContext jobContext);

	/**
	 * Returns -1 without running when parsing fails; otherwise gives runCommand a context holding
	 * the daemon's job and sub-job IDs so it can create child tasks in the same job.
	 */
	public int run(String[] argv, int retry, String jobId,
			String subJobId) {
		Properties props = new Properties();
		if (!parseArguments(argv, props))
			return -1;
		return runCommand(props, retry, new IMScriptContext(jobId,
				subJobId));
	}

	/**
	 * Default batch hooks do nothing and report success: 0 here, true from batchClose.
	 */
	protected int batchOpen(Properties args, int retry) {
		return 0;
	}

	public final int batchOpen(String[] argv, int retry) {
		Properties args = new Properties();
		parseArguments(argv, args);
		return batchOpen(args, retry);
	}

	protected boolean batchClose(Properties args, int retry) {
		return true;
	}

	public final boolean batchClose(String[] argv, int retry) {
		Properties args = new Properties();
		parseArguments(argv, args);
		return batchClose(args, retry);
	}

	/**
	 * Only tasks implementing Collapsible report a duplicate key; all others return null.
	 */
	public final TaskDuplicate getDuplicateID(String[] argv) {
		if (this instanceof Collapsible) {
			Properties args = new Properties();
			parseArguments(argv, args);
			return ((Collapsible) this).getDuplicateID(args);
		} else
			return null;
	}

}
