package app.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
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
        val manager = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager
        assertNull(manager.findLastFragment())
        val first = Fragment()
        val second = Fragment()
        manager.beginTransaction().add(first, "first").add(second, "second").commitNow()
        assertSame(second, manager.findLastFragment())

        manager.removeFragmentByTag("none")
        manager.removeFragmentByTag("second")
        manager.executePendingTransactions()
        assertSame(first, manager.findLastFragment())
        assertNull(manager.findFragmentByTag("second"))
    }
}
