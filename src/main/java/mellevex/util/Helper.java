package mellevex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import mellevex.imsession.IMEnvBase;

/**
 * Small tools used all over the daemon and its tasks, and the daemon's log.
 * <p>
 * The log is the file {@code $VAR/log/taskd.log} (stderr where VAR is not set): one timestamped line per
 * message. DEBUG lines are written only where {@code $TASKD_CONF} has {@code DEBUG=true} (or 1).
 */
public class Helper
{
    /**
     * This stays null until the first DEBUG call and is then fixed, so later changes to
     * $TASKD_CONF are not seen by this process.
     */
    private static Boolean m_debug;

    /** @return whether the setting DEBUG of $TASKD_CONF is on (read once) */
    private static synchronized boolean isDebug()
    {
        if (m_debug == null) {
            IMProperties conf = new IMProperties();
            String file = IMEnvBase.getEnv("TASKD_CONF");
            // Without TASKD_CONF no setting is read and debug stays off.
            if (file != null)
                conf.recRead(file);
            String debug = conf.getProperty("DEBUG", "");
            m_debug = "true".equalsIgnoreCase(debug) || "1".equals(debug);
        }
        return m_debug;
    }

    /**
     * Writes one line to the daemon's log.
     */
    private static synchronized void log(String level, String where, String msg)
    {
        // The method is synchronized, so lines from the daemon's threads are written whole, one
        // after another.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " ["
                + Thread.currentThread().getName() + "] " + (where == null ? "" : where + ": ") + msg;
        String var = IMEnvBase.getEnv("VAR");
        if (var != null) {
            File dir = new File(var, "log");
            dir.mkdirs();
            // The file is reopened in append mode for each line, so a moved or deleted log is
            // created again on the next line.
            try (FileWriter w = new FileWriter(new File(dir, "taskd.log"), true)) {
                w.write(line + "\n");
                return;
            } catch (IOException e) {
                // falls back to stderr
            }
        }
        // Used where VAR is not set or the log file cannot be written.
        System.err.println(line);
    }

    /** Logs a debug message (where DEBUG is on). @param msg the message */
    public static void DEBUG(String msg)
    {
        DEBUG(null, msg);
    }

    /** Logs a debug message (where DEBUG is on). @param where the caller @param msg the message */
    public static void DEBUG(String where, String msg)
    {
        if (isDebug())
            log("DEBUG", where, msg);
    }

    /** Logs an informational message. @param msg the message */
    public static void INFOLOG(String msg)
    {
        log("INFO", null, msg);
    }

    /** Logs an error. @param msg the message */
    public static void ERRORLOG(String msg)
    {
        log("ERROR", null, msg);
    }

    /** Logs an error. @param where the caller @param msg the message */
    public static void ERRORLOG(String where, String msg)
    {
        log("ERROR", where, msg);
    }

    /** Logs a caught exception with its stack trace. @param th the exception */
    public static void defaultCatch(Throwable th)
    {
        log("ERROR", null, "caught " + throwable2String(th));
    }

