package app

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.LocalServer

/**
 * Starts the program as the launcher does, with the server stand-in running, and runs 3 s of frames.
 */
fun startApp(intent: Intent = Intent()): ActivityController<MainActivity> {
    // Started before the Activity, so the app's first requests find the server.
    LocalServer.start()
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // Robolectric's main looper is paused: idling moves the clock 3 s and runs the frames and
    // posted work.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    return controller
}
