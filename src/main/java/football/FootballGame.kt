/*
 * Runs a touch-driven football mini game in which the player drags a foot to kick a ball that
 * spawns at the top; each catch scores a point and each miss costs one of three lives. onStartGame
 * builds the foot, starts a 16 ms timer whose ticks drive updateFrame, spawns the first ball and
 * slides the controls in. onBallCaught and onBallMissed are the public hooks for scoring and
 * misses. Losing the last life runs onGameOver, which records a new high score, hides the foot and
 * slides in Start and Share buttons; Start calls restartGame, which schedules the next ball
 * through revealTime. onExitGame detaches listeners, stops the timer and slides everything out,
 * and awaitPending waits for those slides to finish.
 */
package football

import analytics.Analytics
import app.App
import app.controls.SkinnedButton
import device.DeviceInfo as Device
import engine.Engine
import app.font.TextField
import app.font.TextFieldFactory
import games.MiniGame
import rs.lib.mp.pixi.Point
import d8.LayoutSettings as Localization
import popup.Popup
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.DobSlideController
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.ui.DialogButton
import screen.ScreenView
import store.Billing
import timer.Timer
import ui.layout.RsBox
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import kotlin.math.roundToInt
import kotlin.random.Random

class FootballGame(view: ScreenView) : MiniGame(view) {

    /**
     * Difficulty level whose speed is applied to each spawned ball; it rises every 10 points and
     * drops back to 1 on game over.
     */
    var level = LevelCounter()
    /**
     * Callback stored by awaitPending; it runs once pendingCount, counted down by
     * onPendingSettled, reaches zero or below.
     */
    private var pendingCallback: (() -> Unit)? = null
    private var pendingCount = -1
    private var gameOver = false
    /**
     * Starts at 3 each game; the indicator shows lives - 1 balls, so the ball in play counts as
     * one life.
     */
    private var lives = 3
    /**
     * Time of the previous timer tick, used to measure the milliseconds elapsed between ticks.
     */
    private var lastFrameTime = 0L
    private val background: DisplayTile
    private val exitButton: SkinnedButton
    private val startButton: SkinnedButton
    private val startReveal: DobSlideController
    private val shareButton: SkinnedButton
    private val shareReveal: DobSlideController
    private val scoreText: TextField
    private val highScoreText: TextField
    /**
     * Three life-indicator balls in the bottom-left box, shown or hidden by updateBallVisibility
     * and spun by updateFrame.
     */
    private var balls: Array<SpinningBall>
    private val bottomLeft: RsBox
    private var highScore = 0L
    /**
     * Set after the first High Score popup and not cleared anywhere in this class, so that popup
     * appears at most once per instance.
     */
    private var highScoreNotified = false
    /**
     * Time at which updateFrame spawns the next ball; -1 means no spawn is scheduled.
     */
    private var revealTime = -1L
    private lateinit var timer: Timer
    /**
     * Created in onStartGame; onGameOver slides the foot out through it and restartGame slides it
     * back in.
     */
    private lateinit var footRevealController: DobSlideController
    /**
     * Assigned in onStartGame, so onLayout and every other use of the foot must come after that
     * call or the lateinit access throws.
     */
    lateinit var foot: Foot

    private val revealTargets = ArrayList<DobSlideController>()

    private var score = 0L

    /**
     * Ball in play, or null between a miss and the next spawn.
     */
    private var ball: Ball? = null

    override var scale = 0f

    private val exitListener = object : EventListener<SkinnedButton> {
        override fun onEvent(value: SkinnedButton) {
            exit()
        }
    }

    private val shareListener = object : EventListener<SkinnedButton> {
        override fun onEvent(value: SkinnedButton) {
            // Sharing runs as a task posted to the main thread rather than inside the click
            // dispatch.
            Engine.mainThread().post {
                shareScore()
            }
        }
    }

    private val startListener = object : EventListener<SkinnedButton> {
        override fun onEvent(value: SkinnedButton) {
            restartGame()
        }
    }

