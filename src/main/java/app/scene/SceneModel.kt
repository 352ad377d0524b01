package app.scene

/**
 * The scene model of a landscape view (Landscape.sceneModel).
 */
class SceneModel
