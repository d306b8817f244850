/*
 * Steers the activity's WebView navigation, HTTP authentication and page events according to the
 * active HtcConnection. URLs on the connection's host, on identity-provider pages, or any URL for
 * an Azure connection load in place, except viewer and download-view links. Those links, and every
 * other URL, go to activity.loadPopupUrl. A logout page clears the stored credentials and cookies,
 * finishes the activity and sets logoutJustLoaded, which makes auth challenges cancel. Stored
 * credentials are offered once per page load; a repeat challenge or a missing username opens
 * LoginActivity with request code 101.
 */
package com.seldator.httpcommander;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldator.httpcommander.auth.AuthType;
import com.seldator.httpcommander.ui.HtcWebView;
import com.seldator.httpcommander.ui.LoginActivity;

public class HtcWebViewClient extends WebViewClient {
    private static final String TAG = "HtcomWebViewClient";
    HtcWebView activity = null;

    /**
     * Set when the last intercepted URL on a matching path was a logout page; while true,
     * onReceivedHttpAuthRequest cancels every challenge.
     */
    private boolean logoutJustLoaded = false;
    /**
     * True once stored credentials were sent during the current page load; onPageStarted resets
     * it, so a second challenge on the same page means the credentials were refused.
     */
    private boolean credentialsPassed;

    public HtcWebViewClient(HtcWebView act) {
        activity = act;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading host = " + url);

        HtcConnection c = HtcConnection.getActiveConnection();
        Uri uri = Uri.parse(url);

        // Lower-cased once, so every substring test below ignores case.
        String connUrl = uri.toString().toLowerCase();

        // The host test is one of several alternatives: "adfs" or "federation" anywhere in the URL
        // match for any auth type, "auth0.com" matches only for AUTH0 connections, and an AZURE
        // connection accepts any URL.
        if (c != null && ((uri.getHost() != null && uri.getHost().toLowerCase().equals(c.getHost()))
                || (c.getAuthType() == AuthType.AUTH0 && connUrl.contains("auth0.com"))
                || connUrl.contains("adfs")
                || connUrl.contains("federation")
                || (c.getAuthType() == AuthType.AZURE))) {

            // Reaching default.aspx through an ADFS or federation URL switches the connection's
            // auth type to ADFS.
            if (connUrl.contains("default.aspx") && (connUrl.contains("adfs") || connUrl.contains("federation"))) {
                c.setAuthType(AuthType.ADFS);
            }

            // Logout drops the username, password and cookies, so the next session must sign in
            // again before the activity closes.
            if (url != null && connUrl.contains("logout.aspx")) {
                c.setUsername(null);
                c.setPassword(null);

                clearCookies();

                logoutJustLoaded = true;

                activity.finish();
            } else {
                logoutJustLoaded = false;
            }

            boolean rightView = true;
            // Example: ".../download.ashx?file=x&action=VIEW" gives rightView false, so the URL
            // opens through loadPopupUrl instead of in place.
            if (connUrl.contains("download.ashx") && uri.getQueryParameter("action") != null && uri.getQueryParameter("action").toLowerCase().equals("view")) {
                rightView = false;
            }

            // Only plain pages (neither viewer nor download-view) load in place
            // A mail or phone link has no path, and is no viewer.
            rightView = rightView && !(uri.getPath() != null && (uri.getPath().toLowerCase().contains("viewer.ashx") || uri.getPath().toLowerCase().contains("/viewer/")));

            if (rightView) {
                // Returning false lets WebView load the URL in the current view.
                return false;
            } else {
                activity.loadPopupUrl(url);
                return true;
            }
        }

        // URLs that fail the connection test are handed to the activity; returning true stops
        // WebView from loading them itself.
        activity.loadPopupUrl(url);

        return true;
    }

    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // From Lollipop on, only session cookies are removed, and the result arrives
        // asynchronously in the callback; older platforms remove all cookies, persistent ones
        // included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d(TAG, "Cookie removed: " + value);
                }
            });
        else
            cookieManager.removeAllCookie();
    }


    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        Log.d(TAG, "_onReceivedHttpAuthRequest host = " + host + " realm = " + realm);

        HtcConnection c = HtcConnection.getActiveConnection();

        // Only challenges from the active connection's host (compared ignoring case) are answered,
        // and none right after a logout; all others are cancelled.
        if (c != null && !logoutJustLoaded && host != null && host.equalsIgnoreCase(c.getHost())) {

            // Any challenge marks the connection as WINDOWS unless it is already WINDOWS_NTLM,
            // which is kept.
            if (c.getAuthType() != AuthType.WINDOWS_NTLM) {
                c.setAuthType(AuthType.WINDOWS);
            }

            // The first challenge in a page load with a non-empty stored username gets the stored
            // credentials; a second challenge, or no username, cancels and asks the user instead.
            if (!credentialsPassed && c.getUsername() != null && !c.getUsername().isEmpty()) {
                handler.proceed(c.getUsername(), c.getPassword());
                credentialsPassed = true;
            } else {
                // Cancel
                handler.cancel();
                Intent intent = new Intent(activity.getBaseContext(), LoginActivity.class);

                // The activity's result handling must match request code 101 to receive the login.
                activity.startActivityForResult(intent, 101);

                // Reset so that credentials entered in the login screen are tried on the next
                // challenge.
                credentialsPassed = false;
            }
        } else {
            // Cancel
            handler.cancel();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each new page load allows one more automatic credential attempt.
        credentialsPassed = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Any finished URL containing default.aspx, ignoring case, triggers
        // activity.getCurrentVersion.
        if (url != null && url.toLowerCase().contains("default.aspx")) {
            activity.getCurrentVersion();
        }
    }


    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account,
                                       String args) {
        // Only logs the request; nothing else reacts to it.
        Log.w(TAG, "onReceivedLoginRequest onReceivedLoginRequest: " + realm + " account: " + account + " args: " + args);
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only logs the error code, description and failing URL; nothing else reacts to it.
        Log.w(TAG, "ERROR onReceivedError: " + errorCode + " account: " + description + " args: " + failingUrl);
    }
}
