package rs.lib.mp.pixi

/**
 * Turns on the texture register/unregister log.
 */
object TextureLog {
    /**
     * Global and off by default; set it before textures register.
     */
    var enabled = false
}
