/*
 * Sets up the header's more-options button and manages its AlphaSkin alpha. setUp must run first:
 * it sets the button's padding, width, icon and alpha key, and registers a click listener and an
 * added-to-stage listener. On the first add to stage, a check of the license and sale options is
 * posted to the clock thread. If that check passes, an alpha refresh is posted to the header's
 * thread. Clicking applies any pending alpha and posts a layout-mode update. start() sets a flag
 * that turns both deferred actions into no-ops, and it applies pending alpha at once if the button
 * is on a stage.
 */
package app.header

import app.controls.AlphaSkin
import app.controls.SkinnedButton
import app.landscape.LandscapeStage
import y7.Clock
import debug.DebugFlags
import device.DeviceInfo
import rs.core.event.EventListener
import rs.core.event.SimpleListener
import rs.core.formatStackTrace
import rs.core.severe
import rs.lib.mp.pixi.RegionImage
import yo.core.options.Options
import yo.lib.mp.model.YoModel

class HeaderAlphaController(private val header: HeaderView) {
    /**
     * Set only by start(). Once true, the posted alpha refresh and the layout-mode update both
     * return early.
     */
    private var started = false
    private val view: SkinnedButton
        get() = header.headerButton

    /**
     * This listener removes itself on the first added-to-stage event, so the discount check is
     * posted only once.
     */
    private val addedListener: SimpleListener = object : SimpleListener {
        override fun onEvent() {
            view.getOnAddedToStage().removeListener(this)
            Clock.getThreadController().post(this::runDiscountCheck)
        }

        private fun applyAlphaSkin() {
            if (started) return

            // The up skin must be an AlphaSkin. Otherwise this cast throws ClassCastException.
            val v = view.getUpSkin() as AlphaSkin
            v.refreshAlpha()
        }

        private fun runDiscountCheck() {
            val m = YoModel
            // In sale mode, hasDiscount is true when there is no discount feature id, or when that
            // feature has already been seen.
            var hasDiscount = false
            if (m.licenseManager.isSaleMode) {
                val saleFeatureId = m.licenseManager.discountSaleFeatureId
                if (saleFeatureId != null) {
                    hasDiscount = Options.isFeatureSeen(saleFeatureId)
                } else {
                    hasDiscount = true
                }
            }

            // Continues only for a free license with sale and sale hint enabled, in sale mode, and
            // with hasDiscount false. Example: free user, sale mode, feature id set but not yet
            // seen, so it posts the refresh.
            if (!m.licenseManager.isFree || !Options.isSaleEnabled() || !Options.isSaleHintEnabled() || !m.licenseManager.isSaleMode || hasDiscount) return

           header.threadController.post { applyAlphaSkin() }
        }
    }

    private val stateListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val skin = view.getUpSkin() as AlphaSkin

            if (skin.isAlphaPending) {
                skin.applyAlpha()
            }

            // Deferred to the clock thread. If start() runs before it executes, the layout change
            // is skipped.
            Clock.getThreadController().post { updateAlphaState() }
        }

        private fun updateAlphaState() {
            if (started) return

            // The layout mode is 1 on tablets and 2 otherwise.
            header.host.layout().setLayoutMode(if (DeviceInfo.isTablet()) 1 else 2)
        }
    }

    fun start() {
        started = true

        // Pending alpha is applied only when the button is already attached to a stage.
        if (view.stage != null) {
            val skin = view.getUpSkin() as AlphaSkin
            if (skin.isAlphaPending) {
                try {
                    skin.applyAlpha()
                } catch (e: Exception) {
                    val message = """
                        Unexpected crash, cause...
                        ${formatStackTrace(e)}
                        """.trimIndent()

                    // Debug builds rethrow as IllegalStateException. Otherwise the trace is logged
                    // with severe and start() returns normally.
                    if (DebugFlags.isDebug) {
                        throw IllegalStateException(message)
                    }

                    severe(message)
                }
            }
        }
    }

    fun setUp() {
        val scale = header.host.stageContainer.requireStage().colorScheme.uiScale()

        val atlas = LandscapeStage.current().uiAtlas
        // Host mode 2 hides the button. The rest of the setup still runs, so both listeners are
        // registered anyway.
        if (header.host.mode == 2) {
            view.isVisible = false
        }

        // Padding scales with the UI scale. Example: basePadding 8 and scale 2 give 16 on each
        // side.
        view.setPaddingLeft(header.basePadding * scale)
        view.setPaddingRight(header.basePadding * scale)
        view.setWidth(header.headerWidth)
        view.setContent(RegionImage(atlas.requireRegion("ic_more_vert_white_24dp")))
        view.setAlphaKey("alpha")

        view.onClickSignal.add(stateListener)
        view.getOnAddedToStage().add(addedListener)
    }
}
