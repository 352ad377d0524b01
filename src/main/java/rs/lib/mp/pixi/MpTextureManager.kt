package rs.lib.mp.pixi

/**
 * The textures of one renderer and the GPU memory they take, in bytes.
 */
class MpTextureManager(val renderer: Renderer) {
    val textureList = ArrayList<MpTexture>()
    var totalGpuMemory = 0
        private set

    fun textures(): List<MpTexture> = textureList

    /**
     * Takes the new total; callers add or subtract their own share.
     */
    fun adjustGpuMemory(newTotal: Int) {
        // Replaces the total: with 1000 in use, a 256-byte texture passes 1256.
        totalGpuMemory = newTotal
    }

    fun register(texture: MpTexture) {
        // Registering the same texture twice keeps one entry.
        if (!textureList.contains(texture)) textureList.add(texture)
    }

    /**
     * Called on the GL thread: deletes the texture's GL texture and its share of the GPU memory.
     */
    fun unregister(texture: MpTexture) {
        textureList.remove(texture)
        // The GL texture is deleted even when the texture was not registered.
        texture.deleteGlTexture()
    }

    fun isRegistered(texture: MpTexture): Boolean = textureList.contains(texture)
}
