/*
 * Shows a horizontal day time bar with a movable cursor, and converts between x positions and
 * times in two modes. Collapsed, 24 hours span the width between the margins; expanded, the rest
 * of today fills the bar and later hours run on at a fixed overflow scale. Press, move and release
 * events, plus arrow keys while focus is within, move the shared timeline and commit it. Its
 * change events then refresh the bottom panel, cursor, expanded state and listeners. Listeners are
 * attached in doStageAdded and detached in doStageRemoved, and onValidate lays out the header
 * band, bottom panel, grid lines, skins, limit button and cursor.
 */
package timebar

import ui.layout.NineSlice as Scale9Image
import d8.LayoutSettings
import location.Location
import app.controls.AlphaSkin
import app.controls.SkinnedButton
import app.controls.UiControl
import gc.MomentModel
import device.DeviceInfo
import time.DateChangeMonitor
import time.DateUtils
import time.DayTimeState
import timer.Timer
import rs.lib.mp.pixi.Point
import kotlin.math.floor
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.log
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.KeyEvent as RsKeyEvent
import rs.lib.mp.pixi.UiAtlas
import debug.DebugFlags

class TimeBar(val location: Location, val momentModel: MomentModel) : UiControl() {
    /**
     * Set only from the timeline's isExpanded or by collapse(); it chooses which time mapping
     * getXForTime and xToTimeMs use, and each real change dispatches expandedChanged and
     * relayouts.
     */
    var expanded: Boolean = false
        private set(value) {
            if (field == value) return
            field = value
            expandedChanged.dispatch(value)
            invalidateLayout()
        }
    lateinit var todaySkin: AlphaSkin
    lateinit var todayBackSkin: AlphaSkin
    lateinit var tomorrowSkin: AlphaSkin
    private var tomorrowGap: Float = 0f
    /**
     * dragging is true once a horizontal drag is recognised; dragHorizontal is set by a vertical
     * gesture first and then blocks that recognition for the rest of the gesture.
     */
    private var dragging: Boolean = false
    private var dragHorizontal: Boolean = false
    private var _defaultStyleName: String = "TimeBar"
    private var tickSize: Float = 8f
    private var _labelY: Float = -31f

    var leftMargin: Float = 50f

    /**
     * NaN means no fixed width, which makes visibleFixedWidth 0 so the span is just the rest of
     * today.
     */
    private var fixedWidth: Float = Float.NaN
    private var _visibleHours: Float = 15f

    var visibleHours: Float
        get() = _visibleHours
        set(value) {
            if (_visibleHours == value) return
            _visibleHours = value
            invalidateLayout()
        }
    /**
     * -1 turns the hours limit off; any other value is compared with the hours between startTimeMs
     * and the cursor time.
     */
    private var hoursLimit = -1
    private var stageListening = false
    val expandedChanged = Signal<Boolean>()

    private var dragChanged = Signal<Any?>()
    private var backgroundShape: DisplayObject? = null
    private lateinit var dateChangeMonitor: DateChangeMonitor
    val timeline: DayTimeState = momentModel.moment
    private var dragStartPoint: Point? = null
    private var dragStartMs: Long = 0
    /**
     * Captured at press time from startTimeMs; drags and taps that land at or before it reset the
     * timeline instead of moving it.
     */
    private var minTimeMs = 0L
    private val clock: Timer = Timer(60000)

    /**
     * On each clock tick, refreshes the cursor and layout, but only while the bar is on a stage,
     * since updateCursor needs one.
     */
    private val timeChangeListener = object : EventListener<Timer> {
        override fun onEvent(e: Timer) {
            if (stage == null) return
            updateCursor()
            invalidateLayout()
        }
    }

    /**
     * A press starts a drag, a release ends it, and events flagged as double clicks are routed to
     * onDragMove.
     */
    private val motionListener = object : EventListener<RsEvent> {
        override fun onEvent(e: RsEvent) {
            if (e.isPress) {
                onDragStart(e)
                return
            }
            if (e.isDoubleClick) {
                onDragMove(e)
                return
            }

            if (e.isRelease) {
                onDragEnd(e)
            }
        }
    }

    private val container = DisplayObjectContainer()
    private val contentContainer = DisplayObjectContainer()
    val bottomPanel = BottomPanel(this)

    private val headerBand = HeaderBand(this)
    val gridLines = DisplayShape(this)

