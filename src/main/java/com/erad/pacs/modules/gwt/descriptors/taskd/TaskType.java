package com.erad.pacs.modules.gwt.descriptors.taskd;

/**
 * What a task runs: a Java task class or a shell script.
 */
public enum TaskType
{
    /**
     * Java serialization sends these by name, so renaming breaks the other side.
     */
    JavaClass, ShellScript
}
