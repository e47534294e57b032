// Stand-in for the PACS host's study state enumeration: the configured state ranges.
package mellevex.types.enumeration;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Study state ranges, read from {@code $CONF/stateranges.cfg}: lines {@code <range type>.<label>="<min> <max>"},
 * e.g. {@code eprange.ORDER="-1000 -1"}.
 */
public class IMTypeos
{
    /**
     * @param type the range type; null for all
     * @return the ranges of that type as {min, max} pairs
     */
    static List<int[]> readRanges(String type)
    {
        IMProperties props = new IMProperties();
        props.recRead(IMEnvBase.getEnv("CONF") + "/stateranges.cfg");
        List<int[]> ranges = new ArrayList<int[]>();
        for (String key : props.stringPropertyNames()) {
            if (type != null && !key.startsWith(type + "."))
                continue;
            String[] parts = props.getProperty(key).trim().split("\\s+");
            try {
                if (parts.length == 2)
                    ranges.add(new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])});
            } catch (NumberFormatException e) {
                // not a range
            }
        }
        return ranges;
    }

    /**
     * @param type the range type, e.g. {@code eprange}
     * @return {lowest min, highest max} over the ranges of that type, or null where there are none
     */
    public static int[] getMinimumAndMaximumOfStateRanges(String type)
    {
        int[] result = null;
        for (int[] r : readRanges(type)) {
            if (result == null)
                result = r.clone();
            result[0] = Math.min(result[0], r[0]);
            result[1] = Math.max(result[1], r[1]);
        }
        return result;
    }

    /**
     * @param state a study state (a number)
     * @return {min, max} of the narrowest configured range holding the state, or null where none does
     */
    public static int[] getSuitableRangeMinRangeMaxBorders(String state)
    {
        int value;
        try {
            value = Integer.parseInt(state.trim());
        } catch (RuntimeException e) {
            return null;
        }
        int[] result = null;
        for (int[] r : readRanges(null))
            if (r[0] <= value && value <= r[1] && (result == null || r[1] - r[0] < result[1] - result[0]))
                result = r;
        return result;
    }
}
