package landscape.country

import android.content.Intent
import android.os.Looper
import app.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.LocalServer

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Starts the program with the "country" landscape (the launcher intent's landscapeId extra) and
 * runs 3 s of frames.
 */
fun startCountry(): Pair<ActivityController<MainActivity>, CountryLandscape> {
    LocalServer.start()
    val intent = Intent().putExtra("landscapeId", CountryLandscape.ID)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    idle(3000)
    return controller to controller.get().win.getScreen().stageContainer().landscape as CountryLandscape
}
