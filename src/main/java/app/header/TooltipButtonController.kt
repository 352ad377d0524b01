/*
 * Shows a Tooltip anchored to a toolbar button and takes over the button's tap action while it is
 * open. setLabelText must run before show(), because show() reads the lateinit labelText and
 * creates the lateinit tooltip. show() hides any controller already active on the button, then
 * adds the tooltip and subscribes to pointer, stage-resize and container-moved events. dismiss()
 * reverses all of this: it restores the button's default action, disposes the tooltip, unregisters
 * the listeners and clears activeController. It then dispatches a TooltipActionEvent with code 1
 * when hidden or 2 when tapped.
 */
package app.header

import device.DeviceInfo
import rs.lib.mp.pixi.Point
import d8.LayoutSettings
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.ui.Tooltip
import ui.header.ToolbarButton

class TooltipButtonController(private val button: ToolbarButton, private val onActivate: (() -> Unit)?) {
    /**
     * action is 1 when dismissed through hide() and 2 when dismissed by a tap on the button.
     */
    class TooltipActionEvent(val controller: TooltipButtonController, val action: Int): Event("buttonGuide")
    /**
     * Recreated on every show(). hide() and the listeners assume show() has already run.
     */
    private lateinit var tooltip: Tooltip
    private lateinit var labelText: String
    private val stageContainer get() = button.host.stageContainer

    var events: EventDispatcher = EventDispatcher()

    private val onTooltipDone: EventListener<Any?> = object : EventListener<Any?> {

        override fun onEvent(value: Any?) {
            // When the tooltip reports state 2, the controller is dismissed as a hide, with action
            // 1.
            if (tooltip.state == 2) {
                hide()
            }
        }

    }

    private val onPointerEvent: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val e = value as RsEvent

            // Pointer events on the button itself are ignored here; onTapAction handles them
            // through currentAction.
            if (e.target == button) return

            val stage = stageContainer.requireStage()

            // Unregisters itself on the first outside pointer event, so it reacts only once per
            // show().
            if (showing) {
                stage.interactionManager.eventDispatcher.remove(this)
                showing = false
            }

            // ACTION_REMOVE dismisses fully. ACTION_HIDE only makes the tooltip invisible, leaving
            // the button activated and the resize and move listeners registered.
            when (action) {
                ACTION_REMOVE -> hide()
                ACTION_HIDE -> tooltip.isVisible = false
                else -> throw RuntimeException("Unexpected action")
            }
        }
    }

    var action = ACTION_REMOVE

    private val onLayoutChanged = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Uses the same landscape-or-not-phone rule that show() uses to choose between normal
            // and compact display.
            val visible = tooltip.requireStage().isLandscape()
                    || !DeviceInfo.isPhone()

            tooltip.isVisible = visible

            // The tooltip is re-anchored only while it is visible.
            if (visible) {
                val bounds = computeBounds()
                tooltip.setTargetBounds(bounds)
            }
        }

    }

    private val onButtonMoved = object : EventListener<Any?> {

        override fun onEvent(value: Any?) {
            tooltip.setTargetBounds(computeBounds())
        }

    }

    private val onTapAction: () -> Unit = { runTapAction() }

    private var showing = false

    private fun computeBounds(): Rectangle {
        // Maps the button's local origin to global coordinates and builds a rectangle the size of
        // the button there.
        val globalPoint = Point(0f, 0f)
        button.localToGlobal(globalPoint, globalPoint)
        val bounds =  Rectangle(
            globalPoint.toArray()[0],
            globalPoint.toArray()[1],
            button.width,
            button.height)

        // A button entirely above the top edge is clamped so its bottom sits at 0. Example: y =
        // -50 and height 40 give y = -40.
        if (bounds.y + bounds.height < 0) bounds.y = (0 - bounds.height)
        // A button fully left of the left edge gets x = -width.
        if (bounds.x + bounds.width < 0) bounds.x = (0 - bounds.width)

        return bounds
    }

    private fun runTapAction() {
        if (onActivate != null) {
            onActivate.invoke()
        } else {
            button.defaultAction.invoke()
        }

        // A tap dismisses with action 2, after the chosen action has run.
        dismiss(2)
    }

    private fun dismiss(action: Int) {
        button.currentAction = button.defaultAction
        button.deactivate()

        tooltip.dispose()

        // The pointer listener may already have removed itself, so removal is guarded by showing.
        if (showing) {
            stageContainer.requireStage().interactionManager.eventDispatcher.remove(onPointerEvent)
            showing = false
        }

        stageContainer.movedEvent.remove(onButtonMoved)
        stageContainer.requireStage().sizeChangedEvent.remove(onLayoutChanged)
        button.activeController = null

        // Dispatched last, so listeners see the button already restored and the tooltip disposed.
        events.dispatch(TooltipActionEvent(this, action))
    }

    fun hide() {
        dismiss(1)
    }

    fun setLabelText(text: String) {
        labelText = text
    }

    fun show() {
        // Only one controller may be active per button. The previous one is hidden first, which
        // dispatches its own action-1 event.
        val tooltipBefore = button.activeController
        tooltipBefore?.hide()
        button.activeController = this
        button.currentAction = onTapAction
        button.activate()

        stageContainer.movedEvent.add(onButtonMoved)
        val container = button.host.stageContainer
        val stage = container.requireStage()
        val scale = stage.colorScheme.uiScale()
        tooltip = Tooltip()
        tooltip.stateEvent.addListener(onTooltipDone)
        // The maximum width is 300 units multiplied by the UI scale.
        tooltip.setMaxWidth(300 * scale)
        tooltip.setText(LayoutSettings.fontStyle(labelText))
        container.addChild(tooltip)

        val bounds = computeBounds()
        tooltip.setTargetBounds(bounds)

        // Landscape stages and non-phone devices get the normal tooltip; phones in portrait get
        // the compact one.
        if (stage.isLandscape() ||
                        !DeviceInfo.isPhone()) {

            tooltip.showNormal()
        } else {
            tooltip.showCompact()
        }

        showing = true
        // The pointer listener is registered after showing is set, so it can unregister itself on
        // the first outside event.
        stage.interactionManager.eventDispatcher.add(onPointerEvent)
        stage.sizeChangedEvent.add(onLayoutChanged)
    }

    companion object {
        const val ACTION_REMOVE = 1
        const val ACTION_HIDE = 2
    }
}
