package app.controls

/**
 * A control whose subclass lays its children out itself, in onValidate.
 */
open class LayoutContainer : UiControl()
