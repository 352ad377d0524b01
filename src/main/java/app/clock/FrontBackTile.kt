/*
 * Stacks a back display object under a front one, forwards pressed state to each that is
 * Pressable, and sizes both to the box on every validation.
 */
package app.clock

import app.controls.Pressable
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import ui.layout.RsBox

class FrontBackTile(private val front: DisplayObject, private val back: DisplayObject) : RsBox(), Pressable {
	init {
		addChild(back)
		addChild(front)
	}

	override fun setPressed(value: Boolean) {
		if (front is Pressable) {
			front.setPressed(value)
		}
		if (back is Pressable) {
			back.setPressed(value)
		}
	}

	override fun onValidate() {
		DisplayUtil.setSizeOf(back, getWidth(), getHeight())
		DisplayUtil.setSizeOf(front, getWidth(), getHeight())
	}
}
