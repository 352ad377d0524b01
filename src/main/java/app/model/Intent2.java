package app.model;

import app.bundle.Bundle2;

/** A platform-free intent: data uri, mime type and extras. */
public class Intent2 {
    private String uri;
    private String mimeType;
    private Bundle2 extras = new Bundle2();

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

    public Bundle2 getExtras() {
        return extras;
    }

    public void setExtras(Bundle2 extras) {
        this.extras = extras;
    }
}
