/*
 * Returns a new array of DisplayUtil.cloneObject copies of the given clips, in order, each cast to
 * MovieClip.
 */
package ui.layout

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MovieClip

object ClipConverter {


    fun toMovieClips(s: Array<MovieClip>): Array<MovieClip> {
        val list = mutableListOf<MovieClip>()
        for (clip in s) {
            val copy = DisplayUtil.cloneObject(clip)
            list += copy as MovieClip
        }
        return list.toTypedArray()
    }
}
