package screen

import app.landscape.LandscapeStage
import gc.MomentModel
import j8.Ticker
import yo.lib.mp.model.LocationManager
import java.util.TimeZone
import location.Location
import location.LocationInfo
import rs.core.event.Event
import rs.core.event.Signal
import ui.header.StageContainer
import yo.lib.mp.model.YoModel

/**
 * What the screen's UI asks of its screen: going back, reloading the weather, the UI root with
 * the landscape view, and the frame ticker.
 */
class ScreenController(private val view: ScreenView) {
    /**
     * The host's back navigation (the Activity's back press), on the main thread.
     */
    fun navigateBack() {
        val activity = view.host().activity
        // Callers may be on the GL thread, while the Activity is driven only on its UI thread.
        activity.runOnUiThread { activity.onBackPressed() }
    }

    /**
     * Reads the shared location manager, not state of this screen.
     */
    fun isLoadingWeather(): Boolean = YoModel.locationManager.isLoadingWeather()

    /**
     * Loads the location's weather again, on the stage's thread.
     */
    fun updateWeather() {
        // Posted to the stage's thread controller, so the load starts on the thread that owns the
        // stage.
        view.stageContainer().threadController.post { YoModel.locationManager.updateWeather() }
    }

    fun getRootView(): StageContainer = view.stageContainer()

    /**
     * Fails before the preload has finished, as stageContainer() does.
     */
    fun getTicker(): Ticker = view.stageContainer().requireStage().ticker
}

/**
 * The screen's layout mode: 1 shows the panels beside the landscape (tablets), 2 over it.
 */
class ScreenLayout {
    /**
     * 0 until set, which is neither the beside mode nor the over mode.
     */
    var layoutMode = 0
        private set
    val onChange = rs.core.event.Signal<ScreenLayout>()

    /**
     * The height at the top of the screen that system bars cover: none, as the window's theme
     * keeps the screen's view below the status bar.
     */
    fun topInset(): Float = 0f

    fun setLayoutMode(mode: Int) {
        // Setting the same mode again fires no change.
        if (layoutMode == mode) return
        layoutMode = mode
        onChange.dispatch(this)
    }
}

/**
 * The screen's session: its stage, its mode (1 shows a search icon in the header), the selected
 * location and the location search.
 */
class ScreenModel(private val view: ScreenView) {
    private val locationModel = LocationModel()
    /**
     * Made with the screen's Activity when this model is made.
     */
    private val locationSearch = LocationSearch(view.host().activity)

    /**
     * The cast holds because ScreenView.create makes a LandscapeStage.
     */
    fun getRenderer(): LandscapeStage = view.stageContainer().requireStage() as LandscapeStage

    fun getMode(): Int = view.mode

    fun getLocationModel(): LocationModel = locationModel

    fun getLocationSearch(): LocationSearch = locationSearch

    /**
     * The displayed moment: the landscape context's.
     */
    fun getMomentModel(): MomentModel = view.stageContainer().context.model.momentModel

    fun getLocationManager(): LocationManager = YoModel.locationManager
}

/**
 * The screen's locations; the selection is the home location.
 */
class LocationModel {
    /**
     * Holds the location the manager has when this model is made.
     */
    private val selection = LocationSelection(YoModel.locationManager.location)

    fun getSelection(): LocationSelection = selection
}

/**
 * The location the screen shows. onChange fires (a DataEvent with the location) when its info or
 * weather loads. Until its info has loaded it is undefined (an info with an empty id). Locations
 * here come from the weather server, none from GPS.
 */
class LocationSelection(private val location: Location) {
    /**
     * Every selection returns the manager's one signal.
     */
    val onChange: Signal<Event>
        get() = YoModel.locationManager.onLocationChange

    fun getInfo(): LocationInfo = location.info ?: UNDEFINED

    fun isGeoLocation(): Boolean = false

    fun isUndefined(): Boolean = getInfo().id.isEmpty()

    companion object {
        // Its empty id is what isUndefined checks.
        private val UNDEFINED = LocationInfo("", "", 0.0, 0.0, TimeZone.getDefault())
    }
}
