/*
 * Lets the user drag a bubble up and down to set the horizon level of the current landscape.
 * doGlStart turns off parallax, viewport-width fitting and stage interaction, keeping the old
 * values, and places a translucent quad, a message label and the draggable thumb just above glass.
 * doGlFinish restores those settings and removes the three objects. Motion events on the thumb
 * turn pointer positions into value. The value setter clamps, relayouts and posts a manifest
 * update to the main thread. doLayout scales the whole landscape to fit the screen and positions
 * the quad, thumb and label from value.
 */
package yo.lib.mp.window.edit

import d8.LayoutSettings
import app.controls.SkinnedButton
import rs.lib.mp.pixi.Point
import kotlin.math.min
import rs.core.event.EventListener as RsEventListener
import rs.core.log
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import y7.Clock
import app.landscape.LandscapeStage
import yo.lib.mp.model.landscape.LandscapeTransform

class HorizonPage: GlPage(LayoutSettings.localize("Horizon Level")) {
    private lateinit var thumb: RegionImage
    /**
     * Bounds for value in view pixels; doGlStart recomputes them from the landscape height.
     */
    private var minValue = 0
    private var maxValue = 100
    private val levelQuad: DisplayTile by lazy { DisplayTile() }
    private val messageLabel: SkinnedButton by lazy {
        val result = SkinnedButton()
        result.name = "message-label"
        result.init()
        result.ensureLabel().text = LayoutSettings.localize("Set horizon level")
        result
    }
    /**
     * Settings saved in doGlStart and put back in doGlFinish.
     */
    private var oldIsParallaxEnabled: Boolean = false
    private var oldToFitViewportWidth: Boolean = false
    private var dragStartPoint: Point? = null
    /**
     * Global position of the latest primary-pointer press or move. While set, doLayout puts the
     * thumb at its x; when null, the thumb is centred.
     */
    private var lastPressPoint: Point? = null

    /**
     * Position of the horizon line in view pixels (landContainer local pixels times verticalScale),
     * clamped to minValue..maxValue; each change relayouts and writes the level to the manifest.
     */
    var value: Int = 0
    set(value) {
        if (field == value) return
        field = value
        // Example: with maxValue 1500, assigning 1800 stores 1500.
        if (field < minValue) field = minValue
        if (field > maxValue) field = maxValue
        layout()
        // Converts back to landContainer pixels; value 600 with verticalScale 1.5 gives
        // horizonLevel 400.
        val horizonLevel = field / landscape.requireLandscapeView().verticalScale
        val mainInfo = landscape.requireInfo().mainInfo
        val manifest = mainInfo.manifest
        // doGlStart, which runs on the GL thread, reaches this setter, so the manifest edit, delta
        // flag and apply are posted to the main thread.
        Clock.getMainThread().post {
            manifest.modifySealed {
                manifest.getDefaultView().horizonLevel = horizonLevel.toInt()
            }
            mainInfo.requestDelta().manifest = true
            mainInfo.apply()
        }
    }

    private val motionListener = object : RsEventListener<RsEvent> {
        override fun onEvent(value: RsEvent) {
            when {
                // Events of type 3 go to onCancel, which ends the drag the same way a release
                // does.
                value.type == 3 -> {
                    onCancel(value)
                }
                value.isPress -> {
                    // Presses and releases are marked consumed; moves are not.
                    value.consumed = true
                    onTouchBegan(value)
                }
                // Double-click events are handled as moves here, so they also drag the level when
                // isPrimaryPointer is set.
                value.isDoubleClick -> {
                    onTouchMove(value)
                }
                value.isRelease -> {
                    value.consumed = true
                    onTouchEnd(value)
                }
            }
        }
    }

    private val landContainer: DisplayObjectContainer
        get() = landscape.requireLandscapeView().displayRoot

    private fun onCancel(e: RsEvent) {
        onTouchEnd(e)
    }

