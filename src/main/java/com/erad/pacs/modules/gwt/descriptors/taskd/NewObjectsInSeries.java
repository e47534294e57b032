package com.erad.pacs.modules.gwt.descriptors.taskd;

import java.io.Serializable;
import java.util.List;

/**
 * The objects newly registered in one series: the series UID and the object file names.
 */
public class NewObjectsInSeries implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_seriesUid;
    private final List<String> m_filenames;

    public NewObjectsInSeries(String seriesUid, List<String> filenames)
    {
        m_seriesUid = seriesUid;
        // The list is kept as given, not copied.
        m_filenames = filenames;
    }

    public String getSeriesUid()
    {
        return m_seriesUid;
    }

    public List<String> getFilenames()
    {
        return m_filenames;
    }
}
