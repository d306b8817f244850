/*
 * Copies a remote file described by a DownloadFileItem to that item's output path on a background
 * thread and reports each stage to a ResultReceiver. onHandleIntent reads the item id from the
 * "fid" extra and looks the item up in DownloadManager. For download items it starts the thread
 * built by getDownloadThread, which fetches the file with OkHttp using NTLMAuthenticator and any
 * WebView cookies for the URL. getDownloadThreadUrlConnection builds a thread that does the same
 * job with HttpURLConnection, a Basic header and jcifs SMB settings. Both threads send ON_START
 * with the length, then ON_PROGRESS updates, then ON_COMPLETE, ON_STOP or ON_ERROR, and every
 * bundle carries "fid". The item's stopped flag is checked after each chunk is read, so setting it
 * cancels the copy at the next chunk.
 */
package com.seldator.httpcommander.download;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.seldator.httpcommander.auth.AuthType;
import com.seldator.httpcommander.auth.NTLMAuthenticator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jcifs.Config;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFileService extends IntentService {
    private static final String TAG = "DownloadFileService";

    /**
     * Result codes passed to ResultReceiver.send. ON_START bundles carry "length", ON_PROGRESS
     * bundles carry "progress" (bytes so far), ON_ERROR bundles carry "message", and all of them
     * carry "fid".
     */
    public static final int ON_START = 100;
    public static final int ON_PROGRESS = 101;
    public static final int ON_COMPLETE = 102;
    public static final int ON_ERROR = 103;
    public static final int ON_STOP = 104;
    public static final int ON_LISTCHANGED = 105;

    private static final int SOCKET_OPERATION_TIMEOUT = 60000;

    /**
     * The name given to IntentService is used as the name of its worker thread.
     */
    public DownloadFileService() {
        super("HttpCommanderDownloadFileService");
    }

    /**
     * Runs on the IntentService worker thread. The transfer itself runs on a separate thread
     * started here, so this method returns as soon as that thread is started.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileId = intent.getStringExtra("fid");
        DownloadFileItem dfi = DownloadManager.getFile(fileId);
        // The receiver comes from the "receiver" extra. The HttpURLConnection variant checks it
        // for null before each send; getDownloadThread calls it directly.
        final ResultReceiver receiver = intent.getParcelableExtra("receiver");
        Thread thread = null;
        if (dfi != null) {
            // Items that are not downloads get no thread, so nothing is reported for them.
            if (dfi.isDownload()) {
                thread = getDownloadThread(dfi, receiver);
            }
            Log.w(TAG, "Thread created. Starting new thread. ");
            // Only downloads have a thread.
            if (thread != null) thread.start();
        } else {
            Log.w(TAG, "DFI not found!");
        }
    }

    /**
     * Builds a thread that downloads dfi over HttpURLConnection into dfi.getOutputPath(). It
     * reports to receiver when receiver is not null, and the jcifs and Authenticator settings it
     * makes are global to the process.
     */
    private Thread getDownloadThreadUrlConnection(final DownloadFileItem dfi, final ResultReceiver receiver) {
        return new Thread(new Runnable() {
            // Creates a TLS context with the default key and trust managers plus a new
            // SecureRandom. If any step throws, it logs the error and returns null.
            private SSLSocketFactory createSslSocketFactory() {
                try {
                    // Default trust managers, so server certificates are validated
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());

                    // Create an ssl factory
                    return sslContext.getSocketFactory();
                } catch (Exception e) {
                    Log.e(TAG, "createSslSocketFactory: " + e);
                }
                return null;
            }

            // Sets connect and read timeouts on the connection wrapped inside the given object via reflection
            private void changeTimeoutForConnection(Object myConnection) {
                try {
                    // Expects the object to declare a field named connection that holds a
                    // URLConnection, and that connection's class to declare int fields
                    // connectTimeout and readTimeout; both fields are set to 15000 ms.
                    // getDeclaredField does not search superclasses, so if any field is absent the
                    // exception is logged and the timeouts stay as they were.
                    Field connectionField = myConnection.getClass().getDeclaredField("connection");
                    connectionField.setAccessible(true);
                    URLConnection conn = (URLConnection) connectionField.get(myConnection);
                    Field timeoutToSet = conn.getClass().getDeclaredField("connectTimeout");
                    timeoutToSet.setAccessible(true);
                    timeoutToSet.setInt(conn, 15000);
                    timeoutToSet = conn.getClass().getDeclaredField("readTimeout");
                    timeoutToSet.setAccessible(true);
                    timeoutToSet.setInt(conn, 15000);
                } catch (Exception e) {
                    Log.w(TAG, "changeTimeoutForConnection: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Log.w(TAG, "Thread for fid " + dfi.id() + " has been started. Url is : " + dfi.url());
                // Registers the jcifs handler for smb URLs. It then sets this item's domain, user
                // name and password as jcifs Config properties, which are static and shared by
                // every later jcifs use in the process.
                Config.registerSmbURLHandler();
                Config.setProperty("jcifs.smb.client.domain", dfi.domain());
                Config.setProperty("jcifs.smb.client.username", dfi.userName());
                Config.setProperty("jcifs.smb.client.password", dfi.password());

                if (dfi == null) {
                    bundle.clear();
                    bundle.putString("fid", "-1");
                    bundle.putString("message", "Could not find file to download. Internal error.");
                    if (receiver != null) {
                        receiver.send(ON_ERROR, bundle);
                    }
                    return;
                }

                String fid = dfi.id();
                String sourceUrl = dfi.url();
                InputStream in = null;
                OutputStream out = null;
                HttpURLConnection urlConnection = null;
                Bundle b = new Bundle();
                try {
                    Log.w(TAG, "Thread for file " + dfi.name() + " has been started");

                    // Replaces the process-wide default Authenticator with one built from this
                    // item's credentials. That default is consulted by all URL connections in the
                    // process, not only this one.
                    Authenticator.setDefault(new HtcAuthenticator(dfi.userName(), dfi.password()));

                    URL url = new URL(sourceUrl);
                    // The cast assumes an http or https URL.
                    urlConnection = (HttpURLConnection) url.openConnection();

                    // Only https connections get the socket factory from createSslSocketFactory.
                    if (urlConnection instanceof HttpsURLConnection) {
                        SSLSocketFactory sslSocketFactory = createSslSocketFactory();
                        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
                    }

                    changeTimeoutForConnection(urlConnection);

                    // No request body: on Android, output turns the GET into a POST.
                    urlConnection.setDoOutput(false);
                    // The cookie lookup key is the URL cut at the first '?', so for a/b?x=1 the
                    // key is a/b. The URL must contain '?', because indexOf returns -1 otherwise
                    // and substring then throws.
                    String cookie = CookieManager.getInstance().getCookie(sourceUrl.substring(0, sourceUrl.indexOf("?")));

                    urlConnection.setRequestProperty("Cookie", cookie);
                    urlConnection.setUseCaches(false);
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setRequestMethod("GET");
                    // set basic auth header
                    if (dfi.authType() == AuthType.WINDOWS) {
                        String credentials = dfi.userName() + ":" + dfi.password();
                        urlConnection.setRequestProperty("Authorization", "Basic " +
                                Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
                    }

                    // getResponseCode sends the request. Only 200 leads to a copy; any other code,
                    // 206 included, is reported as ON_ERROR with the code in the message.
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        Log.w(TAG, "trying to read response body for file " + dfi.name());
                        out = new FileOutputStream(dfi.getOutputPath());

                        // getContentLength returns -1 when the length is unknown, and that -1 is
                        // stored in the item and sent with ON_START.
                        long totalSize = urlConnection.getContentLength();
                        dfi.setLength(totalSize);
                        long totalRead = 0;

                        final byte[] buffer = new byte[4096];

                        Bundle b1 = new Bundle();
                        b1.putString("fid", fid);
                        b1.putLong("length", totalSize);
                        if (receiver != null) {
                            receiver.send(ON_START, b1);
                        }

                        int read;
                        boolean progressChangedEnough;

                        out.write(buffer, 0, 0);

                        // Resets the item's counters so progress is measured from zero for this
                        // transfer.
                        dfi.setBytesDownloaded(0);
                        dfi.progressUpdated();

                        while ((read = in.read(buffer)) != -1) {
                            if (!dfi.stopped()) {
                                // Sleeps 100 ms per chunk, so with the 4096-byte buffer throughput
                                // is capped near 40 KB per second.
                                SystemClock.sleep(100);
                                totalRead += read;
                                // The check is made before the new total is stored, and
                                // progressUpdated plus an ON_PROGRESS message happen only when it
                                // passes, which limits how often the receiver is called.
                                progressChangedEnough = dfi.isProgressChangedEnough();
                                dfi.setBytesDownloaded(totalRead);
                                if (progressChangedEnough) {
                                    dfi.progressUpdated();
                                    b1 = new Bundle();
                                    b1.putString("fid", fid);
                                    b1.putLong("progress", totalRead);
                                    if (receiver != null) {
                                        receiver.send(ON_PROGRESS, b1);
                                    }
                                }
                                out.write(buffer, 0, read);
                            } else {
                                // On stop, sends ON_STOP and returns. The finally block still
                                // closes the streams, the bytes written so far stay in the output
                                // file, and no completion message is sent.
                                b1.clear();
                                b1.putString("fid", fid);
                                if (receiver != null) {
                                    receiver.send(ON_STOP, b1);
                                }
                                return;
                            }
                        }
                    } else {
                        Log.w(TAG, "Error downloading file " + dfi.name() + " : " + urlConnection.getResponseCode());
                        b.putString("fid", fid);
                        b.putString("message", "Http error: " + responseCode);
                        if (receiver != null) {
                            receiver.send(ON_ERROR, b);
                        }
                        return;
                    }

                } catch (IOException e) {
                    Log.w(TAG, "IOException: " + e.getMessage());
                    e.printStackTrace();
                    b.putString("fid", fid);
                    b.putString("message", e.getMessage());
                    if (receiver != null) {
                        receiver.send(ON_ERROR, b);
                    }
                    return;
                } finally {
                    // Runs on every exit, including stop, HTTP error and exception. The output is
                    // flushed and closed before the input is closed and the connection is
                    // disconnected.
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    } catch (IOException e) {
                        Log.w(TAG, e.getMessage());
                    }
                }
                // Reached only after the read loop ends normally. It sends a final ON_PROGRESS
                // with dfi.length(), which is -1 if the server gave no length, followed by
                // ON_COMPLETE with the same bundle.
                b = new Bundle();
                b.putString("fid", fid);
                b.putLong("progress", dfi.length());
                if (receiver != null) {
                    receiver.send(ON_PROGRESS, b);
                    receiver.send(ON_COMPLETE, b);
                }
            }
        });
    }

    /**
     * Builds the thread that onHandleIntent starts. It downloads dfi with OkHttp into
     * dfi.getOutputPath() and sends every result to receiver without a null check.
     */
    private Thread getDownloadThread(final DownloadFileItem dfi, final ResultReceiver receiver) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // This bundle is used for both error paths, the HTTP error and the caught
                // exception.
                Bundle bundle = new Bundle();
                Log.w(TAG, "Thread for fid " + dfi.id() + " has been started. Url is : " + dfi.url());
                if (dfi == null) {
                    bundle.clear();
                    bundle.putString("fid", dfi.id());
                    bundle.putString("message", "Could not find file to download. Internal error.");
                    receiver.send(ON_ERROR, bundle);
                    return;
                }

                String sourceUrl = dfi.url();
                InputStream in = null;
                OutputStream out = null;
                // Cleared by the HTTP error branch and by the catch block, so no completion
                // message follows an error.
                boolean needDownload = true;

                try {
                    Log.w(TAG, "Thread for file " + dfi.name() + " has been started");
                    // okhttp
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .authenticator(new NTLMAuthenticator(dfi.userName(), dfi.password()))
                            .followRedirects(true)
                            .build();

                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookies;
                    // A URL without '?' makes substring throw. That exception is caught here,
                    // cookies becomes null, and the request is sent without a Cookie header.
                    try {
                        cookies = cookieManager.getCookie(sourceUrl.substring(0, sourceUrl.indexOf("?")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        cookies = null;
                    }

                    Request.Builder requestBuilder = new Request.Builder()
                            .url(sourceUrl);
                    if (cookies != null) {
                        requestBuilder.addHeader("Cookie", cookies);
                    }
                    Request request = requestBuilder.build();
                    Log.v(TAG, "testConnection after execute");
                    // execute blocks this thread until response headers arrive. Redirects are
                    // followed, and NTLMAuthenticator is used when the server sends an auth
                    // challenge.
                    Response response = okHttpClient.newCall(request).execute();
                    int responseCode = response.code();
                    Log.w(TAG, "After execute get request for file " + dfi.name());
                    // For a non-200 response, the whole body is read into a string for the log and
                    // the response is closed. Only the status code reaches the receiver in
                    // "message".
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                        String output;
                        StringBuilder sb = new StringBuilder();
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        String resBody = sb.toString();
                        response.close();
                        Log.w(TAG, "Error downloading file " + dfi.name() + " : " + responseCode + resBody);
                        needDownload = false;
                        bundle.putString("fid", dfi.id());
                        bundle.putString("message", "Http error: " + responseCode);
                        receiver.send(ON_ERROR, bundle);
                    } else {
                        Log.w(TAG, "Response for file " + dfi.name() + " is 200 OK");
                        in = new BufferedInputStream(response.body().byteStream());

                        final int BUFFER_SIZE = 8192;

                        Log.w(TAG, "trying to read response body for file " + dfi.name());
                        // Creates any missing parent directories first so that FileOutputStream
                        // can open the path.
                        File f = new File(dfi.getOutputPath());
                        if (f.getParentFile() != null && !f.getParentFile().exists()) {
                            f.getParentFile().mkdirs();
                        }
                        out = new FileOutputStream(dfi.getOutputPath());

                        // Uses the Content-Length header and falls back to "0" when it is absent.
                        // A value that is not a number makes Long.valueOf throw, which the catch
                        // turns into ON_ERROR.
                        long totalSize = Long.valueOf(response.header("Content-Length", "0"));
                        dfi.setLength(totalSize);
                        final byte[] buffer = new byte[BUFFER_SIZE];
                        int read;
                        boolean progressChangedEnough;

                        Bundle b = new Bundle();
                        b.putString("fid", dfi.id());
                        b.putLong("length", totalSize);
                        // ON_START is sent before any bytes are read, with the length taken from
                        // the header.
                        receiver.send(ON_START, b);

                        long totalRead = 0;
                        dfi.setBytesDownloaded(0);
                        dfi.progressUpdated();
                        // Copies in 8192-byte chunks with no delay. The stopped flag is checked
                        // after each read and before that chunk is written.
                        while ((read = in.read(buffer)) != -1) {
                            if (!dfi.stopped()) {
                                totalRead += read;
                                progressChangedEnough = dfi.isProgressChangedEnough();
                                dfi.setBytesDownloaded(totalRead);
                                if (progressChangedEnough) {
                                    dfi.progressUpdated();
                                    b = new Bundle();
                                    b.putString("fid", dfi.id());
                                    b.putLong("progress", totalRead);
                                    receiver.send(ON_PROGRESS, b);
                                }
                                out.write(buffer, 0, read);
                            } else {
                                // On stop, sends ON_STOP and breaks out of the loop. The later
                                // completion block is skipped because dfi.stopped() is still true.
                                b.clear();
                                b.putString("fid", dfi.id());
                                receiver.send(ON_STOP, b);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Exception: " + e.getMessage());
                    e.printStackTrace();
                    bundle.putString("fid", dfi.id());
                    bundle.putString("message", e.getMessage());
                    receiver.send(ON_ERROR, bundle);
                    needDownload = false;
                } finally {
                    // Runs on every path. It closes the output file and the response body stream,
                    // and the partial file stays on disk after a stop or an error.
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        Log.w(TAG, e.getMessage());
                    }
                }
                // Completion is reported only if no HTTP or other error cleared needDownload and the
                // item was not stopped. Bytes downloaded is set to the Content-Length value, not
                // the counted total, so a missing header reports 0.
                if (needDownload && !dfi.stopped()) {
                    // Marks the item as fully downloaded and records the progress point before the
                    // final ON_PROGRESS and ON_COMPLETE messages.
                    dfi.setBytesDownloaded(dfi.length());
                    dfi.progressUpdated();
                    Bundle b1 = new Bundle();
                    b1.putString("fid", dfi.id());
                    b1.putLong("progress", dfi.length());
                    receiver.send(ON_PROGRESS, b1);

                    Bundle b2 = new Bundle();
                    b2.putString("fid", dfi.id());
                    receiver.send(ON_COMPLETE, b2);
                }
            }
        });
    }

}
