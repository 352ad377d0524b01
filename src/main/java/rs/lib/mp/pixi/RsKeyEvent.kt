package rs.lib.mp.pixi

/**
 * A key event of the Android host. As the key handlers read it (UiControl, DayTile), a host key
 * has key code 0 and carries the android.view.KeyEvent key code in modifiers; the action is 0 down,
 * 1 up.
 */
class RsKeyEvent(val keyEvent: android.view.KeyEvent) :
    KeyEvent(0, keyEvent.keyCode, keyEvent.eventTime) {

    /**
     * Read from the wrapped Android event each time: 0 is down, 1 up.
     */
    override fun getKeyAction(): Int = keyEvent.action

    override fun getRepeatCount(): Int = keyEvent.repeatCount
}
