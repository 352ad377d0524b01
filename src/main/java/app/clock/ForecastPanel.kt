/*
 * Shows a location's forecast as a horizontal strip of day tiles that is swiped a page at a time
 * and keeps one tile selected for the date on the time bar's timeline. onValidate works out tile
 * size, count and width from the panel width and UI scale, then layoutTiles reuses or creates
 * DayTile children and gives each one a whole-day time, one day apart from startTime. Listeners
 * added in doInit and doStageAdded, and removed in doDispose and doStageRemoved, either rebuild
 * the tiles (settings, locale, time zone) or reselect the tile (timeline, time bar). A timer fires
 * just past local midnight and applies the location again. timeBar must be assigned before the
 * panel reaches a stage, because timeState reads it.
 */
package app.clock

import color.ColorAdjust
import config.RuntimeFlags
import app.controls.SwipeController
import app.controls.UiControl
import device.DeviceInfo
import geometry.Insets
import kotlin.math.floor
import layout.TileLayoutParams
import d8.LayoutSettings as AppLocale
import location.Location
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer as DisplayContainer
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.RsFlowContainer
import settings.SettingsModel
import time.DateUtils
import time.DayTimeState
import timer.Timer
import timebar.TimeBar

class ForecastPanel(location: Location) : UiControl() {
    var location: Location = location
        private set
    private var panelName = "ForecastPanel"
    var maxVisibleTiles = 8
    var showMargins = true
    var tileSize = 150f
    var backgroundColor2 = 0xffffff
    var tileAlpha = 0.5f
    var insets = Insets()
    /** The colour adjustment of the panel's padding; today's tile tints it. */
    val padding = ColorAdjust()
    private var selectedIndex = -1
    /**
     * Index from which tiles are marked limited, up to pageTileCount; -1 turns this off. Changing
     * it clears the tiles so the next layout rebuilds the flags. For example, 3 with seven
     * forecast days limits tiles 3 to 6.
     */
    var highlightFrom = -1
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
            clearTiles()
        }

    var fitAll = false
    var marginWidth = 0
    private var timeTop: TimeTopPanel? = null
    private lateinit var swipeController: SwipeController
    var highlightEnabled = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            if (value) {
                updateSwipeTarget()
            }
        }
    /**
     * Number of forecast days reported by the location's forecast.
     */
    private var pageTileCount = 0
    /**
     * Number of tiles laid out; onValidate may raise it to the number that fits the width.
     */
    private var dayCount = 0
    /**
     * Local time given to the first tile; each later tile adds 86,400,000 ms.
     */
    private var startTime = 0L
    private var leftMarginTile: DisplayTile? = null
    private var rightMarginTile: DisplayTile? = null
    private var selectedTile: DayTile? = null
    private var visibleTileCount = 0
    private var tileWidth = 0f
    private lateinit var liveDateTimer: Timer
    private var unflooredContentWidth = 0f
    /**
     * Changing this rebuilds the layout and drops every tile from the container.
     */
    var detailed = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidateLayout()
            clearTiles()
        }
    private var selectionFrame: DisplayTile? = null
    /**
     * Keeps key handling and the time top panel active even when the panel has no focus.
     */
    private var forceVisible = false
    /**
     * Whether onKey is registered on the stage, so it is added and removed only once per change.
     */
    private var listening = false
    lateinit var timeBar: TimeBar

    init {
        name = "ForecastPanel"
        isInteractive = true
        setFocusEnabled(true)
        setClickable(true)
    }

    val timeState: DayTimeState
        get() = timeBar.timeline
    /**
     * DayTiles kept for reuse; clearTiles empties the container, but tile i is taken back from
     * here on the next layout.
     */
    private val tilePool = ArrayList<DayTile>()

    private val root = DisplayContainer()
    private val scroller = DisplayContainer()
    private val contentContainer = DisplayContainer()
    private val tileContainer: UiControl

    init {
        this.addChild(this.root)
        this.root.addChild(this.scroller)
        this.contentContainer.name = "content"
        this.scroller.addChild(this.contentContainer)

        val tileLayout = TileLayoutParams()
        tileLayout.horizontal = true
        tileLayout.setGap(0f)
        val layoutContainer = RsFlowContainer(tileLayout)
        layoutContainer.setClipping(false)
        this.tileContainer = layoutContainer
        tileContainer.name = "tileContainer"
        this.contentContainer.addChild(this.tileContainer)
    }

    var weatherIcon = MovieClip(
        Stage.current().uiAtlas.createTextures("weather_icon")
    )

    /**
     * Copies the swipe controller's scroll position into the scroller.
     */
    private val swipeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            setScrollX(swipeController.getScrollX())
        }
    }

    private val sliderListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
        }
    }

    /**
     * Posted through threadController, so the rebuild runs there and not inside the settings
     * callback.
     */
    private val settingsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.post {
                clearTiles()
                invalidateLayout()
            }
        }
    }

    private val localeListener: () -> Unit = {
        threadController.post {
            clearTiles()
            invalidateLayout()
        }
    }

    /**
     * Reads startTime again before rebuilding, since every tile's date is derived from it.
     */
    private val timeZoneListener: () -> Unit = {
        threadController.post {
            startTime = location.weather.forecast.getStartTime()
            clearTiles()
            invalidateLayout()
        }
    }

    private val locationListener = object : EventListener<Location> {
        override fun onEvent(value: Location) {
            // The location's info or weather has loaded: apply it again.
            applyLocation()
        }
    }

    private val stateListener = object : EventListener<DayTimeState> {
        override fun onEvent(value: DayTimeState) {
            selectTileOnDate()
        }
    }

    private val dateListener: (Event) -> Unit = {
        selectTileOnDate()
    }

    private val stageListener: (Boolean) -> Unit = {
        selectTileOnDate()
    }

    /**
     * Fires after the delay past midnight; applyLocation restarts the timer with a new delay for
     * the following day.
     */
    private val liveDateListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            applyLocation()
        }
    }

    private val colorListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }

    /**
     * Moves the timeline forward 24 hours; commit notifies stateListener, which reselects the
     * tile.
     */
    private fun advanceDay() {
        this.timeState.setLocalTime(this.timeState.getLocalTime() + 1000 * 60 * 60 * 24)
        this.timeState.commit()
    }

    /**
     * Only key action 0 is handled, and the key code is read from modifiers. Other keys are left
     * unconsumed.
     */
    private fun onKey(e: KeyEvent) {
        val key = e.modifiers
        if (e.getKeyAction() != 0) {
            return
        }
        // 21 steps back a day, 22 steps forward a day
        when (key) {
            21 -> {
                stepBackwardOnKey(e)
                e.consumed = true
            }

            22 -> {
                advanceDay()
                e.consumed = true
            }
        }
    }

    /**
     * Floors to whole pixels, so -151.7 becomes -152, then recomputes which tiles overlap the
     * panel.
     */
    private fun setScrollX(v: Float): Unit {
        scroller.x = floor(v.toDouble()).toFloat()
        updateAllTileVisibility()
    }

    /**
     * Scrolls so the selected tile ends up at the far edge of the page in the swipe direction
     * (flipped for RTL). For example, index 5, 4 visible tiles and direction 1 give 5 + 3 = 8,
     * which is clamped to 6 when dayCount is 7. A zero direction scrolls nothing.
     */
    private fun updateSwipeTarget() {
        val idx = this.selectedIndex
        if (idx == -1) {
            return
        }
        var d = swipeController.getPageDirection(idx.toFloat())
        if (AppLocale.isRtl) {
            d = -d
        }
        if (idx == -1) {
            this.swipeController.cancel()
            return
        }
        if (d == 0f) {
            return
        }
        var i = (idx.toFloat() + (this.visibleTileCount - 1) * d).toInt()
        if (i < 0) {
            i = 0
        }
        if (i > this.dayCount - 1) {
            i = this.dayCount - 1
        }

        this.swipeController.scrollToIndex(i)
    }

    /**
     * Throws when the location has no id and waits silently until its info exists. It then
     * restarts the midnight timer and refreshes startTime and pageTileCount before invalidating
     * the layout.
     */
    private fun applyLocation() {
        if (this.location.getId() == null) {
            throw RuntimeException("locationId is null")
        }
        if (this.location.info == null) {
            return
        }
        restartLiveTimer()
        this.startTime = this.location.weather.forecast.getStartTime()
        this.pageTileCount = getPageTileCount()
        invalidateLayout()
    }

    /**
     * Does nothing without a stage. Key handling and the time top panel follow focus or
     * forceVisible, and the stage list changes only when that state flips.
     */
    private fun updateKeyListener() {
        this.stage ?: return
        val live = this.isFocused() || this.forceVisible
        if (this.listening == live) {
            return
        }
        this.listening = live
        this.timeTop?.isVisible = live
        if (live) {
            requireStage().keyEvents.add(::onKey)
        } else {
            requireStage().keyEvents.remove(::onKey)
        }
    }

    /**
     * Margin tiles take the colour scheme's dark background colour and alpha; the time top panel
     * takes the focus colour.
     */
    private fun updateColors() {
        if (this.stage == null) {
            return
        }
        val colorScheme = requireStage().colorScheme
        if (this.leftMarginTile != null) {
            this.leftMarginTile!!.color =
                colorScheme.getColor("darkBackgroundColor")
            this.leftMarginTile!!.alpha =
                colorScheme.getFloat("darkBackgroundAlpha")
        }
        if (this.rightMarginTile != null) {
            this.rightMarginTile!!.color =
                colorScheme.getColor("darkBackgroundColor")
            this.rightMarginTile!!.alpha =
                colorScheme.getFloat("darkBackgroundAlpha")
        }

        this.timeTop?.color = colorScheme.getColor("focusColor")
    }

    /**
     * Trims surplus children, then for each day takes the existing child, else the pooled tile,
     * else a new hidden DayTile. It sets the tile's width and whole-day time and advances one day.
     * Each tile gets floor(tileWidth + d) - floor(d), so fractions spread out: with 100.5 the
     * widths are 100 and then 101, and they always sum to the floored total.
     */
    private fun layoutTiles() {
        val timeZone = this.location.getTimeZone()
        var dayTime = this.startTime
        val dcount = this.dayCount
        // With 0 or -1 days the children are not trimmed.
        if (dcount != -1 && dcount != 0) {
            while (this.tileContainer.children.size > dcount) {
                val tile = tileContainer.getChildAt(
                    tileContainer.children.size - 1
                )
                tileContainer.removeChild(tile)
            }
        }
        // Both margins are created together on the first layout, so checking the left one covers
        // both.
        if (this.leftMarginTile == null && this.showMargins) {
            val leftTile = createMarginTile()
            leftTile.name = "leftMargin"
            leftTile.height = this.tileContainer.height
            this.contentContainer.addChild(leftTile)
            this.leftMarginTile = leftTile
            val rightTile = createMarginTile()
            rightTile.name = "rightMargin"
            rightTile.height = this.tileContainer.height
            this.contentContainer.addChild(rightTile)
            this.rightMarginTile = rightTile
            this.updateColors()
        }
        var d: Float = 0f
        var i: Int = 0
        while (i < dcount) {
            val tile: DayTile
            if (i < tileContainer.children.size) {
                tile =
                    tileContainer.getChildAt(i) as DayTile
            } else {
                if (i < tilePool.size) {
                    tile =
                        tilePool[i]
                } else {
                    tile =
                        DayTile(this)
                    tile.compact =
                        i == 0

                    tile.isVisible = false
                    tilePool.add(tile)
                }
                // Highlighted and pinned are set only when a tile is added to the container, not
                // for children that are already there.
                tile.highlighted = i == 0
                tile.pinned = i == dcount - 1
                tileContainer.addChild(tile)
            }
            tile.setWidth(
                (floor((this.tileWidth + d).toDouble()) - floor(d.toDouble())).toInt().toFloat())
            d += this.tileWidth
            tile.setHeight(this.tileContainer.getHeight())
            val hf = this.highlightFrom
            // Limited applies from highlightFrom up to, but not including, pageTileCount.
            tile.limited = hf != -1 && i >= hf && i < this.pageTileCount
            val state = tile.time
            state.timeZone = timeZone
            state.setGeoPosition(this.location.getGeoPosition())
            state.setLocalTime(dayTime)
            state.setWholeDay(true)
            state.commit()
            tile.markForUpdate()
            tile.validate()
            // The current day's tile width is passed to the time bar, once it has a nonzero width.
            if (tile.isCurrentDay() && tile.width > 0f) {
                this.timeBar.setDayWidth(tile.width)
            }
            dayTime += 86400000
            i++
        }
        // unflooredContentWidth is the unfloored sum of tile widths. updateMargins floors it to place the
        // right margin just past the last tile.
        this.unflooredContentWidth = d
        updateMargins()
        tileContainer.invalidate()
        tileContainer.validate()
        updateAllTileVisibility()
    }

    /**
     * The delay is measured from now in the timeline's time zone.
     */
    private fun restartLiveTimer() {
        liveDateTimer.stop()
        val delayPastMidnight =
            this.getDelayPastMidnight(
                DateUtils.localNow(
                    this.timeState.timeZone
                )
            )
        liveDateTimer.setDelay(delayPastMidnight)
        liveDateTimer.start()
    }

    /**
     * Finds the tile for the timeline's display date, or tile 0 when the time bar is locked. It
     * swaps the selected flag from the old tile to the new one. An index with no tile becomes -1,
     * and nothing happens if the index or tile is unchanged.
     */
    private fun selectTileOnDate() {
        var idx = findTodayIndex()
        if (this.timeBar.isLocked()) {
            idx = 0
        }
        val sel = this.selectedIndex
        if (sel != -1 && sel == idx) {
            return
        }
        var newTile: DayTile? = null
        // With no children the selection is cleared rather than read from an empty container.
        if (idx != -1 && tileContainer.children.size != 0) {
            newTile = tileContainer.getChildAt(idx)
                    as DayTile
        }
        if (selectedTile == newTile) {
            return
        }
        if (selectedTile != null) {
            selectedTile!!.setSelected(false)
        }
        if (newTile != null) {
            newTile.setSelected(true)
        } else {
            idx = -1
        }
        selectedTile = newTile
        selectedIndex = idx
        if (newTile != null && highlightEnabled) {
            updateSwipeTarget()
        }
        updateOverlays()
    }

    /**
     * The height of 40 is replaced by the container height in layoutTiles.
     */
    private fun createMarginTile(): DisplayTile {
        val tile = DisplayTile()
        tile.setSize(
            marginWidth.toFloat(),
            40f
        )
        return tile
    }

    /**
     * Removed tiles stay in tilePool.
     */
    private fun clearTiles() {
        while (tileContainer.children.size != 0) {
            val tile = tileContainer.getChildAt(
                tileContainer.children.size - 1
            )
            tileContainer.removeChild(tile)
        }
    }

    private fun getPageTileCount(): Int = this.location.weather.forecast.getDayCount()

    // Delay until one second past the next local midnight
    private fun getDelayPastMidnight(nowMs: Long): Long {
        val startOfToday = DateUtils.startOfDay(nowMs)
        val nextStartOfDayMs = startOfToday + 1_000 * 60 * 60 * 24
        // For example, at 23:00 the next start of day is 1 hour away, so the delay is 3,601,000
        // ms.
        val msToNextStartOfDay = nextStartOfDayMs + 1_000 - nowMs
        return msToNextStartOfDay
    }

    /**
     * Day offset of the display time from startTime, valid only within 0 to dayCount - 1. With
     * seven days an offset of 7 gives -1.
     */
    private fun findTodayIndex(): Int {
        val index = DateUtils.daysBetween(
            this.timeState.getDisplayTime(),
            this.startTime
        )
        if (index < 0L || index > (this.dayCount
            -1).toLong()
        ) {
            return -1
        }
        return index.toInt()
    }

    /**
     * In LTR the left margin sits just before x 0 (width 20.5 gives -21) and the right margin at
     * the floored content width. In RTL both are placed relative to the container's x.
     */
    private fun updateMargins() {
        val isRtl = AppLocale.isRtl
        if (this.leftMarginTile != null) {
            val left = floor((-this.leftMarginTile!!.width).toDouble()).toFloat()
            this.leftMarginTile!!.x =
                if (isRtl) this.tileContainer.x - this.tileContainer.width - floor(
                    (this.leftMarginTile!!.width).toDouble()
                ).toFloat() else left
            val right = floor(this.unflooredContentWidth.toDouble()).toFloat()
            checkNotNull(this.rightMarginTile).x =
                if (isRtl) this.tileContainer.x else right
        }
    }

    /**
     * After placing the margins, a focused or forced panel hands focus to the selected tile. With
     * no tile it focuses itself, but only when forced. The time top panel is laid out again in
     * either case.
     */
    private fun updateOverlays() {
        val dayTile = this.selectedTile
        val scale =
            requireStage().colorScheme.getUiScale()
        if (this.selectionFrame != null) {
            this.selectionFrame!!.isVisible = dayTile != null
            if (dayTile != null) {
                val border = (2 * scale).toInt()
                val inset = border - border.toFloat()
                this.selectionFrame!!.x =
                    dayTile.x - dayTile.getPaddingLeft()
                this.selectionFrame!!.y = inset
                this.selectionFrame!!.setSize(
                    dayTile.width + dayTile.getPaddingLeft() + dayTile.getPaddingRight(),
                    border.toFloat()
                )
            }
        }
        updateMargins()
        if (this.isFocused() || this.forceVisible) {
            val tile = this.selectedTile
            if (tile != null) {
                tile.setFocused(true)
            } else if (this.forceVisible) {
                this.setFocused(true)
            }
            this.timeTop?.layoutTimeTop()
        }
    }

    /**
     * If stepping back would reach tomorrow's start or earlier, the timeline goes live. When it is
     * already live and the key is not a repeat, focus moves to the previous control instead. For
     * example, at noon tomorrow, stepping back lands on noon today, which is live.
     */
    private fun stepBackwardOnKey(e: KeyEvent) {
        val tomorrowStart = DateUtils.startOfDay(DateUtils.localNow(this.timeState.timeZone)) + 86400000L
        val previousDay = this.timeState.getLocalTime() - 86400000L
        if (previousDay <= tomorrowStart) {
            if (this.timeState.isLive() && e.getRepeatCount() == 0) {
                val focusManager = checkNotNull(requireStage().colorScheme.getFocusManager())
                focusManager.focusPrevious()
                return
            }
            this.timeState.goLive()
        } else {
            this.timeState.setLocalTime(previousDay)
            this.timeState.commit()
        }
    }

    override fun isFocused(): Boolean = super.isFocused()

    fun onTileClick(tile: DayTile) {
        updateSwipeTarget()
    }

    /**
     * Focus goes to the selected tile when there is one, otherwise to the panel; the key listener
     * is then updated to match.
     */
    override fun setFocused(z: Boolean) {
        if (isFocused() == z) {
            return
        }
        if (!z) {
            super.setFocused(false)
        } else {
            val tile = this.selectedTile
            if (tile != null) {
                tile.setFocused(true)
            } else {
                super.setFocused(true)
            }
        }
        updateKeyListener()
        invalidate()
    }

    /**
     * Returns the timeline to live time and commits, which reselects the current day's tile.
     */
    fun resetTime() {
        this.timeState.goLive()
        this.timeState.commit()
    }

    /**
     * Tile x in panel coordinates; it is visible if any part overlaps 0 to width. With width 600,
     * a tile at 620 is hidden. A tile is validated as it turns visible.
     */
    fun updateTileVisibility(tile: DayTile) {
        var tileX = this.scroller.x + this.tileContainer.x + tile.x
        if (AppLocale.isRtl) {
            tileX = this.scroller.x + this.width + tile.x
        }
        val isVisible = !(tileX + tile.width < 0 || tileX > this.width)
        if (tile.isVisible != isVisible) {
            tile.isVisible = isVisible
            if (isVisible) {
                tile.validate()
            }
        }
    }

    /**
     * Reads dayCount children, so the container must hold that many tiles; pressed tiles keep
     * their visibility.
     */
    private fun updateAllTileVisibility() {
        for (i in 0 until this.dayCount) {
            val tile = tileContainer.getChildAt(i) as DayTile
            if (!tile.isPressed()) {
                updateTileVisibility(tile)
            }
        }
    }

    /**
     * The swipe controller and timer exist only after doInit, hence the isInitialized guard.
     */
    override fun doDispose() {
        if (this.isInitialized()) {
            swipeController.onStateChange
                .removeListener(this.sliderListener)
            swipeController.onScroll
                .removeListener(this.swipeListener)
            swipeController.detach()
            swipeController.dispose()
            this.liveDateTimer.onTick
                .removeListener(this.liveDateListener)
            this.liveDateTimer.stop()
        }
        SettingsModel.onChange
            .removeListener(this.settingsListener)
        AppLocale.onChange
            .remove(this.localeListener)
        if (RuntimeFlags.listenTimeZone) {
            DateUtils.onTimeZoneChange
                .remove(this.timeZoneListener)
        }
    }

    /**
     * Sets up paging swipes without inertia, the listeners and the timer. The height is floor(64 ×
     * scale) on non-phones and floor(48 × scale) on phones: a scale of 1.5 gives 96 or 72.
     */
    override fun doInit() {
        this.swipeController = SwipeController()
        swipeController.onScroll
            .addListener(this.swipeListener)
        swipeController.onStateChange
            .addListener(this.sliderListener)
        swipeController.setHorizontal(true)
        swipeController.clamp = true
        swipeController.paging = true
        swipeController.setInertia(false)
        swipeController.setMargin(
            marginWidth
        )
        swipeController.attach(this)
        SettingsModel.onChange.addListener(this.settingsListener)
        AppLocale.onChange.add(this.localeListener)
        if (RuntimeFlags.listenTimeZone) {
            DateUtils.onTimeZoneChange
                .add(this.timeZoneListener)
        }
        this.liveDateTimer = Timer(1000L)
        liveDateTimer.onTick.addListener(this.liveDateListener)
        val scale = requireStage().colorScheme
            .getUiScale()
        val tabletHeight =
            floor((64f * scale).toDouble()).toFloat()
        val phoneHeight =
            floor((48f * scale).toDouble()).toFloat()
        this.height =
            if (!DeviceInfo.isPhone()) tabletHeight else phoneHeight
    }

    /**
     * The time top panel is created once, hidden, when focus navigation exists and the frame isn't
     * turned off. Listeners are added before applyLocation and updateKeyListener run.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        if (DeviceInfo
                .hasFocusNavigation() && !RuntimeFlags.hideFocusFrame && this.timeTop == null
        ) {
            val panel = TimeTopPanel(this)
            panel.isVisible = false
            this.addChild(panel)
            timeTop = panel
        }
        requireStage().colorScheme.getOnChange()
            .addListener(
                this.colorListener
            )
        this.timeState.onChange.addListener(this.stateListener)
        this.location.onChange
            .addListener(this.locationListener)
        this.timeBar.onTimeChange.add(
            this.dateListener
        )
        this.timeBar.getOnLiveChange()
            .add(this.stageListener)
        this.applyLocation()
        this.updateKeyListener()
    }

    /**
     * Mirrors doStageAdded; the key handler is removed before super, while the stage is still
     * reachable.
     */
    override fun doStageRemoved() {
        requireStage().colorScheme.getOnChange()
            .removeListener(
                this.colorListener
            )
        this.timeState.onChange.removeListener(this.stateListener)
        this.location.onChange
            .removeListener(this.locationListener)
        this.timeBar.onTimeChange.remove(
            this.dateListener
        )
        this.timeBar.getOnLiveChange()
            .remove(this.stageListener)
        if (this.listening) {
            requireStage().keyEvents.remove(::onKey)
            this.listening = false
        }
        super.doStageRemoved()
    }

    fun setForceVisible(v: Boolean) {
        forceVisible = v
        updateKeyListener()
    }

    /**
     * Reports the motion as handled only when the superclass handled it and no swipe is under way.
     */
    override fun onMotion(e: RsEvent): Boolean {
        if (super.onMotion(e)) {
            if (!this.swipeController.isSwiping()) {
                return true
            }
        }
        return false
    }

    /**
     * Stops the time bar's scroll, then sets and commits the new local time.
     */
    fun setDate(v: Long) {
        this.timeBar.stopScroll()
        this.timeState.setLocalTime(v)
        this.timeState.commit()
    }

    /**
     * Tile size is floor(80 × scale) on phones and floor(104 or 114 × scale) on tablets in
     * portrait or landscape. maxTiles = floor((width - size/2) / size): width 900 and size 114
     * give 7, a tile width of 900 / 7.5 = 120 and a half-tile offset of 60. When fitAll is set or
     * there are at most 7 days, dayCount becomes 7, width 900 / 7 and offset 0.
     */
    override fun onValidate() {
        if (!this.isVisible) {
            return
        }
        if (this.stage == null) {
            return
        }
        val stage: Stage = this.requireStage()
        val scale = stage.colorScheme.getUiScale()
        if (this.updatePending || this.childrenDirty) {
            this.tileSize = floor((80f * scale).toDouble()).toFloat()
            if (!DeviceInfo.isPhone()) {
                this.tileSize = if (stage.isPortrait()) {
                    floor((104f * scale).toDouble()).toFloat()
                } else {
                    floor((114f * scale).toDouble()).toFloat()
                }
            }
            val tileSpacing = this.tileSize
            val maxTiles =
                floor((((this.width - (tileSpacing / 2f)) / tileSpacing).toDouble())).toInt()
            this.dayCount = pageTileCount
            var widthPerTile = this.width / (maxTiles.toFloat() + 0.5f)
            this.tileWidth = widthPerTile
            var padding = widthPerTile / 2f
            if (this.fitAll || this.dayCount <= maxTiles) {
                this.dayCount = maxTiles
                widthPerTile = this.width / maxTiles.toFloat()
                this.tileWidth = widthPerTile
                padding = 0f
            }
            if (this.visibleTileCount != maxTiles) {
                this.visibleTileCount = maxTiles
            }
            tileContainer.height = this.height
            this.layoutTiles()
            tileContainer.validate()
            // In RTL the container starts at the panel's right edge.
            val startX = if (AppLocale.isRtl) this.width else 0f
            tileContainer.x = startX
            swipeController.setItemCount(this.dayCount)
            swipeController.setItemWidth(this.tileWidth)
            this.swipeController.visibleItemCount = visibleTileCount
            this.swipeController.setOffset(
                padding
            )
            this.swipeController.setViewportWidth(this.width)
            this.selectTileOnDate()
            this.updateSwipeTarget()
        }
        this.updateOverlays()
        // The hit area always covers the whole panel.
        val rect = hitRect
        if (rect == null) {
            hitRect = Rectangle(0f, 0f, this.width, this.height)
        } else {
            rect.width = this.width
            rect.height = this.height
        }
    }

    override fun getStyleName(): String = this.panelName

    companion object {
        private val scratchRect = Rectangle()
    }

    /**
     * Becoming visible while attached to a parent applies the location again, which restarts the
     * timer and relays the tiles.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(v) {
            if (super.isVisible == v) return
            super.isVisible = v
            parent ?: return
            if (v) applyLocation()
        }
}
