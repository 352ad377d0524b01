/*
 * Shows one forecast day as a pressable tile: a date title, a weather icon, a temperature
 * interpolated for the tile's time of day, and a lock icon when `limited` is set. In compact mode
 * it shows a weekday-and-day title and the localized "Today" text instead. `doInit` builds the
 * children, and the font styles and `compact` must be set before it runs. Location changes,
 * markForUpdate and becoming attached only raise `pendingUpdate`; the next `onValidate` does the
 * single refresh, places the underline and recolours. Motion events drive the pressed state, and a
 * completed tap calls back into `panel`.
 */
package app.clock

import app.controls.UiControl
import app.font.FontManager
import app.font.TextField
import app.text.PixiTextField
import app.font.TextStyle
import app.landscape.LandscapeStage
import color.ColorTransforms
import color.TintHelper
import device.DeviceInfo
import rs.lib.mp.pixi.Point
import interpolation.TemperatureInterpolator
import kotlin.math.floor
import layout.TileLayoutParams
import layout.VerticalLayout
import locale.DateFormatter
import d8.LayoutSettings
import location.Location
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.RsEvent
import app.controls.SkinnedButton as RsButton
import rs.lib.mp.ui.RsFlowContainer
import seasonal.SeasonalSprite
import settings.SettingsModel
import time.DateUtils
import time.DayLabels
import time.DayTimeState
import weather.WeatherEntry
import weather.Weather
import weather.WeatherUtils

class DayTile(panel: ForecastPanel) : RsButton(RsFlowContainer(LayoutFactory.create())) {
	private var panel: ForecastPanel
	private val typeName = "DayTile"
	val time = DayTimeState()
	private val tempInterpolator = TemperatureInterpolator()
	/**
	 * Read by `doInit` for the title on large screens and for the temperature label, except on
	 * compact tiles of non-large screens.
	 */
	lateinit var mediumFontStyle: TextStyle

	lateinit var smallFontStyle: TextStyle
	/**
	 * Raised by several triggers and cleared in `onValidate`, so many triggers between two
	 * validations cause only one content refresh.
	 */
	private var pendingUpdate = false

	/**
	 * When true, the temperature and weather icon are hidden and the lock icon is shown.
	 */
	var limited = false
	/**
	 * Must be set before `doInit`, which creates the lock icon only when this is false. The
	 * content path reads it on every refresh.
	 */
	var compact = false

	var highlighted = false

	var pinned = false
	/**
	 * True while the tile has a parent and is visible; motion subscription and location listening
	 * follow this flag.
	 */
	private var attached = false
	private var selected = false
	private var forecast: Weather? = null

	lateinit var titleLabel: TextField
		private set

	lateinit var temperatureLabel: TextField
		private set

	private lateinit var weatherIcon: SeasonalSprite

	private lateinit var limitedWeatherStub: DisplayObject

	private lateinit var selectionUnderline: DisplayTile
	private var customDisplay: DisplayObject? = null
	private var pressedBackground: DisplayObjectContainer? = null
	private var pressPoint: Point? = null

	private lateinit var hackContentLayout: TileLayoutParams
	/**
	 * Defers the refresh to the next validation instead of rebuilding content inside the event.
	 */
	private val locationListener = object : EventListener<Location> {
		override fun onEvent(value: Location) {
			pendingUpdate = true
			invalidateLayout()
		}
	}
	/**
	 * Drops every event while the panel is not interactive. A press records the point and sets the
	 * pressed state; a release may end in a tap.
	 */
	private val motionListener = object : EventListener<Any?> {
		override fun onEvent(e: Any?) {
			val value = e as RsEvent
			if (!panel.isInteractive) return
			if (value.isPress) {
				onPressDown(value)
			} else if (value.type == 2) {
				onPressEnd(value)
			} else if (value.isRelease) {
				onPressRelease(value)
			}
		}
	}
	private val colorListener = object : EventListener<Any?> {
		override fun onEvent(value: Any?) {
			refreshColors()
		}
	}

