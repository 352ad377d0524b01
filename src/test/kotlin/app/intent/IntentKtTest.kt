/*
 * Checks that MpIntent.applyIntent copies an Android intent's data URI, MIME type and extras into
 * the model and returns the same instance, and how null and empty intents change values it already
 * holds.
 */
package app.intent

import android.content.Intent
import android.net.Uri
import app.model.MpIntent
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
        val mpIntent = MpIntent().applyIntent(intent)
        assertEquals("content://notes/7", mpIntent.uri)
        assertEquals("text/plain", mpIntent.mimeType)
        assertEquals(mapOf("count" to 3), mpIntent.extras.map)

        // A null intent gives back the receiver itself and keeps the MIME type copied before.
        assertSame(mpIntent, mpIntent.applyIntent(null))
        assertEquals("text/plain", mpIntent.mimeType)

        // An intent with no data and no extras sets uri back to null and empties the extras map.
        mpIntent.applyIntent(Intent())
        assertNull(mpIntent.uri)
        assertEquals(emptyMap<String, Any?>(), mpIntent.extras.map)
    }
}
