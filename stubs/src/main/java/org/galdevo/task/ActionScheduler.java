/* Stands in for the server core: a task's source of actions; each action says when to run and what comes next. */
package org.galdevo.task;

public interface ActionScheduler {
    ScheduledAction getFirstScheduledAction();
}
