// Stand-in for the PACS host's dotcom device: a server of the dotcom tree with its parent and children.
package mellevex.dotcom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DotcomDevice
{
    private final String m_id;
    private final String m_parent;
    private final String[] m_children;
    private final boolean m_multipleClusters;
    private final boolean m_noObjectTable;

    DotcomDevice(String id, String parent, String[] children, boolean multipleClusters, boolean noObjectTable)
    {
        m_id = id;
        m_parent = parent;
        m_children = children;
        m_multipleClusters = multipleClusters;
        m_noObjectTable = noObjectTable;
    }

    public String getId()
    {
        return m_id;
    }

    /** @return the parent's ID, null at the top */
    public String getParent()
    {
        return m_parent;
    }

    /** @return the children's IDs, null where there are none */
    public String[] getChildren()
    {
        return m_children.length == 0 ? null : m_children.clone();
    }

    /** @return the parent and the children (a new list) */
    public List<String> getNeighbors()
    {
        List<String> neighbors = new ArrayList<String>(Arrays.asList(m_children));
        if (m_parent != null)
            neighbors.add(0, m_parent);
        return neighbors;
    }

    public boolean isChild(String id)
    {
        return Arrays.asList(m_children).contains(id);
    }

    public boolean isParent(String id)
    {
        return id != null && id.equals(m_parent);
    }

    /** @return whether the children belong to more than one cluster (orders are then not staged on them) */
    public boolean hasMultipleClusters()
    {
        return m_multipleClusters;
    }

    /** @return whether this server keeps no object table rows (objectless server) */
    public boolean isNoObjectTable()
    {
        return m_noObjectTable;
    }
}
