/*
 * Hosts a web interface inside an Android activity and drives it from native code, with a main
 * WebView for the site and a second WebView used as a popup for external pages and file viewers.
 * Native code learns page state through injected JavaScript that passes each expression's result
 * back to onJsResultData under a method name, and that method decides the next step. Login starts
 * in onCreate through tryToLogin, can detour through a login screen, and returns here to store the
 * credentials and retry. popupLoaded and currentFolder are shared state that decide what the back
 * key, the menu key and the action bar do.
 */
package com.seldator.httpcommander.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.seldator.httpcommander.DBAdapter;
import com.seldator.httpcommander.HtcConnection;
import com.seldator.httpcommander.HtcWebChromeClient;
import com.seldator.httpcommander.HtcWebViewClient;
import com.seldator.httpcommander.R;
import com.seldator.httpcommander.auth.AuthType;
import com.seldator.httpcommander.download.HtcDownloadListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class HtcWebView extends AppCompatActivity {
    /**
     * Log tag used for the injected script text and for connection updates.
     */
    private String TAG = "HtcWebView";
    /**
     * Popup view built in code rather than taken from the layout; it only appears once it is added
     * to mainChildLayout.
     */
    protected WebView secondWebView;
    private WebView htcWebView;

    /**
     * Kept so onActivityResult can hand the chosen files to its pending uploadMessage callback.
     */
    private HtcWebChromeClient htcChromeClient;

    /**
     * Container for the popup; it holds either nothing or the popup WebView, and hideSecondView
     * empties it and makes it invisible again.
     */
    private RelativeLayout mainChildLayout;

    /**
     * Set true only when a popup URL is attached to the layout, and set false again when the popup
     * is closed.
     */
    public void setPopupLoaded(boolean popupLoaded) {
        this.popupLoaded = popupLoaded;
    }

    /**
     * While true, the back key closes the popup, the menu key is consumed, and the action bar
     * stays shown.
     */
    private boolean popupLoaded = false;

    public boolean isPopupLoaded() {
        return popupLoaded;
    }

    /**
     * Starts as "root" and is replaced by folder names the page reports; the action bar is shown
     * only while this equals "root".
     */
    private String currentFolder = "root";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_htcom_web_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mainChildLayout = findViewById(R.id.webview_main_child_layout);

        initWebView();

    }

    /**
     * Only the download listener's request code is handled, and only the first grant result
     * decides which message is shown; other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case HtcDownloadListener.PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getString(R.string.permission_is_granted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.permission_is_not_granted), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar Up button passes false, so it closes an open popup or leaves the
            // activity, but never steps up through folders.
            backHandler(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu and back keys are handled here; any exception from their handlers is swallowed and
     * the event falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return menuHandler();
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {

                backHandler(true);
                return false;
            }
        } catch (Exception ignored) {
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true to consume the menu key while a popup is shown; otherwise it injects a script
     * to open the page's context menu and returns false.
     */
    private boolean menuHandler() {
        if (!isPopupLoaded()) {
            HtcConnection connection = HtcConnection.getActiveConnection();

            if (connection != null && connection.getVersion().is54AndLater()) {
                // Newer server versions open their main context menu directly; a script error is
                // shown in an Ext alert box.
                String js = "(function() {" +
                        "try {" +
                        "   Ext.create('hc.view.menu.MainContextMenu').show();" +
                        "}" +
                        "catch(e){" +
                        " if(Ext) Ext.Msg.alert(e);" +
                        "}" +
                        "})()";
                evalMethodJS("menu_handler", js);
            } else {
                // Older versions show a context menu only when at least one item is selected, and
                // they anchor it on the first selected item in the current view.
                String js = "(function() {" +
                        "try {" +
                        "   if (HttpCommander.Lib.ListUtils.getSelection().length > 0)" +
                        "        HttpCommander.Lib.MenuActions.showContextMenu(HttpCommander.Lib.ListUtils.getCurrentView().getItemAt(HttpCommander.Lib.ListUtils.getStore().indexOf(HttpCommander.Lib.ListUtils.getSelection()[0])));" +
                        "}" +
                        "catch(e){" +
                        " if(Ext) Ext.Msg.alert(e);" +
                        "}" +
                        "})()";
                evalMethodJS("menu_handler", js);
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * A popup is always closed first; after that, the hardware back key asks the page for its
     * current folder, and the answer arrives later in onJsResultData.
     */
    private void backHandler(boolean navigateFolders) {
        if (isPopupLoaded()) {
            hideSecondView();
            setPopupLoaded(false);
        } else if (navigateFolders) {
            getCurrentFolderForBack();
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    /**
     * Only the main WebView's state is saved, so a popup that is open is not restored after the
     * activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        htcWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        htcWebView.restoreState(savedInstanceState);
    }

    /**
     * Handles the result of two activities: the file chooser opened by the chrome client and the
     * login screen started with request code 101.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With several files, each clip item fills its own slot; the data string then overwrites
        // slot 0 if present. Without an OK result, intent or file, the callback gets null.
        if (requestCode == HtcWebChromeClient.FILECHOOSER_RESULTCODE) {
            // The one-slot default stays null unless a file is returned, so a cancelled chooser
            // reports null to the page.
            Uri[] results = new Uri[1];
            // Check that the response is a good one
            if (null != intent && resultCode == Activity.RESULT_OK) {
                String intentData = intent.getDataString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // For JB+, several selected files come in the clip data
                    ClipData clips = intent.getClipData();
                    if (clips != null) {
                        results = new Uri[clips.getItemCount()];
                        for (int i = 0; i < clips.getItemCount(); i++) {
                            results[i] = clips.getItemAt(i).getUri();
                        }
                    }
                }
                // a single selected file comes in the data string
                if (intentData != null)
                    results[0] = Uri.parse(intentData);
            }

            // The callback is invoked only when the chrome client has one pending.
            if (htcChromeClient.uploadMessage != null) {
                htcChromeClient.uploadMessage.onReceiveValue(results[0] == null ? null : results);
            }
        } else if (requestCode == 101) { // login activity result
            HtcConnection connection = HtcConnection.getActiveConnection();

            if (resultCode == Activity.RESULT_OK) {
                if (connection != null) {
                    connection.setUsername(intent.getStringExtra("username"));
                    connection.setPassword(intent.getStringExtra("password"));

                    // Saves the new credentials first, then runs the same login path as onCreate
                    // with them.
                    updateConnection();
                    tryToLogin();
                }
            } else {
                // cancel by user
                this.finish();
            }
        }
    }

    /**
     * Writes the active connection back to the database, but only when it is flagged to keep
     * credentials; otherwise the new login lasts only in memory.
     */
    private void updateConnection() {
        HtcConnection connection = HtcConnection.getActiveConnection();
        // update active connection if credentials are stored
        if (connection != null && connection.isCredentialsStored()) {
            Log.d(TAG, "updateConnection start");
            // The adapter is opened for this single update and closed right after it.
            DBAdapter adapter = new DBAdapter(this);
            adapter.open();

            adapter.updateConnection(connection.getRowID(),
                    connection.getTitle(),
                    connection.getOriginalUrl(),
                    connection.getUsername(),
                    connection.getPassword(),
                    connection.getTheme(),
                    connection.getLanguage(),
                    connection.isCredentialsStored() ? 1 : 0);

            adapter.close();
            Log.d(TAG, "updateConnection done");
        }
    }

    /**
     * Settings for the main WebView, applied once in initWebView.
     */
    private void setWebViewSetting(WebView webview) {
        // Configure the webview
        WebSettings webSettings = webview.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        // With multiple windows supported, a window-open from the page is routed to the
        // WebChromeClient's onCreateWindow instead of loading into this view.
        webSettings.setSupportMultipleWindows(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setUseWideViewPort(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
    }

    /**
     * Builds both WebViews, connects the native clients and the bridge, and then starts the login;
     * it runs once from onCreate.
     */
    private void initWebView() {
        secondWebView = new WebView(this);
        // Placeholder text shown in the popup until a real page loads into it.
        secondWebView.loadData(String.format("<html><body><strong>%s</strong></body></html>", getResources().getString(R.string.loading_wait)), "text/html", null);
        this.htcWebView = findViewById(R.id.mainWebView);

        // Both caches are cleared so each session starts without cached pages.
        htcWebView.clearCache(true);
        secondWebView.clearCache(true);

        htcWebView.setWebViewClient(new HtcWebViewClient(this));

        setWebViewSetting(htcWebView);
        // Second WebView options
        WebSettings secondWebSettings = secondWebView.getSettings();
        secondWebSettings.setSupportMultipleWindows(false);
        secondWebSettings.setJavaScriptEnabled(true);
        secondWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        secondWebSettings.setAllowFileAccess(true);
        secondWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        secondWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        secondWebSettings.setBuiltInZoomControls(true);
        secondWebSettings.setSupportZoom(true);
        secondWebSettings.setDisplayZoomControls(false);

        htcChromeClient = new HtcWebChromeClient(this);
        htcWebView.setWebChromeClient(htcChromeClient);
        // The page calls back through the name androidInterface, which is the same name used by
        // every script that evalMethodJS builds.
        htcWebView.addJavascriptInterface(this, "androidInterface");

        // Both listeners use the main view's user agent, read before any popup settings are
        // applied.
        htcWebView.setDownloadListener(new HtcDownloadListener(this, htcWebView.getSettings().getUserAgentString()));
        secondWebView.setDownloadListener(new HtcDownloadListener(this, htcWebView.getSettings().getUserAgentString()));
        // load main page of httpcommander
        tryToLogin();
    }

    /**
     * The update is posted to the main WebView's thread because it can be reached from JavaScript
     * bridge calls, which Android does not deliver on the UI thread.
     */
    private void setActionBarTitle(final String title) {
        htcWebView.post(new Runnable() {
            @Override
            public void run() {
                HtcConnection connection = HtcConnection.getActiveConnection();
                if (connection != null) {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        // A null title falls back to the connection title; an empty string, as
                        // passed when a popup opens, sets a blank title.
                        actionBar.setTitle(title == null ? connection.getTitle() : title);
                    }
                }

                // hide actionbar for not root folders
                if (currentFolder != null && !currentFolder.isEmpty()) {
                    // For example, with currentFolder "docs" and no popup the bar is hidden, while
                    // "root" shows it again.
                    toggleActionBar(currentFolder.equals("root"));
                }
            }
        });
    }

    /**
     * Hides the bar only when show is false and no popup is loaded; a popup always keeps the bar
     * visible so Up can close it.
     */
    private void toggleActionBar(final boolean show) {
        htcWebView.post(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if (!show && !isPopupLoaded()) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                }
            }
        });
    }


    /**
     * Does nothing without an active connection; otherwise it either opens the login screen or
     * loads the site with the stored credentials.
     */
    private void tryToLogin() {
        HtcConnection connection = HtcConnection.getActiveConnection();
        if (connection != null) {
            setActionBarTitle(null);

            // show login screen if username is empty, except for Auth0 and Azure
            if (((connection.getUsername() == null || connection.getUsername().isEmpty()) &&
                    (connection.getAuthType() != AuthType.AUTH0 && connection.getAuthType() != AuthType.AZURE))) {

                Intent myIntent = new Intent(getBaseContext(), LoginActivity.class);
                startActivityForResult(myIntent, 101);
            } else {
                // Forms authentication posts the credentials through a generated HTML form that
                // submits itself.
                if (connection.getAuthType() == AuthType.FORMS) {
                    Map<String, String> loginData = new HashMap<String, String>();
                    loginData.put("username", connection.getUsername());
                    loginData.put("password", connection.getPassword());
                    Set<Map.Entry<String, String>> entries = loginData.entrySet();
                    webviewClientPost(htcWebView, connection.getUrl(), entries);
                } else {
                    // The blank page and history reset keep the previous session's pages out of
                    // back navigation before the site URL loads.
                    htcWebView.loadUrl("about:blank");
                    htcWebView.clearView();
                    htcWebView.reload();
                    htcWebView.clearHistory();
                    htcWebView.loadUrl(connection.getUrl());
                }
            }
        }
    }

    /**
     * Builds a page whose body submits a hidden POST form on load, then loads that page into the
     * given view. Each map entry becomes one hidden input, and their order follows the
     * collection's iteration order.
     */
    public static void webviewClientPost(WebView webView, String url, Collection<Map.Entry<String, String>> postData) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head></head>");
        sb.append("<body onload='form1.submit()'>");
        // Every inserted value goes through escapeAttribute because the form writes each attribute
        // inside single quotes.
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", escapeAttribute(url), "post"));
        for (Map.Entry<String, String> item : postData) {
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />", escapeAttribute(item.getKey()), escapeAttribute(item.getValue())));
        }
        sb.append("</form></body></html>");
        // Unlike loadData, this reads no percent escapes and no # in the page.
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
    }

    // escapes a value for a single-quoted HTML attribute
    private static String escapeAttribute(String text) {
        // escapeHtml4 leaves apostrophes as they are, so they are replaced by hand; for example,
        // O'Neil & co becomes O&#39;Neil &amp; co.
        return text == null ? null : StringEscapeUtils.escapeHtml4(text).replace("'", "&#39;");
    }

    /**
     * Prepares the popup view, then loads the URL into it; the popup becomes visible only once the
     * client below decides the URL needs it.
     */
    public void loadPopupUrl(String url) {
        loadPopupUrl(secondWebView);
        secondWebView.loadUrl(url);
        setActionBarTitle(url);
    }

    /**
     * Empties the container and sets up the view, but does not add it to the layout; that happens
     * in shouldOverrideUrlLoading when a matching URL is loaded.
     */
    public void loadPopupUrl(WebView webVeiew) {
        mainChildLayout.removeAllViews();
        RelativeLayout.LayoutParams paramsSecond = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webVeiew.setLayoutParams(paramsSecond);

        webVeiew.setDownloadListener(new HtcDownloadListener(this, htcWebView.getSettings().getUserAgentString()));
        WebSettings settings = webVeiew.getSettings();
        // The popup gets a fixed mobile browser user agent, which replaces the WebView default for
        // that view only.
        settings.setUserAgentString("Mozilla/5.0 (Linux;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.152 Mobile Safari/537.36");
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        settings.setDisplayZoomControls(true);
        webVeiew.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url) {
                HtcConnection connection = HtcConnection.getActiveConnection();

                Uri uri = Uri.parse(url);
                String lowuri = uri.toString().toLowerCase();
                boolean startpopup = false;

                if (connection != null) {
                    // A URL without a host, or with a host that differs from the connection host,
                    // counts as external and opens the popup.
                    if (uri.getHost() == null ||
                            (uri.getHost() != null &&
                                    !uri.getHost().isEmpty() &&
                                    !uri.getHost().toLowerCase().equals(connection.getHost())))
                    {
                        startpopup = true;
                    }
                }

                // The popup is also shown for download.ashx with action=view, compared without
                // regard to case, and for any path containing viewer.ashx. The popupLoaded check
                // keeps the view from being added twice.
                if ((startpopup) || (lowuri.contains("download.ashx") && uri.getQueryParameter("action") != null && uri.getQueryParameter("action").toLowerCase().equals("view")) || uri.getPath().toLowerCase().contains("viewer.ashx")) {
                    if (!popupLoaded) {
                        setPopupLoaded(true);
                        setActionBarTitle("");
                        mainChildLayout.setVisibility(View.VISIBLE);
                        mainChildLayout.addView(webVeiew);
                    }
                }
                // Returning false lets this WebView load every URL itself; the code above only
                // decides whether it is shown.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setActionBarTitle(view.getTitle());
            }
        });
    }


    /**
     * Clears the flag, detaches the popup, and resets the title, which makes the action bar
     * visible again when the current folder is root.
     */
    public void hideSecondView() {
        setPopupLoaded(false);
        mainChildLayout.removeAllViews();
        mainChildLayout.setVisibility(View.INVISIBLE);
        // Reloads the placeholder so the next popup does not show the previous page while it
        // loads.
        secondWebView.loadData(String.format("<html><body><strong>%s</strong></body></html>", getResources().getString(R.string.loading_wait)), "text/html", null);
        setActionBarTitle(null);
    }

    /**
     * Reads the version element from the page; the answer triggers fixSencha11 and
     * subscribeToFolderChangeEvent in onJsResultData.
     */
    public void getCurrentVersion() {
        String js = "document.getElementById(\"httpcommander_version\").innerHTML";
        evalMethodJS("getCurrentVersion", js);
    }

    /**
     * Picks the expression for the connection's server version; the folder it returns is handled
     * under "getCurrentFolderForBack".
     */
    public void getCurrentFolderForBack() {
        HtcConnection connection = HtcConnection.getActiveConnection();

        if (connection != null && connection.getVersion().is54AndLater()) {
            String js = "hcCommon.getGlobalCtrl().getCurrentFolder()";
            evalMethodJS("getCurrentFolderForBack", js);
        } else {
            String js = "HttpCommander.Lib.ListUtils.getCurrentFolder()";
            evalMethodJS("getCurrentFolderForBack", js);
        }
    }

    /**
     * Injects a poller that tries once a second to register a folder-change listener. Since cnt is
     * checked before it is incremented, the interval stops after at most twelve ticks even if the
     * listener was never attached.
     */
    public void subscribeToFolderChangeEvent() {
        HtcConnection connection = HtcConnection.getActiveConnection();

        if (connection != null && connection.getVersion().is54AndLater()) {

            // Versions 5.4 and later listen for the main grid's folder-opened event, while older
            // versions listen on the viewport; both report the folder name back under
            // "listactions_folderchanged".
            String js = "(function(){" +
                    "  var cnt = 0;" +
                    "   var timeoutID = window.setInterval(function(){" +
                    " try{" +
                    "  if(cnt > 10) window.clearInterval(timeoutID);" +
                    "" +
                    " cnt++;" +
                    "  if(Ext != undefined && hcEvents != undefined && Ext instanceof Object && hcEvents instanceof Object)" +
                    "      { " +
                    "           console.log(\"Ext is ok, version > 5.4\");" +
                    "          Ext.on(hcEvents.MAIN_GRID_FOLDER_OPENED, function(curFolder, isRoot){ androidInterface.onJsResultData(\"listactions_folderchanged\", curFolder);}, this);" +
                    "          window.clearInterval(timeoutID);" +
                    "      }" +
                    " } catch(e){}" +
                    " }, 1000);" +
                    "})()";
            evalMethodJS("listactions_folderchanged", js);
        } else {

            String js = "(function(){" +
                    "  var cnt = 0;" +
                    "   var timeoutID = window.setInterval(function(){" +
                    " try{" +
                    "  if(cnt > 10) window.clearInterval(timeoutID);" +
                    "" +
                    " cnt++;" +
                    "  if(Ext && Ext.Viewport)" +
                    "      { " +
                    "           console.log(\"viewport is ok, clear timer\");" +
                    "          Ext.Viewport.on(\"listactions_folderchanged\", function(curFolder, curDriver){ androidInterface.onJsResultData(\"listactions_folderchanged\", curFolder);}, this);" +
                    "          window.clearInterval(timeoutID);" +
                    "      }" +
                    "} catch(e){}" +
                    "   }, 1000);" +
                    "})()";
            evalMethodJS("listactions_folderchanged", js);
        }
    }

    /**
     * Runs when there is no connection or the version is older than 5.4, and defines the
     * WebKitPoint shims that older page code calls.
     */
    public void fixSencha11() {
        HtcConnection connection = HtcConnection.getActiveConnection();

        if (connection == null || (connection != null && !connection.getVersion().is54AndLater())) {
            String js = "(function(){" +
                    "window.WebKitPoint = function(x, y) {" +
                    "};" +
                    "window.webkitConvertPointFromNodeToPage = function(dom, unusedWebKitPoint) {" +
                    "                            var rect = dom.getBoundingClientRect();" +
                    "                            return[rect.left, rect.top];" +
                    "} ;" +
                    "})()";

            evalMethodJS("fix_webkitpoint", js);
        }
    }

    /**
     * Single entry point for results that injected scripts send back. Names without a case, such
     * as menu_handler, fix_webkitpoint and openPathUp, are ignored.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onJsResultData(String methodName, String value) {
        switch (methodName) {
            case "getCurrentVersion":
                if (value != null && !value.isEmpty()) {
                    HtcConnection connection = HtcConnection.getActiveConnection();
                    if (connection != null) {
                        // The version has to be stored before the calls below, because both of
                        // them choose their script by is54AndLater.
                        connection.setVersion(value);
                    }
                }
                fixSencha11();
                subscribeToFolderChangeEvent();
                break;
            case "listactions_folderchanged":
                // Skips null, empty and "undefined" values, which the setup call itself can
                // report, so only real folder names change state.
                if (value != null && !value.isEmpty() && !value.equals("undefined")) {
                    Log.d(TAG, "listactions_folderchanged: " + value);

                    currentFolder = value;
                    setActionBarTitle(null);
                }
                break;
            // The reply to a back-key press: at the root, the activity navigates up; otherwise the
            // page opens the parent folder.
            case "getCurrentFolderForBack":
                currentFolder = value;
                if (value.equals("root") || value.equals(":root")) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    HtcConnection connection = HtcConnection.getActiveConnection();

                    // The parent-folder call differs by server version, as the other scripts do.
                    if (connection != null && connection.getVersion().is54AndLater()) {
                        String js = "hcCommon.getGlobalCtrl().openUpLink()";
                        evalMethodJS("openPathUp", js);
                    } else {
                        String js = "HttpCommander.Lib.ListUtils.openPathUp(null, false)";
                        evalMethodJS("openPathUp", js);
                    }
                }
                break;
        }
    }

    /**
     * Wraps the expression so the page passes its result to onJsResultData; for example,
     * "getCurrentVersion" with expression E loads javascript:
     * androidInterface.onJsResultData("getCurrentVersion", E);. The text is loaded without
     * escaping so that E runs as code.
     */
    private void evalMethodJS(final String methodName, final String evalString) {
        evalJS("javascript: androidInterface.onJsResultData(\"" + methodName + "\", " + evalString + ");", false);
    }

    /**
     * This variant escapes the text with escapeEcmaScript before loading it.
     */
    private void evalJS(final String evalString) {
        evalJS(evalString, true);
    }

    private void evalJS(final String evalString, final boolean escape) {
		// Loading is posted to the WebView's thread because callers include JavaScript bridge
		// callbacks.
		htcWebView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, evalString);
                htcWebView.loadUrl(escape ? StringEscapeUtils.escapeEcmaScript(evalString) : evalString);
            }
        });
	}
}
