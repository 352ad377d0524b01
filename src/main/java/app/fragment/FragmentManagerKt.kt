/*
 * Extension helpers on FragmentManager: one returns the last entry of its fragment list, or null
 * when the list is empty, and the other removes the fragment with a given tag if there is one.
 */
package app.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun FragmentManager.findLastFragment(): Fragment? {
    val fragments = fragments
    return if (fragments.isEmpty()) {
        null
    } else fragments.last()
}

fun FragmentManager.removeFragmentByTag(tag: String) {
    val fragment = findFragmentByTag(tag)
    if (fragment != null) {
        beginTransaction().remove(fragment).commit()
    }
}
