package mellevex.taskd;

import java.util.Properties;

/**
 * Interface for Collapsible classes
 */
public interface Collapsible
{

    /**
     * interface method to get the TaskDuplicate Object
     * T1: "endo6 filter"
     * T2: "endo6 filter -p"
     * are different tasks, but T1 and T2 are collapsible when they have the same TaskDuplicate Object.
     * So there must be some hint in the Arguments of the task (filter), which is used for the
     * unification, with the following Restriction: if a task with higher priority is scheduled,
     * the task with lower priority is deleted.
     *
     * @param arguments the parsed task arguments
     * @return the TaskDuplicateID
     */
    TaskDuplicate getDuplicateID(Properties arguments);

    /**
     * If TaskObjects are collapsed the arguments of one task must be rewritten with the duplicate information
     * contained in the other. Because Terminal commands can be different in every script this
     * method is used to generate the new arguments. getCollapsedArguments is only called if the collapse is
     * allowed (the tasks are really in conflict)
     *
     * @param argRemains arguments of the task that is kept
     * @param argDies arguments of the task that is dropped
     * @return the new arguments if collapsing is allowed, null otherwise. If you don't want to implement the feature,
     * simply return null.
     */
    default String[] getCollapsedArguments(String[] argRemains, String[] argDies)
    {
        // Returning null keeps the remaining task's arguments unchanged; DuplicateHandler then
        // reports that no new arguments were set.
        return null;
    }
}
