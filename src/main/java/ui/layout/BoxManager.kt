/*
 * Batches RsBox layout validation on the stage's thread. scheduleValidation adds a box to a
 * pending set and schedules one shared DeferredTask. When the task runs, validateAllBoxes drains
 * the set: it takes each box up to the top of its unbroken RsBox ancestor chain and validates that
 * subtree depth first, removing every visited box from the set so it is not validated twice. Both
 * entry points must run on the stage's thread.
 */
package ui.layout

import report.ErrorReporter
import rs.core.log
import rs.core.severe
import rs.core.thread.DeferredTask
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpStage
import y7.Clock
import debug.DebugFlags

open class BoxManager(private val stage: MpStage) {

    private var pendingBoxes: HashSet<RsBox>? = null
    private var validationTask: DeferredTask? = null

    /**
     * Climbs parents while they are RsBox instances and returns the highest one; e.g. C inside B
     * inside A, where A's parent is a plain container, yields A. A box whose parent is not an
     * RsBox is its own root.
     */
    private fun findRootBox(box: RsBox): RsBox {
        var current: DisplayObjectContainer = box
        var c: RsBox = box
        while (true) {
            val p = current.parent
            if (p !is RsBox) break
            c = p
            current = p
        }
        return c
    }


    private fun validateAllBoxes() {
        if (!stage.threadController.isCurrentThread()) throw RuntimeException("Bad thread")
        val pending = pendingBoxes ?: return
        // Cleared before draining, so scheduleValidation calls made during validation start a new
        // set and schedule the task again instead of growing this one.
        pendingBoxes = null
        val startSize = pending.size
        // Guard against boxes that keep re-scheduling themselves
        var count = 200
        // Each pass validates a whole root subtree; count caps the passes at 200, logs at 100, and
        // at 0 reports and returns, dropping any boxes left in this local set.
        while (pending.isNotEmpty()) {
            val box = pending.iterator().next()
            pending.remove(box)
            validateBox(pending, findRootBox(box))
            count--
            val resolvedCount = 200 - count
            if (resolvedCount > startSize + 30) {
                ErrorReporter.reportError(IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=$resolvedCount, startCount=$startSize"))
            }
            if (count == 100) severe("looping")
            if (count == 0) {
                ErrorReporter.reportError(IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after ${200} attempts, terminated"))
                return
            }
        }
    }

    /**
     * Disposed, unrendered or off-stage boxes are skipped together with their whole subtree. Only
     * RsBox children are followed, so a box under a non-RsBox container is reached as its own root
     * instead.
     */
    private fun validateBox(set: HashSet<RsBox>, box: RsBox) {
        set -= box
        val t = Clock.now()
        if (box.isDisposed) return
        if (!box.isRendered) return
        if (!box.isOnStage) return
        box.validate()
        if (DebugFlags.isProfiling) {
            val dt = Clock.now() - t
            if (dt > 0) log("box.validate(), name=$box $dt")
        }
        for (i in 0 until box.children.size) {
            val c = box.getChildAt(i)
            val bc = c as? RsBox
            if (bc != null) validateBox(set, bc)
        }
    }

    /**
     * Drops the scheduled task; boxes already pending stay in the set and run with the task that
     * the next scheduleValidation creates.
     */
    fun cancelValidation() {
        validationTask?.cancel()
        validationTask = null
    }

    fun scheduleValidation(box: RsBox) {
        // Off-thread calls store the renderer name and both thread controllers as crash-report
        // keys, then throw.
        if (!stage.threadController.isCurrentThread()) {
            log("before the crash")
            val reporter = ErrorReporter
            reporter.setCustomKey("stage.renderer.name", stage.renderer.name)
            reporter.setCustomKey("currentThreadController", Clock.currentThreadController.toString())
            reporter.setCustomKey("mainThreadController", Clock.mainThreadController.toString())
            throw IllegalStateException("Thread mismatch")
        }

        var task = validationTask
        if (task == null) {
            task = DeferredTask({ validateAllBoxes() }, "RsBoxManager.validateAllBoxes()")
            validationTask = task
        }

        var set = pendingBoxes
        if (set == null) {
            set = HashSet()
            pendingBoxes = set
        }
        set += box
        task.schedule()

    }


}
