/*
 * Randomly decides whether the balloon shows its sign, then colours the body's named patch
 * children "pN_M" (5 stripes by 9 cells) with one of four schemes. updateSkin rolls the random
 * source to choose the scheme. Each scheme builds a colour list and passes it to one of two
 * painters. One painter picks a random colour for each patch; the other cycles the list along
 * cells or stripes.
 */
package balloon

import math.MathUtil
import color.ColorMixer
import app.thunder.Actor
import naming.NameHasher
import random.Random
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.floor

class BalloonSkin(private val landscapeContext: Actor) {
    fun updateSkin(container: DisplayObjectContainer) {
        // About 20% of balloons show the sign.
        val hasSign = Random.source.next() < 0.2
        container.getChildByName("sign_mc").isVisible = hasSign
        // A roll below 0.2 leads to the multicolour schemes; the other 80% get a palette or a
        // single colour.
        val roll = Random.source.next()
        // Half of these get the default colours, half a random tint.
        if (roll < 0.2) {
            if (Random.source.next() < 0.5) {
                paintDefaultColors(container)
            } else {
                paintRandomTinted(container)
            }
        } else {
            // Without a sign, option is always 0, so the palette is used. With a sign, palette and
            // solid colour are equally likely. Example: a draw of 0.7 times 2 floors to 1, giving
            // a solid colour.
            val variation = if (hasSign) 2.0 else 1.0
            val option = floor(Random.source.next() * variation).toInt()
            when (option) {
                0 -> paintPaletteRandom(container)
                1 -> paintSolidRandom(container)
            }
        }
    }

    companion object {
        private val baseColors = intArrayOf(
            0x1D89D5, 0xDC6569, 0x69B24C, 0xFFFFFF, 0x8B75A5, 0xFEAA42
        )

        /**
         * Each entry is a two-colour IntArray, typed Any and cast back in paintPaletteRandom.
         * Several second colours are blends of the first.
         */
        private val palettes: Array<Any> = arrayOf(
            intArrayOf(0xFEAA42, 0xFFFFFF),
            intArrayOf(0x69B24C, ColorMixer.blend(0x69B24C, 0.2f)),
            intArrayOf(0x1D89D5, ColorMixer.blend(0x1D89D5, 0.2f)),
            intArrayOf(0xDC6569, ColorMixer.blend(0xDC6569, 0.2f)),
            intArrayOf(0x1D89D5, 0xDC6569),
            intArrayOf(0xDC6569, 0xFFFFFF)
        )

        private val patchMasks: Array<IntArray> = arrayOf(
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0),
            intArrayOf(0, 0, 0, 1, 1, 0, 0, 0, 0)
        )

        private fun paintPatchesRandomly(container: DisplayObjectContainer, colors: IntArray) {
            val bodyHash = NameHasher.hash("body_mc")
            // The cast fails if no child hashes to "body_mc". Missing patch children are simply
            // skipped.
            val body = container.children.firstOrNull { it.nameHash == bodyHash } as DisplayObjectContainer
            for (stripe in 0 until 5) {
                for (cell in 0 until 9) {
                    val name = "p" + (stripe + 1) + "_" + (cell + 1)
                    val hash = NameHasher.hash(name)
                    val dob = body.children.firstOrNull { it.nameHash == hash }
                    if (dob != null) {
                        // Each patch draws its own colour independently, so neighbouring patches
                        // may match.
                        dob.color = colors[floor(Random.source.next() * colors.size).toInt()]
                    }
                }
            }
        }

        /**
         * With reversed, colours change per stripe; otherwise they change per cell. Example: 2
         * colours, offset 1, cell 4 gives index (4+1)%2 = 1.
         */
        private fun paintPatchesWithOffset(container: DisplayObjectContainer, colors: IntArray, reversed: Boolean, offsetByColorCount: Boolean = false) {
            val offset = if (offsetByColorCount) floor(Random.source.next() * colors.size).toInt() else 0
            val bodyHash = NameHasher.hash("body_mc")
            val body = container.children.firstOrNull { it.nameHash == bodyHash } as DisplayObjectContainer
            for (stripe in 0 until 5) {
                for (cell in 0 until 9) {
                    val name = "p" + (stripe + 1) + "_" + (cell + 1)
                    val hash = NameHasher.hash(name)
                    val dob = body.children.firstOrNull { it.nameHash == hash }
                    if (dob != null) {
                        val idx = if (reversed) stripe else cell
                        dob.color = colors[(idx + offset) % colors.size]
                    }
                }
            }
        }

        private fun paintDefaultColors(container: DisplayObjectContainer) {
            val colors = intArrayOf(0xDC6569, 0xFEAA42, 0xF6EA38, 0x69B24C, 0x1D89D5, 0x8B75A5)
            paintPatchesRandomly(container, colors)
        }

        private fun paintRandomTinted(container: DisplayObjectContainer) {
            val reversed = Random.source.next() < 0.5
            val colors = intArrayOf(0xDC6569, 0xFEAA42, 0xF6EA38, 0x69B24C, 0x1D89D5, 0x8B75A5)
            paintPatchesWithOffset(container, colors, reversed, true)
        }

        /**
         * A one-colour list makes every patch the same colour regardless of the index.
         */
        private fun paintSolidRandom(container: DisplayObjectContainer) {
            val colors = intArrayOf(MathUtil.pickRandomInt(baseColors))
            paintPatchesWithOffset(container, colors, reversed = false)
        }

        private fun paintPaletteRandom(container: DisplayObjectContainer) {
            val reversed = Random.source.next() < 0.5
            val colors = MathUtil.pickRandom(palettes) as IntArray
            paintPatchesWithOffset(container, colors, reversed, true)
        }
    }
}
