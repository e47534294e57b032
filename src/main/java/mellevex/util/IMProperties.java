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
     * Adds the settings of a shell-style file: lines {@code KEY=value}, {@code KEY="value"} or
     * {@code KEY='value'}; blank lines and {@code #} comments (whole lines, or after a blank following an
     * unquoted value) are skipped. In double quotes a backslash escapes the next character.
     * A missing or unreadable file adds nothing.
     *
     * @param file the file
     */
    public void recRead(String file)
    {
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0)
                    continue;
                setProperty(line.substring(0, eq).trim(), parseValue(line.substring(eq + 1).trim()));
            }
        } catch (IOException e) {
            // nothing to add
        }
    }

    /** @return the value part of a line, unquoted */
    private static String parseValue(String v)
    {
        if (v.startsWith("\"") || v.startsWith("'")) {
            char q = v.charAt(0);
            StringBuilder b = new StringBuilder();
            for (int i = 1; i < v.length(); i++) {
                char c = v.charAt(i);
                if (c == q)
                    break;
                if (c == '\\' && q == '"' && i + 1 < v.length())
                    c = v.charAt(++i);
                b.append(c);
            }
            return b.toString();
        }
        int hash = v.indexOf(" #");
        int tab = v.indexOf("\t#");
        if (tab >= 0 && (hash < 0 || tab < hash))
            hash = tab;
        return hash < 0 ? v : v.substring(0, hash).trim();
    }
}
