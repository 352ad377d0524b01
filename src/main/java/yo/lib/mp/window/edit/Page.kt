package yo.lib.mp.window.edit

import rs.core.event.Signal
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent

/**
 * A page of the landscape author's wizard. The wizard starts and finishes it on the main thread;
 * the page calls done() when its work is complete.
 */
abstract class Page {
    lateinit var host: Wizard
        private set
    var isRunning = false
        private set

    /**
     * The thread of the screen's display objects.
     */
    val glThreadController: ThreadController
        get() = host.win.stageManager.currentScreen.threadController

    /**
     * The host is set before doStart(), which may then use it and glThreadController.
     */
    fun start(host: Wizard) {
        this.host = host
        isRunning = true
        doStart()
    }

    fun finish() {
        // A second finish(), or one before start(), does nothing.
        if (!isRunning) return
        isRunning = false
        doFinish()
    }

    fun done() {
        // The wizard ignores done() from a page that is no longer its current one.
        host.onPageDone(this)
    }

    protected open fun doStart() {
    }

    protected open fun doFinish() {
    }
}

/**
 * A page whose UI is the host's own (an Activity, a system picker), not the GL screen.
 */
abstract class NativePage : Page()

/**
 * A display object's motion signal with the events it carries.
 */
@Suppress("UNCHECKED_CAST")
internal val DisplayObject.onMotion: Signal<RsEvent>
    get() = getOnMotion() as Signal<RsEvent>
