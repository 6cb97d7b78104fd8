/*
 * Drives a page through the WebView hooks and checks the uploads. The hooks enable JavaScript,
 * install the given clients and inject the monitoring script when the page finishes. The script's
 * reports are then played into the client's bridge by pageReports. Leaving the app sends the
 * webview upload, and JS errors and AJAX errors go to their own endpoints. The same flow runs on
 * both WebView types, with the page name as the marker that finds the right upload.
 */
package com.mivaro.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.mivaro.statistics.tools.JSUCWebChromeClient;
import com.mivaro.statistics.tools.JSUCWebViewClient;
import com.mivaro.statistics.tools.JSWebChromeClient;
import com.mivaro.statistics.tools.JSWebViewClient;
import com.mivaro.statistics.tools.SNInstrumentation;
import com.mivaro.statistics.tools.SNJavaScriptBridge;
import com.mivaro.statistics.tools.SNUcInstrument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** WebView monitoring through the JS bridge, on Android's WebView and the UC one. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The stub server answers for this host, so loading the page does not need a real network.
     */
    private static final String PAGE = "http://api.stats.example/page.html";

    /** What sn_webview.js sends for one page, as the scripts were checked to send it. */
    private static void pageReports(SNJavaScriptBridge bridge) {
        // A page-timing record, made of seven comma-separated numbers.
        bridge.onPushPageData("key-1", PAGE, "1000,2,5,12,10,100,200");
        // Two resource records joined by "$^$". Each holds a URL, a type and two more values.
        bridge.onPushResData("key-1", PAGE, "http://api.stats.example/app.js,script,12,300$^$http://api.stats.example/a.png,img,3,2x3");
        // One AJAX record: path, method, status and a number. The status 404 is passed straight
        // through.
        bridge.onPushAjaxData("key-1", PAGE, "/api/list,GET,404,7", true);
        // Arguments in order: key, file, message, line, column, page URL and stack.
        bridge.onCollectJsError("key-1", "app.js", "boom", "3", "7", PAGE, "at f");
        bridge.onSaveResult("key-1");
    }

    /**
     * Returns the newest request for the path. get(-1) throws if none has arrived yet.
     */
    private static StubServer.Request last(String path) {
        java.util.List<StubServer.Request> found = Env.server.requests(path);
        return found.get(found.size() - 1);
    }

    @Test
    public void androidWebView() throws Exception {
        Application app = Env.session();
        WebView view = new WebView(app);
        JSWebViewClient client = new JSWebViewClient();
        JSWebChromeClient chrome = new JSWebChromeClient();
        // Registers the view under page name "home", which every upload below must carry.
        SNInstrumentation.setWebViewListener(view, "home", client, chrome);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        SNInstrumentation.loadUrl(view, PAGE);
        // Finishing the page is what triggers the script injection checked below.
        client.onPageFinished(view, PAGE);
        chrome.onReceivedTitle(view, "Home");
        // imageload.js is injected, encoded, into the page.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript: if(typeof _snWebviewKey"));
        pageReports(client.getBridge());

        // Leaves the app, then waits for a webview upload that carries this page name.
        String data = Env.nextWith("/ct/webview", "webview_data", "|home|", () -> Env.leave(app)).fields.get("webview_data");
        // The page-timing data follows the URL, key and page name and is ended by "$#$".
        assertTrue(data, data.contains("|" + PAGE + "|key-1|home|1000,2,5,12,10,100,200$#$"));
        // Two parts split on "$^$" match the two resource records sent through the bridge.
        assertEquals(2, data.split("\\$\\^\\$").length);
        // JS and AJAX errors are uploaded separately, so the test waits 300 ms before reading
        // them.
        Thread.sleep(300);
        assertTrue(last("/ct/jsError").fields.get("js_error_data").endsWith("|home|app.js|3|7|boom|at f"));
        // The AJAX record is appended unchanged after the page name.
        assertTrue(last("/ct/ajaxError").fields.get("ajax_error_data").endsWith("|home|/api/list,GET,404,7"));
    }

    @Test
    public void ucWebView() throws Exception {
        Application app = Env.session();
        com.uc.webview.export.WebView view = new com.uc.webview.export.WebView(app);
        JSUCWebViewClient client = new JSUCWebViewClient();
        // Same flow on the other WebView type. No title event is sent, so the upload is checked
        // only for page name and timing.
        SNUcInstrument.setWebViewListener(view, "uc-home", client, new JSUCWebChromeClient());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        SNUcInstrument.loadUrl(view, PAGE);
        client.onPageFinished(view, PAGE);
        pageReports(client.getBridge());

        String data = Env.nextWith("/ct/webview", "webview_data", "|uc-home|", () -> Env.leave(app)).fields.get("webview_data");
        assertTrue(data, data.contains("|" + PAGE + "|key-1|uc-home|1000,2,5,12,10,100,200$#$"));
    }
}
