/*
 * Fetches the weather JSON on a new thread, then posts the parsed object, or the failure, back to
 * the controller of the thread that started the task. On that thread apply either fills the
 * location and its WeatherState, or errorFinish ends the task. The worker only reads and parses,
 * so every write to the location happens on the posting thread. readWeather turns each weather
 * object into a Weather.
 */
package weather

import java.net.URL
import java.time.Instant
import java.util.TimeZone
import dc.LocationInfoRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import location.Location
import location.LocationInfo
import location.Station
import rs.core.RsError
import rs.core.task.Task
import y7.Clock
import yo.lib.mp.model.appdata.AppdataServer

/**
 * Loads a location's info and weather from the weather server (GET
 * SERVER_URL/weather/current.json) on a worker thread, applies them on the thread that started
 * the task, then location.onChange fires. The file holds "location" (id, name, latitude,
 * longitude, timeZone, optional region and station), "provider" (optional: id, url), "current"
 * and "forecast" (intervals with ISO-8601 start and end), the weather objects having condition, cloudCover, thunderstorm, temperature, pressure, windSpeed
 * and windDirection.
 */
class WeatherLoadTask(private val location: Location) : Task() {
    init {
        name = "WeatherLoadTask"
    }

    override fun doStart() {
        setWaiting(true)
        // Captured before the worker starts, because the controller is kept per thread and the new
        // thread has none; without one, the main thread's controller is used.
        val thread = Clock.currentThreadController() ?: Clock.getMainThread()
        val url = "${AppdataServer.SERVER_URL}/weather/current.json"
        Thread({
            // runCatching keeps network and parse failures as a Result, so they reach the posting
            // thread instead of ending the worker.
            val result = runCatching { Json.parseToJsonElement(URL(url).readText()).jsonObject }
            thread.post {
                // The task may have finished while the request ran; a late result is then dropped.
                if (isFinished) return@post
                result.onSuccess {
                    apply(it)
                    done()
                }.onFailure { errorFinish(RsError("weather load failed, url=$url, $it", it)) }
            }
        }, name).start()
    }

    private fun apply(json: JsonObject) {
        val l = json.getValue("location").jsonObject
        fun str(key: String) = l.getValue(key).jsonPrimitive.content
        // id, name, latitude, longitude and timeZone are required, since getValue throws on a
        // missing key; latitude and longitude are read from the primitive's text content.
        location.info = LocationInfo(str("id"), str("name"), str("latitude").toDouble(), str("longitude").toDouble(), TimeZone.getTimeZone(str("timeZone")), l["region"]?.jsonPrimitive?.content).also(LocationInfoRegistry::put)
        val state = location.weather
        state.current = readWeather(json.getValue("current").jsonObject)
        state.forecast.intervals.clear()
        state.forecast.timeZone = location.getTimeZone()
        for (e in json["forecast"]?.jsonArray.orEmpty()) {
            val o = e.jsonObject
            fun time(key: String) = Instant.parse(o.getValue(key).jsonPrimitive.content).toEpochMilli()
            val entry = WeatherEntry(time("start"), time("end"), readWeather(o))
            // The list is rebuilt on each load, and next links each entry to the one after it in
            // the file's order.
            state.forecast.intervals.lastOrNull()?.next = entry
            state.forecast.intervals.add(entry)
        }
        state.hasData = true
        val provider = json["provider"]?.jsonObject
        state.providerId = provider?.get("id")?.jsonPrimitive?.content
        state.link = provider?.get("url")?.let { WeatherLink(it.jsonPrimitive.content) }
        state.loadTime = Clock.now()
        // Set after info is replaced, because the new LocationInfo is built without a station;
        // onChange fires last, once the state is complete.
        location.info?.station = l["station"]?.let { Station(it.jsonPrimitive.content) }
        location.onChange.dispatch(location)
    }

    private fun readWeather(o: JsonObject): Weather {
        val w = Weather()
        // A missing number becomes NaN, which WeatherValue treats as not provided; cloudCover
        // falls back to 0 instead, and a missing condition keeps Weather's default "fair".
        fun num(key: String) = o[key]?.jsonPrimitive?.float ?: Float.NaN
        o["condition"]?.let { w.condition = it.jsonPrimitive.content }
        w.cloudCover = num("cloudCover").takeIf { !it.isNaN() } ?: 0f
        w.thunderstorm = o["thunderstorm"]?.jsonPrimitive?.boolean ?: false
        w.temperature.value = num("temperature")
        w.pressure.value = num("pressure")
        w.windSpeed.value = num("windSpeed")
        w.windDirection.value = num("windDirection")
        return w
    }
}
