/*
 * Shows the selected location in the header as a title and an optional region line, with a
 * geo-location arrow and, in session mode 1, a search icon; releasing a press on it starts a
 * location search. The constructor subscribes to colour-scheme changes, location-manager changes
 * and selection changes. Each of these ends in updateContent, which picks the title and summary
 * and passes them to the setters; the setters only invalidate, and doLayout later wraps and places
 * the text and icons. The text fields are created on the first doStageAdded, so colour and layout
 * code that touches them must run after that. doDispose removes the same listener objects that
 * were added.
 */
package app.header

import analytics.Analytics
import report.ErrorReporter
import device.DeviceInfo
import app.landscape.LandscapeStage
import d8.LayoutSettings
import location.LocationInfo
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.severe
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.RsEvent
import app.controls.UiControl
import app.font.TextField
import app.text.PixiTextField
import y7.Clock
import app.controls.AlphaSkin
import yo.lib.mp.model.YoModel
import kotlin.math.max
import kotlin.math.min

class HeaderLocationButton(header: HeaderView) : UiControl() {

    /**
     * Second text line shown under the title; a non-null hint clears it, and layout hides it while
     * a hint is set.
     */
    private var regionText: String? = null
    private val header: HeaderView
    private lateinit var titleTxt: TextField
    private lateinit var summaryTxt: TextField
    private val geoIcon: RegionImage
    private var searchIcon: RegionImage? = null
    var isHighlighted = false
        private set
    private var showRegion = false
    private var titleValue: String? = null
    /**
     * The hint takes priority over titleValue in doLayout; a non-null title clears it.
     */
    private var hintText: String? = null
    override var debugName = "HeaderLocationButton"
    /**
     * Width budget from the last doLayout, reused for the two-line wrapping.
     */
    private var maxWidth = Float.NaN
    /**
     * Makes sure the text fields are created only once, even if the control is added to a stage
     * again.
     */
    private var needsSetup = true
    private val colorListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onColorChanged()
        }
    }
    private val locationListener =
        object : EventListener<Event> {
            override fun onEvent(value: Event) {
                onLocationUpdate()
            }
        }
    /**
     * Kept in a field so doDispose can unsubscribe the same function object that init subscribed.
     */
    private val updateListener: (Event) -> Unit

    init {
        updateListener = { stateEvent -> onStateUpdate(stateEvent) }
        this.header = header
        val uiManager = sessionModel().getRenderer().colorScheme
        val scale = uiManager.getUiScale()
        val landscapeAtlas = LandscapeStage.current().uiAtlas
        name = "location-button"
        isInteractive = true
        setPressable(true)
        setClickable(true)
        setPadding(8 * scale)
        geoIcon = RegionImage(landscapeAtlas.requireRegion("geo-location-arrow"))
        addChild(geoIcon)
        // Placeholder shown until a non-null title arrives, because setTitleText clears the hint.
        setHintText("?")
        // The search icon exists only in this mode; when it is present, doLayout reserves room for
        // it.
        if (sessionModel().getMode() == 1) {
            searchIcon = RegionImage(landscapeAtlas.requireRegion("search"))
            addChild(searchIcon!!)
        }
        uiManager.getOnChange().addListener(colorListener)
        // Registered through the clock thread's controller; doDispose posts the removal the same
        // way.
        Clock.getThreadController().post {
            YoModel.locationManager.onLocationChange.addListener(locationListener)
        }
        sessionModel().getLocationModel().getSelection().onChange.subscribe(updateListener)
        // The first region-flag refresh is deferred, and refreshIfAlive drops it if the control is
        // disposed before it runs.
        Clock.getThreadController().post { refreshIfAlive() }
    }

    private fun refreshIfAlive() {
        if (isDisposed) return

        refreshRegionFlag()
    }

    private fun onLocationUpdate() {
        refreshRegionFlag()
    }

    private fun onColorChanged() {
        applyColors()
    }

    /**
     * Leaves the highlight state at once, but starts the search on a later post, which
     * performSearch skips after disposal.
     */
    private fun startSearch() {
        if (isHighlighted) {
            exitInitialSearch()
        }
        Clock.getThreadController().post {
            performSearch()
        }
    }

    private fun performSearch() {
        if (isDisposed) return

        sessionModel().getLocationSearch().start()
    }

    private fun removeLocationListener() {
        YoModel.locationManager.onLocationChange.removeListener(locationListener)
    }

    fun sessionModel() = header.host.getModel()

    override fun getStyleName(): String = "HeaderLocationButton"

    /**
     * If a location is already selected, updateContent calls exitInitialSearch, so the highlight
     * ends straight away.
     */
    fun enterInitialSearch() {
        Analytics.logEvent("enter_initial_search", null)
        isHighlighted = true
        (getSkin() as AlphaSkin).startHighlight()
        updateContent()
    }

    /**
     * The analytics event is logged before the state check, so it is also logged when the button
     * is not highlighted.
     */
    fun exitInitialSearch() {
        Analytics.logEvent("exit_initial_search", null)
        if (!isHighlighted) {
            severe("Not in highlight state")
            return
        }
        isHighlighted = false
        (getSkin() as AlphaSkin).stopHighlight()
        updateContent()
    }

    /**
     * Reads the remote flag on the calling thread, then applies it on this control's thread;
     * disposal is checked on both sides.
     */
    private fun refreshRegionFlag() {
        if (isDisposed) return

        val value = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post {
            if (isDisposed) return@post

            showRegion = value
            updateContent()
        }
    }


    private fun onStateUpdate(event: Event) {
        updateContent()
    }

    private fun onPressDown() {
        setPressed(true)
    }

    /**
     * Always clears the pressed look, but starts a search only when released over the button and
     * the event type is not 3.
     */
    private fun onPressUp(event: RsEvent) {
        setPressed(false)
        if (!isHit) return
        if (event.type == 3) return
        startSearch()
    }

    private fun onPressHover() {
        setPressed(isHit)
    }

    /**
     * The equality check avoids a needless relayout; a non-null title clears the hint so layout
     * shows the title.
     */
    fun setTitleText(value: String?) {
        if (titleValue == value) return

        titleValue = value
        if (value != null) {
            hintText = null
        }
        invalidate()
    }

    private fun setRegionText(value: String?) {

        if (regionText == value) return
        regionText = value
        invalidate()

    }


    /**
     * A non-null hint also clears regionText, so the hint is shown alone.
     */
    fun setHintText(value: String?) {
        if (hintText == value) return

        hintText = value
        if (value != null) {
            regionText = null
        }
        invalidate()
    }

    /**
     * Listeners are removed before the base class disposes the control.
     */
    override fun doDispose() {
        sessionModel().getRenderer().colorScheme.getOnChange().removeListener(colorListener)
        Clock.getThreadController().post { removeLocationListener() }
        sessionModel().getLocationModel().getSelection().onChange.unsubscribe(updateListener)
        super.doDispose()
    }

    override fun doMotion(event: RsEvent) {
        if (!isInteractive) return
        if (event.isPress) {
            onPressDown()
        } else if (event.isDoubleClick) {
            onPressHover()
        } else if (event.isRelease) {
            onPressUp(event)
        }
    }

    /**
     * A missing source id is never excluded; otherwise the source is excluded when it equals
     * "PPLX" or starts with "ADM".
     */
    private fun isExcludedProvider(info: LocationInfo): Boolean {
        val source = info.origin.sourceId ?: return false
        return source == "PPLX" || source.indexOf("ADM") == 0
    }

    /**
     * Throws through checkNotNull if the selection has no info. For example, a geo location from
     * an external source with source id "ADM1" hides the region even when showRegion is true. A
     * non-geo location always keeps its region.
     */
    private fun updateContent() {
        val selection = sessionModel().getLocationModel().getSelection()
        val locationInfo = checkNotNull(selection.getInfo())
        // For a geo location the region is hidden unless enabled, and always for excluded providers
        val hideRegion = if (selection.isGeoLocation()) {
            (locationInfo.origin.isExternal && isExcludedProvider(locationInfo)) || !showRegion
        } else {
            false
        }
        var title = locationInfo.name
        var region = locationInfo.region
        var summary: String? = null
        if (hideRegion) {
            region = null
        }

        // An undefined selection shows only the translated prompt and leaves summary null; a
        // defined one ends any initial-search highlight.
        if (selection.isUndefined()) {
            title = LayoutSettings.translate("Tap to search for a location")
        } else {
            if (isHighlighted) {
                exitInitialSearch()
            }
            summary = region
        }

        geoIcon.isVisible = selection.isGeoLocation()

        setTitleText(title)
        // When the title is null the hint is not cleared, and doLayout keeps showing the hint
        // instead of this summary.
        setRegionText(summary)

        applyColors()
        invalidate()
        header.invalidate()
    }

    private fun applyColors() {
        // Returns quietly when the control is off stage; applyTextColors needs the stage and the
        // text fields made in doStageAdded.
        val stage = stage ?: return
        val uiManager = stage.colorScheme
        applyTextColors()

        val color = uiManager.getColor("color")
        val alpha = uiManager.getFloat("alpha")
        geoIcon.color = color
        // The arrow is drawn dimmer than the text, e.g. a scheme alpha of 1 gives 0.7.
        geoIcon.alpha = .7f * alpha

        searchIcon?.let {
            it.color = color
            it.alpha = alpha
        }
    }

    private fun applyTextColors() {
        val uiManager = requireStage().colorScheme

        val color = uiManager.getColor("color")
        val alpha = uiManager.getFloat("alpha")
        titleTxt.multColor = color
        titleTxt.alpha = alpha
        summaryTxt.multColor = color
        summaryTxt.alpha = alpha
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (needsSetup) {
            needsSetup = false
            val fontStyles = stage.colorScheme.getFontStyles()
            titleTxt = PixiTextField(fontStyles.getHeaderFontStyle())
            if (DeviceInfo.isLargeScreen()) {
                titleTxt.alignment = 1
            }
            addChild(titleTxt)
            summaryTxt = PixiTextField(fontStyles.getSummaryFontStyle())
            if (DeviceInfo.isLargeScreen()) {
                summaryTxt.alignment = 1
            }
            addChild(summaryTxt)
            summaryTxt.isVisible = false
        }
    }

    /**
     * Skips layout until the control has a width. Budget example with scale 1, width 300, inset
     * 16, a search icon 24 wide and a geo icon 16 wide: 300 - 16 = 284, then 284 - 48 = 236, then
     * 236 - 24 = 212.
     */
    override fun doLayout() {
        val width = width
        if (width == 0f) return

        val isRtl = LayoutSettings.isRtl
        val scale = requireStage().colorScheme.getUiScale()
        val gap = 8 * scale
        val availableWidth = width - getInset()
        var maxWidth = min(getWidthLimit(), availableWidth)
        val searchGap = 12 * scale
        searchIcon?.let {
            maxWidth -= (2 * searchGap + it.width)
        }
        if (geoIcon.isVisible) {
            maxWidth = maxWidth - geoIcon.width - gap
        }
        this.maxWidth = maxWidth
        // A budget under 10 is only reported; layout still goes on with it.
        if (maxWidth < 10f) {
            val message =
                "HeaderLocationButton.maxWidth is small, maxWidth=$maxWidth, getIconWidth()=$width, gap=$gap, searchIcon=${searchIcon?.width ?: "null"}, geoLocationIcon=${geoIcon.width}"
            ErrorReporter.logException(IllegalStateException(message))
        }
        titleTxt.maxLines = 2
        if (hintText != null) {
            titleTxt.wrapWidth = maxWidth
            titleTxt.text = hintText!!
            summaryTxt.isVisible = false
        } else {
            // With a region, both lines are wrapped to the stored budget; without one, a null
            // title becomes empty text.
            val regionVisible = regionText != null
            summaryTxt.isVisible = regionVisible
            if (regionVisible) {
                DisplayUtil.wrapTextToField(titleTxt, titleValue, this.maxWidth)
                DisplayUtil.wrapTextToField(summaryTxt, regionText, this.maxWidth)
            } else {
                titleTxt.wrapWidth = maxWidth
                var title = titleValue
                if (title == null) title = ""
                titleTxt.text = title
            }
        }

        // contentWidth is the wider text line plus the icons and their gaps, used to centre the
        // group on large screens.
        var textWidth = titleTxt.width
        if (summaryTxt.isVisible) {
            textWidth = max(textWidth, summaryTxt.width)
        }
        var contentWidth = textWidth
        if (geoIcon.isVisible) {
            contentWidth += (geoIcon.width + gap)
        }
        searchIcon?.let {
            contentWidth += (it.width + 2 * searchGap)
        }

        // In RTL the cursor starts at the negative inset, and each item's width is subtracted
        // before it is placed, so items run leftwards.
        val geoX = if (isRtl) -getInset() else getInset()
        var contentX = if (DeviceInfo.isLargeScreen()) (width / 2 - contentWidth / 2) else geoX
        val centerY = height / 2
        if (geoIcon.isVisible) {
            if (isRtl) {
                contentX -= geoIcon.width
            }
            geoIcon.x = contentX
            if (isRtl) {
                contentX -= gap
            } else {
                contentX += geoIcon.width + gap
            }
        }
        if (isRtl) {
            contentX -= titleTxt.width
        }
        titleTxt.x = if (DeviceInfo.isLargeScreen()) contentX + textWidth / 2 - titleTxt.width / 2 else contentX

        // Stacks the two lines: the title sits one gap from the top, and the summary goes below it
        // with a 4 * scale spacing.
        if (summaryTxt.isVisible) {
            titleTxt.y = gap

            summaryTxt.y = gap + titleTxt.height + 4 * scale

            summaryTxt.x = if (DeviceInfo.isLargeScreen()) (contentX + textWidth / 2 - summaryTxt.width / 2) else contentX

            if (geoIcon.isVisible) {
                geoIcon.y = titleTxt.y + titleTxt.height / 2 - geoIcon.height / 2
            }
        } else {
            titleTxt.y = centerY - titleTxt.height / 2

        }
        // The arrow is centred on half the title's font size, measured from the title's top.
        geoIcon.y = titleTxt.y + titleTxt.style.fontSize / 2 - geoIcon.height / 2

        searchIcon?.let {
            // Puts the search icon one gap in from the right edge, or from the right end of the
            // centred group on large screens; in RTL it sits at -width + searchGap.
            contentX =  (if (DeviceInfo.isLargeScreen()) width / 2 + contentWidth / 2 else width) - (it.width + searchGap)
            it.x = if (isRtl) -width + searchGap else contentX
            it.y = centerY - it.height / 2
        }
    }

    companion object {
    }
}
