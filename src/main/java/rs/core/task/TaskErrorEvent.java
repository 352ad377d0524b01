package rs.core.task;

import rs.core.event.Event;

/**
 * A child of a watcher task failed. A listener that takes the failure over consumes the event;
 * the failed task may offer a resolver that decides on it later (retry or give up).
 */
public class TaskErrorEvent extends Event {
    public interface Resolver {
        void resolve(boolean success, boolean error);
    }

    private final Task task;
    public Resolver resolver;

    public TaskErrorEvent(Task task) {
        super("error");
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    /**
     * A consumed event keeps the watcher parent from failing, and the parent only checks whether
     * it can finish.
     */
    public void consume() {
        setConsumed(true);
    }
}
