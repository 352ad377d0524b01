package yo.lib.mp.model

import dc.LocationInfoRegistry
import location.Location
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.Signal
import rs.core.task.Task
import weather.WeatherLoadTask
import y7.Clock

/**
 * The app's global model. It lives as long as the app: App.onCreate makes it anew, so each start
 * of the app (a new process on a device; each Robolectric test in one JVM) begins from the server.
 */
object YoModel {
    lateinit var landscapeManager: LandscapeManager
        private set
    lateinit var appdataRepo: AppdataRepository
        private set
    lateinit var locationManager: LocationManager
        private set
    lateinit var licenseManager: LicenseManager
        private set
    lateinit var remoteConfig: RemoteConfig
        private set

    /**
     * The object's first access runs create(), so every lateinit property is set before it can be
     * read.
     */
    init {
        create()
    }

    /**
     * Each call replaces every manager, dropping their state, such as a running weather task or
     * file marks. Code that kept an old manager keeps using it.
     */
    fun create() {
        landscapeManager = LandscapeManager()
        appdataRepo = AppdataRepository()
        locationManager = LocationManager()
        licenseManager = LicenseManager()
        remoteConfig = RemoteConfig()
    }
}

class LandscapeManager {
    val defaultLandscapeId = "valley"
    val diskRepo = LandscapeDiskRepository()
}

/**
 * Files downloaded from the app-data server, each kept until its last use plus the time asked for.
 */
class AppdataRepository {
    private val keepUntil = HashMap<String, Long>()

    fun markFileUsage(path: String, ms: Long) {
        // The later deadline wins, so a shorter use never cuts the keep time. Kept until 10000,
        // with now at 5000 and ms at 2000, it stays 10000.
        keepUntil[path] = maxOf(keepUntil[path] ?: 0L, Clock.now() + ms)
    }
}

/**
 * The home location; its info and weather come from the weather server.
 */
class LocationManager {
    val location = Location()
    val weather get() = location.weather
    /**
     * Fires a DataEvent with the location when its info or weather loads.
     */
    val onLocationChange = Signal<Event>()
    private var weatherTask: WeatherLoadTask? = null

    init {
        location.onChange.add { l: Location -> onLocationChange.dispatch(DataEvent(l)) }
    }

    /**
     * Loads the location and its weather, once; again only after a failed load.
     */
    fun requestWeather(): Task {
        // A running task, or one that succeeded, is returned again; only a failed one is replaced
        // by a new load.
        weatherTask?.let { if (!it.isFinished || it.isSuccess) return it }
        return WeatherLoadTask(location).also {
            weatherTask = it
            it.start()
        }
    }

    /**
     * The id under which the location's info is kept (loaded from the weather server), or null.
     */
    fun findLocationFolderId(id: String): String? = id.takeIf { LocationInfoRegistry.contains(it) }

    /**
     * False before any load was asked for.
     */
    fun isLoadingWeather(): Boolean = weatherTask?.isFinished == false

    /**
     * Loads the location and its weather again, unless a load is running.
     */
    fun updateWeather() {
        if (isLoadingWeather()) return
        // This also replaces a successful task, so later requestWeather() calls return this new
        // one.
        weatherTask = WeatherLoadTask(location).also { it.start() }
    }
}
