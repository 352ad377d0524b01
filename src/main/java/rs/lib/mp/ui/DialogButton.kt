package rs.lib.mp.ui

/**
 * A dialog's button: its label.
 */
class DialogButton(val label: String)