	init {
		this.panel = panel
		name = "dayTile"
		isInteractive = true
		buttonMode = true
		setClickable(true)
	}

	/**
	 * A compact tile resets the panel's time; any other tile moves the panel to this tile's
	 * timestamp. The panel is notified of the click afterwards either way.
	 */
	private fun onTapAction() {
		if (compact) {
			panel.resetTime()
		} else {
			panel.setDate(time.getTimestamp())
		}
		panel.onTileClick(this)
	}

	/**
	 * A repeated value returns early, avoiding a needless relayout.
	 */
	override fun setSelected(select: Boolean) {
		if (selected == select) return
		selected = select
		selectionUnderline.isVisible = !select
		invalidateLayout()
	}

	private fun createLockIcon(): DisplayObject {
		val icon: DisplayObject = RegionImage(LandscapeStage.current().uiAtlas.findRegion("lock"))
		// A color transform of the icon's own, so the brightness change is written into no shared
		// object.
		val cT = ColorTransforms.create()
		ColorTransforms.setBrightness(cT, 0.2f)
		icon.colorTransform = cT
		return icon
	}

	fun setCustomDisplay(dob: DisplayObject) {
		if (customDisplay == dob) return
		customDisplay = dob
		refreshDisplay()
	}

	/** The tile's day is today in the location's time zone. */
	fun isCurrentDay(): Boolean = panel.location.getTimeInfo().isToday(time.getTimestamp())

	/**
	 * Same effect as a location change, but it schedules validation rather than invalidating
	 * layout.
	 */
	fun markForUpdate() {
		pendingUpdate = true
		scheduleValidation()
	}

	override fun isFocused(): Boolean {
		return super.isFocused()
	}

	override fun setFocused(focused: Boolean) {
		super.setFocused(focused)
		panel.setForceVisible(focused)
	}

	/**
	 * Hidden tiles skip validation, so a raised `pendingUpdate` stays pending until the tile is
	 * shown again.
	 */
	override fun validate() {
		if (!isVisible) {
			return
		}
		super.validate()
	}

	/**
	 * Priority order: the press icon when focused; then the pressed background when highlighted
	 * and the panel allows it; then the custom display when highlighted; otherwise the normal
	 * icon, which must exist.
	 */
	override fun getActiveDisplay(): DisplayObject? {
		val highlight = isPressed() || selected
		val background: DisplayObject? = getPressIcon()
		if (isFocused() && background != null) {
			return background
		}
		val pressedBackground = pressedBackground
		val display = customDisplay
		if (highlight && pressedBackground != null && panel.highlightEnabled) {
			return pressedBackground
		}
		return if (highlight && display != null) display else checkNotNull(getNormalIcon())
	}

	/**
	 * Returns NaN when limited or with no entry. Otherwise it starts from the entry's temperature
	 * and, if a next entry exists, blends toward it by the share of the entry's span already
	 * elapsed.
	 */
	private fun computeTemperature(forecast: WeatherEntry?): Float {
		if (limited) return Float.NaN
		if (forecast == null) return Float.NaN
		val interpolator = tempInterpolator
		interpolator.setStart(forecast.weather.temperature)
		val next: WeatherEntry? = forecast.next
		if (next != null) {
			// Example: entry 6:00 to 12:00 with the tile at 9:00 gives (3h)/(6h) = 0.5, halfway
			// between the two temperatures.
			val blend = (time.getMillisOfDay() - forecast.start).toFloat() / (forecast.end - forecast.start)
			interpolator.blend(next.weather.temperature, blend)
		}
		return interpolator.value()
	}

	private fun formatDate(time: Long): String {
		return DateFormatter.format(time, LayoutSettings.languageOf(LayoutSettings.currentLocale()))
	}

	override fun dragged() {
		super.dragged()
		setPressed(false)
	}

	private fun onPressDown(e: RsEvent) {
		pressPoint = Point(e.x, e.y)
		setPressed(true)
	}

	private fun onPressEnd(e: RsEvent) {
	}

