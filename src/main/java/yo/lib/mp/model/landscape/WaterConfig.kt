/*
 * Holds the rendering parameters of one water surface, filled from a landscape JSON description
 * and from the view height. readJson sets the camera fields, flow direction, reflection mode and
 * color, then applies a preset for the water type; computeProjection turns fov, horizonLevel and
 * reflectionShift into dirZ, angleX and biasY. readJson picks the near normal map from dirZ, so
 * computeProjection must already have run for that choice to see the current field of view.
 * setIceParameters overwrites part of a preset afterwards, and clone gives a copy with its own
 * color array, macro set and flow Point.
 */
package yo.lib.mp.model.landscape

import json.JsonUtil
import rs.lib.mp.pixi.Point
import kotlinx.serialization.json.JsonElement
import o9.ColorUtils
import rs.core.severe
import math.MathUtil
import kotlin.math.atan
import kotlin.math.tan

class WaterConfig {
    enum class Type {
        NEAR, FAR, OCEAN
    }

    enum class FlowDirectionType {
        FREE, SEMICIRCLE, FIXED
    }

    var type: Type = Type.NEAR
    var normals: String = "normal0.png"

    var angleX = 0f
    var camY = 0f
    var biasY = 0f
    var reflectionShift = 0f
    var dirZ = 0f
    var fresnelF0 = 0f
    var opacity = 0f
    var waveHeight = 0f
    var lengthyReflections = 0f
    var smoothReflections = 0f
    var smoothReflectionsMax = 0f
    var waterSpeed = 0f
    var waveFrequency = 1f
    var windSpeed = 0f

    var waterSpeedLf = 0.07f
    var lfWaveHeight = 0.1f
    var lfWaveFrequency = 0.1f
    var lfWaveChoppy = 0.25f

    var lfWindSpeed = 0f

    var allowFoam = true
    var unitsToMeters = 1f

    /**
     * RGBA components in 0..1, set by readJson or setIceParameters; reading it before either has
     * run, clone included, throws UninitializedPropertyAccessException.
     */
    lateinit var color: FloatArray

    /**
     * Names such as USE_REAL_REFLECTION and OCEAN, kept in a LinkedHashSet so insertion order
     * holds and repeats are ignored; readJson only adds to it, so names from an earlier read stay.
     */
    var macros: MutableSet<String> = LinkedHashSet()

    var fov = 90f
    var horizonLevel = 0.5f
    var flowDirection = Point()
    var flowDirectionType: FlowDirectionType = FlowDirectionType.FREE
    var useRealReflection = false
    var reflectionPercent = 1f
    var allowInteractive = true

    /**
     * Copies every field, giving color, macros and flowDirection new containers so later edits to
     * the copy do not reach this instance; needs color to be set first.
     */
    fun clone(): WaterConfig {
        val config = WaterConfig()
        config.normals = normals
        config.angleX = angleX
        config.camY = camY
        config.biasY = biasY
        config.reflectionShift = reflectionShift
        config.dirZ = dirZ
        config.fresnelF0 = fresnelF0
        config.opacity = opacity
        config.waveHeight = waveHeight
        config.lengthyReflections = lengthyReflections
        config.smoothReflections = smoothReflections
        config.smoothReflectionsMax = smoothReflectionsMax
        config.waterSpeed = waterSpeed
        config.waterSpeedLf = waterSpeedLf
        config.waveFrequency = waveFrequency
        config.lfWaveHeight = lfWaveHeight
        config.lfWaveFrequency = lfWaveFrequency
        config.lfWaveChoppy = lfWaveChoppy
        config.lfWindSpeed = lfWindSpeed
        config.windSpeed = windSpeed
        config.unitsToMeters = unitsToMeters
        config.allowFoam = allowFoam
        config.color = color.copyOf()
        config.macros = this.macros.toMutableSet()
        config.fov = fov
        config.horizonLevel = horizonLevel
        config.flowDirection = Point(flowDirection)
        config.useRealReflection = useRealReflection
        config.reflectionPercent = reflectionPercent
        config.allowInteractive = allowInteractive
        config.type = type
        config.flowDirectionType = flowDirectionType
        return config
    }

    fun computeProjection(height: Int) {
        // dirZ is the cotangent of half the field of view: fov 90 gives tan(45°) = 1, so dirZ = 1,
        // while fov 60 gives about 1.732.
        dirZ = (1.0 / tan(MathUtil.toRadians(fov * 0.5))).toFloat()
        val angleXRad = -atan((2 * horizonLevel / height - 1) / dirZ)
        angleX = MathUtil.toDegrees(angleXRad).toFloat()

        // Expresses reflectionShift as a fraction of height, e.g. a shift of 12 over a height of
        // 600 gives 0.02.
        biasY = reflectionShift / height.toFloat()
    }

