package app.header

import app.controls.SkinnedButton
import app.controls.UiControl
import app.landscape.LandscapeStage
import rs.core.event.Event
import screen.ScreenView
import ui.header.ToolbarButton
import yo.lib.mp.model.YoModel

/**
 * The screen's header, a bar across the top of the stage: the back button, the location title
 * button, the toolbar (the location search button with its tooltip guide) and the "more" button,
 * mirrored for RTL. While no location is chosen (a served location with no id) it asks for a
 * search: the location button is highlighted and the search guide shows, until the first tap on
 * either.
 */
class HeaderView(val host: ScreenView) : UiControl() {
    val basePadding = 8f
    val headerButton = SkinnedButton()
    val alphaController = HeaderAlphaController(this)
    val backButton = BackButton(host)
    val locationButton: HeaderLocationButton
    val searchButton = ToolbarButton(host) { host.getModel().getLocationSearch().start() }
    val searchGuide = TooltipButtonController(searchButton, null)
    /**
     * Runs both on location changes and once after joining the stage. The stage check stops a
     * posted run after removal, and the highlight check stops it entering twice.
     */
    private val initialSearchCheck: () -> Unit = {
        val info = YoModel.locationManager.location.info
        if (stage != null && info != null && info.id.isEmpty() && !locationButton.isHighlighted) {
            locationButton.enterInitialSearch()
            searchGuide.show()
        }
    }

    /**
     * The "more" button's width and the header's height: 56 dp.
     */
    val headerWidth: Float
        get() = 56f * dp

    /**
     * Read on every use from the current stage, so sizes follow a change of scale at the next
     * layout.
     */
    private val dp: Float
        get() = LandscapeStage.current().colorScheme.getScale()

    /**
     * The space kept around the buttons; below them it is the base padding.
     */
    fun getPadding(): geometry.Insets = geometry.Insets(bottom = basePadding * dp)

    init {
        name = "header"
        headerButton.name = "more"
        backButton.name = "back"
        searchButton.name = "search"
        searchButton.setContent(LandscapeStage.current().uiAtlas.requireNamedTexture("search"))
        searchGuide.setLabelText("Search for a location")
        alphaController.setUp()
        // Assigned in init, so initialSearchCheck must not run before here; it first runs from
        // doStageAdded.
        locationButton = HeaderLocationButton(this)
        for (c in listOf(backButton, locationButton, searchButton, headerButton)) addChild(c)
        // Any event of the guide ends the initial-search highlight, but only while it is still
        // highlighted.
        searchGuide.events.add { _: Event -> if (locationButton.isHighlighted) locationButton.exitInitialSearch() }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Paired with the removal in doStageRemoved, so a header off the stage keeps no listener
        // on the shared location manager.
        YoModel.locationManager.onLocationChange.add(initialSearchCheck)
        // after the buttons have joined the stage
        threadController.post(initialSearchCheck)
    }

    override fun doStageRemoved() {
        YoModel.locationManager.onLocationChange.remove(initialSearchCheck)
        super.doStageRemoved()
    }

    /**
     * With dp 1 and width 400: back at 0, "more" at 344, search at 288, and location at 56 with
     * width 232. In RTL the x is mirrored: back at 344, "more" at 0.
     */
    override fun doLayout() {
        val h = headerWidth
        val w = width
        backButton.setSize(h, h)
        searchButton.setSize(h, h)
        headerButton.setSize(h, h)
        val rtl = d8.LayoutSettings.isRtl
        fun place(c: UiControl, left: Float) {
            c.x = if (rtl) w - left - c.width else left
        }
        place(backButton, 0f)
        place(headerButton, w - h)
        place(searchButton, w - 2 * h)
        // Kept at zero when the header is narrower than three buttons.
        locationButton.setSize(maxOf(0f, w - 3 * h), h)
        place(locationButton, h)
        for (c in listOf(backButton, locationButton, searchButton, headerButton)) c.validate()
    }
}
