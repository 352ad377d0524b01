/*
 * Builds a new SoundChannel for the named sound on the manager.
 */
package app.sound

import sound.SoundManager

object SoundChannelFactory {
    @JvmStatic
    fun create(manager: SoundManager, name: String): SoundChannel = SoundChannel(manager, name)
}