    init {
        val atlas = App.instance().uiAtlas()
        val colorScheme = view.ui().colorScheme()
        // DPI factor used to size every margin and offset below.
        scale = colorScheme.dpiScale()

        isInteractive = true

        val background = DisplayTile()
        background.color = 0x222222
        background.alpha = 0.4f
        this.background = background
        addChild(background)

        var button = SkinnedButton()
        button.setClickToggles(false)
        button.name = "game-button"
        button.setLabelText(Localization.get("Exit"))
        button.validate()
        button.onClickSignal.add(exitListener)
        exitButton = button
        addChild(exitButton)

        button = SkinnedButton()
        button.setClickToggles(false)
        button.name = "game-button"
        button.setLabelText(Localization.get("Share"))
        button.validate()
        button.onClickSignal.add(shareListener)
        shareButton = button
        // Share and Start are only wrapped in slide controllers here; onGameOver adds them to the
        // display list the first time a game ends.
        shareReveal = DobSlideController(shareButton)

        button = SkinnedButton()
        button.setClickToggles(false)
        button.name = "game-button"
        button.setLabelText(Localization.get("Start"))
        button.onClickSignal.add(startListener)
        startButton = button
        startReveal = DobSlideController(startButton)

        val bottomLeft = RsBox()
        bottomLeft.name = "bottomLeft"
        val style = colorScheme.skin().textStyle()

        var textField = TextFieldFactory.create(style)
        textField.isInteractive = false
        textField.text = "0"
        textField.name = "score"
        textField.alignment = 0
        textField.multColor = 0xffffff
        bottomLeft.addChild(textField)
        scoreText = textField

        var x = 0f
        var y = 0f
        // Gap between life balls and below the score text, scaled by DPI.
        val margin = 8 * scale
        val list = ArrayList<SpinningBall>(3)
        for (i in 0 until 3) {
            val spinningBall = SpinningBall()
            val image = RegionImage(atlas.getTexture("soccer-ball"))
            // Pivot is computed from the unscaled size before scaling to 0.4, so each image
            // rotates about its center.
            image.pivotX = image.width / 2f / image.scale
            image.pivotY = image.height / 2f / image.scale
            image.scale = 0.4f
            val w = image.width
            val h = image.height
            list.add(spinningBall)
            // With a centered pivot, x is shifted by half a width; each ball sits one width plus
            // margin right of the previous one, under the score text.
            image.x = x + w / 2
            image.y = scoreText.getHeight() + h / 2 + margin
            // Random starting angle between 0 and 2π so the three balls do not look identical.
            image.rotation = (Random.nextFloat() * 2 * Math.PI).toFloat()
            x += w + margin
            bottomLeft.addChild(image)
            spinningBall.image = image
            // Random spin between 0.001 and 0.0015 per millisecond, so the balls turn at slightly
            // different rates.
            spinningBall.speed = Random.nextFloat() * 0.0005f + 0.001f
            // Only the last height is kept; all three images share one texture and scale, so it
            // matches every ball.
            y = h
        }
        balls = list.toTypedArray()
        // Box height stacks score text, margin, one ball row and a bottom margin.
        bottomLeft.setSize(150 * scale, scoreText.getHeight() + margin + y + margin)
        // With lives at 3, two indicator balls are shown.
        updateBallVisibility()
        addChild(bottomLeft)
        this.bottomLeft = bottomLeft

        textField = TextFieldFactory.create(style)
        textField.isInteractive = false
        textField.text = ""
        textField.name = "score"
        textField.alignment = 0
        textField.multColor = 0xffffff
        // Stays empty until onGameOver fills it with the record.
        textField.scale = 0.6f
        addChild(textField)
        highScoreText = textField
    }

    private fun createPopup(): Popup {
        val skinPart = screen.ui().colorScheme().skin()
        val popup = Popup(skinPart, this)
        // Centers the popup on this view.
        popup.setCenterX(width / 2)
        popup.setCenterY(height / 2)
        return popup
    }

    private fun saveHighScore() {
        // The record is persisted even when no prize is granted.
        GameOptions.Football.highScore = highScore
        // The prize needs strictly more than 100 points and is granted once, only while the
        // license is free and billing is available; resetting the trial start is the reward.
        if (score > 100) {
            val model = YoModel
            if (model.licenseManager.isFree && Billing.isAvailable() && !GameOptions.Football.isPrizeGranted) {
                GameOptions.Football.isPrizeGranted = true
                model.licenseManager.resetTrialStart()
                showWinDialog()
            }
        }
    }


