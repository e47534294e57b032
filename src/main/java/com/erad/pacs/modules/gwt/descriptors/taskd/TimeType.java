package com.erad.pacs.modules.gwt.descriptors.taskd;

/**
 * When a task runs: as soon as it may (Normal), or after waiting in the DELAY or FUTURE queue.
 */
public enum TimeType
{
    /**
     * Java serialization sends these by name, so renaming breaks the other side.
     */
    Normal, Delay, Future
}
