/*
 * Keeps a process-wide list of file downloads, starts DownloadFileService for each one and turns
 * the service's reports into item status, toasts and notifications. A download call stores the
 * context, builds a DownloadFileItem, adds it to the sorted static list and sends the service an
 * intent carrying the item id and this object as the ResultReceiver. The service reports back by
 * result code, with the item id under "fid". onReceiveResult updates the matching item, posts its
 * notification and passes every result on to the registered Receiver. Methods that change the list
 * also send ON_LISTCHANGED to that Receiver.
 */
package com.seldator.httpcommander.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.seldator.httpcommander.Preferences;
import com.seldator.httpcommander.R;
import com.seldator.httpcommander.Utils;
import com.seldator.httpcommander.auth.AuthType;
import com.seldator.httpcommander.ui.ConnectionsList;

import java.io.File;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadManager extends ResultReceiver {

    private final static String TAG = "DownloadManager";

    /**
     * Listener that gets every service result after this manager has handled it, plus
     * ON_LISTCHANGED after list changes.
     */
    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    /**
     * Static, so every DownloadManager instance and the static lookups share one list; it is
     * re-sorted in the items' natural order after each add.
     */
    static List<DownloadFileItem> downloadsList = new ArrayList<>();

    private ProgressDialog progressDialog;
    private Object toast;
    private Receiver mReceiver;

    /**
     * Context of the most recent download call; later callbacks, notifications and
     * forceDownloadItem use it, so one of those calls must come first.
     */
    private Context ctx;

    /**
     * ResultReceiver delivers the service's results on this handler's thread when the handler is
     * non-null.
     */
    public DownloadManager(Handler handler) {
        super(handler);
    }

    /**
     * A URL already in the list is ignored, so the same URL is downloaded once; the file goes to
     * the configured download path.
     */
    public void downloadFile(Context ctx, String url, String username, String password, AuthType authType, String fileName) {
        this.ctx = ctx;
        DownloadFileItem dfi = new DownloadFileItem(url, username, password, authType, Preferences.getDownloadPath(), false, fileName);
        if (!isFileInList(dfi.url())) {
            addFile(dfi);
            startDownloadFile(dfi);
        }
    }

    /**
     * Adds and starts without the URL check that downloadFile makes; the item is flagged so that
     * openItem runs once ON_COMPLETE arrives.
     */
    public void downloadAndRun(Context ctx, String url) {
        this.ctx = ctx;
        DownloadFileItem dfi = new DownloadFileItem(url, null, null, AuthType.FORMS, Preferences.getDownloadPath(), false, null);
        dfi.setRunAfterDownload(true);
        addFile(dfi);
        startDownloadFile(dfi);
    }

    /**
     * Silent download into the cache directory; skipped when the file already exists there or the
     * URL is already listed.
     */
    public void downloadFileInCache(Context ctx, String url) {
        this.ctx = ctx;
        DownloadFileItem dfi = new DownloadFileItem(url, null, null, AuthType.FORMS, Utils.getCacheDir(this.ctx), true, null);
        if (!dfi.isExists() && !isFileInList(dfi.url())) {
            addFile(dfi);
            startDownloadFile(dfi);
        }
    }

    private void addFile(DownloadFileItem dfi) {
        downloadsList.add(dfi);
        // Sorting can move items added earlier to new indexes.
        Collections.sort(downloadsList);
        // ON_LISTCHANGED with a null bundle tells the listener that the list changed. Listeners
        // must not read resultData for this code.
        if (mReceiver != null)
            mReceiver.onReceiveResult(DownloadFileService.ON_LISTCHANGED, null);
    }

    /**
     * Starts the service again for an item already in the list, without adding it or checking its
     * status.
     */
    public void forceDownloadItem(DownloadFileItem dfi) {
        startDownloadFile(dfi);
    }

    private void startDownloadFile(DownloadFileItem dfi) {
        Intent intent = new Intent(ctx, DownloadFileService.class);
        intent.putExtra("fid", dfi.id());
        // This object travels in the intent as a Parcelable ResultReceiver; the service uses it to
        // call back into onReceiveResult.
        intent.putExtra("receiver", this);
        ctx.startService(intent);
    }

    /**
     * Starts the service for the first idle STATUS_READY item, and does nothing when
     * firstFileNotInProgress returns -1.
     */
    private void downloadNextFile() {
        int nextFile = firstFileNotInProgress();
        if (nextFile >= 0) {
            DownloadFileItem dfi = downloadsList.get(nextFile);
            Intent intent = new Intent(ctx, DownloadFileService.class);
            intent.putExtra("fid", dfi.id());
            intent.putExtra("receiver", this);
            ctx.startService(intent);
        }
    }

    /**
     * Returns the index of the first item reporting inProgress(), or -1 when none does.
     */
    private int isAnyFileInProgress() {
        for (int i = 0; i < downloadsList.size(); i++) {
            if (downloadsList.get(i).inProgress())
                return i;
        }
        return -1;
    }

    /**
     * Returns the index of the first item that is idle with STATUS_READY, or -1 when there is none.
     */
    private int firstFileNotInProgress() {
        for (int i = 0; i < downloadsList.size(); i++) {
            if (!downloadsList.get(i).inProgress() && downloadsList.get(i).status() == DownloadFileItem.STATUS_READY)
                return i;
        }
        return -1;
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    /**
     * Exact string match on each item's URL in a linear scan of the shared list.
     */
    public static boolean isFileInList(String url) {
        for (int i = 0; i < downloadsList.size(); i++) {
            if (downloadsList.get(i).url().equals(url))
                return true;
        }
        return false;
    }

    /**
     * Returns null when no item has this id, for example after it was removed.
     */
    public static DownloadFileItem getFile(String id) {
        for (int i = 0; i < downloadsList.size(); i++) {
            if (downloadsList.get(i).id().equals(id))
                return downloadsList.get(i);
        }
        return null;
    }

    // method to handle results of download service
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // A fid that matches no listed item skips the status update and notification, but the
        // result is still forwarded to the Receiver below.
        DownloadFileItem item = getFile(resultData.getString("fid"));
        if (item != null) {
            switch (resultCode) {
                case DownloadFileService.ON_START:
                    // STATUS_READY is what firstFileNotInProgress treats as waiting.
                    item.setStatus(DownloadFileItem.STATUS_PROGRESS);
                    if (!item.isSilent())
                        Toast.makeText(ctx, MessageFormat.format(ctx.getString(R.string.download_start), item.name()), Toast.LENGTH_SHORT).show();
                    break;
                case DownloadFileService.ON_PROGRESS:
                    // Progress is only logged here; the bundle still reaches the Receiver
                    // unchanged.
                    long progress = resultData.getLong("progress");
                    Log.w(TAG, "Received progress of file " + item.name() + " bytes " + progress);
                    break;
                case DownloadFileService.ON_COMPLETE:
                    item.setStatus(DownloadFileItem.STATUS_COMPLETE);
                    Log.w(TAG, "Complete file " + item.name());
                    // Only non-silent items toast and may be opened. A silent item leaves the list
                    // here, so displayNotification below finds index -1 and posts nothing for it.
                    if (!item.isSilent()) {
                        Toast.makeText(ctx, MessageFormat.format(ctx.getString(R.string.download_complete), item.name()), Toast.LENGTH_LONG).show();
                        // if we need to run after download
                        if (item.getRun()) {
                            openItem(item);
                        }
                    } else {
                        downloadsList.remove(item);
                    }
                    break;
                case DownloadFileService.ON_ERROR:
                    // The service's message is stored on the item and, for visible items, shown in
                    // the error toast; silent items are removed as on completion.
                    item.setStatus(DownloadFileItem.STATUS_ERROR);
                    item.setMessage(resultData.getString("message"));
                    if (!item.isSilent())
                        Toast.makeText(ctx, MessageFormat.format(ctx.getString(R.string.download_error), item.name(), resultData.getString("message")), Toast.LENGTH_LONG).show();
                    else {
                        downloadsList.remove(item);
                    }
                    break;
            }
            displayNotification(item);
        }
        if (mReceiver != null)
            mReceiver.onReceiveResult(resultCode, resultData);
    }

    private void displayNotification(DownloadFileItem item) {
        // The bar has a maximum of 100, so progress() is shown as a percentage. It stays
        // indeterminate while the item is STATUS_READY.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, ConnectionsList.DOWNLOAD_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setContentTitle(item.name())
                .setContentText(item.getStringStatus())
                .setProgress(100, item.progress(), item.status() == DownloadFileItem.STATUS_READY)
                .setContentIntent(getIntentForNotification(item))
                .setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The item's current list index is the notification id, so a later update at the same
        // index replaces the earlier notification.
        int idx = downloadsList.indexOf(item);
        if (idx >= 0)
            mNotificationManager.notify(idx, mBuilder.build());
    }

    private PendingIntent getIntentForNotification(DownloadFileItem item) {
        // mime is null when the name has no known extension; the intent is built anyway.
        String mime = URLConnection.guessContentTypeFromName(item.name());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(getProviderUri(item), mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Request code 0 is shared, but intents with different data URIs remain distinct
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes a matching one.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Downloaded items resolve to their output path; otherwise url() is read as a local file path.
     * The authority is the package name plus ".provider", which must match a declared provider.
     */
    private Uri getProviderUri(DownloadFileItem item) {
        return FileProvider.getUriForFile(
                ctx,
                ctx.getApplicationContext()
                        .getPackageName() + ".provider",
                new File(item.isDownload() ? item.getOutputPath() : item.url()));
    }

    /**
     * Only sets the stopped flag and notifies listeners; the item stays in the list.
     */
    public void stopItem(DownloadFileItem item) {
        item.setStopped(true);
        if (mReceiver != null)
            mReceiver.onReceiveResult(DownloadFileService.ON_LISTCHANGED, null);
    }

    /**
     * This method itself neither stops a running service nor cancels the item's notification.
     */
    public void removeItem(DownloadFileItem item) {
        downloadsList.remove(item);
        if (mReceiver != null)
            mReceiver.onReceiveResult(DownloadFileService.ON_LISTCHANGED, null);
    }

    /**
     * Does nothing when no MIME type can be guessed from the name; a missing viewer is only
     * logged.
     */
    public void openItem(DownloadFileItem item) {
        String mime = URLConnection.guessContentTypeFromName(item.name());
        if (mime != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // A file URI may not leave the app, so the file goes through the app's provider.
            intent.setDataAndType(getProviderUri(item), mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                ctx.startActivity(intent);
            } catch (Exception e) {
                Log.v(TAG, "No activity for file " + item.name());
            }
        }
    }

    /**
     * Flags only items currently in progress; queued or finished items are left as they are.
     */
    public void stopAll() {
        for (int i = 0; i < downloadsList.size(); i++) {
            if (downloadsList.get(i).inProgress()) {
                downloadsList.get(i).setStopped(true);
            }
        }
        if (mReceiver != null)
            mReceiver.onReceiveResult(DownloadFileService.ON_LISTCHANGED, null);
    }

    /**
     * Clears the list shared by all instances; running services are not told by this method.
     */
    public void removeAll() {
        downloadsList.clear();
        if (mReceiver != null)
            mReceiver.onReceiveResult(DownloadFileService.ON_LISTCHANGED, null);

    }
}