    private fun onGameOver() {
        gameOver = true

        val eventProperties = HashMap<String, String>()
        // Level is logged before being reset to 1.
        eventProperties["level"] = "" + level.getLevel()
        Analytics.logEvent("game_football_lost", eventProperties)

        level.setLevel(1)

        if (score > highScore) {
            highScore = score
            // Saving, and the possible win dialog, run as a posted main-thread task.
            Engine.mainThread().post {
                saveHighScore()
            }
        }
        val popup = createPopup()
        popup.setDuration(2000)
        popup.getLabel().text = Localization.get("Game Over")
        popup.show()

        highScoreText.text = Localization.get("High Score") + " " + highScore
        // The record label stays hidden when no record exists.
        val highScoreVisible = highScore != 0L
        highScoreText.isVisible = highScoreVisible
        if (highScoreVisible) {
            val padding = 4 * scale
            highScoreText.x = width / 2
            highScoreText.y = height - padding
            highScoreText.pivotX = highScoreText.getWidth() / 2
            highScoreText.pivotY = highScoreText.getHeight()

        }
        foot.setActive(false)
        // MODE_HIDDEN slides the foot out; MODE_AUTO_HIDE slides views in.
        footRevealController.mode = DobSlideController.MODE_HIDDEN
        footRevealController.slide()

        // Buttons are added on the first game over and only revalidated later.
        if (startButton.parent != null) startButton.validate()
        else {
            addChild(startButton)
            startButton.validate()
        }
        if (shareButton.parent != null) shareButton.validate()
        else {
            addChild(shareButton)
            shareButton.validate()
        }

        // Forces onLayout to place the newly added buttons before they slide in.
        invalidate()
        validate()
        shareReveal.mode = DobSlideController.MODE_AUTO_HIDE
        shareReveal.slide()
        startReveal.mode = DobSlideController.MODE_AUTO_HIDE
        startReveal.slide()
    }

    private fun showWinDialog() {
        val d = screen.host().createDialog()
        d.setTitle(Localization.get("Football"))
        d.setMessage(
            """
            ${Localization.get("You won!")}

            """.trimIndent()
        )
        // The reward line is appended only under the same license and billing conditions that
        // grant the prize.
        if (YoModel.licenseManager.isFree && Billing.isAvailable()) {
            d.setMessage(d.getMessage() + "\n" + Localization.get("Your reward") + " - " + Localization.format("No advertising for {0} days", "7"))
        }
        d.setButton(DialogButton(Localization.get("OK")))
        d.show()
    }

    private fun shareScore() {
        // Shares the stored record, not the score of the current game.
        val score = highScore
        val text = "⚽ " + Localization.get("Football") + ", " + Localization.get("High Score") + ": " + score + ", #" + Localization.get("YoWindow Weather") + " " + StoreUtil.getShortDownloadFreeUrl()
        // Nothing is shared when the device disables sharing.
        if (!Device.isShareDisabled()) {
            screen.host().share(Localization.get("YoWindow Weather"), text)
        }
    }

    private fun spawnBall() {
        val atlas = App.instance().uiAtlas()
        val image = RegionImage(atlas.getTexture("soccer-ball"))
        image.pivotX = image.width / 2 / image.scale
        image.pivotY = image.height / 2 / image.scale
        val ball = Ball(this, image)
        image.isInteractive = false
        ball.setRadius(image.width / 2)
        ball.setCollisionRadius(ball.getRadius())
        // Offset is ±1% of width; for a width of 400 the ball starts at x 196 or 204.
        val ballOffset = width * 0.01f * if (Random.nextFloat() < 0.5f) -1f else 1f  //play with a little random offset
        ball.setPositionX(width / 2 + ballOffset)
        // Each ball enters from the top edge.
        ball.setPositionY(0f)
        addChild(ball.getView())
        // Speed comes from the current level, so later balls start faster.
        ball.setSpeed(level.getSpeed())
        this.ball = ball
    }

