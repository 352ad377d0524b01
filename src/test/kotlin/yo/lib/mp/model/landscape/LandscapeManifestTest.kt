/*
 * Tests reading and writing landscape data. A manifest fixture that covers each field is read,
 * written and read again, and its deep copy is checked. WaterConfig fills its values from a type
 * preset and computes a projection. WaterInfo parses and writes its mask rect and reports a
 * manifest change to the LandscapeInfo that owns it.
 */
package yo.lib.mp.model.landscape

import json.JsonUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.DataEvent
import rs.core.event.Event

@RunWith(RobolectricTestRunner::class)
class LandscapeManifestTest {
    private val json = """{"type":"picture","name":"Valley","allowPublish":true,"version":3,"formatVersion":2,
        "overlayCopyrightBar":true,"panDown":false,"yMinPan":-10.5,"yMaxPan":20.0,
        "portrait":{"pivot":{"x":10,"y":20},"undisclosedSize":{"width":320,"height":480}},
        "landscape":{"pivot":{"x":30,"y":40},"undisclosedSize":{"width":640,"height":360}},
        "propertiesUi":[{"id":"p"}],"surpriseMenuUi":[{"id":"s"}],"actions":[{"id":"a1"},{"id":"a2"}],
        "horizonLevel":500,"views":[{"id":"night","entranceMode":1,"horizonLevel":480}]}"""

    /**
     * Deserializes into a new manifest.
     */
    private fun read(s: String) = LandscapeManifest().also { it.deserialize(s) }

    @Test
    fun manifestRoundTripKeepsEveryFieldAndCopyIsDeep() {
        val first = read(json)
        val m = read(first.serializeToString())
        // A second round trip gives the same text, so serialization is stable.
        assertEquals(first.serializeToString(), m.serializeToString())
        assertEquals(listOf("picture", "Valley", true, 3, 2, true, false, -10.5f, 20f),
            listOf(m.type, m.name, m.isPublishingAllowed, m.version, m.formatVersion, m.toOverlayCopyrightBar, m.isPanDownAllowed, m.yMinPan, m.yMaxPan))
        // Orientation 2 holds the "landscape" block: pivot 30, 40 and size 640 by 360.
        assertEquals(listOf(30f, 40f, 640f, 360f), m.getOrientationInfo(2)!!.let { listOf(it.pivot.x, it.pivot.y, it.undisclosedSize.x, it.undisclosedSize.y) })
        assertEquals(first.getOrientationInfo(1), m.getOrientationInfo(1))
        assertEquals(listOf("a1", "a2"), m.actions!!.ids)
        assertEquals("[{\"id\":\"p\"}][{\"id\":\"s\"}]", "${m.propertiesUi!!.writeJson()}${m.surpriseMenuUi!!.writeJson()}")
        // The default view comes first, with no id and the top-level horizonLevel of 500; "night"
        // follows.
        assertEquals(listOf(null to 500, "night" to 480), m.views.map { it.id to it.horizonLevel })
        assertEquals(1, m.views[1].entranceMode)

        // The copy is checked for equality, then changed in three places to show that the original
        // is not affected.
        val copy = m.copy()
        assertEquals(m.serializeToString(), copy.serializeToString())
        copy.getDefaultView().horizonLevel = 1
        copy.views[1].entranceMode = 0
        copy.getOrientationInfo(1)!!.pivot.x = 99f
        assertEquals(500, m.getDefaultView().horizonLevel)
        assertEquals(1, m.views[1].entranceMode)
        assertEquals(10f, m.getOrientationInfo(1)!!.pivot.x)
        // An undisclosed size without width drops the orientation (the error is reported).
        assertNull(read("""{"portrait":{"pivot":{"x":1,"y":2},"undisclosedSize":{"height":3}}}""").getOrientationInfo(1))
    }

    @Test
    fun waterConfigReadsPresetAndComputesProjection() {
        val config = WaterConfig()
        // Fields missing from the JSON, such as normals, come from the "far" type.
        config.readJson(JsonUtil.parse("""{"type":"far","cameraAltitudeMeters":15,"color":"336699",
            "riverFlowDirectionDegrees":90,"originalReflectionFraction":0.3,"reflectionShift":20}"""))
        assertEquals(listOf("normal1.png", 2f, 0.8f, 0.7f), listOf(config.normals, config.camY, config.opacity, config.reflectionPercent))
        // 0x33, 0x66 and 0x99 divided by 255 give 0.2, 0.4 and 0.6, with alpha 1.
        assertEquals(listOf(0.2f, 0.4f, 0.6f, 1f), config.color.toList())
        assertEquals(WaterConfig.FlowDirectionType.FIXED, config.flowDirectionType)
        // 90 degrees gives the direction (−1, 0).
        assertEquals(-1f, config.flowDirection.x, 1e-6f)
        assertEquals(0f, config.flowDirection.y, 1e-6f)
        assertTrue(config.useRealReflection && "USE_REAL_REFLECTION" in config.macros)
        // Derives dirZ, angleX and biasY from the config and the value 400.
        config.computeProjection(400)
        assertEquals(1f, config.dirZ, 1e-6f)
        assertEquals(44.93f, config.angleX, 0.01f)
        assertEquals(0.05f, config.biasY, 1e-6f)
        val ocean = WaterConfig()
        ocean.readJson(JsonUtil.parse("""{"type":"ocean","oceanFlowDirectionDegrees":0}"""))
        // The ocean type picks other normals, a semicircle flow and the OCEAN macro.
        assertEquals(listOf("normal11.png", WaterConfig.FlowDirectionType.SEMICIRCLE, true), listOf(ocean.normals, ocean.flowDirectionType, "OCEAN" in ocean.macros))
    }

    @Test
    fun waterInfoReadsAndWritesItsMaskRect() {
        val info = LandscapeInfo("valley")
        val manifest = LandscapeManifest()
        // WaterInfo is bound to the default view of a new manifest, owned by info.
        val water = WaterInfo(LandscapeViewInfo(info, manifest.getDefaultView()))
        val deltas = ArrayList<LandscapeInfoDelta>()
        // Collects every delta that info reports.
        info.onChange.add { e: Event -> deltas.add((e as DataEvent).data as LandscapeInfoDelta) }
        // Spaces around the numbers are accepted.
        water.readJson(JsonUtil.parse("""{"maskRect":" 10, 20.5 ,300,-4"}""").jsonObject)
        val map = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        water.writeJson(map)
        // Written back as floats joined by ", ".
        assertEquals("{\"maskRect\":\"10.0, 20.5, 300.0, -4.0\"}", JsonObject(map).toString())
        // Setting the rect invalidates the view: the info reports a manifest change.
        info.apply()
        // Exactly one delta, and it flags the manifest.
        assertTrue(deltas.single().manifest)
        // Three numbers instead of four give null.
        assertNull(water.parseRect(null, "10, 20, 30"))
        // A malformed number gives null.
        assertNull(water.parseRect(null, "1..2, 3, 4, 5"))
        water.readJson(JsonUtil.parse("""{"maskRect":"bad"}""").jsonObject)
        // An unparseable maskRect clears the rect read earlier.
        assertNull(water.maskRect)
    }
}
