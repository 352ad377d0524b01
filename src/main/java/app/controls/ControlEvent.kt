package app.controls

import rs.core.event.Event

/**
 * Tells that something about a control changed (its visibility or size).
 */
class ControlEvent(val control: UiControl) : Event("control")
