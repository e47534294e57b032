// Stand-in for the PACS host's DICOM library: a data element tag.
package mellevex.dicom;

/**
 * A DICOM tag (group, element).
 */
public class DicomTag
{
    private final int m_tag;

    /**
     * @param group   the group number
     * @param element the element number
     */
    public DicomTag(int group, int element)
    {
        m_tag = (group & 0xFFFF) << 16 | (element & 0xFFFF);
    }

    /** @return group and element as one number (group in the upper 16 bits) */
    public int getTag()
    {
        return m_tag;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DicomTag && ((DicomTag) o).m_tag == m_tag;
    }

    @Override
    public int hashCode()
    {
        return m_tag;
    }

    @Override
    public String toString()
    {
        return String.format("(%04X,%04X)", m_tag >>> 16, m_tag & 0xFFFF);
    }
}