	/**
	 * The pressed state is cleared and the panel updated even when the pointer left the tile. The
	 * tap itself needs a hit and an event type other than 3.
	 */
	private fun onPressRelease(e: RsEvent) {
		if (!isPressed()) return
		setPressed(false)
		panel.updateTileVisibility(this)
		if (!isHit) {
			return
		}
		if (e.type == 3) return
		onTapAction()
	}

	private fun subscribeMotion() {
		getOnMotion().addListener(motionListener)
	}

	private fun unsubscribeMotion() {
		getOnMotion().removeListener(motionListener)
	}

	/**
	 * Needs a stage for the colour scheme. Each label starts from scheme colours, and focus
	 * overrides colour and alpha because it is checked later. A disabled world halves alpha, e.g.
	 * 0.8 becomes 0.4.
	 */
	private fun refreshColors() {
		if (stage == null) {
			return
		}
		val colorScheme = requireStage().colorScheme
		val day = time.getTimestamp()
		run {
			val label = titleLabel
			val minorColor = colorScheme.getColor("minorColor")
			val backgroundColor = colorScheme.getColor("backgroundColor")
			var indicatorColor = minorColor
			var alpha = colorScheme.getFloat("alpha")
			// Only today's tile retints `panel.padding` and switches the title to the fixed
			// indicator colour.
			if (panel.location.getTimeInfo().isToday(day)) {
				TintHelper.applyTint(backgroundColor, panel.padding)
				TintHelper.applyTint(minorColor, panel.padding)
				panel.padding.setBrightness(0.02f)
				panel.padding.setContrast(0.6f)
				panel.padding.setSaturation(0.9f)
				indicatorColor = 0xfedc8a
			}
			if (isFocused()) {
				indicatorColor = colorScheme.getColor("focusColor")
				alpha = 1f
			}
			if (!isWorldEnabled) alpha *= 0.5f
			label.multColor = indicatorColor
			label.alpha = alpha
		}
		run {
			val label = temperatureLabel
			var color = colorScheme.getColor("minorColor")
			var alpha = colorScheme.getFloat("alpha")
			if (isFocused()) {
				color = colorScheme.getColor("focusColor")
				alpha = 1f
			}
			if (!isWorldEnabled) alpha *= 0.5f
			label.multColor = color
			label.alpha = alpha
		}
		run {
			// The icon uses 90% of the scheme alpha, halved again when disabled: 1.0 gives 0.9, or
			// 0.45.
			var alpha = colorScheme.getFloat("alpha") * 0.9f
			if (!isWorldEnabled) alpha *= 0.5f
			weatherIcon.color = 0xffffff
			weatherIcon.scale = 0.9f
			weatherIcon.alpha = alpha
		}
	}

	private fun refreshContent() {
		if (compact) {
			updateDayTitle()
			return
		}
		refreshForecast()
	}

	/**
	 * `forecast` is cleared first, so a time with no entry leaves no stale weather for
	 * `updateWeatherIcon`. The entry is looked up by the tile's millisecond of the day.
	 */
	private fun refreshForecast() {
		val forecastStore = panel.location.weather.forecast
		forecast = null
		val entry = forecastStore.findEntry(time.getMillisOfDay())
		if (entry != null) {
			forecast = entry.weather
		}
		titleLabel.text = formatDate(time.getTimestamp())
		updateTemperature(entry)
		updateWeatherIcon()
		limitedWeatherStub.isVisible = limited
		// Both the content container and the lock icon's row need relayout after visibility and
		// text changes.
		checkNotNull(contentContainer as UiControl?).scheduleValidation()
		(limitedWeatherStub.parent as RsFlowContainer).scheduleValidation()
	}

	/**
	 * Listens only while attached and on a stage. Checking `has` first keeps repeated calls from
	 * adding the listener twice.
	 */
	private fun updateLocationListening() {
		val needListen = attached && stage != null
		if (panel.location.onChange.has(locationListener) != needListen) {
			if (needListen) {
				panel.location.onChange.addListener(locationListener)
			} else {
				panel.location.onChange.removeListener(locationListener)
			}
		}
	}

