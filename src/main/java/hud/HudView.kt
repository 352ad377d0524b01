/*
 * Shows the moment's time as "HH:mm", with " LIVE" added while it is live, and the date under it
 * when expanded. It refreshes on each change of the moment, and while live also on a timer that is
 * re-armed to the next minute boundary on every tick. Layout sizes the control to the wider text
 * and right-aligns it inside its host. Taps go through a ViewBinder and dispatch onAction with
 * this view. Disposal removes the moment listener, stops the timer and unbinds the taps.
 */
package hud

import app.controls.UiControl
import app.text.PixiTextField
import input.ViewBinder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import rs.core.event.Signal
import rs.core.event.ValueEvent
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Sizeable
import time.DayTimeState
import timer.Timer
import y7.Clock

/**
 * The heads-up display: the displayed time ("LIVE" while live), and the date when expanded. Faded,
 * it shows at a third of its alpha. It sits at its host's top right. A tap on it dispatches onAction.
 */
class HudView(private val moment: DayTimeState) : UiControl() {
    val onAction = Signal<ValueEvent>()
    private val state = State()
    private var host: Sizeable? = null
    private val skin = checkNotNull(Stage.current().colorScheme.getSkin())
    private val timeText = PixiTextField(skin.mediumFontStyle)
    private val dateText = PixiTextField(skin.smallFontStyle)
    private val momentListener: (DayTimeState) -> Unit = { update() }
    // A live moment moves with the clock: the HUD follows it as each minute begins
    private val liveTimer = Timer(msToNextMinute())
    private val liveTick: (Timer) -> Unit = {
        liveTimer.setDelay(msToNextMinute())
        if (moment.isLive()) update()
    }
    private val tapBinder = ViewBinder()

    init {
        name = "hud"
        timeText.name = "time"
        dateText.name = "date"
        // The date stays hidden until State.setExpanded(true).
        dateText.isVisible = false
        addChild(timeText)
        addChild(dateText)
        moment.onChange.add(momentListener)
        liveTimer.onTick.add(liveTick)
        liveTimer.start()
        tapBinder.bind(this, object : ViewBinder.Listener {
            override fun onTap(event: RsEvent) = onAction.dispatch(ValueEvent(this@HudView))
        })
        // This fills both texts before the first change or tick arrives.
        update()
    }

    fun getState(): State = state

    fun setHost(host: Sizeable) {
        this.host = host
        invalidateLayout()
    }

    /**
     * For example, if the clock reads 45 000 ms into a minute, the delay is 60 000 - 45 000 = 15
     * 000 ms. Exactly on a minute boundary it gives a full 60 000 ms.
     */
    private fun msToNextMinute(): Long = 60_000L - Clock.now() % 60_000L

    private fun update() {
        // The local-time milliseconds are formatted at offset UTC, so no second zone shift is
        // applied to them.
        val local = Instant.ofEpochMilli(moment.getLocalTimeMs()).atOffset(ZoneOffset.UTC)
        timeText.text = local.format(DateTimeFormatter.ofPattern("HH:mm")) + if (moment.isLive()) " LIVE" else ""
        dateText.text = local.format(DateTimeFormatter.ofPattern("EEE d MMM"))
        invalidateLayout()
    }

    override fun doLayout() {
        val pad = 8f * Stage.current().colorScheme.getScale()
        dateText.y = timeText.height
        // The date adds to the height only while it is visible. For example, a 40 px time and a 20
        // px date give 60 px when expanded and 40 px otherwise.
        setSize(maxOf(timeText.width, dateText.width), timeText.height + if (dateText.isVisible) dateText.height else 0f)
        // For example, a host width of 1000, a width of 120 and a pad of 16 (scale 2) give x =
        // 864. Without a host, x is left as it is.
        host?.let { x = it.getWidth() - width - pad }
    }

    override fun doDispose() {
        moment.onChange.remove(momentListener)
        liveTimer.stop()
        tapBinder.dispose()
        super.doDispose()
    }

    inner class State {
        var isFaded = false
            private set
        var isExpanded = false
            private set

        fun setFaded(value: Boolean) {
            isFaded = value
            alpha = if (value) 0.33f else 1f
        }

        fun setExpanded(value: Boolean) {
            isExpanded = value
            // Showing or hiding the date changes the height, so the layout has to run again.
            dateText.isVisible = value
            invalidateLayout()
        }
    }
}
