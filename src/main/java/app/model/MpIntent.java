/*
 * Holds an intent's uri, mime type and extras in plain fields with getters and setters; the
 * setters store values as given, with no checks.
 */
package app.model;

import app.bundle.MpBundle;

/** A platform-free intent: data uri, mime type and extras. */
public class MpIntent {
    private String uri;
    private String mimeType;
    /**
     * Starts as a new empty bundle, so extras can be added without calling setExtras first.
     */
    private MpBundle extras = new MpBundle();

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public MpBundle getExtras() {
        return extras;
    }

    public void setExtras(MpBundle extras) {
        this.extras = extras;
    }
}
