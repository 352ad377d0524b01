/*
 * Makes a Sound for the given manager, callable from Java as a static.
 */
package sound

object SoundFactory {
    @JvmStatic
    fun create(manager: SoundManager): Sound = Sound(manager)
}
