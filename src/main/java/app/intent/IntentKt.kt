package app.intent

import android.content.Intent
import app.android.BundleConverter
import app.bundle.Bundle2
import app.model.Intent2

/**
 * A null intent leaves the receiver unchanged; otherwise the uri, mime type and extras are
 * replaced, with missing extras becoming an empty bundle.
 */
fun Intent2.applyIntent(intent: Intent?): Intent2 {
    if (intent == null) return this

    val data = intent.data
    this.uri = data?.toString()
    this.mimeType = intent.type

    val extras = intent.extras
    this.setExtras(if (extras != null) Bundle2(BundleConverter.convert(extras)) else Bundle2())

    return this
}
