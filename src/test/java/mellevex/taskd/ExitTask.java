package mellevex.taskd;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A task for the daemon tests: {@code -f <file> [-r <result>] [-s <ms>] [-R <resource>] [-n <name>] [-d <sec>]}. It
 * sleeps ms, appends "name retry start end" to the file and returns result on its first run (the file was
 * empty), 0 later. Its retry delay is sec, 1 s by default.
 */
public class ExitTask extends IMScript
{
    /**
     * Set from -d on every run; getRetrySec returns the value from the latest run.
     */
    private int m_retrySec = 1;

    protected boolean parseArguments(String[] argv, Properties args)
    {
        // Options come in pairs "-x value"; the first character is dropped, so "-R" becomes key
        // "R". A last option without a value is ignored.
        for (int i = 0; i + 1 < argv.length; i += 2)
            args.setProperty(argv[i].substring(1), argv[i + 1]);
        // -f is required.
        return args.containsKey("f");
    }

    protected int runCommand(Properties args, int retry, IMScriptContext context)
    {
        try {
            long start = System.currentTimeMillis();
            m_retrySec = Integer.parseInt(args.getProperty("d", "1"));
            Thread.sleep(Long.parseLong(args.getProperty("s", "0")));
            // Decided before the append, so only a run that finds no file counts as first.
            boolean first = !Files.exists(Paths.get(args.getProperty("f")));
            try (FileWriter w = new FileWriter(args.getProperty("f"), true)) {
                w.write(args.getProperty("n", "-") + " " + retry + " " + start + " " + System.currentTimeMillis() + "\n");
            }
            // The given result only on the first run; I/O failure or interruption returns -1.
            return first ? Integer.parseInt(args.getProperty("r", "0")) : 0;
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    protected List<String> getResources(Properties args)
    {
        List<String> resources = new ArrayList<String>();
        if (args.containsKey("R"))
            resources.add(args.getProperty("R"));
        return resources;
    }

    public int getRetrySec(int retry)
    {
        return m_retrySec;
    }
}
