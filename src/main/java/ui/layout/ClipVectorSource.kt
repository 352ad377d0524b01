/*
 * Hands out a clip array under a reference count: acquire increments the count and returns the
 * original clips when it becomes 1, otherwise fresh copies; release decrements it but logs instead
 * of going below zero. After disposeAll, which disposes only the originals, acquire throws.
 */
package ui.layout

import rs.core.severe
import rs.lib.mp.pixi.MovieClip

class ClipVectorSource(original: Array<MovieClip>) {


    interface Listener {
        fun onReleased(source: ClipVectorSource?)
    }

    private var myCounter = 0
    private var myClips: Array<MovieClip>
    private var myDisposed = false

    init {
        myClips = original
    }

    fun disposeAll() {
        myCounter = 0
        myClips.forEach { if (!it.isDisposed) it.dispose() }
        myDisposed = true
    }

    fun release() {
        if (myCounter == 0) {
            severe("MovieClipVectorSource.release(), myCounter = 0")
            return
        }
        myCounter--
    }

    fun acquire() : Array<MovieClip> {
        myCounter++
        if (myDisposed) throw RuntimeException("disposed")
        // The first holder gets the original clips, later holders get copies
        return when (myCounter) {
            1 -> myClips
            else -> ClipConverter.toMovieClips(myClips)
        }
    }

}
