package rs.core.task;

import rs.core.event.Event;

public class TaskEvent extends Event {
    private final Task task;

    public TaskEvent(Task task) {
        super("finish");
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    /**
     * The task that finished, as seen from a listener on another task.
     */
    public Task getRemoteTask() {
        // Returns the same task as getTask(): the task that finished.
        return task;
    }
}