    /**
     * @param th an exception
     * @return its text and stack trace (with causes)
     */
    public static String throwable2String(Throwable th)
    {
        StringWriter sw = new StringWriter();
        // printStackTrace also writes the chain of causes.
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** @param th an exception @return its text and stack trace */
    public static String toString(Throwable th)
    {
        return throwable2String(th);
    }

    /** @param array values @return them as "[a, b]" */
    public static String toString(Object[] array)
    {
        return Arrays.toString(array);
    }

    /** @param props properties @return them as "{key=value, …}", sorted by key */
    public static String toString(Properties props)
    {
        // TreeMap sorts by key, which needs the keys to be comparable with each other, as String
        // keys are.
        return props == null ? "null" : new TreeMap<Object, Object>(props).toString();
    }

    /**
     * Quotes a word for a command line, so that {@code IMScript.parseCommandLine} gives it back unchanged:
     * a word without blanks, quotes or backslashes stays as it is; any other is put in double quotes with
     * '"' and '\' escaped by a backslash.
     *
     * @param s the word
     * @return the quoted word
     */
    public static String escapeString(String s)
    {
        // null is written as an empty quoted word "", so it still takes its place on the command
        // line.
        if (s == null)
            s = "";
        // (?s) lets ".*" span newlines, so a word with a newline is matched and quoted too. A
        // single quote causes quoting but is not escaped inside the double quotes.
        if (!s.isEmpty() && !s.matches("(?s).*[\\s\"'\\\\].*"))
            return s;
        // Backslashes are doubled first, so the ones added before quotes are not doubled again:
        // a"b\c becomes "a\"b\\c".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * @param s a value
     * @return the value escaped for a MariaDB string literal in single quotes ("" for null)
     */
    public static String sqlEncode(String s)
    {
        if (s == null)
            return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        // Only the content is escaped; the caller adds the surrounding quotes. O'Neil becomes
        // O''Neil.
        for (char c : s.toCharArray()) {
            switch (c) {
            case '\\': b.append("\\\\"); break;
            case '\'': b.append("''"); break;
            case '\0': b.append("\\0"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Runs a command and waits for it.
     *
     * @param command the program and its arguments
     * @return what it printed (stdout and stderr), or the error where it could not run
     */
    public static String runCommand(String[] command)
    {
        try {
            // The exit code is dropped here; only the output is returned.
            return RunCommandResult.run(command).getOutput();
        } catch (Exception e) {
            ERRORLOG("Helper.runCommand", toString(command) + ": " + e);
            // On failure the exception's text takes the place of the output.
            return e.toString();
        }
    }

    /**
     * @param dir a folder
     * @return its entries, or null where the folder is missing
     * @throws IOException where it cannot be read
     */
    public static DirectoryStream<Path> getDirectoryStream(String dir) throws IOException
    {
        return getDirectoryStream(dir, "*");
    }

    /**
     * @param dir  a folder
     * @param glob a file name pattern, e.g. "PbR*"
     * @return its entries that match, or null where the folder is missing
     * @throws IOException where it cannot be read
     */
    public static DirectoryStream<Path> getDirectoryStream(String dir, String glob) throws IOException
    {
        Path path = Paths.get(dir);
        // The caller must close the returned stream and handle null.
        return Files.isDirectory(path) ? Files.newDirectoryStream(path, glob) : null;
    }

    /**
     * @param dir a folder
     * @return the names of its plain files, sorted (empty where the folder is missing)
     */
    public static String[] getFileNamesNotDirectories(String dir)
    {
        // listFiles gives null for a missing folder or an I/O error, and both end up as an empty
        // array.
        File[] files = new File(dir).listFiles(File::isFile);
        if (files == null)
            return new String[0];
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getName();
        // Sorted by String order, which is case-sensitive.
        Arrays.sort(names);
        return names;
    }

    /**
     * @param file a file
     * @return its content (UTF-8), or null where it cannot be read
     */
    public static String readTextFile(String file)
    {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file gives null, which is distinct from "" for an empty
            // file.
            return null;
        }
    }

    /**
     * Writes a file (UTF-8), replacing it.
     * @param file the file
     * @param content its new content
     * @throws IOException where it cannot be written
     */
    public static void writeTextFile(String file, String content) throws IOException
    {
        // Files.write with no options creates the file or truncates it.
        Files.write(Paths.get(file), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param value  a number
     * @param digits the least number of digits
     * @return the number with leading zeros, e.g. (7, 2) gives "07"
     */
    public static String getIntWithZeros(int value, int digits)
    {
        // digits must be positive. A wider value is not cut: (123, 2) gives "123", and (-7, 4)
        // gives "-007".
        return String.format("%0" + digits + "d", value);
    }

    /** @param s text @return it URL-encoded in UTF-8 */
    public static String URLEncodeUTF8(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** @param s URL-encoded text @return it decoded as UTF-8 */
    public static String URLDecodeUTF8(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * @param path a folder such as $CASES_HOME (".../cases")
     * @return its last part ("cases"): the package of the task classes in it
     */
    public static String convertPathForJavaTask(String path)
    {
        // For example "/opt/x/cases" gives "cases".
        return Paths.get(path).getFileName().toString();
    }

    /**
     * Removes a folder with all it holds.
     * @param dir the folder
     * @return whether it is gone
     */
    public static boolean removeDirectoryRecursively(String dir)
    {
        Path root = Paths.get(dir);
        if (!Files.exists(root))
            return true;
        try (Stream<Path> walk = Files.walk(root)) {
            ArrayList<Path> paths = new ArrayList<Path>();
            walk.forEach(paths::add);
            // In reverse order every path comes before the folder that holds it, because a path
            // under "a/b" starts with "a/b/" and sorts after it. So entries are deleted before
            // their folders.
            paths.sort(Comparator.reverseOrder());
            // The first failed delete stops the loop and leaves the remaining paths in place.
            for (Path p : paths)
                Files.delete(p);
            return true;
        } catch (IOException e) {
            ERRORLOG("Helper.removeDirectoryRecursively", dir + ": " + e);
            return false;
        }
    }
}
