/*
 * Drives the app's downloads end to end under Robolectric against a local FileManagerServer that
 * serves a temporary folder, through four routes: the app's DownloadFileService, its
 * DownloadFileTask run directly, the system DownloadManager, and the silent cache download. Each
 * test starts a ConnectionsList, empties the static download manager dm and routes every result
 * code dm receives into results. Tests then play the system's part by running the started service
 * and idling the main looper, and check the written files, toasts, notifications and started
 * activities. The server starts on first use and is stopped in tearDown.
 */
package com.seldator.httpcommander.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.seldator.httpcommander.HtcConnection;
import com.seldator.httpcommander.Preferences;
import com.seldator.httpcommander.R;
import com.seldator.httpcommander.TestHost;
import com.seldator.httpcommander.Utils;
import com.seldator.httpcommander.auth.AuthType;
import com.seldator.httpcommander.ui.ConnectionsList;
import com.seldator.httpcommander.ui.HtcWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.FileManagerServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Made by the first serve call and reused for the rest of the test, so one test talks to one
	 * auth mode only.
	 */
	private FileManagerServer server;
	/**
	 * Written as report.txt in setUp; every download is compared byte for byte against it.
	 */
	private final byte[] content = "report body\n".getBytes();
	/**
	 * Every code dm reports, in arrival order, from setUp onward.
	 */
	private final List<Integer> results = new ArrayList<>();
	private ConnectionsList list;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps the roots of the first test's external storage in a static cache
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		// The temporary folder is what the server serves, so the file must exist before any
		// download.
		Files.write(folder.getRoot().toPath().resolve("report.txt"), content);
		list = Robolectric.buildActivity(ConnectionsList.class).setup().get();
		// dm and DownloadManager.downloadsList are static, so items from an earlier test are
		// cleared first.
		ConnectionsList.dm.removeAll();
		ConnectionsList.dm.setReceiver((code, data) -> results.add(code));
		// Granting storage write lets downloads start without the permission request that
		// withoutWritePermissionItIsAskedFor checks.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		// Stays null in tests that never call serve.
		if (server != null) server.stop();
		// Keeps later results from landing in this test's list.
		ConnectionsList.dm.setReceiver(null);
	}

	/** Plays the system's part: runs the service intent that the app started. */
	private static void runStartedService() {
		// Takes the next started service intent, checks it targets DownloadFileService and runs
		// onHandleIntent on the test thread; results then come back through the main looper, which
		// is why callers use waitFor.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadFileService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(DownloadFileService.class, intent).create().get().onHandleIntent(intent);
	}

	private DownloadFileItem onlyItem() {
		// Fails unless exactly one item is listed.
		assertEquals(1, DownloadManager.downloadsList.size());
		return DownloadManager.downloadsList.get(0);
	}

	/** The URL of the test's stand-in server, started in that auth mode on first use. */
	private String serve(String mode) throws Exception {
		if (server == null) {
			// url() supplies the address, so no test hard-codes a port; requests with other
			// credentials than these are refused, as the 401 in ntlmDownloadWithWrongPasswordFails
			// shows.
			server = new FileManagerServer(0, folder.getRoot().toPath(), mode, "alice", "secret", "5.4.0.0.2020.01.01").start();
		}
		return server.url();
	}

	private void ntlmDownload(String password) throws Exception {
		// Sets an NTLM connection and opens HtcWebView, then feeds its WebView download listener
		// the event a page click would raise; the second serve call returns the running server.
		HtcWebView activity = webView(serve("ntlm"), AuthType.WINDOWS_NTLM, "alice", password);
		listener(activity).onDownloadStart(serve("ntlm") + "Download.ashx?file=report.txt", "ua",
				"attachment; filename=\"report.txt\"", "text/plain", content.length);
		runStartedService();
		// Waits for complete or any later status, which includes the error the wrong-password test
		// expects.
		TestHost.waitFor(() -> onlyItem().status() >= DownloadFileItem.STATUS_COMPLETE);
	}

	@Test
	public void ntlmDownloadThroughOwnService() throws Exception {
		ntlmDownload("secret");
		DownloadFileItem item = onlyItem();
		assertEquals(DownloadFileItem.STATUS_COMPLETE, item.status());
		// The file lands in Preferences.getDownloadPath under the Content-Disposition name.
		assertEquals(new File(Preferences.getDownloadPath(), "report.txt").getPath(), item.getOutputPath());
		assertArrayEquals(content, Files.readAllBytes(new File(item.getOutputPath()).toPath()));
		// The service reported start, progress and completion to dm's receiver.
		assertTrue(results.contains(DownloadFileService.ON_START));
		assertTrue(results.contains(DownloadFileService.ON_PROGRESS));
		assertTrue(results.contains(DownloadFileService.ON_COMPLETE));
		assertEquals("Download complete: report.txt", ShadowToast.getTextOfLatestToast());
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Tapping the notification opens the file through the app's FileProvider content URI
		// rather than its path.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://com.seldator.httpcommander.provider/download/report.txt", open.getData().toString());
	}

	@Test
	public void ntlmDownloadWithWrongPasswordFails() throws Exception {
		ntlmDownload("wrong");
		DownloadFileItem item = onlyItem();
		assertEquals(DownloadFileItem.STATUS_ERROR, item.status());
		// A refused NTLM exchange ends the item with the HTTP status as its message and a failure
		// toast.
		assertEquals("Http error: 401", item.getMessage());
		assertEquals("Download of report.txt failed: Http error: 401", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndRunOpensTheFile() throws Exception {
		// downloadAndRun takes only the URL; once complete it starts an ACTION_VIEW on the
		// provider URI from list.
		ConnectionsList.dm.downloadAndRun(list, serve("forms") + "Download.ashx?file=report.txt");
		runStartedService();
		TestHost.waitFor(() -> onlyItem().status() >= DownloadFileItem.STATUS_COMPLETE);
		assertTrue(results.contains(DownloadFileService.ON_COMPLETE));
		File file = new File(onlyItem().getOutputPath());
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.seldator.httpcommander.provider/download/report.txt", view.getDataString());
	}

	private static HtcWebView webView(String url, AuthType type, String user, String password) {
		HtcConnection.setActiveConnection(1, url, "Files", user, password, "English", 1, 0);
		HtcConnection.getActiveConnection().setAuthType(type);
		return Robolectric.buildActivity(HtcWebView.class).setup().get();
	}

	private static DownloadListener listener(HtcWebView activity) {
		return shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getDownloadListener();
	}

	@Test
	public void systemDownloadManagerGetsTheRequest() {
		// Two web views exist when the completion broadcast arrives; the checked one starts
		// exactly one viewer, as the assertNull below shows.
		webView("http://files.example/app/", AuthType.FORMS, "bob", "pw");
		HtcWebView activity = webView("http://files.example/app/", AuthType.FORMS, "bob", "pw");
		String url = "http://files.example/app/Download.ashx?file=a.txt&delete=true&open=true";
		// The cookie is set for the Download.ashx path and must reach the request as a Cookie
		// header.
		CookieManager.getInstance().setCookie("http://files.example/app/Download.ashx", "session=abc");
		activity.loadPopupUrl("http://files.example/app/Viewer.ashx");
		// With forms auth the listener queues the download on the system DownloadManager, not the
		// app's service.
		listener(activity).onDownloadStart(url, "ua", "attachment; filename=\"a.txt\"", "text/plain", 3);
		android.app.DownloadManager system = activity.getSystemService(android.app.DownloadManager.class);
		assertEquals(1, shadowOf(system).getRequestCount());
		Cursor queued = system.query(new android.app.DownloadManager.Query());
		queued.moveToFirst();
		long id = queued.getLong(queued.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
		android.app.DownloadManager.Request request = shadowOf(system).getRequest(id);
		// The queued URI differs from the clicked one only in delete=true becoming delete=false;
		// open=true stays.
		assertEquals(url.replace("delete=true", "delete=false"), shadowOf(request).getUri().toString());
		assertEquals(new File(Preferences.getDownloadPath(), "a.txt").getPath(), shadowOf(request).getDestination().getPath());
		assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
		String ua = ((WebView) activity.findViewById(R.id.mainWebView)).getSettings().getUserAgentString();
		// The request carries the WebView's own user agent, not the "ua" passed to
		// onDownloadStart.
		assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", ua)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.webview_main_child_layout).getVisibility());

		// Marks the request successful and broadcasts completion with its id, as the system would;
		// idling delivers it to the receiver HtcWebView registered.
		shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://com.seldator.httpcommander.provider/download/a.txt", open.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// a closed web view leaves no receiver behind
		Intent complete = new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Counts receivers for the completion action before a third web view is built and
		// destroyed; equal counts mean destroy unregisters what setup registered.
		int registered = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete).size();
		Robolectric.buildActivity(HtcWebView.class).setup().destroy();
		assertEquals(registered, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete).size());
	}

	/** Runs the app's own AsyncTask download of the item on this thread, then delivers its results. */
	private static DownloadFileItem runTask(DownloadFileItem item) {
		// doInBackground runs synchronously with the item id, so idling afterwards delivers
		// whatever it posted to the main looper.
		new DownloadFileTask().doInBackground(item.id());
		shadowOf(Looper.getMainLooper()).idle();
		return item;
	}

	private DownloadFileItem runTask(String mode, String password, AuthType type) throws Exception {
		new File(Preferences.getDownloadPath()).mkdirs(); // as on a device
		// downloadFile lists the item and starts the service, but here the task is run directly on
		// that single item.
		ConnectionsList.dm.downloadFile(list, serve(mode) + "Download.ashx?file=report.txt", "alice", password, type, "report.txt");
		return runTask(onlyItem());
	}

	@Test
	public void ownTaskSendsBasicCredentialsAndStopsAtErrors() throws Exception {
		// The "basic" server with AuthType.WINDOWS means the task sends HTTP Basic credentials.
		DownloadFileItem item = runTask("basic", "secret", AuthType.WINDOWS);
		assertEquals(DownloadFileItem.STATUS_COMPLETE, item.status());
		assertArrayEquals(content, Files.readAllBytes(new File(item.getOutputPath()).toPath()));
		// After stopItem, running the same item again reports ON_STOP and no ON_COMPLETE.
		ConnectionsList.dm.stopItem(item);
		results.clear();
		runTask(item);
		assertTrue(results.contains(DownloadFileService.ON_STOP));
		assertFalse(results.contains(DownloadFileService.ON_COMPLETE));
		ConnectionsList.dm.removeAll();
		results.clear();
		// A wrong Basic password ends the item in error without a completion.
		assertEquals(DownloadFileItem.STATUS_ERROR, runTask("basic", "wrong", AuthType.WINDOWS).status());
		assertFalse(results.contains(DownloadFileService.ON_COMPLETE));
	}

	@Test
	public void ownTaskKeepsThePortOfNtlmUrls() throws Exception {
		// The password holds '@', '/' and '#', and the file must still arrive from the server's
		// own host and port.
		DownloadFileItem item = runTask("forms", "p@ss/w#rd", AuthType.WINDOWS_NTLM);
		assertEquals(DownloadFileItem.STATUS_COMPLETE, item.status());
		assertArrayEquals(content, Files.readAllBytes(new File(item.getOutputPath()).toPath()));
	}

	@Test
	public void withoutWritePermissionItIsAskedFor() {
		// With storage write denied, the listener asks for it with
		// HtcDownloadListener.PERMISSION_REQUEST_CODE and queues nothing.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HtcWebView activity = webView("http://files.example/app/", AuthType.FORMS, "bob", "pw");
		listener(activity).onDownloadStart("http://files.example/app/Download.ashx?file=a.txt", "ua", null, "text/plain", 3);
		assertEquals(HtcDownloadListener.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(0, shadowOf(activity.getSystemService(android.app.DownloadManager.class)).getRequestCount());
		String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// The answer to request 111 is shown as a toast for both grant and denial.
		activity.onRequestPermissionsResult(111, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("Permission is granted", ShadowToast.getTextOfLatestToast());
		activity.onRequestPermissionsResult(111, permissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Permission is not granted", ShadowToast.getTextOfLatestToast());
	}

	private DownloadFileItem startDownload(String file) throws Exception {
		// No credentials with forms auth; the newest item is the last in downloadsList.
		ConnectionsList.dm.downloadFile(list, serve("forms") + "Download.ashx?file=" + file, null, null, AuthType.FORMS, file);
		return DownloadManager.downloadsList.get(DownloadManager.downloadsList.size() - 1);
	}

	@Test
	public void ownManagerListsStopsAndRemovesItems() throws Exception {
		DownloadFileItem item = startDownload("report.txt");
		// The same URL twice yields one item and one started service.
		startDownload("report.txt");
		assertEquals(1, DownloadManager.downloadsList.size());
		assertEquals(DownloadFileService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Stopping before the service runs: handling the item's "fid" with dm as "receiver"
		// reports ON_STOP, no ON_COMPLETE, and leaves the output at length 0.
		ConnectionsList.dm.stopItem(item);
		Robolectric.buildIntentService(DownloadFileService.class).create().get().onHandleIntent(new Intent()
				.putExtra("fid", item.id()).putExtra("receiver", ConnectionsList.dm));
		TestHost.waitFor(() -> results.contains(DownloadFileService.ON_STOP));
		assertFalse(results.contains(DownloadFileService.ON_COMPLETE));
		assertEquals(0, new File(item.getOutputPath()).length());

		Files.write(folder.getRoot().toPath().resolve("b.txt"), content);
		DownloadFileItem running = startDownload("b.txt");
		// With one item in progress, stopAll stops it and sets its stop flag, while the waiting
		// item, a distinct URL because of "?v=2", is untouched.
		running.setStatus(DownloadFileItem.STATUS_PROGRESS);
		DownloadFileItem waiting = startDownload("report.txt?v=2");
		ConnectionsList.dm.stopAll();
		assertEquals(DownloadFileItem.STATUS_STOPPED, running.status());
		assertTrue(running.stopped());
		assertFalse(waiting.stopped());

		// Removing one item leaves two and removeAll clears them; seven list changes are counted
		// from setUp on.
		ConnectionsList.dm.removeItem(running);
		assertEquals(2, DownloadManager.downloadsList.size());
		ConnectionsList.dm.removeAll();
		assertEquals(0, DownloadManager.downloadsList.size());
		assertEquals(7, results.stream().filter(code -> code == DownloadFileService.ON_LISTCHANGED).count());
	}

	@Test
	public void cacheDownloadsAreSilentAndSkipExistingFiles() throws Exception {
		String url = serve("forms") + "Download.ashx?file=report.txt";
		// The cache route goes through the service but adds nothing to downloadsList and writes
		// under Utils.getCacheDir by the URL's file name.
		ConnectionsList.dm.downloadFileInCache(list, url);
		runStartedService();
		TestHost.waitFor(() -> results.contains(DownloadFileService.ON_COMPLETE));
		assertEquals(0, DownloadManager.downloadsList.size());
		File cached = new File(Utils.getCacheDir(list), "report.txt");
		assertArrayEquals(content, Files.readAllBytes(cached.toPath()));
		// A file already in the cache starts no service the second time.
		ConnectionsList.dm.downloadFileInCache(list, url);
		assertEquals(0, DownloadManager.downloadsList.size());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void itemStatusProgressAndTimeLeftFollowItsBytes() throws Exception {
		// "DOM\\bob" splits at the backslash into domain and user; the output path is the folder
		// plus the URL's file name.
		DownloadFileItem item = new DownloadFileItem("http://h/app/Download.ashx?file=a.txt", "DOM\\bob", "pw", AuthType.WINDOWS_NTLM, "/d/", false, null);
		assertEquals("bob", item.userName());
		assertEquals("DOM", item.domain());
		assertEquals("/d/a.txt", item.getOutputPath());
		assertEquals("Ready", item.getStringStatus());
		// Progress is bytes over length as a percent: 250000 of 1000000 gives 25.
		item.setLength(1000000);
		item.setStatus(DownloadFileItem.STATUS_PROGRESS);
		assertEquals("Downloading", item.getStringStatus());
		item.setBytesDownloaded(250000);
		assertEquals(25, item.progress());
		// A fresh jump counts as enough change; after progressUpdated the same bytes no longer do.
		assertTrue(item.isProgressChangedEnough());
		Thread.sleep(200);
		item.progressUpdated();
		// The rate cannot exceed 250000 bytes over the 0.2 s slept; time left is the 750000
		// remaining bytes over the whole-number rate, split into hours, minutes and seconds, e.g.
		// 500 B/s gives 1500 s, that is 25 min.
		double rate = item.bandWidth();
		assertTrue(rate > 0 && rate <= 250000 / 0.2);
		long left = (long) (750000 / (long) rate);
		assertEquals(left, (long) (item.getHoursLeft() * 3600 + item.getMinLeft() * 60 + item.getSecLeft()));
		assertFalse(item.isProgressChangedEnough());
	}
}
