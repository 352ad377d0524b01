package yo.lib.mp.model.ui

import android.content.Context
import android.os.Looper
import app.App
import app.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel

/**
 * D2: the geo binding dialog's model for a location loaded from the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GeoLandscapeBindingDialogViewModelTest {
    @Test
    fun listsChoicesAndPreselectsBinding() {
        // the start loads the location from the server
        startApp()
        val location = YoModel.locationManager.location
        // Polls up to 100 × 50 ms (about 5 s), idling the main looper each round so work posted by
        // the load runs.
        for (i in 0 until 100) {
            if (location.info != null) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // !! fails with a NullPointerException if the location still has no id.
        val id = location.getId()!!
        val model = GeoLandscapeBindingDialogViewModel(id)
        assertEquals(listOf("Riga", "Everywhere except assigned", "Everywhere"), model.items.map { it.label })
        assertEquals("location", model.findSelectedItem().id)

        val prefs = App.instance().getSharedPreferences("geoLandscapeBinding", Context.MODE_PRIVATE)
        // The stored value is an item id; each check builds a fresh model after the write.
        prefs.edit().putString(id, "everywhere").commit()
        assertEquals("everywhere", GeoLandscapeBindingDialogViewModel(id).findSelectedItem().id)
        // a stored binding that names no item falls back to the first
        prefs.edit().putString(id, "moon").commit()
        assertEquals("location", GeoLandscapeBindingDialogViewModel(id).findSelectedItem().id)
        // a location with no folder
        assertThrows(IllegalStateException::class.java) { GeoLandscapeBindingDialogViewModel("nowhere") }
    }
}