    val cursor = Cursor(this)
    private var limitButton: SkinnedButton? = null

    /**
     * Read on first access, so it needs the bar to be on a stage at that moment.
     */
    val resources: UiAtlas by lazy { requireStage().uiAtlas }

    /**
     * The children go into contentContainer in this order, so the cursor is drawn above the grid
     * lines, header band and bottom panel; doInit later inserts the skins beneath all of them.
     */
    init {
        name = "TimeBar"
        clipped = true
        isInteractive = true
        setClickable(true)
        setFocusEnabled(true)
        clock.onTick.add(timeChangeListener)
        container.addChild(contentContainer)
        contentContainer.addChild(bottomPanel)
        contentContainer.addChild(headerBand)
        contentContainer.addChild(gridLines)
        contentContainer.addChild(cursor)
        addMotionListener()
        updateTicker()
        addChild(container)
    }

    /**
     * True when the rest of today is shorter than visibleHours, e.g. starting at 8 with 15 visible
     * hours (8 < 9); the bar then stretches those hours across the full width.
     */
    val isPartialDay: Boolean
        get() = currentHour < 24 - visibleHours

    /**
     * Needs both clipping, which init switches on, and a right-to-left layout setting.
     */
    val isRightToLeft: Boolean
        get() = clipped && LayoutSettings.isRtl

    val directionSign: Int
        get() = if (isRightToLeft) -1 else 1

    val windowEndMs: Long
        get() = timeline.dayStart + 86400000L

    /**
     * Example: with visibleHourSpan 14 this is 14 hours before the end of today.
     */
    val windowStartMs: Long
        get() = windowEndMs - (visibleHourSpan * 3600000L).toLong()

