/*
 * Boots MainActivity under Robolectric and uses the Capacitor Bridge it creates to check four
 * things. A launcher start loads the bundled page served by the local server, and JSON messages
 * posted through the page's JavaScript interface reach plugins and are answered. Only the app's
 * own URL scheme resolves to the activity, and a photo-capture file chooser starts either a camera
 * or a content picker. Each test relies on installWebView running first. Helpers build launches, a
 * fake GET request and a fake chooser request, and poll the main looper for answers that arrive
 * asynchronously.
 */
package com.lorreria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginManager;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by the resolution checks and by the camera test, which registers an extra activity on
     * it.
     */
    private final PackageManager packageManager = context.getPackageManager();

    @Before
    public void installWebView() {
        // A device always has a WebView package; Robolectric has none until it is given one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private MainActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so the bridge and its
        // WebView already exist when get() returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launchFromLauncher() {
        // The intent comes from the manifest's launcher entry rather than being built by hand.
        return launch(packageManager.getLaunchIntentForPackage(context.getPackageName()));
    }

    @Test
    public void launcherStartsBridgeThatLoadsTheBundledPage() throws Exception {
        MainActivity activity = launchFromLauncher();
        assertEquals("Lorreria", activity.getString(R.string.app_name));
        // Reads the theme declared on the activity in the manifest, not the theme the running
        // activity may switch to later.
        assertEquals(R.style.AppTheme_NoActionBarLaunch, packageManager.getActivityInfo(activity.getComponentName(), 0).theme);

        Bridge bridge = activity.getBridge();
        // The shadow records the URL last passed to loadUrl, which must be the bridge's app URL.
        String startUrl = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals(bridge.getAppUrl(), startUrl);
        // The WebView asks the local server for the start URL's root path.
        String page = new String(bridge.getLocalServer().shouldInterceptRequest(get(startUrl + "/")).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("<title>Lorreria</title>"));
        // The check includes the newline, so a head that opens with anything else before the
        // inline script fails.
        assertTrue(page.contains("<head>\n<script type=\"text/javascript\">"));
        System.out.println("WebView loaded " + startUrl + ", served:\n" + page);
    }

    /**
     * Describes a top-level GET with no headers, redirect or gesture, enough for the local
     * server's shouldInterceptRequest.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void pageMessagesReachPluginsAndAreAnswered() throws Exception {
        MainActivity activity = launchFromLauncher();
        // No plugin classes are listed in the assets, so the answers below come only from plugins
        // the bridge registers itself.
        assertTrue(new PluginManager(activity.getAssets()).loadPluginClasses().isEmpty());
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // The object registered under this name is the one page script calls, so casting it lets
        // the test post messages as the page would.
        MessageHandler bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");

        // The callbackId tags the request, and the answer is found by that text because it arrives
        // later from another thread.
        bridge.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"WebView\",\"methodName\":\"getServerBasePath\",\"options\":{}}");
        String answer = awaitAnswer(webView, "\"callbackId\":\"7\"");
        assertTrue(answer, answer.startsWith("window.Capacitor.fromNative(") && answer.contains("\"success\":true"));

        // An unknown pluginId must come back as a failed answer carrying the plugin name, not as
        // an exception.
        bridge.postMessage("{\"callbackId\":\"8\",\"pluginId\":\"Missing\",\"methodName\":\"any\",\"options\":{}}");
        answer = awaitAnswer(webView, "\"callbackId\":\"8\"");
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("unable to find plugin : Missing"));
    }

    /** Runs the main looper until the plugin thread's answer reaches the WebView, for five seconds at most. */
    private static String awaitAnswer(ShadowWebView webView, String callbackId) throws InterruptedException {
        // 100 rounds with a 50 ms sleep give the five-second cap. Only the last evaluated script
        // is inspected, so an answer replaced by a later script within one idle would be missed.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.contains(callbackId)) {
                return script;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer carries " + callbackId);
    }

    @Test
    public void ownSchemeLinkOpensMainActivityAndOtherSchemesDoNot() {
        // The scheme is built from the same resource the manifest filter can use, so both stay in
        // step.
        Uri link = Uri.parse(context.getString(R.string.custom_url_scheme) + "://open/item?id=7");
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        ComponentName target = view.resolveActivity(packageManager);
        assertEquals(MainActivity.class.getName(), target.getClassName());
        // The resolved component is set explicitly, and the bridge must expose the exact data URI
        // it was launched with.
        assertEquals(link, launch(view.setComponent(target)).getBridge().getIntentUri());

        // An https link with the same path resolves to no activity at all.
        assertNull(new Intent(Intent.ACTION_VIEW, Uri.parse("https://open/item?id=7")).resolveActivity(packageManager));
    }

    @Test
    public void photoCaptureGivesTheCameraAFileProviderUriOrFallsBackToThePicker() throws Exception {
        MainActivity activity = launchFromLauncher();
        WebChromeClient chrome = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();

        // No camera activity is installed yet, so the chooser falls back to a content picker.
        chrome.onShowFileChooser(activity.getBridge().getWebView(), uris -> {}, new PhotoCapture());
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(packageManager).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit startActivity calls only match filters that carry CATEGORY_DEFAULT, so without
        // it the camera would stay invisible.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addIntentFilterForActivity(camera, capture);

        chrome.onShowFileChooser(activity.getBridge().getWebView(), uris -> {}, new PhotoCapture());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        // The camera is handed a content URI from this app's FileProvider, under a pictures root
        // with a .jpg name.
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lorreria.app.fileprovider", output.getAuthority());
        assertTrue(output.getPath(), output.getPath().startsWith("/pictures/") && output.getPath().endsWith(".jpg"));
    }

    /** What the page's &lt;input type="file" accept="image/*" capture&gt; asks for. */
    private static class PhotoCapture extends FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] { "image/*" }; }
        public boolean isCaptureEnabled() { return true; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        /**
         * Returns the picker intent the chooser can start when no camera is available.
         */
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
