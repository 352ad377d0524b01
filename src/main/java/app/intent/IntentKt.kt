/*
 * Copies an Intent's data URI, MIME type and extras into this MpIntent, setting empty extras when
 * absent; a null intent changes nothing.
 */
package app.intent

import android.content.Intent
import app.android.BundleConverter
import app.bundle.MpBundle
import app.model.MpIntent

fun MpIntent.applyIntent(intent: Intent?): MpIntent {
    if (intent == null) return this

    val data = intent.data
    this.uri = data?.toString()
    this.mimeType = intent.type

    val extras = intent.extras
    this.setExtras(if (extras != null) MpBundle(BundleConverter.convert(extras)) else MpBundle())

    return this
}
