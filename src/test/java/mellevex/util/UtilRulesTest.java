/*
 * JUnit 4 tests pinning GetOpt's option scanning, the IMScript command line build-and-parse round
 * trip with Helper.escapeString, and how IMProperties and DualPropsConfigReader read config files.
 * The parse helper flattens a whole scan into one string, so each option case is a single
 * assertEquals.
 */
package mellevex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import mellevex.taskd.IMScript;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the utilities rest on: option parsing, command line quoting, config files.
 */
public class UtilRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Parses all options of argv: "letter=argument" each, then "|error count". */
    private static String parse(String optstring, String... argv)
    {
        GetOpt go = new GetOpt(argv, optstring);
        StringBuilder b = new StringBuilder();
        // Flag options and errors print the argument null; getError is read only after the scan
        // ends.
        for (String opt; (opt = go.getNextOption()) != null;)
            b.append(opt).append('=').append(go.getArgument()).append(' ');
        return b.append('|').append(go.getError()).toString();
    }

    @Test
    public void getOptReportsErrors()
    {
        // Unknown -z gives "?" but scanning goes on, so -s x still parses; the error count is 1.
        assertEquals("?=null s=x |1", parse("s:", "-z", "-s", "x"));
        // A trailing -s lacks the argument its colon demands, which also gives "?".
        assertEquals("E=null ?=null |1", parse("s:E", "-E", "-s"));
        assertEquals("?=null |1", parse("", "-x"));
    }

    @Test
    public void commandLineRoundTrip()
    {
        String[][] cases = {
            {"cases.ObjectForward", "-s", "1.2.3", "-H", "peer"},
            {"cases.X", "a b", "", "say \"hi\"", "it's", "C:\\dir\\", "\\\"", "  "},
        };
        for (String[] c : cases) {
            String[] args = java.util.Arrays.copyOfRange(c, 1, c.length);
            // The parsed vector starts with the class name, so it is compared with the whole row,
            // including the empty, quoted, backslashed and blank-only arguments.
            Vector<String> back = IMScript.parseCommandLine(IMScript.createCommandLine(c[0], args));
            assertArrayEquals(c, back.toArray(new String[0]));
        }
        assertEquals("cases.X", Helper.escapeString("cases.X"));
        // Newlines force double quotes around the text, while a plain word passes unchanged.
        assertEquals("\"l1\nl2\nl3\"", Helper.escapeString("l1\nl2\nl3"));
    }

    private File write(String name, String content) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void recReadQuotingAndComments() throws Exception
    {
        // The comment, blank and no-'=' lines add nothing, hence size 3; B loses its quotes but
        // keeps the '#' inside them.
        File f = write("a.cfg", "# comment=1\n\nA=plain\nB=\"quoted # not a comment\"\nSystem.NET.Devices.X.*=\"3\"\nnoequals\n");
        IMProperties p = new IMProperties();
        p.recRead(f.getPath());
        assertEquals("plain", p.getProperty("A"));
        assertEquals("quoted # not a comment", p.getProperty("B"));
        assertEquals("3", p.getProperty("System.NET.Devices.X.*"));
        assertEquals(3, p.size());
    }

    @Test
    public void dualConfigFirstFileOverrides() throws Exception
    {
        String conf = write("conf.cfg", "A=\"site\"\n").getPath();
        String defs = write("defs.cfg", "A=\"default\"\nB=\"b\"\n").getPath();
        String missing = new File(tmp.getRoot(), "missing.cfg").getPath();

        // conf overrides defs for A; B still comes from defs.
        IMProperties both = new DualPropsConfigReader(conf, defs).getProperties();
        assertEquals("site", both.getProperty("A"));
        assertEquals("b", both.getProperty("B"));

        // A missing file throws nothing here, and only the other file's entries remain.
        assertEquals("default", new DualPropsConfigReader(missing, defs).getProperties().getProperty("A"));
        IMProperties onlyConf = new DualPropsConfigReader(conf, missing).getProperties();
        assertEquals("site", onlyConf.getProperty("A"));
        assertNull(onlyConf.getProperty("B"));
    }
}
