package geometry

/**
 * Space kept free at a rectangle's edges.
 */
class Insets(var left: Float = 0f, var top: Float = 0f, var right: Float = 0f, var bottom: Float = 0f)
