package mellevex.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Properties read from shell-style config files.
 */
public class IMProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    /**
     * Adds the settings of a shell-style file: lines {@code KEY=value} or {@code KEY="value"}; blank lines and
     * {@code #} comment lines are skipped. A missing or unreadable file adds nothing.
     *
     * @param file the file
     */
    public void recRead(String file)
    {
        // FileReader decodes with the platform's default charset.
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // eq <= 0 skips lines without '=' and lines starting with '=' (no key). Text after
                // a value, e.g. "x # y", stays part of the value.
                if (line.startsWith("#") || eq <= 0)
                    continue;
                String value = line.substring(eq + 1).trim();
                // Only one pair of surrounding double quotes is removed. Single quotes and
                // backslashes are kept as they are, and a later line with the same key replaces an
                // earlier one.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                setProperty(line.substring(0, eq).trim(), value);
            }
        } catch (IOException e) {
            // nothing to add
        }
    }
}
