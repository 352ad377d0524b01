package app.controls

/**
 * A small button, skinned by the skin's "NanoMonitor" initializer.
 */
open class NanoMonitor : SkinnedButton() {
    /**
     * The skin finds its initializer by this name, so the two must match.
     */
    override fun getStyleName(): String = "NanoMonitor"
}
