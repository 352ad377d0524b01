package seasonal

/**
 * The landscape stage's seasonal model (LandscapeStage.model), created on first use and disposed
 * with the stage. It holds nothing yet.
 */
class SeasonalModel {
    fun dispose() {
    }
}
