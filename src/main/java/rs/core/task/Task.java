/*
 * Runs a tree of tasks on one thread. start() marks the task started, dispatches onStartSignal,
 * runs doInit, starts every child not held back by an unfinished after sibling, then runs doStart
 * and checks whether it can finish. checkFinish decides when a running task ends: it first starts
 * successive children whose predecessor has finished, then finishes the task only when it is not
 * waiting, not a watcher and all its children are done. finish() calls doFinish, the two callbacks
 * and onFinishSignal in that order, then reports to the parent.
 */
package rs.core.task;

import java.util.ArrayList;

import rs.core.RsError;
import rs.core.event.Signal;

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
    /**
     * Both listener fields are called on finish if set, the Java one first.
     */
    public OnFinishListener onFinishCallback;
    public kotlin.jvm.functions.Function1<TaskEvent, kotlin.Unit> onFinishCallbackFun;
    private boolean userCanRetryAfterError;
    /** A "successive" child starts once this earlier sibling has finished. */
    private Task after;
    public final Signal<TaskEvent> onStartSignal = new Signal<>();
    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    /**
     * A watcher never finishes by itself; its children's errors go to onErrorSignal, and a
     * consumed one does not fail it.
     */
    private boolean watcher;
    public final Signal<TaskErrorEvent> onErrorSignal = new Signal<>();

    public interface OnFinishListener {
        void onFinish(TaskEvent e);
    }

    public interface Callback extends OnFinishListener {
    }

    public interface OnFinishCallback extends OnFinishListener {
    }

    public interface FinishCallback extends OnFinishListener {
    }

    public final void setWatcher(boolean value) {
        watcher = value;
    }

    public final boolean isWatcher() {
        return watcher;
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
        // A cancelled task or one with an error is finished but not successful.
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

    /**
     * A waiting task stays open after its children finish, until done() clears the flag.
     */
    public final void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public final void start() {
        if (started) return;
        started = true;
        onStartSignal.dispatch(new TaskEvent(this));
        doInit();
        // Iterates a copy because starting a child can add children or finish this task, and the
        // finished check stops as soon as a failing child has failed this task.
        for (Task child : new ArrayList<>(children)) {
            if (finished) return;
            // A child held back by its after sibling is started later by checkFinish, once that
            // sibling has finished.
            if (child.after == null || child.after.finished) child.start();
        }
        if (finished) return;
        doStart();
        checkFinish();
    }

    public final void add(Task child) {
        children.add(child);
        child.parent = this;
        // A child added to a running task starts at once unless its after sibling is unfinished,
        // one added before start() waits for it, and one added to a finished task is never
        // started.
        if (started && !finished && (child.after == null || child.after.finished)) {
            child.start();
        }
    }

    public final void add(Task child, boolean wait) {
        add(child);
    }

    /**
     * mode "successive": the child starts when the children added before it have finished.
     */
    public final void add(Task child, boolean wait, String mode) {
        Task last = children.isEmpty() ? null : children.get(children.size() - 1);
        // Only the last child is chained: with A then B added as successive, B waits on A. A third
        // child C added while B is unfinished waits on B. If the last child has already finished,
        // the new child starts at once.
        if ("successive".equals(mode) && last != null && !last.finished) child.after = last;
        add(child, wait);
    }

    public final boolean isUserCanRetryAfterError() {
        return userCanRetryAfterError;
    }

    public final boolean getUserCanRetryAfterError() {
        return userCanRetryAfterError;
    }

    public final void setUserCanRetryAfterError(boolean value) {
        userCanRetryAfterError = value;
    }

    /**
     * Runs a task that ended in error again: doRetry(manual) adds the work anew (manual: the user
     * asked for it).
     */
    public final void retry(boolean manual) {
        // Only a task that finished with an error may be retried.
        if (!finished || error == null) throw new IllegalStateException("retry() of a task that has not failed, " + this);
        finished = false;
        error = null;
        // doRetry runs before the check so any work it adds keeps the task open; if it adds
        // nothing, the task finishes again at once, this time without an error.
        doRetry(manual);
        checkFinish();
    }

    public final void remove(Task child) {
        // Removing the last unfinished child can let this task finish.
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
        // Finishes at once, whatever the state of its children or the waiting flag.
        error = e;
        finish();
    }

    public final void cancel() {
        if (finished) return;
        cancelled = true;
        doCancel();
        // Each cancelled child reports to this still-unfinished parent; the final finish() then
        // returns at once if that report already finished this task.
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
        if (!started || finished) return;
        for (Task child : new ArrayList<>(children)) {
            // Starts successive children whose predecessor finished; if such a child fails, it
            // fails this task, and the loop stops.
            if (!child.started && child.after != null && child.after.finished) child.start();
            if (finished) return;
        }
        // A watcher never finishes here; only errorFinish, cancel or clearing the flag ends it.
        if (waiting || watcher) return;
        for (Task child : children) {
            if (!child.finished) return;
        }
        finish();
    }

    private void finish() {
        if (finished) return;
        // Set before any notification, so a listener that calls finish again gets an early return.
        finished = true;
        TaskEvent e = new TaskEvent(this);
        doFinish(e);
        if (onFinishCallback != null) onFinishCallback.onFinish(e);
        if (onFinishCallbackFun != null) onFinishCallbackFun.invoke(e);
        onFinishSignal.dispatch(e);
        Task p = parent;
        if (p != null && !p.finished) {
            // Only a watcher parent gets the error event; a listener that consumes it lets the
            // parent carry on as though the child had succeeded.
            TaskErrorEvent errorEvent = error != null && p.watcher ? new TaskErrorEvent(this) : null;
            if (errorEvent != null) p.onErrorSignal.dispatch(errorEvent);
            if (errorEvent != null && errorEvent.getConsumed()) {
                p.checkFinish();
            } else if (error != null && p.error == null) {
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

    protected void doRetry(boolean manual) {
    }

    protected void doCancel() {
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
