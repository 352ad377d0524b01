/*
 * Drives a MovieClip from a Timer instead of the clip's own playback. The constructor stops the
 * clip and starts ticking every 33 ms. Each tick seeks the clip one frame toward endFrame or
 * startFrame, handling loop and bounce, and notifies the listener when a boundary frame is
 * reached. Frame numbers here start at 1 while the clip's index starts at 0, hence the -1 on every
 * gotoFrame call.
 */
package rs.lib.mp.pixi

import rs.core.severe
import timer.Timer

class MovieClipPlayer(mc: MovieClip) {
    val clip = mc
    private var customName: String? = null
    private var loop = false
    private var bounce = false
    private var forward = true
    private var endFrame = -1
    private var startFrame = 1
    private val timer = Timer(33)
    @JvmField
    var listener: Listener? = null

    init {
        // By default the range ends on the last frame, inclusive.
        endFrame = clip.getFrameCount()
        clip.stop()
        timer.onTick.add(::tick)
        timer.start()
    }

    /**
     * Disposing the player also disposes the clip it drives.
     */
    fun dispose() {
        timer.onTick.removeListener(::tick)
        timer.stop()
        if (!clip.isDisposed) {
            clip.dispose()
        }
    }

    fun getName(): String? {
        return customName ?: clip.name
    }

    fun gotoEnd() {
        clip.gotoFrame(endFrame - 1)
    }

    fun gotoStart() {
        clip.gotoFrame(startFrame - 1)
    }

    private fun notifyListener() {
        listener?.onFrameAdvanced(this)
    }

    fun isForward(): Boolean {
        return forward
    }

    fun setEndFrame(endFrame: Int) {
        this.endFrame = if (endFrame == -1) clip.getFrameCount() else endFrame
    }

    fun setForward(forward: Boolean) {
        this.forward = forward
    }

    fun setFps(fps: Int) {
        // For example, 30 fps gives a delay of 33 ms.
        timer.setDelay((1000f / fps).toLong())
    }

    fun setLoop(loop: Boolean) {
        this.loop = loop
    }

    fun setPaused(paused: Boolean) {
        timer.setPaused(paused)
    }

    fun setStartFrame(count: Int) {
        startFrame = if (count == -1) 1 else count
        clip.gotoFrame(startFrame - 1)
    }

    private fun tick(timer: Timer) {
        val clip = clip
        if (clip.parent == null) {
            // This is only logged; the tick still goes ahead.
            severe("MovieClipPlayer.tick(), mc is not added to parent, name=" + clip.name + ", uin=" + this.timer.getUin())
        }
        // Frames are 1-based, the clip index is 0-based
        var nextFrame = clip.getCurrentIndex()
        // Forward trace with endFrame 10: from index 3 (frame 4), nextFrame 5 is shown. From index
        // 8, nextFrame 10 equals endFrame and the listener fires. From index 9, a loop goes to
        // startFrame+1, and otherwise the timer stops on frame 10, or on startFrame when bouncing.
        val atEndFrame = if (forward) {
            if (nextFrame + 1 == endFrame) {
                nextFrame = if (loop) {
                    // With loop set, play wraps back to just after startFrame instead of
                    // stopping.
                    startFrame + 1
                } else {
                    this.timer.stop()
                    if (bounce) startFrame else nextFrame + 1
                }
                true
            } else {
                nextFrame += 2
                nextFrame == endFrame
            }
        } else {
            if (nextFrame + 1 == startFrame) {
                nextFrame = if (loop) {
                    endFrame - 1
                } else {
                    this.timer.stop()
                    if (bounce) endFrame else nextFrame + 1
                }
                true
            } else {
                // Backward, the 0-based index is reused as the 1-based frame number, which moves
                // back one frame: from index 5 (frame 6), frame 5 is shown. The listener fires on
                // landing at startFrame.
                nextFrame == startFrame
            }
        }

        // Clamps an overshoot so gotoFrame never receives an index past endFrame.
        if (nextFrame > endFrame) {
            severe("frame > myEndFrame, fixed")
            nextFrame = endFrame
        }
        clip.gotoFrame(nextFrame - 1)
        if (atEndFrame) notifyListener()
    }

    interface Listener {
        fun onFrameAdvanced(mcp: MovieClipPlayer)
    }
}
