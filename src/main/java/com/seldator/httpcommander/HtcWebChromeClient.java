/*
 * Connects the WebView's file-upload and popup-window requests to the hosting HtcWebView activity.
 * Each file chooser stores the page's upload callback in a public field, then launches a content
 * picker through the activity with request code FILECHOOSER_RESULTCODE, so the activity's result
 * handling must later hand the chosen file to that callback. Popup requests get a new WebView,
 * which is passed to the activity and returned to WebView through the transport message. Closing a
 * window asks the activity to hide its second view.
 */
package com.seldator.httpcommander;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.seldator.httpcommander.ui.HtcWebView;

public class HtcWebChromeClient extends WebChromeClient {
    private static final String TAG = "HtcWebChromeClient";
    /**
     * Callback from the openFileChooser overloads, which take a single Uri.
     */
    public ValueCallback<Uri> mUploadMessage = null;
    /**
     * Callback from onShowFileChooser, which takes an array of Uris; it is reset to null when no
     * app can handle the picker intent.
     */
    public ValueCallback<Uri[]> uploadMessage = null;
    HtcWebView activity = null;

    public HtcWebChromeClient(HtcWebView act) {
        activity = act;
    }

    /**
     * Request code for every picker launched here; the activity's result handler must match it to
     * route the chosen file to mUploadMessage or uploadMessage.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(
                Intent.createChooser(i, "File Browser"),
                FILECHOOSER_RESULTCODE);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        openFileChooser(uploadMsg, acceptType, null);
    }

    /**
     * Same flow as the three-argument overload, but with a different chooser title.
     */
    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                FILECHOOSER_RESULTCODE);
    }

    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // Stored before launching, so the activity result can reach the page's callback.
        uploadMessage = filePathCallback;

        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = fileChooserParams.createIntent();
        }
        try {
            activity.startActivityForResult(intent, FILECHOOSER_RESULTCODE);
        } catch (ActivityNotFoundException e) {
            // Returning false tells WebView no chooser was shown, and clearing the field stops a
            // stale callback from being answered later.
            uploadMessage = null;
            Toast.makeText(activity.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onCloseWindow(WebView view) {
        super.onCloseWindow(view);
        Log.d(TAG, "onCloseWindow ");

        activity.hideSecondView();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // requestFocusNodeHref fills the message's data bundle with the focused link's "url"; href
        // is null when no link has focus.
        Message msg = view.getHandler().obtainMessage();
        view.requestFocusNodeHref(msg);
        String href = msg.getData().getString("url");

        Log.d(TAG, "OnCreateWindow " + href);

        // handlePopupUrl always returns true, so a child view is always created and the else
        // branch does not run.
        boolean handleUrl = handlePopupUrl(href);
        if (handleUrl) {
            Log.d(TAG, "OnCreateWindow handle popup");
            WebView childView = new WebView(activity);
            activity.loadPopupUrl(childView);

            childView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // The transport in resultMsg.obj receives the child view, and sending the message lets
            // WebView load the new window into it; returning true reports that a window was
            // created.
            WebView.WebViewTransport trans = (WebView.WebViewTransport) resultMsg.obj;
            trans.setWebView(childView);
            resultMsg.sendToTarget();
            return true;

        } else {
            Log.d(TAG, "OnCreateWindow do not create window");
            return false;
        }

    }

    private boolean handlePopupUrl(String href) {
        return true;
    }
}
