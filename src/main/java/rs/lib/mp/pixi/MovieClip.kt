/*
 * Shows one texture of a frame array at a time through setRegion, moving the frame index on each
 * frame update while playing. gotoFrame jumps to a frame and stops playback.
 */
package rs.lib.mp.pixi

class MovieClip(subTextures: Array<Texture>) : RegionImage(subTextures[0]) {
    val frames = subTextures
    private val step = 1
    private val loop = true
    private var currentIndex = 0
    private var playing = false

    init {
        isFrameUpdateEnabled = true
    }

    /**
     * With loop true the index keeps growing and the modulo picks the frame: with 5 frames, index
     * 7 shows frames[2].
     */
    override fun doFrameUpdate() {
        if (!playing) return
        currentIndex += step
        if (!loop && currentIndex >= frames.size) {
            if (currentIndex > frames.size - 1) {
                gotoFrame(frames.size - 1)
            }
            return
        }


        setRegion(frames[currentIndex % frames.size])

    }

    fun getCurrentIndex(): Int {
        return currentIndex
    }

    /**
     * Playback stops here. The index is stored as given and wrapped only for display, so 12 with 5
     * frames shows frames[2].
     */
    fun gotoFrame(frameIndex: Int) {
        playing = false
        currentIndex = frameIndex
        setRegion(frames[frameIndex % frames.size])
    }

    fun stop() {
        playing = false
    }

    fun getFrameCount(): Int {
        return frames.size
    }
}