    private val colorListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            applyColors()
        }
    }

    /**
     * Fires onLiveChange only when the live state flips; wasLive starts true, so the first change
     * to a non-live timeline is reported.
     */
    private val dataChangeListener = object : EventListener<DayTimeState> {
        override fun onEvent(e: DayTimeState) {
            bottomPanel.refresh()
            updateCursor()
            updateExpandedState()
            onTimeChange.dispatch(rs.core.event.DataEvent(e))
            if (wasLive != e.isLive()) {
                wasLive = e.isLive()
                onLiveChange.dispatch(wasLive)
            }
        }
    }

    private val locationChangeListener = object : EventListener<Location> {
        override fun onEvent(e: Location) {
            // The location's info or weather has loaded: both need a new layout.
            invalidateLayout()
        }
    }

    /**
     * Run when the date monitor reports a new day: every child is revalidated and the timeline
     * updated before the bar relayouts.
     */
    private val momentChangeHandler: (e: Any?) -> Unit = { _ ->
        updateCursor()
        bottomPanel.scheduleValidation()
        gridLines.scheduleValidation()
        headerBand.scheduleValidation()
        timeline.update()
        invalidateLayout()
    }

    /**
     * Debug builds only: the work is posted through threadController rather than run inside the
     * DateUtils callback.
     */
    private val tickHandler: () -> Unit = {
        threadController.post {
            timeline.update()
            updateCursor()
            bottomPanel.refresh()
        }
    }

    /**
     * The inverse of timeToX's expanded branches. Example: width 500, margin 50, 15 visible hours,
     * current hour 10 gives 26.67 px per hour, todayStartX 50 and barEndX 423.3; x 156.7 maps to 4
     * hours after startTimeMs.
     */
    private fun xToTimeMsExpanded(x: Float): Long {
        val visibleWidth = getVisibleWidth()
        val dayStartMs = (DateUtils.startOfDay(startTimeMs))
        // Partial day: the remaining hours span the full width between the margins, e.g. 16 hours
        // over 400 px.
        if (currentHour < 24 - visibleHours) {
            val hours = (24 - currentHour) * (x - leftMargin) / visibleWidth
            return startTimeMs + (hours * 3600000.0).toLong()
        } else if (x < barEndX) {
            val offsetPixels = x - todayStartX

            return startTimeMs + (3600000.0 * offsetPixels / hourScale).toLong()
        } else {
            val pixelsPerHour = overflowHourScale
            val offsetPixels = x - barEndX
            return dayStartMs + ((24 + offsetPixels / pixelsPerHour) * 3600000.0).toLong()
        }
    }

    private fun onKey(e: RsKeyEvent) {
        val keyCode = e.keyCode
        // 21 and 22 are the left and right arrow key codes (a host key: key code 0, the code in modifiers)
        when (e.modifiers) {
            21 -> {
                if (keyCode == 0) {
                    stepBackward(e)
                    e.consumed = true
                }
            }

            22 -> {
                if (keyCode == 0) {
                    stepForward(e)
                    e.consumed = true
                }
            }
        }
    }

    /**
     * The remaining hours of today, widened when they would be narrower than visibleFixedWidth.
     * Example: 14 hours at 26.67 px is 373 px; with a fixed width of 450 px the span becomes 450 /
     * 26.67, about 16.9 hours.
     */
    private val visibleHourSpan: Float
        get() {
            val todayHours = 24 - currentHour
            val w = todayHours * getPixelsPerHour()
            return if (w < visibleFixedWidth) visibleFixedWidth / getPixelsPerHour() else todayHours
        }

    /**
     * Because hourScale divides this by the same span, hourScale always equals getPixelsPerHour().
     */
    private fun getTotalWidth(): Float {
        return visibleHourSpan * getPixelsPerHour()
    }

    // Hours after the end of today are laid out at a fixed scale of 30 hours per bar width
    private val overflowHourScale: Float
        get() = (width - leftMargin * 2) / 30f

    /**
     * Measures hours from startTimeMs, not from midnight; times at or past the end of today go to
     * the overflow area, or to the right edge on a partial day.
     */
    private fun timeToX(ms: Long): Float {
        val dayStartMs = (DateUtils.startOfDay(startTimeMs))

        var hoursFromStartOfDay = (ms - startTimeMs) / 3600000f

        if (isPartialDay) {
            if (ms >= (dayStartMs + 86400000L)) {
                return width
            }

            return leftMargin + hoursFromStartOfDay / (24 - currentHour) * (width - leftMargin * 2)

        } else {
            if (ms >= (dayStartMs + 86400000L)) {
                // Subtracting the rest of today turns the offset into hours after midnight: 16
                // hours from 10:00 becomes 2, so x is barEndX + 2 * 13.33.
                hoursFromStartOfDay -= 24 - currentHour
                val scale = overflowHourScale
                return barEndX + hoursFromStartOfDay * scale
            } else {
                val scale = hourScale
                return todayStartX + hoursFromStartOfDay * scale
            }

        }
    }

    /**
     * Key action 0 steps by half an hour, any other action by an hour.
     */
    private fun stepBackward(e: RsKeyEvent) {
        val msToSub = if (e.getKeyAction() == 0) 1800000L else 3600000L
        val nowMs = timeline.time

        val time = nowMs - msToSub
        if (time > startTimeMs) {
            timeline.moveTo(time)
        } else {
            // At the start of the range, a live timeline hands focus to the previous control
            // instead of resetting; the time stays as it is.
            if (timeline.isLive() && e.getKeyAction() == 0) {
                checkNotNull(requireStage().colorScheme.focusManager).focusPrevious()
                return
            }
            timeline.reset()
        }
    }

    /**
     * Subscribes onKey only while focus is inside the bar; stageListening tracks this so the
     * handler is added or removed just once per focus change.
     */
    private fun updateKeyListener() {
        val stage = this.stage ?: return
        val hasFocus = this.isFocusedWithin()
        if (stageListening == hasFocus) return
        stageListening = hasFocus
        if (hasFocus) {
            stage.keyEvents.add(::onKey)
        } else {
            stage.keyEvents.remove(::onKey)
        }

    }

    /**
     * The new time is the anchor plus the time difference between the press x and the current x,
     * both mirrored for right-to-left layouts. Each moved event commits the timeline.
     */
    private fun onDragMove(e: RsEvent) {
        val local = Point(e.x, e.y)
        globalToLocal(local, local)
        val start = dragStartPoint ?: return
        val dx = local.values[0] - start.values[0]
        if (!dragging && e.isVerticalDrag) {
            dragHorizontal = true
        }

        if (!dragging && !dragHorizontal && e.isHorizontalDrag) {
            dragging = true
            // The drag anchor is taken again from the press point, once the drag is recognised, as
            // the offset below is measured from that point.
            dragStartMs = xToTimeMs(mirrorX(start.values[0]))
        }

        if (!dragging) return

        // After recognition dragStartMs equals this value, so the result follows the finger; times
        // at or before minTimeMs reset the timeline.
        val localMs = xToTimeMs(mirrorX(start.values[0]))
        val draggedMs = xToTimeMs(mirrorX(local.values[0])) - localMs
        val ms = dragStartMs + draggedMs
        log("dx=$dx, localMs, hours=" + (ms % 86400000L).toFloat() / 3600000L)

        if (ms > minTimeMs) {
            timeline.moveTo(ms)
        } else {
            timeline.reset()
        }

        timeline.commit()
    }

    /**
     * There is no upper bound here, unlike stepBackward's check against startTimeMs.
     */
    private fun stepForward(e: RsKeyEvent) {
        val msToAdd = if (e.getKeyAction() == 0) 1800000L else 3600000L
        val nowMs = timeline.time
        timeline.moveTo(nowMs + msToAdd)
    }

    /**
     * Clears both gesture flags and stores the press point in local coordinates; minTimeMs is
     * frozen here for the whole gesture.
     */
    private fun onDragStart(e: RsEvent) {
        dragging = false
        dragHorizontal = false
        val localPoint = Point(e.x, e.y)
        globalToLocal(localPoint, localPoint)
        dragStartPoint = localPoint
        minTimeMs = startTimeMs
        dragStartMs = xToTimeMs(mirrorX(localPoint.values[0]))
    }

    /**
     * Without a recognised drag or vertical gesture, the release is treated as a jump scaled by a
     * whole day over the inner width. Example: 400 px inner width and dx 100 move 6 hours later,
     * or earlier in right-to-left layouts.
     */
    private fun onDragEnd(e: RsEvent) {
        // Events of type 3 do not finish the drag
        if (e.type == 3) return

        val start = dragStartPoint ?: return

        val local = Point(e.x, e.y)
        globalToLocal(local, local)

        if (!dragging && !dragHorizontal) {
            val w = width - leftMargin * 2
            val dx = local.values[0] - start.values[0]

            val adjustedPosition = directionSign * dx / w
            val ms = dragStartMs + (adjustedPosition * 86400000L).toLong()

            if (ms > minTimeMs) {
                timeline.moveTo(ms)
            } else {
                timeline.reset()
            }
            timeline.commit()
        }

        // Runs for taps and drags alike; clearing dragStartPoint makes later moves and releases
        // return early until the next press.
        updateExpandedState()
        dragging = false
        dragHorizontal = false
        dragStartPoint = null
        dragChanged.dispatch(null)
    }

    /**
     * Example: with width 500, x 150 becomes 350 in right-to-left layouts and stays 150 otherwise.
     */
    fun mirrorX(ix: Float): Float {
        return if (isRightToLeft) width - ix else ix
    }

    /**
     * Collapsed, 24 hours from trackStart span the inner width. Example: width 500, margin 50, 6
     * hours after trackStart gives 50 + 400 * 0.25 = 150.
     */
    fun getXForTime(ms: Long): Float {
        if (!expanded) {
            val dt = (ms - timeline.trackStart) / 3600000f
            val hRatio = dt / 24
            return leftMargin + (width - leftMargin * 2) * hRatio
        }

        return timeToX(ms)
    }

    /**
     * The button is not interactive; it only shows a translated notice with a faded lock image and
     * is built once, on first need, by onValidate.
     */
    private fun createLimitButton(): SkinnedButton {
        val scale = requireStage().colorScheme.uiScale()
        return SkinnedButton().apply {
            isInteractive = false
            name = "RsButtonTransparent"
            init()
            ensureLabel().text = LayoutSettings.translate("Weather forecast is limited")
            setContent(RegionImage(this@TimeBar.resources.requireRegion("lock")).apply { alpha = 0.2f })
            setLabelGap(5 * scale)
            setContentAlign(2)
        }
    }

    private fun addMotionListener() {
        getOnMotion().subscribe(motionListener::onEvent)
    }

    private fun removeMotionListener() {
        getOnMotion().unsubscribe(motionListener::onEvent)
    }

    /**
     * Inner width over visibleHours, e.g. 400 / 15 = 26.67 px per hour.
     */
    private fun getPixelsPerHour() = (width - leftMargin * 2) / visibleHours

    private val currentHour: Float
        get() {
            return DateUtils.hourOfDay(startTimeMs)
        }

    override fun isFocused(): Boolean {
        return super.isFocused()
    }

    /**
     * Returns early when the focus is unchanged, so the cursor, bottom panel and key listener are
     * only updated on real changes.
     */
    override fun setFocused(value: Boolean) {
        if (super.isFocused() == value) return
        super.setFocused(value)
        cursor.onFocusChange()
        bottomPanel.scheduleValidation()
        updateKeyListener()
    }

    /**
     * Grid lines and header band share the scheme's alpha, halved when the world is disabled; the
     * bottom panel turns white and opaque while focus is within the bar.
     */
    private fun applyColors() {
        if (stage == null) return
        val uiManager = requireStage().colorScheme
        val color = uiManager.getColor("minorColor")
        var alpha = uiManager.getFloat("alpha")
        if (!isWorldEnabled) {
            alpha *= 0.5f
        }
        gridLines.color = color
        gridLines.alpha = alpha
        headerBand.color = 0xFFFFFF
        headerBand.alpha = alpha
        val skin = bottomPanel.background
        skin.setColorLight(if ((isFocusedWithin())) 0xFFFFFF else color)
        skin.alpha = if ((isFocusedWithin())) 1f else alpha
    }

    /**
     * This is the timeline's current time, not a day start; currentHour, minTimeMs and the
     * expanded mapping all derive from it.
     */
    private val startTimeMs: Long
        get() = DateUtils.toMillis(timeline.now)

    /**
     * Needs a stage. x is floored before mirroring; y is the vertical middle of the bottom panel,
     * one scaled pixel higher.
     */
    private fun updateCursor() {
        val scale = requireStage().colorScheme.uiScale()
        cursor.isVisible = isWorldEnabled
        cursor.setLive(timeline.isLive())
        cursor.validate()
        val x = getXForTime(timeline.cursorTime)
        cursor.x = mirrorX(floor(x))
        val y = bottomPanel.y + bottomPanel.height / 2
        cursor.y = floor(y) - scale * 1
    }

    /**
     * Equals leftMargin whenever the span is exactly the rest of today; a wider fixed width moves
     * it right.
     */
    private val todayStartX: Float
        get() = barEndX - (24 - currentHour) * hourScale

    private fun updateExpandedState() {
        expanded = timeline.isExpanded
    }

    /**
     * The clock ticks only for a live timeline; this runs once, from init.
     */
    private fun updateTicker() {
        if (timeline.isLive()) {
            clock.start()
        } else {
            clock.stop()
        }
    }

    /**
     * The children are invalidated before the bar itself, so its own validation lays them out
     * again.
     */
    override fun invalidateLayout() {
        headerBand.invalidateLayout()
        gridLines.invalidateLayout()
        bottomPanel.invalidateLayout()
        super.invalidateLayout()
    }

    override fun doDispose() {
        if (!cursor.isDisposed) {
            cursor.dispose()
        }
        clock.onTick.remove(timeChangeListener)
        clock.stop()
        removeMotionListener()
    }

    /**
     * The skins are lateinit and must be assigned before this runs. Each one is inserted at index
     * 0, so the order from bottom to top becomes tomorrowSkin, todaySkin, todayBackSkin, then the
     * earlier children.
     */
    override fun doInit() {
        super.doInit()
        with(contentContainer) {
            addChildAt(todayBackSkin, 0)
            addChildAt(todaySkin, 0)
            addChildAt(tomorrowSkin, 0)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()

        requireStage().colorScheme.getOnChange().add(colorListener)

        // A new monitor is made on every stage add and disposed in doStageRemoved.
        dateChangeMonitor = DateChangeMonitor(timeline)
        dateChangeMonitor.onDateChange.subscribe(momentChangeHandler)

        updateExpandedState()

        timeline.onChange.add(dataChangeListener)

        location.onChange.add(locationChangeListener)

        if (DebugFlags.isDebug) {
            DateUtils.onChange.add(tickHandler)
        }
        updateKeyListener()
        applyColors()
    }

    /**
     * The stage is still attached here, which requireStage needs, so super runs only at the end.
     */
    override fun doStageRemoved() {
        requireStage().colorScheme.getOnChange().remove(colorListener)
        if (stageListening) {
            requireStage().keyEvents.remove(::onKey)
            stageListening = false
        }

        dateChangeMonitor.onDateChange.unsubscribe(momentChangeHandler)
        dateChangeMonitor.dispose()
        timeline.onChange.remove(dataChangeListener)
        if (DebugFlags.isDebug) {
            DateUtils.onChange.remove(tickHandler)
        }
        location.onChange.remove(locationChangeListener)
        super.doStageRemoved()
    }

    fun setTickSize(value: Float) {
        tickSize = value
    }

    /**
     * A changed value triggers only applyColors, not a relayout.
     */
    fun setLabelY(value: Int) {
        if (_labelY == value.toFloat()) return
        _labelY = value.toFloat()
        applyColors()
    }

    fun setFixedWidth(value: Float) {
        if (fixedWidth == value) return
        fixedWidth = value
        scheduleValidation()
    }

    /** Fires (a DataEvent with the timeline) when the displayed time moves. */
    val onTimeChange = Signal<rs.core.event.Event>()
    private val onLiveChange = Signal<Boolean>()
    /**
     * Starts true, matching dataChangeListener's first comparison.
     */
    private var wasLive = true

    fun getOnLiveChange(): Signal<Boolean> = onLiveChange

    /** The width of one day (a forecast tile): the bar's visible width follows it. */
    fun setDayWidth(value: Float) = setFixedWidth(value)

    /** The cursor is past the hours limit: the forecast there is locked. */
    fun isLocked(): Boolean = hoursLimit != -1 && DateUtils.hoursBetween(timeline.cursorTime, startTimeMs) >= hoursLimit

    /** Ends a drag in progress, so it no longer moves the time. */
    fun stopScroll() {
        dragging = false
        dragHorizontal = false
        dragStartPoint = null
    }

    /**
     * Revalidation repositions and shows or hides the limit button.
     */
    fun setHoursLimit(value: Int) {
        if (hoursLimit == value) return
        hoursLimit = value
        scheduleValidation()
    }

    /**
     * The next timeline change calls updateExpandedState and sets expanded back from
     * timeline.isExpanded.
     */
    fun collapse() {
        expanded = false
    }

    /**
     * A recognised drag suppresses the click that its release would otherwise produce.
     */
    override fun isClickable(e: RsEvent): Boolean {
        return super.isClickable(e) && !dragging
    }

    /**
     * The result is truncated to whole pixels. Example: expanded, not partial, inner width 400, 14
     * remaining hours of 15 visible gives 373.
     */
    private fun getVisibleWidth(): Float {
        if (!expanded) {
            val result = (width - leftMargin * 2).toInt()
            return result.toFloat()
        } else {
            val result = (if (currentHour < 24 - visibleHours)
                width - leftMargin * 2
            else
                (width - leftMargin * 2) * (24 - currentHour) / visibleHours).toInt()
            return result.toFloat()
        }
    }

    /**
     * Example: fixedWidth 300, margin 50 and ui scale 1 give 300 - 50 + 20 = 270 px.
     */
    val visibleFixedWidth: Float
        get() {
            if (!fixedWidth.isNaN()) {
                val scale = requireStage().colorScheme.uiScale()
                return fixedWidth - leftMargin + 10f * scale * 2f
            }
            return 0f
        }

    /**
     * Collapsed, the inverse of getXForTime: x 150 with 400 px inner width gives trackStart plus
     * 100 / 400 of a day, 6 hours.
     */
    fun xToTimeMs(x: Float): Long {
        val startTimeMs = timeline.trackStart
        val visibleWidth = getVisibleWidth()
        if (!expanded) {
            val offsetPixels = x - leftMargin
            return startTimeMs + (86400000.0 * offsetPixels / visibleWidth).toLong()
        } else {

            return xToTimeMsExpanded(x)
        }

    }

    private val hourScale: Float
        get() = getTotalWidth() / visibleHourSpan

    private val barEndX: Float
        get() = leftMargin + getTotalWidth()

    override fun getStyleName(): String = _defaultStyleName

    /**
     * Skips all layout when off stage, or when neither the children nor a pending update call for
     * it.
     */
    override fun onValidate() {
        super.onValidate()

        val stage = stage ?: return
        val scale = stage.colorScheme.uiScale()

        if (!childrenDirty && !updatePending) return

        backgroundShape?.let {
            DisplayUtil.setSizeOf(it, width, height)
        }

        val scaledPadding = 2 * scale

        with(headerBand) {
            width = this@TimeBar.width
            validate()
            x = 0f
            y = floor(scaledPadding)
        }

        with(bottomPanel) {
            alpha = if (this@TimeBar.isWorldEnabled) 1f else 0.5f
            width = this@TimeBar.width
            validate()
            x = 0f
            y = floor(this@TimeBar.height - bottomPanel.height)
        }

        with(gridLines) {
            width = this@TimeBar.width
            layout()
            x = 0f
            // The grid lines sit directly above the bottom panel, overlapping it by the scaled
            // padding.
            y = floor(bottomPanel.y - gridLines.height + scaledPadding)
        }

        val dt = timeline.cursorTime
        val max = hoursLimit
        val isLimited = max != -1 && DateUtils.hoursBetween(dt, startTimeMs) >= max

        var todaySkinWidth = width.toInt()
        // Visibility follows the timeline first; when expanded it is then decided by where
        // tomorrow begins.
        tomorrowSkin.isVisible = timeline.isExpanded
        if (expanded) {
            tomorrowSkin.let {
                val tomorrowStartX = getXForTime(DateUtils.startOfDay(startTimeMs) + 86400000L)
                // The today skins end where tomorrow starts, less tomorrowGap; collapsed they keep
                // the full width.
                todaySkinWidth = (tomorrowStartX - tomorrowGap).toInt()
                DateUtils.startOfDay(startTimeMs)
                it.isVisible = tomorrowStartX - leftMargin < width

                val tx = tomorrowStartX.toInt()
                // Right-to-left, the tomorrow skin is placed at 0 but keeps the width measured
                // from tx.
                it.x = if (isRightToLeft) 0f else tx.toFloat()
                DisplayUtil.setSizeOf(it, width - tx, height)
            }
        }
        // Left corners are overridden unless the layout is right-to-left and expanded.
        val todaySkinOuterLeftCorner = if (!isRightToLeft || isRightToLeft && !expanded)
            true
        else false

        // The condition reduces to left-to-right and expanded, the only case where the right
        // corners are not overridden; e.g. collapsed, both sides are.
        val todaySkinOuterRightCorner = if (!isRightToLeft && (isRightToLeft || expanded))
            false
        else true

        with(todaySkin) {
            x = if (isRightToLeft) this@TimeBar.width - todaySkinWidth else 0f
            DisplayUtil.setSizeOf(this, todaySkinWidth.toFloat(), this@TimeBar.height)
            // The bottom corners are never overridden on tablets.
            with(skin as Scale9Image) {
                setSliceOverridden(Scale9Image.Slots.Slot.TOP_LEFT, todaySkinOuterLeftCorner)
                setSliceOverridden(Scale9Image.Slots.Slot.BOTTOM_LEFT, todaySkinOuterLeftCorner && !DeviceInfo.isTablet())
                setSliceOverridden(Scale9Image.Slots.Slot.TOP_RIGHT, todaySkinOuterRightCorner)
                setSliceOverridden(Scale9Image.Slots.Slot.BOTTOM_RIGHT, todaySkinOuterRightCorner && !DeviceInfo.isTablet())
            }

        }

        todayBackSkin.run {
            x = todaySkin.x

            DisplayUtil.setSizeOf(this, todaySkinWidth.toFloat(), this@TimeBar.height)

            // The back skin shows a corner slice exactly where todaySkin leaves that corner not
            // overridden, except on tablets when collapsed, where the bottom-right stays hidden.
            val backSliceState = skin as Scale9Image
            backSliceState.setSliceVisible(Scale9Image.Slots.Slot.TOP_LEFT, !todaySkinOuterLeftCorner)
            backSliceState.setSliceVisible(Scale9Image.Slots.Slot.BOTTOM_LEFT, !todaySkinOuterLeftCorner)
            backSliceState.setSliceVisible(Scale9Image.Slots.Slot.TOP_RIGHT, !todaySkinOuterRightCorner)
            backSliceState.setSliceVisible(Scale9Image.Slots.Slot.BOTTOM_RIGHT, !todaySkinOuterRightCorner && (!DeviceInfo.isTablet() || expanded))
        }

        if (isLimited) {
            var button = limitButton
            if (button == null) {
                button = createLimitButton()
                limitButton = button
                addChild(button)
            }

            button.validate()
            // Centred horizontally, and vertically between the top of the bar and the bottom of
            // the grid lines.
            button.x = width / 2f - button.width / 2f
            button.y = (gridLines.y + gridLines.height) / 2f - button.height / 2f
        }

        // A button created earlier is hidden, not removed, once the cursor drops back under the
        // limit.
        limitButton?.isVisible = isLimited

        // Runs last so the cursor uses the bottom panel position just set.
        updateCursor()
        applyColors()
    }

}