    fun readJson(json: JsonElement) {
        // The cast throws if getString gives null, so every description must name a type.
        val type = JsonUtil.getString(json, "type") as String
        fov = JsonUtil.getFloat(json, "cameraFieldOfViewDegrees", 90f)
        horizonLevel = JsonUtil.getFloat(json, "horizonLevel", 0.5f)

        camY = JsonUtil.getFloat(json, "cameraAltitudeMeters", 2f)
        reflectionShift = JsonUtil.getFloat(json, "reflectionShift", 0f)
        // A stored fraction of 0.3 gives reflectionPercent 0.7; a missing key gives 1.
        reflectionPercent = 1 - JsonUtil.getFloat(json, "originalReflectionFraction", 0f)

        // The ocean key is checked first, so it wins when both keys are present; both branches
        // rotate the vector (0, -1) by the negated angle, and an angle of 0 leaves it at (0, -1).
        if (JsonUtil.hasKey(json, "oceanFlowDirectionDegrees")) {
            val flowAngle = JsonUtil.getFloat(json, "oceanFlowDirectionDegrees", Float.NaN)
            flowDirection = Point(0f, -1f).rotate(MathUtil.toRadians(-flowAngle.toDouble()).toFloat())
            flowDirectionType = FlowDirectionType.SEMICIRCLE
        } else if (JsonUtil.hasKey(json, "riverFlowDirectionDegrees")) {
            val flowAngle = JsonUtil.getFloat(json, "riverFlowDirectionDegrees", Float.NaN)
            flowDirection = Point(0f, -1f).rotate(MathUtil.toRadians(-flowAngle.toDouble()).toFloat())
            flowDirectionType = FlowDirectionType.FIXED
        } else {
            // Without either key there is no preferred direction: a zero Point with FREE.
            flowDirection = Point(0f)
            flowDirectionType = FlowDirectionType.FREE
        }

        allowInteractive = true
        // Real reflection is on whenever some original reflection is kept, with a small tolerance
        // so a fraction of exactly 0 leaves it off.
        useRealReflection = reflectionPercent < 1 - 1e-6f
        if (useRealReflection) {
            macros.add("USE_REAL_REFLECTION")
        }

        val cs = JsonUtil.getString(json, "color")
        color = if (cs != null) {
            val colorInteger = ColorUtils.parseColor(cs, 0)
            // Splits the packed 0xRRGGBB integer into channels scaled to 0..1 with alpha 1, e.g.
            // 0x336699 gives 0.2, 0.4, 0.6, 1.
            floatArrayOf(colorInteger.shr(16).and(0xff) / 255f, colorInteger.shr(8).and(0xff) / 255f, colorInteger.and(0xff) / 255f, 1f)
        } else {
            floatArrayOf(0f, 0f, 0f, 1f)
        }

        // Each type applies a fixed preset; an unknown type is reported through severe and leaves
        // the preset fields as they were.
        when (type) {
            "near" -> {
                this.type = Type.NEAR
                fresnelF0 = 0.0f
                opacity = 0.75f
                lengthyReflections = 1.0f
                smoothReflections = 1.5f
                smoothReflectionsMax = 4.5f
                waterSpeed = 0.008f
                waveHeight = 0.2f
                waveFrequency = 0.3f
                windSpeed = 1.0f

                waterSpeedLf = 0.07f
                lfWaveHeight = 0.65f
                lfWaveFrequency = 0.1f
                lfWaveChoppy = 0.45f
                lfWindSpeed = 0.7f

                // dirZ above 2.999 means a field of view under about 36.9 degrees; dirZ still
                // holds whatever the last computeProjection set, 0 on a fresh instance.
                this.normals = if (dirZ > 2.999f) "normal02.png" else "normal0.png"
                unitsToMeters = 2f
                // camY was read in meters and is rescaled into water units here: the default 2 m
                // becomes 1 for near and about 0.267 for far and ocean.
                camY /= unitsToMeters
                allowFoam = true
            }

            "far" -> {
                this.type = Type.FAR

                this.normals = "normal1.png"
                fresnelF0 = 0.2f
                opacity = 0.8f
                lengthyReflections = 1.0f
                smoothReflections = 1.0f
                smoothReflectionsMax = 10.0f
                waterSpeed = 0.005f
                waveHeight = 0.33f
                waveFrequency = 1.0f
                windSpeed = 0.5f

                waterSpeedLf = 0.07f
                lfWaveHeight = 0.65f
                lfWaveFrequency = 0.15f
                lfWaveChoppy = 0.42f
                lfWindSpeed = 0.9f

                unitsToMeters = 7.5f
                camY /= unitsToMeters
                allowFoam = true
            }

            "ocean" -> {
                this.type = Type.OCEAN
                this.normals = "normal11.png"
                fresnelF0 = 0.1f
                opacity = 0.85f
                lengthyReflections = 1.0f
                smoothReflections = 1.0f
                smoothReflectionsMax = 10.0f
                waterSpeed = 0.01f
                waveHeight = 0.3f
                waveFrequency = 1.0f
                windSpeed = 0.5f

                waterSpeedLf = 0.07f
                lfWaveHeight = 0.65f
                lfWaveFrequency = 0.15f
                lfWaveChoppy = 0.4f
                lfWindSpeed = 1.2f

                unitsToMeters = 7.5f
                camY /= unitsToMeters
                allowFoam = true
                macros.add("OCEAN")
            }

            else -> severe("Unknown water type: $type")
        }
    }

    /**
     * Overrides only waves, reflections, opacity, foam and color; speeds, wind, low-frequency
     * waves, type, normals and macros stay as readJson set them, and the color string is split
     * into channels the same way readJson does it.
     */
    fun setIceParameters() {
        waveFrequency = 0.5f
        waveHeight = 0.14f
        lengthyReflections = 0.8f
        smoothReflections = 10f
        fresnelF0 = 0f
        opacity = 1f
        allowFoam = false
        val c = ColorUtils.parseColor("e8f9ff", 0)
        color = floatArrayOf(c.shr(16).and(0xff) / 255f, c.shr(8).and(0xff) / 255f, c.and(0xff) / 255f, 1f)
    }
}