    private fun restartGame() {
        gameOver = false
        // Score, lives, indicators and record label are reset before the buttons slide out.
        score = 0
        updateScoreText()
        val popup = createPopup()
        popup.getLabel().text = Localization.get("Start")
        popup.show()
        lives = 3
        updateBallVisibility()
        highScoreText.isVisible = false

        shareReveal.mode = DobSlideController.MODE_HIDDEN
        shareReveal.slide()
        startReveal.mode = DobSlideController.MODE_HIDDEN
        startReveal.slide()

        // Foot returns to bottom center before it is reactivated and slid in.
        foot.moveTo(width / 2, height - foot.getBody().getHeight())
        foot.setActive(true)

        footRevealController.mode = DobSlideController.MODE_AUTO_HIDE
        footRevealController.slide()

        // No ball spawns immediately; updateFrame spawns one about 1 s later.
        revealTime = Engine.currentTimeMillis() + 1000
    }

    private fun updateFrame(millis: Long) {
        if (ball != null) {
            ball?.update(millis)
        }
        // Spawns once when the scheduled time has passed, then clears the schedule.
        if (revealTime != -1L) {
            if (revealTime < Engine.currentTimeMillis()) {
                revealTime = -1L
                spawnBall()
            }
        }
        for (i in balls.indices) {
            val sball = balls[i]
            if (sball.image.isVisible) {
                val speed = sball.speed
                // Hidden indicator balls keep their angle until shown again.
                sball.image.rotation += millis * speed
            }
        }
    }

    private fun updateBallVisibility() {
        for (i in 0 until 3) {
            val ball = balls[i]
            // lives 3 shows balls 0 and 1, lives 2 shows ball 0, lives 1 or less shows none.
            ball.image.isVisible = i < (lives - 1)

        }
    }

    private fun updateScoreText() {
        scoreText.text = "$score"
    }

    override fun onExitGame() {
        // Listeners are removed first so no button, timer or touch event reaches the game during
        // exit.
        startButton.onClickSignal.remove(startListener)
        shareButton.onClickSignal.remove(shareListener)
        exitButton.onClickSignal.remove(exitListener)
        if (Device.hasHost()) {
            Engine.mainThread().post {
                if (!isDisposed) {
                    screen.host().onGameEnd()
                }
            }
        }
        timer.stop()
        timer.onTick.remove(timerListener)
        // With started set, a later awaitPending waits for the slide-outs below instead of calling
        // back at once.
        started = true
        for (i in revealTargets.indices) {
            val reveal = revealTargets[i]
            reveal.mode = DobSlideController.MODE_HIDDEN
            reveal.slide()
        }
        getOnMotion().remove(touchListener)
        // The ball gets its own hide controller; it is not in revealTargets, so awaitPending does
        // not wait for it.
        ball?.let {
            val revealController = DobSlideController(it.getView())
            revealController.box = this
            revealController.mode = DobSlideController.MODE_HIDDEN
            revealController.slide()
        }
    }

