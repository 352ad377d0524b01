package rs.lib.mp.ui

/**
 * An item of a choice list: its id, label and an optional description under the label.
 */
class ListItem(val id: String, val label: String, val description: String? = null)
