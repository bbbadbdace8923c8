/*
 * Keeps the WebView on the service's own pages, and when a page fails to load it schedules a
 * reload of the saved page url thirty seconds later, tagged with the activity's current
 * generation.
 */
package app.pairing;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.strumok.tv.MainActivity;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // DeferredAction kind 2 reads the "url" preference when it runs, so a station change saved
        // during the wait is what gets loaded.
        activity.runDelayed(activity.generation, 30000L, new DeferredAction(2, this));
    }

    // Only pages on the service's own host are loaded in the WebView.
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return !url.startsWith("https://tv-portal.example/");
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Delegates to the string overload so both callback versions apply the same host check;
        // true tells the WebView not to load the url itself.
        return shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
    }
}
