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
}
