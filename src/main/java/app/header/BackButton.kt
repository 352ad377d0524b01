/*
 * Back button that asks the view's controller to navigate back, showing an arrow texture from the
 * current stage's UI atlas.
 */
package app.header

import app.controls.SkinnedButton
import app.landscape.LandscapeStage
import device.DeviceInfo
import screen.ScreenView

class BackButton(private val view: ScreenView) : SkinnedButton() {
    override fun onClick() {
        view.controller.navigateBack();
    }

    init {
        isInteractive = true

        setClickable(true)

        val atlas = LandscapeStage.current().uiAtlas

        // Tablets use a separate arrow texture id.
        val id = if (DeviceInfo.isTablet()) "ic_arrow_back_ios" else "ic_arrow_back";

        setContent(atlas.requireNamedTexture(id))
    }
}
