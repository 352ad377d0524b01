package games

import rs.core.event.EventListener
import screen.ScreenView
import ui.layout.RsBox

/**
 * A game played over a screen. start() puts it over the screen's UI root at its size and runs
 * onStartGame(); it follows the root's size, and onLayout() runs on each validation (after
 * invalidate() or a resize). exit() tears it down with onExitGame() and takes it off the screen
 * once awaitPending() reports its animations done.
 */
abstract class MiniGame(val screen: ScreenView) : RsBox() {
    /**
     * Set by the game while its views animate; awaitPending waits for them only then.
     */
    var started = false

    /**
     * Follows the stage container, the same host start() adds the game to.
     */
    private val resizeListener = EventListener<Any?> { setSize(screen.stageContainer().width, screen.stageContainer().height) }

    abstract fun onStartGame()

    abstract fun onLayout()

    /**
     * The teardown: the game stops and its views leave.
     */
    abstract fun onExitGame()

    /**
     * Runs callback once the game's pending animations are done.
     */
    abstract fun awaitPending(callback: () -> Unit)

    fun start() {
        val host = screen.stageContainer()
        host.addChild(this)
        setSize(host.width, host.height)
        onStartGame()
        // Registered after the first setSize and onStartGame; exit() removes it first.
        host.sizeChanged.add(resizeListener)
    }

    override fun onValidate() {
        onLayout()
    }

    fun exit() {
        // Removed first so a resize during teardown doesn't lay out a leaving game.
        screen.stageContainer().sizeChanged.remove(resizeListener)
        onExitGame()
        awaitPending {
            // parent may already be null if the game was taken off the screen elsewhere.
            parent?.removeChild(this)
            dispose()
        }
    }
}
