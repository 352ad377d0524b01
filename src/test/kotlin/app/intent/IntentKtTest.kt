package app.intent

import android.content.Intent
import android.net.Uri
import app.model.Intent2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntentKtTest {
    @Test
    fun copiesUriMimeTypeAndExtras() {
        val intent = Intent().setDataAndType(Uri.parse("content://notes/7"), "text/plain").putExtra("count", 3)
        val intent2 = Intent2().applyIntent(intent)
        assertEquals("content://notes/7", intent2.uri)
        assertEquals("text/plain", intent2.mimeType)
        assertEquals(mapOf("count" to 3), intent2.extras.map)

        assertSame(intent2, intent2.applyIntent(null))
        assertEquals("text/plain", intent2.mimeType)

        intent2.applyIntent(Intent())
        assertNull(intent2.uri)
        assertEquals(emptyMap<String, Any?>(), intent2.extras.map)
    }
}
