package com.mivorio.dev455392.app990339;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links: the app's own links in its screens, any other in the app that views it. */
final class LinkLauncher {
    /** The page (such as "/index.html") a screen opens, as Custompage886774 reads it. */
    static final String NAVIGATION_PAGE = "com.mivorio.dev455392.app990339.NAVIGATION_PAGE";

    private LinkLauncher() {
    }

    /** Views the URL in the app for it; throws ActivityNotFoundException when there is none. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an app link, mivorio://SCREEN/PAGE: the app's screen class SCREEN, handed PAGE as its
     * NAVIGATION_PAGE. False when the app has no such screen.
     */
    static boolean openUri(Context context, Uri uri) {
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /** The intent that hands a link to another app: an SMS link to one that writes the message. */
    static Intent createIntent(Uri uri, String scheme) {
        boolean sms = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(sms ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
