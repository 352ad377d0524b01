package rs.core.task;

import java.util.ArrayList;

import rs.core.RsError;

/**
 * A unit of work with child tasks. start() runs doInit(), starts the children, then doStart(). The
 * task finishes once it has started, all its children have finished and it is not waiting; a task
 * whose work ends later calls setWaiting(true) and then done(). A child's error fails the parent.
 */
public class Task {
    private String name;
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;
    private boolean waiting;
    private RsError error;
    private Object result;
    private Task parent;
    private final ArrayList<Task> children = new ArrayList<>();
    public OnFinishListener onFinishCallback;

    public interface OnFinishListener {
        void onFinish(TaskEvent e);
    }

    public Task() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean isRunning() {
        return started && !finished;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final RsError getError() {
        return error;
    }

    public final void setError(RsError error) {
        this.error = error;
    }

    public Object getResult() {
        return result;
    }

    public final void setResult(Object result) {
        this.result = result;
    }

    public final void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public final void start() {
        if (started) return;
        started = true;
        doInit();
        for (Task child : new ArrayList<>(children)) {
            if (finished) return;
            child.start();
        }
        if (finished) return;
        doStart();
        checkFinish();
    }

    public final void add(Task child) {
        children.add(child);
        child.parent = this;
        if (started && !finished) {
            child.start();
        }
    }

    public final void remove(Task child) {
        if (children.remove(child)) {
            child.parent = null;
            checkFinish();
        }
    }

    /**
     * Ends the wait of a task that called setWaiting(true).
     */
    public final void done() {
        waiting = false;
        checkFinish();
    }

    public final void errorFinish(RsError e) {
        error = e;
        finish();
    }

    public final void cancel() {
        if (finished) return;
        cancelled = true;
        for (Task child : new ArrayList<>(children)) {
            child.cancel();
        }
        finish();
    }

    public final void dispose() {
        if (disposed) return;
        disposed = true;
        doDispose();
    }

    private void checkFinish() {
        if (!started || finished || waiting) return;
        for (Task child : children) {
            if (!child.finished) return;
        }
        finish();
    }

    private void finish() {
        if (finished) return;
        finished = true;
        TaskEvent e = new TaskEvent(this);
        doFinish(e);
        if (onFinishCallback != null) onFinishCallback.onFinish(e);
        Task p = parent;
        if (p != null && !p.finished) {
            if (error != null && p.error == null) {
                p.errorFinish(error);
            } else {
                p.checkFinish();
            }
        }
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doFinish(TaskEvent e) {
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", name=" + name;
    }
}
