/*
 * Callback interface for code that walks tasks, receiving one TaskObject per call.
 */
package mellevex.taskd.visitors;

import mellevex.taskd.TaskObject;

public interface TaskVisitor
{
    public void visitTask(TaskObject task);
}