    private fun onTouchBegan(e: RsEvent) {
        dragStartPoint = Point(e.x, e.y)
        // Only presses with isPrimaryPointer move the level; others just record where the drag started.
        if (e.isPrimaryPointer) {
            lastPressPoint = dragStartPoint
            reflectPress(dragStartPoint!!)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onTouchEnd(e: RsEvent) {
        // Clearing the press point makes the next layout re-centre the thumb. The label and top
        // panel, hidden while dragging, come back.
        lastPressPoint = null
        messageLabel.isVisible = true
        screen.topPanel.isVisible = true
        layout()
        Clock.getMainThread().post {
            // Each release asks the host to save, on the main thread.
            host.requestSave()
        }
    }

    private fun onTouchMove(e: RsEvent) {
        if (e.isPrimaryPointer) {
            val p = Point(e.x, e.y)
            lastPressPoint = p
            reflectPress(p)
        }
    }

    private fun reflectPress(p: Point) {
        val globalPoint = Point()
        globalPoint.copyFrom(p)
        // Screen coordinates are converted into landContainer space, then into the view pixels
        // value is stored in.
        landContainer.globalToLocal(globalPoint, globalPoint)
        // Example: a local y of 400 with verticalScale 1.5 sets value to 600, before clamping.
        value = (globalPoint.y * landscape.requireLandscapeView().verticalScale).toInt()
        messageLabel.isVisible = false
        screen.topPanel.isVisible = false
    }

    override fun doGlFinish() {
        screen.bottomPanel.isVisible = true
        landscapeNest.isEnabled = true
        landscape.requireStage().isInteractive = true
        landscape.context.parallaxEnabled = oldIsParallaxEnabled
        landscape.requireLandscapeView().fitToViewportWidth = oldToFitViewportWidth
        screen.setLandscapeMode(false)
        screen.removeChild(levelQuad)
        // The listener is removed in doGlFinish to match its add in doGlStart.
        thumb.onMotion.remove(motionListener)
        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }

    override fun doGlStart() {
        super.doGlStart()

        screen.bottomPanel.isVisible = false
        landscapeNest.isEnabled = false
        landscape.requireStage().isInteractive = false

        oldIsParallaxEnabled = landscape.context.parallaxEnabled
        landscape.context.parallaxEnabled = false

        val view = landscape.requireLandscapeView()
        oldToFitViewportWidth = view.fitToViewportWidth
        view.fitToViewportWidth = false

        screen.setLandscapeMode(true, 2)
        // The quad, label and thumb are inserted at glassIndex + 1, + 2 and + 3, so they stack
        // directly above glass in that order.
        val glassIndex = screen.children.indexOf(glass)
        levelQuad.color = 0x73D569
        levelQuad.alpha = 0.5f
        screen.addChildAt(levelQuad, glassIndex + 1)

        thumb = LandscapeStage.current().uiAtlas.requireNamedTexture("horizon_bubble")
        // With the pivot at the region centre, thumb.x and thumb.y place its centre on the horizon
        // line.
        thumb.pivotX = thumb.requireRegion().area.width / 2F
        thumb.pivotY = thumb.requireRegion().area.height / 2F
        thumb.isInteractive = true
        thumb.onMotion.add(motionListener)

        screen.addChildAt(messageLabel, glassIndex + 2)
        screen.addChildAt(thumb, glassIndex + 3)

        minValue = 0
        // The full landscape height in view pixels; a height of 1000 with verticalScale 1.5 gives
        // 1500.
        maxValue = (view.landscapeHeight * view.verticalScale).toInt()
        val manifest = view.info.manifest
        var horizonLevel = (manifest.horizonLevel * view.verticalScale).toInt()
        log("view.manifest.level=$horizonLevel")
        // A negative stored level starts at 80% of maxValue, for example 1200 of 1500. The
        // assignment runs the setter, so it also relayouts and writes the manifest.
        value = if (horizonLevel < 0) (maxValue * 0.8f).toInt() else horizonLevel
        Clock.getMainThread().post {
            host.requestSave()
        }
    }

    override fun doLayout() {
        // dragRect, global coordinates to local
        val globalPoint = Point(0F, 0F)
        // The screen origin in thumb-local space becomes the hit rectangle's left edge. The hit
        // area therefore spans the full screen width at the thumb's height.
        thumb.globalToLocal(globalPoint, globalPoint)
        val left = globalPoint.x
        val width = screen.width
        val height = thumb.height
        thumb.hitRect = Rectangle(left, 0f, width, height)

        val transform = LandscapeTransform()
        // The scale fits the whole landscape on screen. For a 1080×1920 screen and a 2000×1000
        // landscape it is min(0.54, 1.92) = 0.54, with pan reset to zero.
        transform.scale = min(screen.width / landscape.requireLandscapeView().landscapeWidth, screen.height / landscape.requireLandscapeView().landscapeHeight)
        transform.pan.x = 0F
        transform.pan.y = 0F
        landscape.requireLandscapeView().applyTransform(transform)

        val p = Point()
        val lastPressPoint = lastPressPoint
        if (lastPressPoint != null) {
            p.copyFrom(lastPressPoint)
            screen.globalToLocal(p, p)
            thumb.x = p.x
        } else {
            thumb.x = screen.width / 2
        }
        p.x = 0F
        // value goes back to landContainer y and then to global coordinates. The quad then spans
        // from the line to the bottom of landscapeNest, and the thumb centres on the line.
        p.y = value / landscape.requireLandscapeView().verticalScale
        landContainer.localToGlobal(p, p)
        levelQuad.x = 0F
        levelQuad.y = p.y
        levelQuad.setSize(screen.width, landscapeNest.height - p.y)
        thumb.y = p.y

        messageLabel.validateNow()
        messageLabel.x = screen.width / 2F - messageLabel.width / 2F
        // The label sits just above the thumb's top edge.
        messageLabel.y = p.y - thumb.height / 2 - messageLabel.getHeight()
        val topPanelY = screen.topPanel.y - screen.topMargin
        // Keeps the label above the top panel when the line is near or below the panel.
        if (messageLabel.y + messageLabel.getHeight() > topPanelY) {
            messageLabel.y = topPanelY - messageLabel.getHeight()
        }
    }

}
