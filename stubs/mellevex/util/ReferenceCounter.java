// Stand-in for the PACS host's reference counter: who still needs a study folder, database entry or object file.
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The referrers of one resource ({@code TYPE/id}: STUDYDIR/study, STUDYDB/study, OBJECTFILE/study/file), each with a
 * count, kept in {@code $VAR/refcount/<TYPE>/<id>} as lines {@code <referrer> <count>}. When the last referrer goes,
 * the matching release task is queued: {@code cases.OnStudydirReleased}, {@code OnStudyDbReleased} or
 * {@code OnObjectFileReleased} with {@code -t TYPE -e RELEASED -i id}.
 */
public class ReferenceCounter
{
    private static final Object LOCK = new Object();

    private final String m_type;
    private final String m_id;
    private final File m_file;
    private final Map<String, Integer> m_referrers = new LinkedHashMap<String, Integer>();

    /**
     * @param type the resource type (STUDYDIR, STUDYDB, OBJECTFILE)
     * @param id   the resource (a study, or study/file)
     */
    public ReferenceCounter(String type, String id)
    {
        m_type = type;
        m_id = id;
        m_file = new File(IMEnvBase.getEnv("VAR") + "/refcount/" + type + "/" + id);
    }

    /**
     * Reads the referrers.
     *
     * @return false where the resource has no counter (or it cannot be read)
     */
    public boolean load()
    {
        m_referrers.clear();
        String content = m_file.isFile() ? Helper.readTextFile(m_file.getPath()) : null;
        if (content == null)
            return false;
        for (String line : content.split("\n")) {
            int blank = line.lastIndexOf(' ');
            if (blank > 0)
                m_referrers.put(line.substring(0, blank), Integer.valueOf(line.substring(blank + 1).trim()));
        }
        return true;
    }

    /** @return the referrers read by {@link #load} */
    public Enumeration<String> referrers()
    {
        return Collections.enumeration(new ArrayList<String>(m_referrers.keySet()));
    }

    /**
     * @param referrer a referrer
     * @return whether it was there at {@link #load}
     */
    public boolean containsReferrer(String referrer)
    {
        return m_referrers.containsKey(referrer);
    }

    /**
     * Sets a referrer on this resource (kept once, whatever it held before).
     *
     * @param referrer the referrer
     * @return whether it was stored
     */
    public boolean createReferrer(String referrer)
    {
        boolean ok = createReference(m_type, m_id, referrer);
        load();
        return ok;
    }

    /**
     * Sets a referrer (count 1 where it is new, unchanged where it is there).
     *
     * @return whether it was stored
     */
    public static boolean createReference(String type, String id, String referrer)
    {
        return batch(type, id, Collections.singleton(referrer), null, null, null, 1);
    }

    /**
     * Adds one to a referrer's count.
     *
     * @return whether it was stored
     */
    public static boolean addReference(String type, String id, String referrer)
    {
        return batch(type, id, null, Collections.singleton(referrer), null, null, 1);
    }

    /**
     * Takes one from a referrer's count; the release task is queued when the last referrer goes.
     *
     * @return whether the counter could be written and the release task queued
     */
    public static boolean removeReference(String type, String id, String referrer)
    {
        return batch(type, id, null, null, Collections.singleton(referrer), null, 1);
    }

    /**
     * Changes the referrers of one resource at once.
     *
     * @param type    the resource type
     * @param id      the resource
     * @param create  referrers to set (see {@link #createReference}), or null
     * @param add     referrers whose count goes up by one, or null
     * @param remove  referrers whose count goes down by one, or null
     * @param purge   referrers to drop whatever their count, or null
     * @param release when the last referrer goes: 0 queue nothing, 1 queue the release task, 2 queue it with
     *                {@code -x} (the task checks that no referrer came back meanwhile)
     * @return whether the counter could be written and the release task queued
     */
    public static boolean batch(String type, String id, Collection<String> create, Collection<String> add,
                                Collection<String> remove, Collection<String> purge, int release)
    {
        boolean released;
        synchronized (LOCK) {
            ReferenceCounter rc = new ReferenceCounter(type, id);
            boolean existed = rc.load() && !rc.m_referrers.isEmpty();
            Map<String, Integer> refs = rc.m_referrers;
            if (create != null)
                for (String r : create)
                    refs.putIfAbsent(r, 1);
            if (add != null)
                for (String r : add)
                    refs.merge(r, 1, Integer::sum);
            if (remove != null)
                for (String r : remove)
                    if (refs.containsKey(r) && refs.merge(r, -1, Integer::sum) <= 0)
                        refs.remove(r);
            if (purge != null)
                refs.keySet().removeAll(purge);
            released = existed && refs.isEmpty();
            if (refs.isEmpty())
                rc.m_file.delete();
            else if (!save(rc.m_file, refs))
                return false;
        }
        return !released || release == 0 || queueRelease(type, id, release == 2);
    }

    /** Writes the referrers of a counter. */
    private static boolean save(File file, Map<String, Integer> refs)
    {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, Integer> e : refs.entrySet())
            content.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        try {
            file.getParentFile().mkdirs();
            Helper.writeTextFile(file.getPath(), content.toString());
            return true;
        } catch (IOException e) {
            Helper.ERRORLOG("ReferenceCounter", "Cannot write " + file + ": " + e.getMessage());
            return false;
        }
    }

    /** Queues the release task of a resource whose last referrer went. */
    private static boolean queueRelease(String type, String id, boolean checkExistence)
    {
        String task = "STUDYDIR".equals(type) ? "OnStudydirReleased" : "STUDYDB".equals(type) ? "OnStudyDbReleased"
                    : "OBJECTFILE".equals(type) ? "OnObjectFileReleased" : null;
        if (task == null)
            return true;
        String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + "." + task + " -t " + type
                         + " -e RELEASED -i \"" + id + "\"" + (checkExistence ? " -x" : "");
        Helper.DEBUG("ReferenceCounter", "released " + type + "/" + id + ": " + command);
        return CreateTaskFile.createTask("REFERENCE_RELEASED", command, "class", null, null, null, null, 0) == 0;
    }
}
