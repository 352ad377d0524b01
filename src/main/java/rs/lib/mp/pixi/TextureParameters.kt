package rs.lib.mp.pixi

/**
 * Per-texture parameters; MpTexture holds one.
 */
class TextureParameters
