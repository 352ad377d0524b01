/*
 * Keeps a registry of control initializers keyed by style name and applies the matching one to a
 * control. addInitializer fills the registry, either as the style-wide default or under a
 * particular control name. applyInitializer looks up the control's style name and prefers a
 * name-specific initializer over the default. reset empties the registry and then calls buildSkin,
 * so a subclass that relies on reset must register its initializers again there. The font style
 * fields are lateinit, so reading one that no subclass has assigned throws.
 */
package app.controls

import app.font.TextStyle

abstract class ControlSkin {

    lateinit var smallFontStyle: TextStyle

    lateinit var mediumFontStyle: TextStyle

    lateinit var largeFontStyle: TextStyle

    lateinit var ampmFontStyle: TextStyle

    lateinit var smallTimeFontStyle: TextStyle

    lateinit var hugeFontStyle: TextStyle

    /**
     * The style of plain text over the UI.
     */
    fun textStyle(): TextStyle = mediumFontStyle

    constructor() {
    }

    /**
     * A second call with the same className and typeName replaces the earlier handler. Without
     * typeName the handler becomes the style-wide default, again replacing any previous default.
     */
    fun addInitializer(
        handler: ControlInitializer,
        className: String,
        typeName: String? = null,
    ) {
        var entry = handlers[className]
        if (entry == null) {
            entry = HandlerEntry()
            handlers[className] = entry
        }
        if (typeName != null) {
            var nameMap = entry.getNameMap()
            if (nameMap == null) {
                nameMap = HashMap<String, ControlInitializer>()
                entry.setNameMap(nameMap)
            }
            nameMap[typeName] = handler
        } else {
            entry.setInitializer(handler)
        }
    }

    fun reset() {
        handlers.clear()
        buildSkin()
    }

    protected abstract fun buildSkin()

    /**
     * Example: a control with style name "RsButton" and name "ok" gets the handler registered for
     * "ok" under "RsButton" if there is one, otherwise the "RsButton" default. With no style name
     * or no entry for it, nothing is applied.
     */
    fun applyInitializer(control: UiControl) {
        val styleName = control.getStyleName() ?: return
        val entry = handlers[styleName] ?: return
        var initializer: ControlInitializer? = null
        val nameValue = control.name
        if (nameValue != null) {
            initializer = entry.getNameMap()?.get(nameValue)
        }
        if (initializer == null) {
            initializer = entry.getInitializer()
        }
        initializer?.apply(control)
    }

    private val handlers = HashMap<String, HandlerEntry>()

    /**
     * The name map stays null until the first registration that passes a typeName.
     */
    private inner class HandlerEntry {
        private var initializer: ControlInitializer? =
            null
        private var nameMap: HashMap<String, ControlInitializer>? =
            null

        fun getInitializer(): ControlInitializer? {
            return initializer
        }

        fun getNameMap(): HashMap<String, ControlInitializer>? {
            return nameMap
        }

        fun setInitializer(value: ControlInitializer?) {
            initializer = value
        }

        fun setNameMap(value: HashMap<String, ControlInitializer>?) {
            nameMap = value
        }
    }

    abstract class ControlInitializer {
        abstract fun apply(control: UiControl)
    }
}
