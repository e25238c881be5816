/*
 * Drives the Custompage886774 web screen under Robolectric. It opens the screen either from the
 * launcher's list entry or from a built intent. It then plays the WebView's part by calling the
 * screen's WebViewClient, WebChromeClient and DownloadListener directly and by pushing entries
 * onto the shadow's history, because the shadow WebView loads nothing itself. Each test reads what
 * the screen did from the shadows: the last loaded url, goBack calls, started intents, toasts,
 * dialogs and whether the activity is finishing. Every open and recreate replaces controller and
 * page, so the helpers act on the latest screen.
 */
package com.mivorio.dev455392.app990339;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * This is the WebView url prefix for files in the app's assets folder.
     */
    private static final String ASSETS = "file:///android_asset/";
    /**
     * This is the media host's plain html page, but the host need not run here, since the shadow
     * WebView never fetches it.
     */
    private static final String PAGE = "http://localhost:8765/page.html";

    private ActivityController<Custompage886774> controller;
    private Custompage886774 page;

    /** Starts the launcher and clicks the web screen's entry; answers the intent it starts. */
    private static Intent clickLauncherEntry() throws Exception {
        MivorioActivity launcher = LauncherTest.startFromLauncher();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        // The clicked position is the index of Custompage886774 in MainActivity.SCREENS; if the
        // screen were missing there, indexOf would give -1.
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(Custompage886774.class));
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume to a visible window; the idle
        // then runs anything the screen posted while starting.
        controller = Robolectric.buildActivity(Custompage886774.class, intent).setup();
        page = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView web() {
        return shadowOf(page.webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    /** What the WebView reports while it loads a page. */
    private void load(String url) {
        // These steps follow the order of a real load (started, history entry, finished), so
        // canGoBack and the refresh spinner see the state they would on a device.
        client().onPageStarted(page.webView, url, null);
        web().pushEntryToHistory(url);
        client().onPageFinished(page.webView, url);
    }

    private void pressBack() {
        // Both down and up are sent, so the test holds whichever of the two events the screen acts
        // on.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private Intent follow(String url) {
        // A result of true means the screen handled the link itself. The url is the assert
        // message, so a failing case inside a loop is named.
        assertTrue(url, client().shouldOverrideUrlLoading(page.webView, url));
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void opensTheDefaultPageFromTheLauncher() throws Exception {
        Intent intent = clickLauncherEntry();
        assertEquals(Custompage886774.class.getName(), intent.getComponent().getClassName());
        open(intent);
        String url = web().getLastLoadedUrl();
        // The default page comes from the string resource, and the asset must exist: open throws
        // IOException for a file missing from assets, which fails the test.
        assertEquals(page.getString(R.string.Custompage886774_webview_content), url);
        assertTrue(url.startsWith(ASSETS));
        page.getAssets().open(url.substring(ASSETS.length())).close();
    }

    @Test
    public void opensAnAssetPageByItsExtra() {
        open(new Intent(RuntimeEnvironment.getApplication(), Custompage886774.class)
                .putExtra(LinkLauncher.NAVIGATION_PAGE, "/index.html"));
        assertEquals(ASSETS + "Custompage886774/index.html", web().getLastLoadedUrl());
    }

    @Test
    public void refreshSpinsWhileLoadingAndReloadsTheLastPageAlsoAfterAnError() throws Exception {
        open(clickLauncherEntry());
        client().onPageStarted(page.webView, PAGE, null);
        // While a page loads, the refresh item's action view is expanded as a spinner; it
        // collapses once the page finishes.
        assertTrue(page.refreshItem.isActionViewExpanded());
        client().onPageFinished(page.webView, PAGE);
        assertFalse(page.refreshItem.isActionViewExpanded());
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, web().getLastLoadedUrl());

        client().onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // After a main-page error the screen loads about:blank. Refresh must still reload PAGE,
        // the last real page, and not the blank page the WebView now shows.
        assertEquals("about:blank", web().getLastLoadedUrl());
        load("about:blank");
        shadowOf(page).clickMenuItem(R.id.refresh);
        // The idle lets any reload the screen posted to the main looper run before the url is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web().getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryThenLeavesAlsoAfterARendererCrash() throws Exception {
        open(clickLauncherEntry());
        load(ASSETS + "Custompage886774/index.html");
        load(PAGE);
        pressBack();
        // With two history entries, the first back goes one page back in the WebView and leaves
        // the screen open; the second, with nothing left, finishes it.
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(page.isFinishing());
        pressBack();
        assertTrue(page.isFinishing());

        open(clickLauncherEntry());
        load(ASSETS + "Custompage886774/index.html");
        load(PAGE);
        // Returning true means the screen handled the renderer crash. Back must then finish the
        // screen even though the history still has entries.
        assertTrue(client().onRenderProcessGone(page.webView, null));
        pressBack();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aFailingMainPageShowsTheOfflineDialogWhoseRetryReloadsIt() throws Exception {
        open(clickLauncherEntry());
        client().onPageStarted(page.webView, PAGE, null);
        // An error for a subresource such as a stylesheet shows no dialog; only an error for the
        // page being loaded does.
        client().onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost:8765/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        client().onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check your connection and try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Retry reloads the failed page, again through the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web().getLastLoadedUrl());
    }

    @Test
    public void aWebLinkStaysInTheWebViewAndOtherLinksOpenTheirApps() throws Exception {
        open(clickLauncherEntry());
        // An http link returns false, so the WebView loads it itself and no intent starts.
        assertFalse(client().shouldOverrideUrlLoading(page.webView, PAGE));
        assertNull(shadowOf(page).getNextStartedActivity());

        // A tel: link opens the dialer with the number filled in (ACTION_DIAL), which places no
        // call.
        Intent dial = follow("tel:+15550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        // Each of these schemes gets ACTION_VIEW with the whole link, parsed as a Uri, as its
        // data.
        for (String link : new String[] {"mailto:info@localhost", "geo:0,0?q=Mivorio", "vnd.youtube:abc"}) {
            Intent view = follow(link);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(link), view.getData());
        }
        Intent market = follow("market://details?id=com.mivorio.dev455392.app990339");
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("com.mivorio.dev455392.app990339", market.getData().getQueryParameter("id"));

        // A scheme the screen doesn't know still gets an ACTION_VIEW intent, left to whichever app
        // claims it.
        Intent other = follow("spotify:track:abc");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(Uri.parse("spotify:track:abc"), other.getData());
    }

    @Test
    public void aLinkNoAppCanOpenShowsItsToast() throws Exception {
        open(clickLauncherEntry());
        // With checkActivities(true), startActivity throws ActivityNotFoundException when no
        // activity resolves the intent, as on a device without such an app. The screen has to
        // catch this and show the matching toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = {
            {"tel:5550100", page.getString(R.string.dialer_not_available)},
            {"mailto:info@localhost", page.getString(R.string.no_email_clients_configured)},
            {"geo:0,0", page.getString(R.string.no_app_found_to_open_map_location)},
            {"market://details?id=x", page.getString(R.string.no_app_found_to_open_market_link)},
            {"vnd.youtube:abc", page.getString(R.string.no_app_found_to_open_url)},
            {"spotify:track:abc", page.getString(R.string.no_app_found_to_open_url)},
        };
        for (String[] c : cases) {
            // follow still expects true, since the link counts as handled, but no intent is
            // recorded because starting it failed.
            assertNull(follow(c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void anAppLinkOpensTheAppsScreen() throws Exception {
        open(clickLauncherEntry());
        // The host part names the screen and the rest of the path becomes its NAVIGATION_PAGE
        // extra: this link opens Custompage886774 with "/index.html".
        Intent screen = follow("mivorio://Custompage886774/index.html");
        assertEquals(Custompage886774.class.getName(), screen.getComponent().getClassName());
        assertEquals("/index.html", screen.getStringExtra(LinkLauncher.NAVIGATION_PAGE));

        // An unknown screen name starts nothing and shows failed_to_open_url with the link in it.
        assertNull(follow("mivorio://NoSuchScreen"));
        assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadIsHandedToAViewer() throws Exception {
        open(clickLauncherEntry());
        String url = "http://localhost:8765/audio/tone.wav";
        // The url and mime type are handed on unchanged in a view intent; the user agent,
        // disposition and length are not checked.
        web().getDownloadListener().onDownloadStart(url, "Mozilla", "attachment", "audio/x-wav", 1000);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        assertEquals("audio/x-wav", view.getType());
    }

    @Test
    public void aGeolocationPromptIsDenied() throws Exception {
        open(clickLauncherEntry());
        final Boolean[] allowed = {null};
        // The callback records the screen's answer. It must answer false without asking for the
        // runtime location permission.
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8765",
                (origin, allow, retain) -> allowed[0] = allow);
        assertEquals(Boolean.FALSE, allowed[0]);
        assertNull(shadowOf(page).getLastRequestedPermission());
    }

    @Test
    public void thePageStateSurvivesARestart() throws Exception {
        open(clickLauncherEntry());
        load(ASSETS + "Custompage886774/index.html");
        load(PAGE);
        // recreate destroys the activity and rebuilds it from saved state, so the url and back
        // history must come through the restart.
        controller.recreate();
        page = controller.get();
        assertEquals(PAGE, page.webView.getOriginalUrl());
        assertTrue(page.webView.canGoBack());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open(clickLauncherEntry());
        // Up must show in the action bar; pressing it starts MainActivity and also finishes this
        // screen.
        assertTrue((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
