/*
 * Prepares the client's WebView to run scripts, autoplay media and open windows, and reports page
 * load failures as an app broadcast. It also builds the client page address from a launch bundle
 * plus the device brand and model.
 */
package o;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sets the client's WebView up and builds the address of the client page.
 */
public class WebLauncher {

    private static final String DEFAULT_URL = "https://www.gameportal.example/client";

    public void configure(WebView webView, final Context context) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the page start media without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            // Called for the page itself, not for the resources it loads
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The broadcast carries no error details; receivers only learn that a load failed.
                context.sendBroadcast(new Intent("http_webview_error"));
            }
        });
    }

    public String buildUrl(Context context, Bundle bundle) {
        // A bundle without "url" falls back to the default address.
        Uri.Builder url = Uri.parse(bundle.getString("url", DEFAULT_URL)).buildUpon();
        String sourcePackageId = bundle.getString("source-package-id");
        if (sourcePackageId != null) {
            // Omitted when the bundle has no such key.
            url.appendQueryParameter("source-package-id", sourcePackageId);
        }
        // Lowercased, then percent-encoded by the builder: brand "Sony" and model "BRAVIA 4K"
        // become brand=sony&model=bravia%204k.
        url.appendQueryParameter("brand", AppUtils.getBrand().toLowerCase());
        url.appendQueryParameter("model", AppUtils.getModel().toLowerCase());
        return url.build().toString();
    }
}
