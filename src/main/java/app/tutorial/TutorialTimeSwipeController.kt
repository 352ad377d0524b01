/*
 * Runs an on-screen tutorial that teaches the user to swipe the landscape to move the displayed
 * time, and then to press the LIVE button to return to the current time. start() puts a finger
 * image, a swipe arrow, a description label and a close button on the screen container, and hooks
 * drag, moment-change, resize and locale listeners. The step field decides what every listener and
 * layoutViews does. A 16 ms timer calls checkTimeout, which animates the finger and stops the
 * tutorial once hintDeadline passes; each user event pushes that deadline forward. stop() detaches
 * all of it and dispatches changeEvent.
 */
package app.tutorial

import d8.LayoutSettings
import fh.MainWindow
import app.controls.AlphaSkin
import app.controls.SkinnedButton
import log.ErrorLog
import device.DeviceInfo
import time.DayTimeState as Moment
import timer.Timer
import rs.lib.mp.pixi.Point
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.severe
import rs.lib.mp.pixi.RegionImage
import y7.Clock
import kotlin.math.abs
import kotlin.math.absoluteValue

/**
 * Owns the tutorial views from start() until stop(); the !! dereferences in the listeners and
 * layout assume start() has already created them.
 */
class TutorialTimeSwipeController(private val win: MainWindow) {
    /**
     * When true, the timer is never started, the arrow stays fully opaque and the finger is frozen
     * at one animation phase.
     */
    private var compact = false
    var isFinished: Boolean = false
    /**
     * Counts swipes that moved time far enough; the first moves to step 2 and the next one leads
     * to the LIVE step.
     */
    private var swipeCount = 0
    private var startTime: Long = 0
    private var fingerImage: RegionImage? = null
    private var arrowMc: RegionImage? = null
    private var closeButton: SkinnedButton? = null
    private var descriptionLabel: SkinnedButton? = null
    /**
     * Moment timestamp captured when a drag starts; while it is 0, a drag stop is ignored because
     * no start was seen.
     */
    private var lastSwipeTime: Long = 0
    /**
     * Image scale from TutorialUi, always multiplied by the DPI scale where view sizes are set.
     */
    private var scale = 0f
    /**
     * 0 means idle or stopped, 1 and 2 are the swipe hints, 3 is the LIVE button hint and 4 is
     * finished.
     */
    private var step = 0
    private var started = false
    private var timer: Timer? = null
    /**
     * Clock time after which checkTimeout ends the tutorial in steps 1 to 3.
     */
    private var hintDeadline: Long = 0
    val changeEvent = Signal<Any?>()
    private val liveStateListener: EventListener<Moment> = object : EventListener<Moment> {
        override fun onEvent(value: Moment) {
            updateDeadline()
            // The tutorial completes only in step 3, once the moment becomes live again.
            if (step == 3 && win.getModel().getMomentModel().moment.isLive()) {
                finishTutorial()
            }
        }
    }

    private val localeChangeHandler: () -> Unit = {
        win.getThreadController().post {
            updateDescription()
            layoutViews()
        }
    }

