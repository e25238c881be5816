package com.mivorio.dev455392.app990339;

import android.net.Uri;

/** What kind of link a URI is, and how it reads to the user. */
final class LinkUtils {
    /** The scheme of the app's own links (see LinkLauncher.openUri). */
    static final String APP_SCHEME = "mivorio";

    private LinkUtils() {
    }

    static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** Links a WebView loads itself: web pages, and the pages shipped with the app (file:). */
    static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** The number a tel: link dials, as a tel: URI; tel://NUMBER and tel:NUMBER alike. */
    static Uri getDialTarget(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The link as the user reads it, with its escapes decoded. */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address in short: http://www.example.com/ reads example.com. */
    static String formatDisplayUrl(String url) {
        return url.replaceFirst("^https?://(www\\.)?", "").replaceFirst("/$", "");
    }
}
