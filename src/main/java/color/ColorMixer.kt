package color

object ColorMixer {
    /**
     * color (0xRRGGBB) mixed towards white by f (0: the colour, 1: white).
     */
    fun blend(color: Int, f: Float): Int {
        var result = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val c = (color shr shift) and 0xff
            // f 0.5 takes 0x40 to 0xA0: 64 + 191 × 0.5 = 159.5, which rounds to 160. The top byte
            // is dropped.
            result = result or (Math.round(c + (255 - c) * f) shl shift)
        }
        return result
    }
}
