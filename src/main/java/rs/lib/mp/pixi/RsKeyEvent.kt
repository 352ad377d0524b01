package rs.lib.mp.pixi

/**
 * A key event of the Android host: key code, meta state and action (0 down, 1 up) of the
 * android.view.KeyEvent.
 */
class RsKeyEvent(val keyEvent: android.view.KeyEvent) :
    KeyEvent(keyEvent.keyCode, keyEvent.metaState, keyEvent.eventTime) {

    override fun getKeyAction(): Int = keyEvent.action
}
