// Stand-in for the PACS host's dotcom configuration (the tree of servers this one belongs to), read from $CONF/dotcom.cfg.
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.Arrays;

/**
 * Settings of $CONF/dotcom.cfg (KEY=value lines): Self (this device's ID), Parent, Children (IDs separated by spaces),
 * MultipleClusters, ParentDbOnly, NoObjectTable (yes/no), PropagateOrders (yes, or the order statuses that go to the parent).
 */
public class DotcomConfig
{
    private static IMProperties read()
    {
        IMProperties props = new IMProperties();
        props.recRead(IMEnvBase.getEnv("CONF") + "/dotcom.cfg");
        return props;
    }

    private static String[] list(String value)
    {
        return value == null || value.isBlank() ? new String[0] : value.trim().split("\\s+");
    }

    /** @return this device; IMException where the configuration names none */
    public static DotcomDevice selfDevice() throws IMException
    {
        IMProperties props = read();
        String self = props.getProperty("Self");
        if (self == null || self.isEmpty())
            throw new IMException("No Self device in " + IMEnvBase.getEnv("CONF") + "/dotcom.cfg");
        String parent = props.getProperty("Parent");
        return new DotcomDevice(self, parent == null || parent.isEmpty() ? null : parent, list(props.getProperty("Children")),
                "yes".equals(props.getProperty("MultipleClusters")), "yes".equals(props.getProperty("NoObjectTable")));
    }

    /** @return whether the parent keeps only the database records of this device's studies */
    public static boolean isParentDbOnly()
    {
        return "yes".equals(read().getProperty("ParentDbOnly"));
    }

    /**
     * @param status the order's status (the PbR's status attribute), may be null
     * @return whether an order of that status goes to the parent
     */
    public static boolean propagateOrdersToParent(String status) throws IMException
    {
        if (selfDevice().getParent() == null)
            return false;
        String[] statuses = list(read().getProperty("PropagateOrders"));
        return Arrays.asList(statuses).contains("yes") || status != null && Arrays.asList(statuses).contains(status.trim());
    }
}
