package app.tutorial

/**
 * The tutorial's look: its images (finger, swipe arrow) are drawn at one dp per atlas pixel.
 */
object TutorialUi {
    /**
     * With 1, atlas images are drawn at their own size in dp, with no extra scaling.
     */
    fun getImageScale(): Float = 1f
}
