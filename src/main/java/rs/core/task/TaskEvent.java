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
}
