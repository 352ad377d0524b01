package landscape.country

import android.content.Intent
import android.os.Looper
import app.MainActivity
import app.startApp
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Advances the main looper's clock by ms, running every task and frame due in that span.
 */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Starts the program with the "country" landscape (the launcher intent's landscapeId extra) and
 * runs 3 s of frames.
 */
fun startCountry(): Pair<ActivityController<MainActivity>, CountryLandscape> {
    val controller = startApp(Intent().putExtra("landscapeId", CountryLandscape.ID))
    // The cast holds only because the extra selected the country landscape.
    return controller to controller.get().win.getScreen().stageContainer().landscape as CountryLandscape
}