    private val dragStartListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateDeadline()
            // The finger is hidden while the user drags and shown again when the drag stops.
            fingerImage!!.isVisible = false
            val moment = win.getModel().getMomentModel().moment
            lastSwipeTime = moment.getTimestamp()
        }
    }

    /**
     * When true, the first qualifying swipe goes straight to the LIVE step instead of asking for a
     * second swipe.
     */
    var isAlwaysHint = false

    private val swipeListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateDeadline()
            if (lastSwipeTime == 0L) {
                return
            }
            fingerImage!!.isVisible = true
            val moment = win.getModel().getMomentModel().moment
            // the swipe has to move the time by at least two hours
            if (abs(moment.getCurrentTimestamp() - lastSwipeTime) / 3600000L < 2f) {
                return
            }
            // After one counted swipe, time should be away from live, so the LIVE step is entered;
            // if it is still live there is nothing to return from, so the case is reported and the
            // tutorial stops.
            if (swipeCount >= 1 || isAlwaysHint) {
                if (!moment.isLive()) {
                    removeSwipeArrow()
                    enterLiveStep()
                    return
                } else {
                    ErrorLog.report(IllegalStateException("TutorialTimeSwipeController, live step missing"))
                    stop()
                    return
                }
            }
            if (swipeCount == 0) {
                step = 2
                updateDeadline()
                updateDescription()
                layoutViews()
            }
            swipeCount++
        }
    }

    private val layoutListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            layoutViews()
        }
    }

    /**
     * Places the finger (step 3), the label, the close button and the arrow from the current stage
     * size. It runs on resize, on locale change and on each step change; in steps 1 and 2 it ends
     * by calling checkTimeout, which also animates the finger.
     */
    private fun layoutViews() {
        val screen = win.getScreen()
        val cont = screen.getContainer()
        val stage = screen.stage
        val scale = stage.getUiManager().getDpiScale()
        val cw = stage.getStageWidth()
        val stageWidth = stage.getStageWidth()
        val stageHeight = stage.getStageHeight()
        val portrait = stageWidth < stageHeight
        var x = 0
        var y = 0
        if (step == 3) {
            val liveButton = cont.getLivePanel().getLiveButton()
            val offsetY = 5 * scale
            fingerImage!!.isVisible = true
            if (fingerImage!!.isVisible) {
                liveButton.validateNow()
                // The point lies 35 * scale along x and just under the LIVE button in its parent's
                // coordinates; it is converted to global and then to the finger's parent space, so
                // the finger sits below the button.
                val p = Point(35 * scale, liveButton.y + liveButton.height)
                val parent = liveButton.parent ?: return
                parent.localToGlobal(p, p)
                val p2 = fingerImage!!.requireParent().globalToLocal(p)
                fingerImage!!.x = p2.getCoords()[0]
                fingerImage!!.y = p2.getCoords()[1] + offsetY
            }
        }
        descriptionLabel!!.validate()
        // For example, with scale 1 a 320 px stage gives min(310, 300) = 300, and a 280 px stage
        // gives 270.
        checkNotNull(descriptionLabel!!.getLabel()).wrapWidth = Math.min(stage.getStageWidth() - 10 * scale, 300 * scale)
        // Invalidating and validating again re-measures the label with the new wrap width, so the
        // width and height read below are current.
        descriptionLabel!!.invalidate()
        descriptionLabel!!.validate()
        if (step == 1 || step == 2) {
            x = (stage.getStageWidth() / 2 - descriptionLabel!!.width / 2).toInt()
            val buttonsView = cont.getButtonsView()
            y = buttonsView.height.toInt()
            // In landscape the label goes under the time bar, with a 25 * scale gap on phones and
            // 45 * scale on tablets; other devices use the buttons view height.
            if (!portrait) {
                val timeBar = cont.getTimeBarPanel().getTimeBar()
                y = if (DeviceInfo.isPhone()) {
                    (timeBar.y + timeBar.height).toInt() + (25 * scale).toInt()
                } else {
                    if (DeviceInfo.isTablet()) {
                        (timeBar.y + timeBar.height).toInt() + (45 * scale).toInt()
                    } else {
                        buttonsView.height.toInt()
                    }
                }
            }
            val globePadding = cont.getButtonsView().getPadding().bottom.toInt()
            val dd = (5 * scale).toInt()
            y += globePadding + dd
            // Compact mode drops the extra 5 * scale gap.
            if (compact) {
                y -= dd
            }
        } else if (step == 3) {
            // In portrait the label sits under the finger; in landscape it goes to the right of
            // the finger, level with its y.
            x = (fingerImage!!.x - fingerImage!!.pivotX * fingerImage!!.scale).toInt()
            y = (fingerImage!!.y + fingerImage!!.height + 5 * scale).toInt()
            if (!portrait) {
                x = ((fingerImage!!.x - fingerImage!!.pivotX * fingerImage!!.scale) + fingerImage!!.width).toInt()
                y = fingerImage!!.y.toInt()
            }
        }
        // In step 4 the label keeps its last position while it fades out.
        if (step != 4) {
            y += (20 * scale).toInt()
            descriptionLabel!!.x = x.toFloat()
            descriptionLabel!!.y = y.toFloat()
        }
        closeButton!!.validate()
        // The close button overlaps the label's top-right corner, shifted left by a quarter of its
        // width and up by three quarters of its height.
        closeButton!!.x = x + descriptionLabel!!.width - closeButton!!.width / 4
        closeButton!!.y = y - closeButton!!.height * 3 / 4.0f
        y += (descriptionLabel!!.height + 5 * scale).toInt()
        if (step == 1 || step == 2) {
            // The arrow goes under the label, centred horizontally on the stage.
            arrowMc!!.y = y.toFloat()
            arrowMc!!.x = cw / 2.0f
            checkTimeout()
        }
    }

    private fun updateDeadline() {
        // Every user event or step change grants another 10 seconds before the timeout.
        hintDeadline = Clock.now() + 10000
    }

    /**
     * Runs on each timer tick and after each layout in steps 1 and 2. In step 4 it stops the
     * tutorial; in steps 1 to 3 it stops it once hintDeadline has passed. After such a stop, step
     * is 0, so no animation follows.
     */
    private fun checkTimeout() {
        val now = Clock.now()
        if (step == 4) {
            timer!!.stop()
            stop()
            return
        }
        if ((step == 1 || step == 2 || step == 3) && now > hintDeadline) {
            // stop tutorial after time has expired
            stopReason = 1
            stop()
        }
        if (step == 1 || step == 2) {
            animateFinger()
        }
    }

    /**
     * Arrow alpha pulses with a 1 s period between 0.5 and 1: at now % 1000 = 250, |0.25 - 0.5| *
     * 2 = 0.5, which maps to 0.75; at 500 it is 0.5.
     */
    private fun animateFinger() {
        val stage = win.getScreen().stage
        val uiManager = stage.getUiManager()
        val cw = stage.getStageWidth()
        val scale = uiManager.getDpiScale()

        // alpha of arrow
        var a = abs((Clock.now() % 1000) / 1000f - 0.5f) * 2
        a = a * 0.5f + 0.5f
        if (compact) {
            a = 1f
        }
        arrowMc!!.alpha = a
        var offsetScale = 1.0f
        val dt = Clock.now() - startTime
        if (fingerImage!!.isVisible) {
            // The 4 s cycle runs like this: up to 0.05 the finger is pressed at scale 1.3, then it
            // shrinks to 1.0 by 0.1, then it slides from the arrow's left end to its right end by
            // 0.7, then it grows back to 1.3 by 0.75, and then it holds. For example, dt = 1600
            // gives q = 0.4, which is halfway along the slide.
            var q = ((dt % 4000) / 4000f).absoluteValue
            if (compact) {
                q = 0.7f
            }
            var offset1 = arrowMc!!.x - arrowMc!!.width / 2 + 20 * scale
            val offset2 = arrowMc!!.x + arrowMc!!.width / 2 + 20 * scale
            val y = arrowMc!!.y + arrowMc!!.height / 2
            if (q < 0.05) {
                offsetScale = 1.3f
            } else if (q < 0.1) {
                offsetScale = 1.3f - (q - 0.05f) / 0.05f * 0.3f
            } else if (q < 0.7) {
                offset1 += (offset2 - offset1) * (q - 0.1f) / 0.6f
            } else if (q < 0.75) {
                offset1 = offset2
                val dq = (q - 0.7f) / 0.05f
                offsetScale = 1.0f + dq * 0.3f
            } else {
                offset1 = offset2
                offsetScale = 1.3f
            }
            // In a mirrored interface the x position is reflected across the stage width.
            if (LayoutSettings.isMirroredInterface) {
                offset1 = cw - offset1
            }
            fingerImage!!.x = offset1
            fingerImage!!.y = y
            // The final scale is the image scale times the gesture scale times the DPI scale.
            fingerImage!!.scaleX = this.scale * offsetScale * scale
            fingerImage!!.scaleY = this.scale * offsetScale * scale
        }
    }

    /**
     * Only a timeout sets this, to 1; it is never reset here.
     */
    var stopReason = 0// 1 - timeout
        private set

    /**
     * Step 4, and any other value, falls to the closing text.
     */
    private fun updateDescription() {
        var s: String
        if (step == 1) {
            s = LayoutSettings.translate("Swipe the screen to see weather changes over time")
        } else if (step == 2) {
            s = LayoutSettings.translate("And one more time")
        } else if (step == 3) {
            s = LayoutSettings.translate("Press the 'LIVE' button to return to current time")
        } else {
            s = LayoutSettings.translate("Watch weather with pleasure")
        }
        descriptionLabel!!.setLabelText(s)
    }

    /**
     * Reached from liveStateListener in step 3. It removes the finger, sets step 4, shows a toast,
     * fades the label after a 1 s delay, and restarts the timer with a 3 s delay, so the next
     * tick's checkTimeout stops the tutorial.
     */
    private fun finishTutorial() {
        val cont = win.getScreen().getContainer()
        val skin = cont.getLivePanel().getLiveIndicator().getSkin() as AlphaSkin
        skin.stopBlinking()
        val parent = fingerImage!!.requireParent()
        parent.removeChild(fingerImage!!)
        isFinished = true
        step = 4
        val closingText = LayoutSettings.translate("Watch weather with pleasure")
        cont.showToast(closingText)
        descriptionLabel!!.setAlphaAnimated(0f)
        descriptionLabel!!.setAnimationDelay(1000L)
        layoutViews()
        timer!!.stop()
        timer!!.setDelay(3000L)
        timer!!.start()
    }

    // points the finger at the LIVE button and highlights it
    private fun enterLiveStep() {
        val screen = win.getScreen()
        val cont = screen.getContainer()
        val scale = screen.stage.getUiManager().getDpiScale()
        step = 3
        updateDeadline()
        // Clears the tilt given in start(), so the finger points straight at the LIVE button.
        fingerImage!!.rotation = 0f
        fingerImage!!.scaleX = this.scale * scale
        fingerImage!!.scaleY = this.scale * scale

        val skin = cont.getLivePanel().getLiveIndicator().getSkin() as AlphaSkin
        skin.startBlinking()
        updateDescription()
        layoutViews()
    }

    /**
     * Also detaches the drag listeners, so swipes are no longer counted after the swipe steps.
     */
    private fun removeSwipeArrow() {
        val touchController = win.getScreen().getContainer().getLandscapeView().getTouchController()
        touchController.dragStartEvent.remove(dragStartListener)
        touchController.dragStopEvent.remove(swipeListener)
        val parent = arrowMc!!.requireParent()
        parent.removeChild(arrowMc!!)
    }

    private fun restoreSkin() {
        val cont = win.getScreen().getContainer()
        val skin = cont.getLivePanel().getLiveIndicator().getSkin() as AlphaSkin
        skin.stopBlinking()
    }

    fun stopTutorial() {
        this.stop()
    }

    /**
     * The step is captured before it is reset, so cleanup matches the step in progress: steps 1
     * and 2 still own the arrow and drag listeners, and step 3 owns the blinking skin. If start()
     * never ran, only the step is reset.
     */
    private fun stop() {
        val reason = step
        step = 0
        if (!started) {
            return
        }
        timer!!.stop()
        timer!!.onTick.remove(timerListener)
        win.getScreen().getContainer().getResizeSignal().remove(layoutListener)
        if (reason == 1 || reason == 2) {
            removeSwipeArrow()
        }
        if (reason == 3) {
            restoreSkin()
        }
        // The finger may already have been removed by finishTutorial, so its parent is checked
        // first.
        if (fingerImage!!.parent != null) {
            fingerImage!!.parent!!.removeChild(fingerImage!!)
        }
        if (descriptionLabel!!.parent != null) {
            descriptionLabel!!.parent!!.removeChild(descriptionLabel!!)
        }
        closeButton!!.onClickSignal.remove(closeListener)
        if (closeButton!!.parent != null) {
            closeButton!!.parent!!.removeChild(closeButton!!)
        }
        win.getModel().getMomentModel().moment.onChange.remove(liveStateListener)
        LayoutSettings.onLocaleChange.removeCallback(localeChangeHandler)
        // Listeners learn that the tutorial ended; isFinished and stopReason tell how it ended.
        changeEvent.dispatch(null)
    }

    private val closeListener: EventListener<SkinnedButton> = object : EventListener<SkinnedButton> {
        override fun onEvent(value: SkinnedButton) {
            // Closing by the button counts as finishing, unlike a timeout.
            isFinished = true
            stop()
        }
    }

    private val timerListener: EventListener<Timer> = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            checkTimeout()
        }
    }

    fun setCompact(c: Boolean) {
        compact = c
    }

    /**
     * A second call is reported but not refused; it only returns early if a step is already
     * running.
     */
    fun start() {
        if (started) {
            ErrorLog.report(IllegalStateException("TutorialTimeSwipeController start() for the second time"))
        }
        started = true
        if (step != 0) {
            severe("TutorialTimeSwipeController is running")
            return
        }
        val screen = win.getScreen()
        val cont = screen.getContainer()
        val uiManager = screen.stage.getUiManager()
        val scale = uiManager.getDpiScale()
        this.scale = TutorialUi.getImageScale()
        val atlas = checkNotNull(win.uiAtlas)
        fingerImage = atlas.requireNamedTexture("finger")
        fingerImage!!.pivotX = 72f
        fingerImage!!.pivotY = 7f
        // Starts tilted by PI / 6, which is 30 degrees.
        fingerImage!!.rotation = (Math.PI / 6).toFloat()
        fingerImage!!.scaleX = this.scale * scale
        fingerImage!!.scaleY = this.scale * scale
        cont.addChild(fingerImage!!)
        arrowMc = atlas.requireNamedTexture("swipe_arrow")
        // The pivot is centred horizontally, so the negative scaleX used for mirrored layouts
        // flips the arrow in place.
        arrowMc!!.pivotX = arrowMc!!.width / 2f
        var arrowScale = this.scale * scale
        arrowMc!!.scaleX = arrowScale
        if (LayoutSettings.isMirroredInterface) {
            arrowMc!!.scaleX = -arrowScale
        }
        arrowMc!!.scaleY = arrowScale
        cont.addChild(arrowMc!!)
        descriptionLabel = SkinnedButton().also {
            it.setAlphaKey("alpha")
            it.setColorKey("color")
            it.isInteractive = false
            it.fontStyle = uiManager.getFontManager().getDefaultFontStyle()
            it.setPressSource(cont.getTouchKeyboard())
        }
        cont.addChild(descriptionLabel!!)

        closeButton = SkinnedButton().also {
            it.name = "close-button"
            it.init()
            it.contentWidth = 50 * scale
            it.contentHeight = 50 * scale
        }
        cont.addChild(closeButton!!)
        closeButton!!.onClickSignal.add(closeListener)
        cont.getResizeSignal().add(layoutListener)
        step = 1
        updateDeadline()
        swipeCount = 0
        updateDescription()

        // The label starts transparent and fades in.
        descriptionLabel!!.alpha = 0f
        descriptionLabel!!.setAlphaAnimated(1f)
        val signals = screen.getContainer().getLandscapeView().getTouchController()
        signals.dragStartEvent.add(dragStartListener)
        signals.dragStopEvent.add(swipeListener)
        win.getModel().getMomentModel().moment.onChange.add(liveStateListener)
        LayoutSettings.onLocaleChange.addCallback(localeChangeHandler)
        layoutViews()
        startTime = Clock.now()

        // A 16 ms tick gives about 60 updates a second for the finger animation.
        timer = Timer(16L)
        timer!!.onTick.add(timerListener)
        checkTimeout()
        // In compact mode the timer never runs, so the single checkTimeout above draws one static
        // frame.
        if (!compact) {
            timer!!.start()
        }
    }
}
