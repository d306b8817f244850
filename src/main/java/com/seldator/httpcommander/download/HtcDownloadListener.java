/*
 * Handles file downloads started from the app's web view. After a storage permission check on API
 * 23 and up, it picks a bare file name. It then either queues the URL with the system
 * DownloadManager, sending the web view's cookies and the stored user agent, or hands it with the
 * connection's credentials to the app's own DownloadManager when the active connection uses
 * Windows NTLM. Ids of system downloads are kept so that the completion receiver opens only this
 * listener's finished files whose URL contains "open=true".
 */
package com.seldator.httpcommander.download;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.seldator.httpcommander.HtcConnection;
import com.seldator.httpcommander.Preferences;
import com.seldator.httpcommander.R;
import com.seldator.httpcommander.Utils;
import com.seldator.httpcommander.auth.AuthType;
import com.seldator.httpcommander.ui.ConnectionsList;
import com.seldator.httpcommander.ui.HtcWebView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class HtcDownloadListener implements DownloadListener {

    private final static String TAG = "HtcDownloadListener";

    /**
     * The web view activity; used to start viewers, request permission and hide its second view.
     */
    HtcWebView activity;

    /**
     * Application context of the activity; used for the receiver, toasts and provider URIs.
     */
    Context ctx;

    /**
     * User agent sent with system downloads in place of the one onDownloadStart receives.
     */
    private final String ua;

    // Ids of the system downloads enqueued by this listener.
    private final Set<Long> enqueuedIds = new HashSet<>();

    /**
     * Request code passed with the storage permission request.
     */
    public static final int PERMISSION_REQUEST_CODE = 111;

    public HtcDownloadListener(HtcWebView act, String ua) {
        this.activity = act;
        this.ctx = act.getApplicationContext();
        this.ua = ua;
        // Registered on the application context, so it sees every completed system download; it
        // acts only on the ones enqueued here, until the web view is destroyed.
        ctx.registerReceiver(onComplete, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Unregisters on ON_DESTROY so the application context stops delivering broadcasts to a
        // listener whose web view is gone.
        act.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY)
                    ctx.unregisterReceiver(onComplete);
            }
        });

    }

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            if (android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // A missing id reads as 0. Set.remove returns true only for ids this listener
                // enqueued and drops them, so each download is handled at most once.
                long downloadId = intent.getLongExtra(
                        android.app.DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (enqueuedIds.remove(downloadId))
                    openDownloadedAttachment(ctxt, downloadId);
            }
        }
    };

    private void openDownloadedAttachment(final Context context, final long downloadId) {
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An id with no row gives an empty cursor and nothing is opened; the cursor is closed
        // either way.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI));
            String downloadUri = cursor.getString(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_MEDIA_TYPE));
            // Failed or pending downloads, and rows without a local file, are ignored.
            if ((downloadStatus == android.app.DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                // only downloads marked with "open=true" are opened automatically
                if (downloadUri.contains("open=true"))
                    openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            String scheme = attachmentUri.getScheme();
            if ("file".equals(scheme)) {
                File myFilepath = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext()
                        .getPackageName() + ".provider", myFilepath);
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // The read grant lets the viewer open the content URI.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, ctx.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {

        // Below API 23 the permission is granted at install, so the download starts at once. When
        // it is missing, this call only requests it and starts no download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startFileDownload(url, userAgent, contentDisposition, mimetype, contentLength);
            } else {
                // The request goes to the parent activity when the web view activity is embedded
                // in one.
                ActivityCompat.requestPermissions(activity.getParent() != null ? activity.getParent() : activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        } else {
            startFileDownload(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }

    private void startFileDownload(String url, String userAgent,
                                   String contentDisposition, String mimetype, long contentLength) {

        Uri downloadUri = Uri.parse(url);

        // Names are cut to their last path part, so a guessed "docs/a.pdf" becomes "a.pdf". If
        // nothing usable remains, the URL's "file" query parameter is tried, then "unknown
        // file.txt".
        String fileName = baseFileName(Utils.guessFileName(url, contentDisposition, mimetype));
        if (fileName == null || fileName.isEmpty()) {
            String queryFileName = baseFileName(downloadUri.getQueryParameter("file"));
            if (queryFileName != null)
                fileName = queryFileName;
            else
                fileName = "unknown file.txt";
        }

        Log.d(TAG, String.format("onDownloadStart : url: %s, userAgent: %s, contentDisposition: %s, mimetype: %s, contentLength: %s, fileName: %s",
                url, userAgent, contentDisposition, mimetype, contentLength, fileName));


        HtcConnection activeConn = HtcConnection.getActiveConnection();
        // With no active connection or any auth type other than NTLM, the system DownloadManager
        // is used; NTLM downloads go to the app's own downloader with the connection's username,
        // password and auth type.
        if (activeConn == null || activeConn.getAuthType() != AuthType.WINDOWS_NTLM) {

            try {
                // The request URL has any "delete=true" rewritten, so "...&delete=true" is fetched
                // as "...&delete=false".
                android.app.DownloadManager.Request request =
                        new android.app.DownloadManager.Request(Uri.parse(
                                url.replace("delete=true", "delete=false")));

                Toast.makeText(ctx, String.format("Start download: %s", fileName), Toast.LENGTH_SHORT).show();

                Log.d(TAG, String.format("onDownloadStart : fileName: %s", fileName));

                // The system downloader is sent the same cookies the web view holds for this URL.
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", ua);
                request.setDescription(fileName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file is written to the configured download directory under the bare file
                // name.
                Uri destDir = Uri.fromFile(new File(Preferences.getDownloadPath()));
                request.setDestinationUri(Uri.withAppendedPath(destDir, fileName));
                android.app.DownloadManager dm = (android.app.DownloadManager) activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // The returned id is kept so that onComplete can recognise this download.
                enqueuedIds.add(dm.enqueue(request));

            } catch (Exception e) {
                // Any failure while building or queuing the request is logged and shown as a
                // toast, and no id is stored.
                Log.e(TAG, "DownloadManager exception : " + e.getMessage());
                Toast.makeText(ctx, "Error download file:  " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        } else {
            ConnectionsList.dm.downloadFile(activity, url, activeConn.getUsername(), activeConn.getPassword(), activeConn.getAuthType(), fileName);
        }

        // The second view is hidden on every path, including after an error.
        activity.hideSecondView();
    }

    /**
     * Returns the last path part of name, or null for null, empty, "." or ".."; for example,
     * "/x/y/report.pdf" gives "report.pdf".
     */
    private static String baseFileName(String name) {
        if (name == null)
            return null;
        String base = new File(name).getName();
        if (base.isEmpty() || base.equals(".") || base.equals(".."))
            return null;
        return base;
    }

}
