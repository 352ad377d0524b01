/*
 * Actor component that builds one GlowView on the landscape view, adds it to its container and
 * disposes it when the component is disposed.
 */
package sky.celestial

import app.geometry.ActorComponent

class SkyGlowBox : ActorComponent() {
    private lateinit var box: GlowView

    override fun onDispose() {
        box.dispose()
    }

    override fun onCreateChildren() {
        val box = GlowView(landscapeView)
        this.container.addChild(box)
        this.box = box
    }
}