	/**
	 * If the sprite's frame index is still unset after the update, its temperature is set to NaN.
	 */
	private fun updateWeatherIcon() {
		val showWeather = !limited && forecast != null
		weatherIcon.isVisible = showWeather
		if (!showWeather) return
		weatherIcon.updateFromWeather(checkNotNull(forecast), false)
		if (WeatherUtils.isUnset(weatherIcon.frameIndex)) {
			weatherIcon.temperature = Float.NaN
		}
		(weatherIcon.parent as UiControl).scheduleValidation()
	}

	/**
	 * The degree sign is appended only for non-metric settings.
	 */
	private fun updateTemperature(entry: WeatherEntry?) {
		val temperature = computeTemperature(entry)
		val hasTemperature = !java.lang.Float.isNaN(temperature) && !limited
		temperatureLabel.isVisible = hasTemperature
		if (!hasTemperature) return
		var text = SettingsModel.format("temperature", temperature, false)
		if (!SettingsModel.instance().isMetric()) text += "°"
		temperatureLabel.text = text
		(temperatureLabel.parent as UiControl).scheduleValidation()
	}

	/**
	 * Compact title built from weekday names and the day of month. `dayOfWeek` is used as 1-based:
	 * day 1 maps to index 0.
	 */
	private fun updateDayTitle() {
		val density = requireStage().colorScheme.getDensity()
		val moment = time.getTimestamp()
		val label = titleLabel
		val weekday = DateFormatter.weekdayNames()[DateUtils.dayOfWeek(moment) - 1]
		val dayOfMonth = DateUtils.dayOfMonth(moment).toString()
		val language = LayoutSettings.languageOf(LayoutSettings.currentLocale())
		var title = DayLabels.formatDayLabel(weekday, dayOfMonth, language)
		// Persian and Arabic get a plain "weekday day" title
		if (("fa" == language) || ("ar" == language)) {
			title = weekday + " " + dayOfMonth
		}
		// Row indent of 2.5 density units, e.g. 5 at density 2.
		hackContentLayout.setLeft(2.5f * density)
		label.x = 0f
		label.text = title
		weatherIcon.isVisible = false
		(label.parent as UiControl).scheduleValidation()
		val container = checkNotNull(contentContainer as UiControl?)
		container.scheduleValidation()
		// In compact mode the temperature label carries the localized "Today" text instead of a
		// temperature.
		temperatureLabel.text = LayoutSettings.localize("Today")
	}

	/**
	 * Acts only on a change of `attached`. On attaching it subscribes to motion and requests a
	 * refresh, because location events were not heard while detached.
	 */
	private fun updateVisibilityState() {
		val nextAttached = parent != null && isVisible
		if (attached == nextAttached) {
			return
		}
		attached = nextAttached
		updateLocationListening()
		if (nextAttached) {
			subscribeMotion()
			pendingUpdate = true
			invalidateLayout()
		} else {
			unsubscribeMotion()
		}
	}

	override fun doDispose() {
		unsubscribeMotion()
		forecast = null
	}

