package app.geometry

import app.thunder.LandscapeContextDelta
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RsKeyEvent

/**
 * The root of a landscape's part tree: the landscape's calls fan out from it to every part.
 */
class RootPart(landscape: Landscape) : ActorComponent("root") {
    init {
        this.landscape = landscape
    }

    fun activate() = attach()

    fun deactivate() = detach()

    public override fun onContextChange(delta: LandscapeContextDelta) {
        // Iterates a copy, so a part may add or remove children during its contextChange without
        // breaking the loop.
        for (c in children.toList()) c.contextChange(delta)
    }

    fun onStageUpdate() = update()

    fun refresh() = update()

    fun invalidate() = relayout()

    /**
     * Asks the parts for an asset (a debug command) until one takes it.
     */
    fun loadAsset(s: String) {
        command(s)
    }

    /**
     * A typed character is a debug command for the parts; a part that takes it consumes the key.
     */
    fun handleKeyEvent(e: KeyEvent) {
        // Key events not from Android carry no character, so they are left unconsumed.
        val key = (e as? RsKeyEvent)?.keyEvent ?: return
        // Only presses that produce a character run a command: key-up events are ignored, and
        // unicodeChar is 0 for keys such as shift or arrows.
        if (key.action != android.view.KeyEvent.ACTION_DOWN || key.unicodeChar == 0) return
        if (command(key.unicodeChar.toChar().toString())) e.consumed = true
    }
}
