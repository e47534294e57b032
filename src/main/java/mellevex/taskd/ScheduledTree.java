package mellevex.taskd;

import java.util.Comparator;

class ScheduledTree
{

 // Constants
    private static final Comparator<TaskObject>COMPARATORPRI = new Comparator<TaskObject>()
    {
        public int compare(TaskObject arg0, TaskObject arg1) {
            return arg0.compareByPriority( arg1 );
        }
        public boolean equals(TaskObject arg0, TaskObject arg1) {
            return arg0.equalsByPriority( arg1 );
        }
    };

 // Members
    public InfoTreeSet<TaskObject> m_tree = new InfoTreeSet<TaskObject>(COMPARATORPRI, Queue.SCHEDULED);
    public long m_id = System.nanoTime(); // ID from System.nanoTime()

    public ScheduledTree()
    {
    }
}
