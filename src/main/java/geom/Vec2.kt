package geom

/**
 * A scratch float array of eight slots, large enough for a colour transform (four multipliers,
 * four offsets), which is how its users fill it.
 */
fun vec2(): FloatArray = FloatArray(8)