	/**
	 * The title and a row holding icon, temperature and (non-compact only) lock icon go into the
	 * content container. The selection underline is added to the tile itself, so it sits outside
	 * that flow.
	 */
	override fun doInit() {
		val landscapeStage = requireStage()
		val density = landscapeStage.colorScheme.getDensity()
		val layout = (contentContainer as RsFlowContainer).getLayout() as VerticalLayout
		// The content layout's column limit follows the panel's visible tile count.
		layout.setMaxColumns(panel.maxVisibleTiles)
		val fontStyle = if (DeviceInfo.isLargeScreen()) mediumFontStyle else smallFontStyle
		val fontManager: FontManager = landscapeStage.fontManager
		val titleField = PixiTextField(fontManager, fontStyle)
		titleField.name = "title"
		titleLabel = titleField
		val container = checkNotNull(contentContainer)
		container.addChild(titleField)
		// Row holding the weather icon, the temperature and the lock icon
		val layoutParams = TileLayoutParams()
		val hackContainer = RsFlowContainer(layoutParams)
		hackContainer.name = "hc"
		layoutParams.setLeft(0f)
		layoutParams.setTop(0f)
		layoutParams.setAlign(2)
		hackContentLayout = layoutParams
		container.addChild(hackContainer)
		weatherIcon = SeasonalSprite(panel.weatherIcon.frames)
		weatherIcon.name = "sky_icon"
		hackContainer.addChild(weatherIcon)
		run {
			val temperatureFontStyle = if (compact && !DeviceInfo.isLargeScreen()) smallFontStyle else mediumFontStyle
			val label = PixiTextField(fontManager, temperatureFontStyle)
			label.name = "temperature"
			temperatureLabel = label
			// Pivot of floor(4 × density), e.g. 6 at density 1.5.
			label.pivotX = floor((density * 4).toDouble()).toFloat()
			hackContainer.addChild(label)
		}
		run {
			val tile = DisplayTile()
			tile.color = 0xffffff
			tile.alpha = 0.5f
			// Three density units tall; `onValidate` moves it to the bottom edge and stretches it
			// to the tile's width.
			tile.setHeight(density * 3)
			selectionUnderline = tile
			addChild(tile)
		}
		if (!compact) {
			limitedWeatherStub = createLockIcon()
			hackContainer.addChild(limitedWeatherStub)
		}
		pendingUpdate = true
		invalidateLayout()
	}

	/**
	 * `updateVisibilityState` runs first so `attached` is current. Location listening is then
	 * rechecked, since the stage is now set even if `attached` did not change.
	 */
	override fun doStageAdded() {
		super.doStageAdded()
		updateVisibilityState()
		requireStage().colorScheme.getOnChange().addListener(colorListener)
		updateLocationListening()
	}

	/**
	 * The location listener is also removed directly, whatever `attached` was.
	 */
	override fun doStageRemoved() {
		requireStage().colorScheme.getOnChange().removeListener(colorListener)
		updateVisibilityState()
		panel.location.onChange.removeListener(locationListener)
		super.doStageRemoved()
	}

	override fun getStyleName() = typeName

	/**
	 * One specific key combination moves focus to the panel's time bar and consumes the event; all
	 * others go to the base handler.
	 */
	override fun onKeyOther(e: KeyEvent) {
		if (e.keyCode == 0 && e.modifiers == 20 && e.getKeyAction() == 0) {
			panel.timeBar.setFocused(true)
			e.consumed = true
			return
		}
		super.onKeyOther(e)
	}

	/**
	 * Refreshes content at most once per pending request, then relayouts every time. Spacing is 4
	 * density units on compact or small screens, else 7: at density 2 that is 8 or 14.
	 */
	override fun onValidate() {
		if (pendingUpdate) {
			pendingUpdate = false
			refreshContent()
		}
		val stage = requireStage()
		val density = stage.colorScheme.getDensity()
		val spacing = if (DeviceInfo.isCompactScreen() || stage.isSmallScreen()) 4 * density else 7 * density
		hackContentLayout.setSpacing(spacing)
		val tile = selectionUnderline
		tile.y = getHeight() - tile.getHeight()
		tile.setWidth(getWidth())
		refreshColors()
		super.onValidate()
	}

	/**
	 * The setter reacts only to real changes, keeping `attached` in step with visibility.
	 */
	override var isVisible: Boolean
		get() = super.isVisible
		set(visible) {
			if (super.isVisible == visible) return
			super.isVisible = visible
			updateVisibilityState()
		}

	/**
	 * Builds the vertical layout handed to the tile's content container, capped at 5 rows.
	 */
	private class LayoutFactory private constructor() {
		fun buildLayout(): VerticalLayout {
			val layout = VerticalLayout()
			layout.setMaxRows(5)
			layout.setAlign(2)
			return layout
		}

		companion object {
			fun create(): VerticalLayout {
				val factory = LayoutFactory()
				return factory.buildLayout()
			}
		}
	}
}
