package app.thunder

import context.applyColorTransform

/**
 * Fills ct with the light of the layer ("ground", "light") at distance d.
 */
fun Actor.updateLightTransform(ct: FloatArray, d: Float, layer: String = "ground") = applyColorTransform(ct, d, layer)
