package com.mivorio.dev455392.app990339;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

/** The forms of a link that the app hands to other apps. */
final class UriUtils {
    private UriUtils() {
    }

    /**
     * The URI with the code added as its "code" query parameter. Only hierarchical URIs
     * (market://details?id=...) have a query; opaque ones (tel:, mailto:, geo:) come back as they are.
     */
    static Uri withCode(Uri uri, int code) {
        if (!uri.isHierarchical()) {
            return uri;
        }
        return uri.buildUpon().appendQueryParameter("code", String.valueOf(code)).build();
    }

    /** The URI in plain ASCII, characters beyond it percent-encoded; fails on a malformed URI. */
    static Uri toExternalUri(Uri uri) throws URISyntaxException {
        return Uri.parse(new URI(uri.toString()).toASCIIString());
    }
}
