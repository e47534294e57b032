/*
 * Pairs a fixed subjob name with a relative priority that can be changed.
 */
package mellevex.taskd;

class SubjobIDTableObject
{
    private final String m_subjobName;
    private int m_relPriority;

    SubjobIDTableObject( String subjobName )
    {
        this.m_subjobName = subjobName;
        // Stays at Integer.MAX_VALUE, the largest int, until setRelPriority assigns a value.
        this.m_relPriority = Integer.MAX_VALUE;
    }

    public String getSubjobName() {
        return this.m_subjobName;
    }

    public int getRelPriority() {
        return this.m_relPriority;
    }
    public void setRelPriority( int relPriority ) {
        this.m_relPriority = relPriority;
    }
}
