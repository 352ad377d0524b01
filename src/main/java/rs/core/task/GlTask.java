package rs.core.task;

/**
 * Work done later on the GL thread: the task waits until done() is called.
 */
public class GlTask extends Task {
    public GlTask() {
        // Waiting from construction, so it stays unfinished until done() is called.
        setWaiting(true);
    }
}
