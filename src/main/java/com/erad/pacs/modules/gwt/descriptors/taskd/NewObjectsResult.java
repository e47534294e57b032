package com.erad.pacs.modules.gwt.descriptors.taskd;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The objects newly registered for a study, per series, and the time they were collected
 * (the "since" of the client's next call).
 */
public class NewObjectsResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Date m_time;
    private final List<NewObjectsInSeries> m_series;

    public NewObjectsResult(Date time, List<NewObjectsInSeries> series)
    {
        m_time = time;
        // The list is kept as given, not copied. The time is what the client passes as "since"
        // next.
        m_series = series;
    }

    public Date getTime()
    {
        return m_time;
    }

    public List<NewObjectsInSeries> getSeries()
    {
        return m_series;
    }
}
