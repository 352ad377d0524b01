/*
 * Subclasses override the do-hooks, and the public calls guard them with the running, cancelled,
 * disposed and play flags. start() opens a run and tick() drives doUpdate. Both cancel() and
 * finish() end the run through stop(), which clears running, calls doStop, then calls the
 * listener, then dispatches the signal.
 */
package ma;

import rs.core.event.Signal;

/**
 * A unit of timed behaviour: start(), then tick(dt) while running, until it finishes itself
 * (finish()) or is cancelled. Both ends report on onFinish and onFinishSignal; isCancelled tells
 * them apart. Ticks are skipped while not playing (paused).
 */
public class Script {

    public interface Listener {
        void onScriptDone(Script s);
    }

    public static class FinishEvent {
        public final Script script;

        public FinishEvent(Script script) {
            this.script = script;
        }
    }

    public final Signal<FinishEvent> onFinishSignal = new Signal<>();

    private Listener onFinish;

    protected long lastTimeMs;

    private boolean running;
    private boolean cancelled;
    private boolean disposed;
    private boolean play = true;
    private boolean playSimulation;

    public Listener getOnFinish() {
        return onFinish;
    }

    public void setOnFinish(Listener listener) {
        onFinish = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        // While the script is stopped, a play change is only recorded. doSetPaused receives the
        // inverse of play.
        if (running) doSetPaused(!value);
    }

    public boolean isPaused() {
        return !play;
    }

    public boolean isPlaySimulation() {
        return playSimulation;
    }

    public void setPlaySimulation(boolean value) {
        playSimulation = value;
    }

    public void start() {
        // A repeated start is ignored, so doStart runs once per run. A start after the script has
        // stopped opens a new run and clears cancelled.
        if (running) return;
        running = true;
        cancelled = false;
        doStart();
    }

    public void tick(long dt) {
        if (!running || !play) return;
        doUpdate(dt);
    }

    public void cancel() {
        if (!running) return;
        // This is set before stop() so that onFinish and onFinishSignal handlers see isCancelled
        // as true. finish() leaves it false.
        cancelled = true;
        stop();
    }

    protected void finish() {
        if (!running) return;
        stop();
    }

    public void dispose() {
        if (disposed) return;
        cancel();
        disposed = true;
    }

    private void stop() {
        // Running is cleared first, so a cancel or finish called from within doStop or a handler
        // returns early.
        running = false;
        doStop();
        if (onFinish != null) onFinish.onScriptDone(this);
        onFinishSignal.dispatch(new FinishEvent(this));
    }

    protected void doStart() {
    }

    protected void doUpdate(long timestamp) {
    }

    protected void doStop() {
    }

    protected void doSetPaused(boolean value) {
    }
}
