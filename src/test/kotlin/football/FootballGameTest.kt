/*
 * A Robolectric test starts MainActivity with the game extra set to football and plays a whole
 * round through stage touches, direct onBallCaught calls and looper idling. Helper functions read
 * the visible texts, the on-screen button labels and the balls from the game's children, so every
 * assertion reads what the player would see. Billing.available and GameOptions.Football persist
 * across rounds within the test: the high score, the prize flag and the licence manager's
 * trial-reset count are compared before and after each round. The flow runs first kick, level up,
 * game over, Share, two rounds at the prize gate and Exit.
 */
package football

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import app.MainActivity
import app.controls.SkinnedButton
import app.font.TextField
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import device.DeviceInfo
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.RsMotionEvent
import server.LocalServer
import store.Billing
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions

/**
 * The launcher's "game" extra starts the football game over the screen: the foot follows the
 * finger and kicks, catches score and raise the level, three misses end the round, Share, Start,
 * the prize gate (billing unpaid, then available) and Exit.
 */
@RunWith(RobolectricTestRunner::class)
class FootballGameTest {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun play() {
        LocalServer.start()
        // The extra game=football makes the activity open the football game over its screen.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("game", "football")).setup()
        val activity = controller.get()
        idle(1000)
        val container = activity.win.getScreen().stageContainer()
        val stage = container.requireStage()
        val game = container.children.filterIsInstance<FootballGame>().single()
        fun texts() = game.children.filterIsInstance<TextField>().filter { it.isVisible }.map { it.text }
        // Only buttons inside the game's width count, so buttons slid out of view are left out.
        fun buttons() = game.children.filterIsInstance<SkinnedButton>().filter { it.isVisible && it.x >= 0 && it.x < game.width }.map { it.getLabel()!!.text }
        // The foot is also a RegionImage and is excluded here.
        fun balls() = game.children.filterIsInstance<RegionImage>().filter { it !== game.foot.getBody() }
        fun touch(action: Int, x: Float, y: Float) = stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0)), 0L)
        fun tap(dob: DisplayObject) {
            // Tapping at local (5, 5) stays inside any button; the 600 ms idle lets the slide
            // animations end.
            val p = dob.localToGlobal(Point(5f, 5f))
            touch(MotionEvent.ACTION_DOWN, p.x, p.y)
            touch(MotionEvent.ACTION_UP, p.x, p.y)
            idle(600)
        }
        val score = (game.getChildByName("bottomLeft") as DisplayObjectContainer).children.filterIsInstance<TextField>().single()
        val sounds = container.context.soundManager.played
        assertEquals(listOf("", "Score 100 points"), texts())
        assertEquals(listOf("Exit"), buttons())
        assertEquals(1, balls().size)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // the foot follows the finger, above it; moving up into the falling ball kicks it
        idle(500)
        val ball = balls().single()
        val foot = game.foot.getBody()
        // The foot sits above the finger by 0.4 × touchOffset, so it stays visible over the
        // finger.
        touch(MotionEvent.ACTION_DOWN, ball.x, ball.y + 80f)
        assertEquals(ball.y + 80f - 0.4f * DeviceInfo.touchOffset(), foot.y, 0.01f)
        assertEquals("0", score.text)
        // Moving the foot from 80 to 35 px below the ball brings it into the ball and scores the
        // first point.
        touch(MotionEvent.ACTION_MOVE, ball.x, ball.y + 35f)
        assertEquals("1", score.text)
        touch(MotionEvent.ACTION_UP, ball.x, ball.y + 35f)
        // every 10 points the level goes up
        repeat(9) { game.onBallCaught() }
        assertEquals("10", score.text)
        assertEquals(2, game.level.getLevel())
        assertTrue(texts().contains("10"))
        // Polls up to 300 × 100 ms for the Start button, then waits 500 ms for the game-over panel
        // to settle.
        fun loseAll() {
            for (i in 0 until 300) {
                if (buttons().contains("Start")) break
                idle(100)
            }
            idle(500)
        }
        loseAll()
        // the miss sounds play centred
        assertEquals(0f, sounds.first { it.name == "yo/core/bus_ouch" }.pan)
        assertTrue(texts().containsAll(listOf("Game Over", "High Score 10")))
        assertEquals(10L, GameOptions.Football.highScore)
        assertEquals(listOf("Exit", "Share", "Start"), buttons().sorted())
        // Share hands the text to the host
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        // A resolvable target for ACTION_SEND lets the Share button start a chooser; its
        // EXTRA_INTENT carries the shared text.
        shadowOf(activity.packageManager).addResolveInfoForIntent(send, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "share"; name = "Share" } })
        tap(game.children.first { it is SkinnedButton && it.getLabel()?.text == "Share" })
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("\u26bd Football, High Score: 10, #YoWindow Weather https://"))
        // a win over 100 with billing unpaid gives no prize; with the store available it does
        val requests = YoModel.licenseManager.trialResetRequests
        // Start resets the score to 0 and hides all buttons but Exit before the catches are added.
        fun win(catches: Int) {
            tap(game.children.first { it is SkinnedButton && it.getLabel()?.text == "Start" })
            assertEquals("0", score.text)
            assertEquals(listOf("Exit"), buttons())
            idle(600)
            repeat(catches) { game.onBallCaught() }
            loseAll()
        }
        // A score of 101 beats 100, but with billing unavailable no prize and no dialog follow.
        win(101)
        assertEquals(101L, GameOptions.Football.highScore)
        assertFalse(GameOptions.Football.isPrizeGranted)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        Billing.available = true
        win(102)
        // Reset right after the round so the store stays unavailable for the rest of the run.
        Billing.available = false
        assertTrue(GameOptions.Football.isPrizeGranted)
        // Granting the prize makes exactly one trial-reset request.
        assertEquals(requests + 1, YoModel.licenseManager.trialResetRequests)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("You won!\n\nYour reward - No advertising for 7 days", dialog.message.toString())
        // Exit slides everything out and ends the game
        tap(game.children.first { it is SkinnedButton && it.getLabel()?.text == "Exit" })
        // After Exit the game is removed from its parent and disposed.
        assertNull(game.parent)
        assertTrue(game.isDisposed)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }
}
