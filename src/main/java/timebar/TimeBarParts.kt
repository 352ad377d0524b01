/*
 * Builds the time bar's layers: the track panel, hour labels, hourly ticks and the cursor. Each
 * control sizes itself to timeBar.width in doLayout and places marks with timeBar.getXForTime then
 * timeBar.mirrorX, counting from timeBar.timeline.trackStart; the labels and ticks reuse their
 * children across layouts.
 */
package timebar

import app.controls.UiControl
import app.text.PixiTextField
import kotlin.math.floor
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.Stage
import time.DateUtils

/**
 * The current stage's scale; every size here is a dp count times it.
 */
private val dp: Float
    get() = Stage.current().colorScheme.getScale()

/**
 * The time bar's track: a bar along its bottom, 24 dp high.
 */
class BottomPanel(private val timeBar: TimeBar) : UiControl() {
    val background = DisplayTile()

    init {
        name = "bottomPanel"
        addChild(background)
    }

    /**
     * The displayed time moved: lay out again.
     */
    fun refresh() = invalidateLayout()

    override fun doLayout() {
        applySize(timeBar.width, 24f * dp, false)
        background.setSize(width, height)
    }
}

/**
 * The hour labels over the track, every 3 hours of the bar's run.
 */
class HeaderBand(private val timeBar: TimeBar) : UiControl() {
    /**
     * Setting the color recolors every child at once.
     */
    override var color: Int = 0xFFFFFF
        set(value) {
            field = value
            for (c in children) c.color = value
        }

    override fun doLayout() {
        val start = timeBar.timeline.trackStart
        // The first label is the next whole 3-hour mark after start. For example, 07:30 gives
        // floor(7.5 / 3) + 1 = 3, so 09:00, and exactly 06:00 also gives 09:00.
        val first = DateUtils.startOfDay(start) + (floor(DateUtils.hourOfDay(start) / 3) + 1).toLong() * 3 * 3_600_000L
        val hours = (0 until 8).map { first + it * 3 * 3_600_000L }
        // Labels are added, never removed, so later layouts reuse the eight text fields.
        while (children.size < hours.size) addChild(PixiTextField(checkNotNull(Stage.current().colorScheme.getSkin()).smallFontStyle))
        var h = 0f
        for ((i, ms) in hours.withIndex()) {
            val label = children[i] as PixiTextField
            label.text = "%02d".format(DateUtils.hourOfDay(ms).toInt())
            label.color = color
            val x = timeBar.mirrorX(timeBar.getXForTime(ms)) - label.width / 2
            label.x = x
            // A label that would stick out past either edge is hidden, not moved.
            label.isVisible = x >= 0 && x + label.width <= timeBar.width
            h = maxOf(h, label.height)
        }
        applySize(timeBar.width, h, false)
    }
}

/**
 * The grid: a tick at each hour of the bar's run, 8 dp high.
 */
class DisplayShape(private val timeBar: TimeBar) : UiControl() {
    override var color: Int = 0xFFFFFF
        set(value) {
            field = value
            for (c in children) c.color = value
        }

    fun layout() {
        // The first tick is the next whole hour after trackStart: 05:20 gives 06:00.
        val start = DateUtils.startOfDay(timeBar.timeline.trackStart) + 3_600_000L * (DateUtils.hourOfDay(timeBar.timeline.trackStart).toLong() + 1)
        // Up to 48 hourly ticks are made, kept while they fall within the bar's width less its
        // left margin.
        val ticks = (0 until 48).map { start + it * 3_600_000L }.filter { timeBar.getXForTime(it) <= timeBar.width - timeBar.leftMargin }
        while (children.size < ticks.size) addChild(DisplayTile())
        applySize(timeBar.width, 8f * dp, false)
        for ((i, c) in children.withIndex()) {
            val tick = c as DisplayTile
            // Surplus children are hidden, not removed.
            tick.isVisible = i < ticks.size
            if (i >= ticks.size) continue
            tick.setSize(dp, height)
            tick.x = timeBar.mirrorX(floor(timeBar.getXForTime(ticks[i])))
            tick.color = color
        }
    }

    override fun doLayout() = layout()
}

/**
 * The cursor over the track at the displayed time: warm while live, white otherwise, wider while
 * the time bar has the focus.
 */
class Cursor(private val timeBar: TimeBar) : UiControl() {
    private val marker = DisplayTile()

    init {
        name = "cursor"
        addChild(marker)
    }

    fun setLive(live: Boolean) {
        marker.color = if (live) 0xFEDC8A else 0xFFFFFF
    }

    fun onFocusChange() = invalidateLayout()

    override fun doLayout() {
        // The marker is centred on the control's origin: w wide and 24 dp high, hence x = -w/2 and
        // y = -12 dp.
        val w = (if (timeBar.isFocused()) 4f else 2f) * dp
        marker.setSize(w, 24f * dp)
        marker.x = -w / 2
        marker.y = -12f * dp
    }
}
