package seasonal

/**
 * The landscape stage's seasonal model (LandscapeStage.model), created on first use and disposed
 * with the stage. It holds the screen's metrics.
 */
class SeasonalModel {
    val screen = Screen()

    class Screen {
        // Read anew on each access, from the system resources, not the window's.
        val metrics: android.util.DisplayMetrics
            get() = android.content.res.Resources.getSystem().displayMetrics
    }

    fun dispose() {
    }
}
