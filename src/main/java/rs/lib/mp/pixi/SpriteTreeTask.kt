package rs.lib.mp.pixi

import rs.core.task.Task

abstract class SpriteTreeTask (protected var renderer: Renderer): Task() {

	/**
	 * Loaded sprite tree. Not valid until task complete.
	 */
	var spriteTree: SpriteTree? = null

	var ownsTexture = false

	override fun doDispose() {
		// Disposing the task also disposes the tree and its texture.
		spriteTree?.dispose()
		spriteTree = null
		super.doDispose()
	}

}
