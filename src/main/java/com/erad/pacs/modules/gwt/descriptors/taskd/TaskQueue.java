package com.erad.pacs.modules.gwt.descriptors.taskd;

/**
 * The queues of taskd as a client sees them: the daemon's queues plus COMPLETED,
 * which counts the tasks of a job that have ended well.
 */
public enum TaskQueue
{
    /**
     * Same names as mellevex.taskd.Queue, with COMPLETED added last.
     */
    SCHEDULED, RETRY, FAILED, SUSPENDED, DELAY, FUTURE, RUNNING, COMPLETED
}
