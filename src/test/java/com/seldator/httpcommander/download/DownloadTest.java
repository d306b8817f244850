package com.seldator.httpcommander.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.seldator.httpcommander.HtcConnection;
import com.seldator.httpcommander.Preferences;
import com.seldator.httpcommander.R;
import com.seldator.httpcommander.TestHost;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.FileManagerServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ResultReceiverOnHandler.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FileManagerServer server;
	private final byte[] content = "report body\n".getBytes();
	private final List<Integer> results = new ArrayList<>();
	private ConnectionsList list;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps the roots of the first test's external storage in a static cache
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		Files.write(folder.getRoot().toPath().resolve("report.txt"), content);
		list = Robolectric.buildActivity(ConnectionsList.class).setup().get();
		ConnectionsList.dm.removeAll();
		ConnectionsList.dm.setReceiver((code, data) -> results.add(code));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
		ConnectionsList.dm.setReceiver(null);
	}

	/** Plays the system's part: runs the service intent that the app started. */
	private static void runStartedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadFileService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(DownloadFileService.class, intent).create().get().onHandleIntent(intent);
	}

	private DownloadFileItem onlyItem() {
		assertEquals(1, DownloadManager.downloadsList.size());
		return DownloadManager.downloadsList.get(0);
	}

	private HtcWebView ntlmDownload(String password) throws Exception {
		server = new FileManagerServer(0, folder.getRoot().toPath(), "ntlm", "alice", "secret", "5.4.0.0.2020.01.01").start();
		HtcConnection.setActiveConnection(1, server.url(), "Stub", "alice", password, "English", 1, 0);
		HtcConnection.getActiveConnection().setAuthType(AuthType.WINDOWS_NTLM);
		HtcWebView activity = Robolectric.buildActivity(HtcWebView.class).setup().get();
		WebView web = activity.findViewById(R.id.mainWebView);
		DownloadListener listener = shadowOf(web).getDownloadListener();
		listener.onDownloadStart(server.url() + "Download.ashx?file=report.txt", "ua",
				"attachment; filename=\"report.txt\"", "text/plain", content.length);
		runStartedService();
		TestHost.waitFor(() -> onlyItem().status() >= DownloadFileItem.STATUS_COMPLETE);
		return activity;
	}

	@Test
	public void ntlmDownloadThroughOwnService() throws Exception {
		ntlmDownload("secret");
		DownloadFileItem item = onlyItem();
		assertEquals(DownloadFileItem.STATUS_COMPLETE, item.status());
		assertEquals(new File(Preferences.getDownloadPath(), "report.txt").getPath(), item.getOutputPath());
		assertArrayEquals(content, Files.readAllBytes(new File(item.getOutputPath()).toPath()));
		assertTrue(results.contains(DownloadFileService.ON_START));
		assertTrue(results.contains(DownloadFileService.ON_PROGRESS));
		assertTrue(results.contains(DownloadFileService.ON_COMPLETE));
		assertEquals("Download complete: report.txt", ShadowToast.getTextOfLatestToast());
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://com.seldator.httpcommander.provider/download/report.txt", open.getData().toString());
	}

	@Test
	public void ntlmDownloadWithWrongPasswordFails() throws Exception {
		ntlmDownload("wrong");
		DownloadFileItem item = onlyItem();
		assertEquals(DownloadFileItem.STATUS_ERROR, item.status());
		assertEquals("Http error: 401", item.getMessage());
		assertEquals("Download of report.txt failed: Http error: 401", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndRunOpensTheFile() throws Exception {
		server = new FileManagerServer(0, folder.getRoot().toPath(), "forms", "alice", "secret", "5.4.0.0.2020.01.01").start();
		ConnectionsList.dm.downloadAndRun(list, server.url() + "Download.ashx?file=report.txt");
		runStartedService();
		TestHost.waitFor(() -> onlyItem().status() >= DownloadFileItem.STATUS_COMPLETE);
		assertTrue(results.contains(DownloadFileService.ON_COMPLETE));
		File file = new File(onlyItem().getOutputPath());
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file.getPath(), view.getData().getPath());
	}
}