    override fun onStartGame() {
        val eventProperties = HashMap<String, String>()
        eventProperties["action"] = "start"
        Analytics.logEvent("game_football", eventProperties)

        if (Device.hasHost()) {
            Engine.mainThread().post {
                // Host is told only if the game and screen are still alive when the posted task
                // runs.
                if (!isDisposed && !screen.isClosing()) {
                    screen.host().onGameBegin()
                }
            }
        }

        val dpiScale = screen.ui().colorScheme().dpiScale()
        val popup = createPopup()
        popup.setTextScale(3f)
        popup.setDuration(5000)
        // Opening popup states the 100-point goal for 5 s.
        popup.getLabel().text = Localization.format("Score {0} points", "100")
        popup.show()

        background.alpha = 0.4f

        getOnMotion().add(touchListener)

        // Ticks about every 16 ms; timerListener turns each tick into one or more updateFrame
        // steps.
        timer = Timer(16)
        // Reset so the first tick measures from now rather than from an older time.
        lastFrameTime = Engine.currentTimeMillis()
        timer.onTick.add(timerListener)
        timer.start()

        val atlas = App.instance().uiAtlas()

        val footImage = RegionImage(atlas.getTexture("soccer-shoe"))
        footImage.isInteractive = false
        addChild(footImage)

        foot = Foot(this, footImage)
        // Vertical pivot sits 15 DPI-scaled units into the shoe image.
        foot.pivotOffset = dpiScale * 15
        footImage.pivotX = footImage.width / 2 / footImage.scale
        footImage.pivotY = foot.pivotOffset
        footRevealController = DobSlideController(foot.getBody())

        highScore = GameOptions.Football.highScore
        updateScoreText()
        invalidate()
        validate()
        // The first ball appears at once; later balls wait for revealTime.
        spawnBall()

        // Every controller here is replayed in reverse by onExitGame and awaited by awaitPending.
        revealTargets.add(DobSlideController(exitButton))
        revealTargets.add(DobSlideController(bottomLeft))
        revealTargets.add(DobSlideController(highScoreText))
        revealTargets.add(footRevealController)
        revealTargets.add(startReveal)
        revealTargets.add(shareReveal)
        // Every target is bound to this view and slid in.
        for (i in revealTargets.indices) {
            val reveal = revealTargets[i]
            reveal.box = this
            reveal.mode = DobSlideController.MODE_AUTO_HIDE
            reveal.slide()
        }


    }

    override fun onLayout() {
        background.setSize(width, height)
        // Top buttons sit below the screen's top inset.
        val topHeight = screen.layout().topInset()
        exitButton.x = (8 * scale).roundToInt().toFloat()
        exitButton.y = (topHeight + 8 * scale).roundToInt().toFloat()
        // Validated first so its width is current when right-aligning.
        shareButton.validate()
        shareButton.x = (width - shareButton.getWidth() - 8 * scale).roundToInt().toFloat()
        shareButton.y = (topHeight + 8 * scale).roundToInt().toFloat()
        startButton.x = width / 2 - startButton.getWidth() / 2
        startButton.y = height - startButton.getHeight() - 40 * scale
        bottomLeft.x = 10 * scale
        bottomLeft.y = height - bottomLeft.getHeight()
        val padding = 4 * scale
        highScoreText.x = width / 2
        highScoreText.y = height - padding
        highScoreText.pivotX = highScoreText.getWidth() / 2
        highScoreText.pivotY = highScoreText.getHeight()
        // Needs foot, so layout must follow onStartGame.
        foot.moveTo(width / 2, height - foot.getBody().getHeight())
    }

    fun playSound(name: String, volume: Float, x: Float) {
        val soundManager = screen.context().audio().soundManager() ?: return
        var pan = 0f
        if (!x.isNaN()) {
            // Maps x across the width to a pan from -1 to 1; x 0 gives -1, width / 2 gives 0, and
            // NaN keeps the sound centered.
            pan = 2 * (x / width) - 1
        }
        soundManager.play("yo/core/$name", volume, pan, 0)
    }

    fun onBallMissed(ball: Ball) {
        // Disposes and removes whichever ball is in play and clears the field.
        val current = this.ball
        if (current != null) {
            current.dispose()
            removeChild(current.getView())
            this.ball = null
        }
        // After game over, misses cost no further lives.
        if (gameOver) return
        lives--
        updateBallVisibility()
        // While lives remain, a random gasp variant 1 or 2 plays; losing the last life plays the
        // ouch sound.
        playSound(if (lives > 0) "man_gasp-0" + ((Random.nextFloat() * 2).toInt() + 1) else "bus_ouch", 1f, Float.NaN)
        if (lives > 0) {
            // Next ball is scheduled 1 s later and game over is skipped.
            revealTime = Engine.currentTimeMillis() + 1000
            return
        }
        onGameOver()
    }

