package control

/**
 * The landscape stage's controller (LandscapeStage.controller), created on first use and disposed
 * with the stage. It holds nothing yet.
 */
class Controller {
    fun dispose() {
    }
}
