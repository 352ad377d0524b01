package app.sound

import sound.SoundManager

/**
 * Each call makes a new, independent channel, even for the same name.
 */
object SoundPlayer {
    /**
     * A looping, pannable channel of the named sound on the manager; it sounds once started.
     */
    @JvmStatic
    fun createLoop(manager: SoundManager, name: String): SoundChannel = SoundChannel(manager, name)
}
