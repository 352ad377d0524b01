package platform

/**
 * Stand-in for the handle to the engine's native library (not in this tree). The batch renderer
 * takes it at construction and calls nothing on it.
 */
open class NativeApi
