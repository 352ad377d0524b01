package rs.lib.mp.gl.actor

import rs.core.event.EventListener
import rs.lib.mp.pixi.RsEvent
import ma.Script

/**
 * Drags the actor with the pointer. It starts on press (PhysicsActor makes it through
 * createDragScript), becomes the actor's script, and moves the actor by the pointer's travel
 * since the press, on each axis once a drag along that axis is flagged. A release after a drag
 * or a tap finishes it; so does another script replacing it (cancel). onFinishCallback runs on
 * either end.
 */
open class DragScript(val actor: PhysicsActor) : Script() {

	var onFinishCallback: (() -> Unit)? = null

	private var pressX = 0f
	private var pressY = 0f
	private var startScreenX = 0f
	private var startScreenY = 0f

	init {
		// Registered once, at construction, so every end of the script runs the callback.
		onFinishSignal.add(EventListener<FinishEvent> { onFinishCallback?.invoke() })
	}

	override fun doStart() {
		val press = actor.dragStartPoint
		// Without a press point, the press coordinates keep their previous values.
		if (press != null) {
			pressX = press.x
			pressY = press.y
		}
		startScreenX = actor.screenX
		startScreenY = actor.screenY
		actor.runScript(this)
	}

	open fun onMotion(e: RsEvent) {
		if (!isRunning) return
		if (e.isRelease) {
			// A release that was not a drag leaves the script running, so a tap can still end it.
			if (actor.isDragged) finish()
			return
		}
		// Started at 100 and pressed at 40, the pointer at 70 puts the actor at 130.
		if (actor.isHorizontalDragged) actor.screenX = startScreenX + e.x - pressX
		if (actor.isVerticalDragged) actor.screenY = startScreenY + e.y - pressY
	}

	open fun onTap(e: RsEvent) {
		finish()
	}
}
