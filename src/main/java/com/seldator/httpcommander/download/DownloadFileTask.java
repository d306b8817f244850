/*
 * Runs one download in the background for the item id passed as the first parameter, looked up
 * through DownloadManager.getFile. It opens an HTTP connection with the session cookies and the
 * item's authentication, streams a 200 response into the item's output path, and keeps the item's
 * byte counts and speed samples current. Results go to the ConnectionsList.dm ResultReceiver as
 * codes ON_START through ON_STOP, each bundle carrying the id under "fid". The loop polls the
 * item's stopped flag, which other code sets through setStopped.
 */
package com.seldator.httpcommander.download;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.seldator.httpcommander.auth.AuthType;
import com.seldator.httpcommander.ui.ConnectionsList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = "DownloadFileTask";

	/**
	 * A successful run sends ON_START, any ON_PROGRESS updates, then a final ON_PROGRESS and
	 * ON_COMPLETE. A failure ends with ON_ERROR and a stop ends with ON_STOP.
	 */
	public static final int ON_START = 100;
	public static final int ON_PROGRESS = 101;
	public static final int ON_COMPLETE = 102;
	public static final int ON_ERROR = 103;
	public static final int ON_STOP = 104;

	/**
	 * True only for a bare file name: null passes, "." and ".." fail, and "a.txt" passes while
	 * "dir/a.txt" fails because getName returns just "a.txt".
	 */
	private static boolean isSingleFileName(String name) {
		if (name == null) {
			return true;
		}
		if (name.equals(".") || name.equals("..")) {
			return false;
		}
		return new File(name).getName().equals(name);
	}

	@Override
	protected Void doInBackground(String... params) {
		String fid = params[0];
		OutputStream output = null;
		InputStream input = null;
		HttpURLConnection connection = null;
		DownloadFileItem file = DownloadManager.getFile(fid);
		// Every send is guarded, so with no receiver the download still runs but reports nothing.
		ResultReceiver requester = ConnectionsList.dm;
		Bundle bundle = new Bundle();

		Log.w(TAG, "Thread for fid " + fid + " has been started. Url is " + (file != null ? file.url() : null));

		if (file != null) {
			String url = file.url();
			try {
				Log.w(TAG, "Thread for file " + file.name() + " has been started");
				// WINDOWS_NTLM puts the encoded credentials into the URL authority as
				// user:password@host:port.
				if (file.authType() == AuthType.WINDOWS_NTLM) {
					Uri parsed = Uri.parse(url);
					url = parsed.buildUpon().encodedAuthority(Uri.encode(file.userName()) + ":" + Uri.encode(file.password()) + "@"
							+ parsed.getHost() + (parsed.getPort() < 0 ? "" : ":" + parsed.getPort())).toString();
				}

				URL downloadUrl = new URL(url);
				connection = (HttpURLConnection) downloadUrl.openConnection();
				// No request body: on Android, output turns the GET into a POST.
				connection.setDoOutput(false);
				// Cookies are looked up for the URL without its query string
				int queryStart = url.indexOf("?");
				String cookies = CookieManager.getInstance().getCookie(queryStart >= 0 ? url.substring(0, queryStart) : url);
				connection.setRequestProperty("Cookie", cookies);
				connection.setUseCaches(false);

				// A 3xx reply is not followed. It reaches the non-200 branch and is reported as an
				// Http error.
				connection.setInstanceFollowRedirects(false);

				// WINDOWS sends Basic credentials, and NO_WRAP keeps the Base64 on one header
				// line.
				if (file.authType() == AuthType.WINDOWS) {
					String userCredentials = file.userName() + ":" + file.password();
					String basicAuth = "Basic "
							+ Base64.encodeToString(userCredentials.getBytes("UTF-8"), Base64.NO_WRAP);
					connection.setRequestProperty("Authorization", basicAuth);
				}

				// For status 400 and above getInputStream throws, so those replies end in the
				// IOException branch with its message.
				input = new BufferedInputStream(connection.getInputStream());

				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					Log.w(TAG, "trying to read response body for file " + file.name());

					// A name with directory parts fails here, before any file is opened.
					if (!isSingleFileName(file.name())) {
						throw new IOException("Invalid file name: " + file.name());
					}

					output = new FileOutputStream(file.getOutputPath());

					// This is -1 when the server sends no length. The item then keeps -1, so
					// isProgressChangedEnough stays false and no ON_PROGRESS goes out until the
					// final one.
					long fileLength = connection.getContentLength();
					file.setLength(fileLength);
					byte[] buffer = new byte[1024 * 4];
					int count;

					bundle.putString("fid", fid);
					bundle.putLong("length", fileLength);
					if (requester != null)
						requester.send(ON_START, bundle);

					long total = 0;
					output.write(buffer, 0, 0);

					// Sets the speed baseline to zero bytes before the first read.
					file.setBytesDownloaded(0);
					file.progressUpdated();

					while ((count = input.read(buffer)) != -1) {
						// The buffer just read is not written, and no ON_COMPLETE follows.
						if (file.stopped())
						{
							bundle.clear();
							bundle.putString("fid", fid);
							if (requester != null)
								requester.send(ON_STOP, bundle);
							return null;
						}
						// Each read of up to 4096 bytes is followed by a 100 ms pause, which caps
						// throughput near 40 KB per second.
						SystemClock.sleep(100);
						total += count;
						// Checked before the new total is stored, so it measures bytes up to the
						// previous read.
						boolean needToUpdateInfo = file.isProgressChangedEnough();
						file.setBytesDownloaded(total);// реализация счетчика
														// текущей скорости

						if (needToUpdateInfo) {
							file.progressUpdated();
							bundle = new Bundle();
							bundle.putString("fid", fid);
							bundle.putLong("progress", total);
							if (requester != null)
								requester.send(ON_PROGRESS, bundle);
						}

						// Written only after the stop check passes and any progress report is
						// sent.
						output.write(buffer, 0, count);

					}

				} else {
					// Reached for replies below 400 other than 200, such as 204 or a redirect.
					Log.w(TAG, "Error downloading file " + file.name() + " : " + connection.getResponseCode());
					bundle = new Bundle();
					bundle.putString("fid", fid);
					bundle.putString("message", "Http error: " + connection.getResponseCode());
					if (requester != null)
						requester.send(ON_ERROR, bundle);
					return null;
				}
			} catch (IOException e) {
				Log.w(TAG, "IOException: " + e.getMessage());
				e.printStackTrace();
				bundle = new Bundle();
				bundle.putString("fid", fid);
				bundle.putString("message", e.getMessage());
				if (requester != null)
					requester.send(ON_ERROR, bundle);
				return null;
			} finally {
				// Runs on every exit from the try, including the stop and error returns. A failure
				// while closing is only logged and changes nothing already reported.
				try {
					if (output != null) {
						output.flush();
						output.close();
					}
					if (input != null)
						input.close();
					if (connection != null)
						connection.disconnect();

				} catch (IOException e) {
					Log.w(TAG, e.getMessage());
				}
			}

			// Reached only after success. The reported progress is the full length.
			bundle = new Bundle();
			bundle.putString("fid", fid);
			bundle.putLong("progress", file.length());
			if (requester != null) {
				requester.send(ON_PROGRESS, bundle);
				requester.send(ON_COMPLETE, bundle);
			}

		} else {
			// An unknown id is reported as an error with a fixed message.
			bundle.clear();
			bundle.putString("fid", fid);
			bundle.putString("message", "Could not find file to download. Internal error.");
			if (requester != null)
				requester.send(ON_ERROR, bundle);
		}
		return null;
	}
}
