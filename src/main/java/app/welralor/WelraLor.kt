/*
 * Lays out a centred row of dot sprites, one per crumb: the selected position uses a separate
 * selected sprite and the rest come from a pool of plain sprites kept at crumbCount minus one.
 * Setters only schedule validation; onValidate resizes the pool, places dots 16 scaled units
 * apart, sizes the control and sets half alpha when disabled.
 */
package app.welralor

import app.controls.UiControl
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture

/**
 * Кнопки-точки навигации
 */
class WelraLor : UiControl() {
    private var crumbCount = 0
    private var selectedIndex = 0
    private lateinit var selectedCrumb: Sprite
    private var crumbTexture: Texture? = null
    private val crumbs = ArrayList<Sprite>()

    private var defaultStyleName = "WelraLor"

    fun setCrumbCount(count: Int) {
        if (crumbCount == count) return
        crumbCount = count
        scheduleValidation()
    }

    fun setCrumbTexture(texture: Texture) {
        crumbTexture = texture
        scheduleValidation()
    }

    fun setSelectedCrumbTexture(subTexture: Texture) {
        selectedCrumb = Sprite(subTexture)
        scheduleValidation()
    }

    fun setSelectedIndex(index: Int) {
        if (selectedIndex == index) return
        selectedIndex = index
        scheduleValidation()
    }

    override fun onValidate() {
        val scale = requireStage().colorScheme.getScale()
        val texture = crumbTexture ?: return
        var size = crumbs.size
        // Trims the pool to crumbCount - 1 plain dots, removing from the end; a count of zero
        // leaves the pool as it is.
        if (crumbCount != 0 && crumbCount - 1 < crumbs.size) {
            for (i in crumbCount - 1 until size) {
                val crumb = crumbs.removeAt(size - 1)
                size--
                removeChild(crumb)
            }
        }
        if (crumbCount <= 1) return
        if (crumbCount - 1 > size) {
            for (i in size until crumbCount - 1) {
                val crumb = Sprite(texture)
                crumbs.add(crumb)
                addChild(crumb)
            }
        }
        // An out-of-range selection leaves the layout unchanged; setSelectedCrumbTexture must have
        // run before this point, since selectedCrumb is lateinit.
        if (selectedIndex >= crumbCount) return
        if (selectedCrumb.parent == null) {
            addChild(selectedCrumb)
        }
        val spacing = 16 * scale
        val crumbY = 4 * scale
        var crumbIndex = 0
        for (i in 0 until crumbCount) {
            val crumb = if (selectedIndex == i) {
                selectedCrumb
            } else {
                crumbs[crumbIndex++]
            }
            // Centres dot i about the middle; with 3 crumbs, spacing 16 and width 100, i = 0 gives
            // 50 + (0 - 1.5 + 0.5) * 16 = 34 and i = 2 gives 66.
            val centerX = (width / 2.0f) + ((i - (crumbCount / 2.0)) + 0.5) * spacing
            crumb.x = Math.floor(centerX - (crumb.width / 2.0f)).toFloat()
            crumb.y = Math.floor(crumbY - (crumb.height / 2.0)).toFloat()
        }
        // Height covers the dot offset plus the selected dot's height and 2 extra units.
        val barHeight = crumbY + selectedCrumb.height + 2
        applySize(width, barHeight, false)
        alpha = if (isWorldEnabled) 1.0f else 0.5f
    }

    override fun getStyleName(): String = defaultStyleName
}
