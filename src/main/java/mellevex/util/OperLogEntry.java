package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * An entry of the operator's log: what was done (the action) to a study or an object, with fields,
 * written as one line of key=value pairs.
 */
public class OperLogEntry
{
    /** What the entry is about. */
    public enum LEVEL { OBJECT, STUDY }

    /** The fields an entry can carry. */
    public enum FIELD { USER, FNAME, STUDY, PNAME, MODALITY, HOST, MESSAGE }

    private LEVEL m_level;
    private final String m_action;
    /**
     * EnumMap iterates in the declaration order of FIELD, so fields are always written in that
     * order, whatever order they were set in.
     */
    private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

    /**
     * @param level  what the entry is about
     * @param action what was done, e.g. "fwd", "purge"
     */
    public OperLogEntry(LEVEL level, String action)
    {
        m_level = level;
        m_action = action;
    }

    /** @param field the field @param value its value (null clears it) */
    public void setField(FIELD field, String value)
    {
        // Removing on null means a cleared field is left out of the line rather than written
        // empty.
        if (value == null)
            m_fields.remove(field);
        else
            m_fields.put(field, value);
    }

    /** @param level what the entry is about from now on */
    public void setLevel(LEVEL level)
    {
        m_level = level;
    }

    /**
     * Writes the entry: {@code level=STUDY action=purge USER=system STUDY=… PNAME="…"} (values with blanks or
     * quotes quoted as by {@link Helper#escapeString}).
     *
     * @param session the user session the entry is written for (null: the system's; not written)
     * @param log     the log to write to
     * @param level   syslog level of the line
     */
    public void log(Object session, Syslog log, int level)
    {
        // The level is an enum name and never needs quoting; the action may, so it is escaped.
        StringBuilder b = new StringBuilder("level=").append(m_level).append(" action=").append(Helper.escapeString(m_action));
        for (Map.Entry<FIELD, String> e : m_fields.entrySet())
            b.append(' ').append(e.getKey()).append('=').append(Helper.escapeString(e.getValue()));
        // The session does not appear in the line.
        log.syslog(level, b.toString());
    }
}
