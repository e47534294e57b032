/*
 * Keeps one set of tasks, ordered by TaskObject.compareByPriority and tagged with Queue.SCHEDULED,
 * together with an id taken at creation.
 */
package mellevex.taskd;

import java.util.Comparator;

class ScheduledTree
{

 // Constants
    private static final Comparator<TaskObject>COMPARATORPRI = new Comparator<TaskObject>()
    {
        public int compare(TaskObject a, TaskObject b) {
            return a.compareByPriority( b );
        }
        public boolean equals(TaskObject a, TaskObject b) {
            return a.equalsByPriority( b );
        }
    };

 // Members
    public InfoTreeSet<TaskObject> m_tree = new InfoTreeSet<TaskObject>(COMPARATORPRI, Queue.SCHEDULED);
    /**
     * nanoTime values can only be compared with each other within one JVM; they are not wall-clock
     * time.
     */
    public long m_id = System.nanoTime(); // ID from System.nanoTime()

    public ScheduledTree()
    {
    }
}
