package base

/**
 * A closed range of floats, min..max.
 */
class Range(@JvmField val min: Float, @JvmField val max: Float)