    fun onBallCaught() {
        score++

        var message: String? = null

        // Reaching exactly 100 shows the win message in place of any record message.
        if (score == 100L) {
            message = Localization.get("You won!")
            val eventProperties = HashMap<String, String>()
            eventProperties["action"] = "prize_score"
            Analytics.logEvent("game_football", eventProperties)
        } else if (score > highScore && highScore != 0L) {
            if (!highScoreNotified) {
                message = Localization.get("High Score")
                highScoreNotified = true
            }
        }
        updateScoreText()
        // Every 10 points the level rises; the score itself is shown unless a win or record
        // message took precedence, so 30 shows "30" but 100 shows the win text.
        if (score % 10 == 0L) {
            if (message == null) {
                message = "" + score
            }
            level.setLevel(level.getLevel() + 1)
            // Requires a ball in play; checkNotNull throws IllegalStateException when it is null.
            checkNotNull(ball).setSpeed(level.getSpeed())
        }
        if (message != null) {
            val popup = createPopup()
            popup.setTextScale(5f)
            popup.getLabel().text = message
            popup.show()
            playSound("bus_applause", 1f, Float.NaN)

        }
    }

    private fun onPendingSettled() {
        // Called once per reveal target, either at once or when its slide ends.
        pendingCount--
        if (pendingCount <= 0) {
            val callback = checkNotNull(pendingCallback)
            callback()
        }
    }

    private fun moveFoot(e: RsEvent) {
        val localPos = Point(e.x, e.y)
        // Converts the global touch point into this view's coordinates in place.
        globalToLocal(localPos, localPos)
        if (foot.isActive()) {
            // Subtracts 10% and 40% of Device.touchOffset() from x and y before clamping.
            val x = localPos.x - Device.touchOffset() * 0.1f
            val y = localPos.y - Device.touchOffset() * 0.4f
            // x is clamped to a quarter foot width from either side; y is clamped between 0 and
            // height minus a quarter foot height.
            val adjX = Math.min(Math.max(x, foot.getBody().getWidth() * 0.25f), width - foot.getBody().getWidth() * 0.25f)
            val adjY = Math.min(Math.max(y, 0f), height - foot.getBody().getHeight() * 0.25f)
            foot.moveTo(adjX, adjY)

            val ball = this.ball
            if (ball != null) {
                val velocity = foot.getVelocity().values
                // The ball is kicked only while the foot's second velocity component is below 0.5.
                if (velocity[1] < 0.5) {
                    ball.kick()
                }
            }
        }
    }

    private fun onTouchBegin(e: RsEvent) {
        // Begin events are marked consumed; move events are not.
        e.consumed = true
        moveFoot(e)
    }

    private fun onTouchEnd(e: RsEvent) {
    }

    private fun onTouchMove(e: RsEvent) {
        moveFoot(e)
    }

    // Runs the callback once every reveal controller has finished sliding
    override fun awaitPending(callback: () -> Unit) {
        // Before started is set, nothing is sliding, so the callback runs at once.
        if (!started) {
            callback()
            return
        }
        pendingCallback = callback
        // With six targets of which four are idle, the count drops to 2 in the loop and the
        // callback waits for two slide events.
        pendingCount = revealTargets.size
        for (i in 0 until pendingCount) {
            val reveal = revealTargets[i]
            if (!reveal.isSliding) {
                onPendingSettled()
                continue
            }
            // Each sliding controller reports once when its slide ends.
            reveal.getEventDispatcher().addOnce(object : EventListener<Any?> {
                override fun onEvent(value: Any?) {
                    onPendingSettled()
                }
            })
        }
    }

    private val touchListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Event types 0, 1 and 2 mean touch begin, end and move.
            value as RsEvent
            value.isHandled = false
            when (value.type) {
                0 -> onTouchBegin(value)
                1 -> onTouchEnd(value)
                2 -> onTouchMove(value)
            }
        }
    }

    private val timerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            val frameTime = Engine.currentTimeMillis()
            // Elapsed milliseconds since the previous tick.
            var delta = frameTime - lastFrameTime
            lastFrameTime = frameTime
            // Gaps above 250 ms, such as after a pause, count as a single 16 ms frame.
            if (delta > 250) delta = 16
            if (delta <= 16) {
                updateFrame(delta)
                return
            }
            // Long frames are split into steps of about 16 ms
            val count = (delta / 16).toDouble().roundToInt()
            // For delta 40, integer division gives 2 steps of 20 ms; for delta 50, 3 steps of 16
            // ms.
            val step = delta / count
            for (i in 0 until count) {
                updateFrame(step)
            }
        }
    }
}
