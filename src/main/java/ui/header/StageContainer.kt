package ui.header

import ui.layout.RsBox

/**
 * The screen's UI root on the stage: it covers the view and follows the view's size. The screen's
 * parts (header, time bar, forecast, HUD, landscape) join it as they come.
 */
class StageContainer : RsBox() {
    private val viewSizeListener: () -> Unit = { fitToView() }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().sizeChangedEvent.add(viewSizeListener)
        fitToView()
    }

    override fun doStageRemoved() {
        requireStage().sizeChangedEvent.remove(viewSizeListener)
        super.doStageRemoved()
    }

    private fun fitToView() {
        val stage = requireStage()
        setSize(stage.viewWidth.toFloat(), stage.viewHeight.toFloat())
    }
}
