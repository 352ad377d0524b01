/*
 * Checks the findLastFragment and removeFragmentByTag extensions on a real FragmentManager. It
 * covers an empty manager, two headless fragments, an unknown tag and a fragment whose view sits
 * in the activity's content.
 */
package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentManagerKtTest {
    @Test
    fun findsTheLastFragmentAndRemovesOneByTag() {
        // setup() brings the FragmentActivity to resumed, so commitNow and view creation can run.
        val manager = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager
        // With no fragments added, the result is null.
        assertNull(manager.findLastFragment())
        val first = Fragment()
        val second = Fragment()
        manager.beginTransaction().add(first, "first").add(second, "second").commitNow()
        // Of two fragments added in one transaction, the last one added is returned.
        assertSame(second, manager.findLastFragment())

        // An unknown tag changes nothing.
        manager.removeFragmentByTag("none")
        manager.removeFragmentByTag("second")
        // The checks follow executePendingTransactions, so the removal is checked only after
        // pending transactions have run.
        manager.executePendingTransactions()
        assertSame(first, manager.findLastFragment())
        assertNull(manager.findFragmentByTag("second"))

        // one with a view, in the activity's content
        val viewed = ViewFragment()
        manager.beginTransaction().add(android.R.id.content, viewed, "viewed").commitNow()
        assertSame(viewed, manager.findLastFragment())
        assertNotNull(viewed.requireView().parent)
        manager.removeFragmentByTag("viewed")
        manager.executePendingTransactions()
        assertNull(manager.findFragmentByTag("viewed"))
    }
}

/**
 * Returns a bare View, so this fragment has a view to attach under android.R.id.content.
 */
class ViewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) = View(inflater.context)
}
