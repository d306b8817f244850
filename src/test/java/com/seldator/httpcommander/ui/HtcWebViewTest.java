/*
 * Tests HtcWebView, the activity that shows a connection's web app in a WebView, without any
 * network. Each test sets the active connection and its auth type, builds the activity, then calls
 * the WebViewClient and WebChromeClient callbacks itself, as the WebView would. Robolectric's
 * WebView shadow records what the activity did: the form page it loaded, the URLs and scripts it
 * loaded, and the activities it started for a result. Scripts and action bar changes are read only
 * after the main looper's queued tasks have run. The page's replies to scripts are fed in by
 * calling onJsResultData directly.
 */
package com.seldator.httpcommander.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NavUtils;

import com.seldator.httpcommander.DBAdapter;
import com.seldator.httpcommander.HtcConnection;
import com.seldator.httpcommander.R;
import com.seldator.httpcommander.TestHost;
import com.seldator.httpcommander.auth.AuthType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtcWebViewTest {
	/**
	 * Never contacted, since Robolectric's WebView records loads instead of fetching them. The
	 * trailing slash lets page names such as Default.aspx be appended directly.
	 */
	private static final String URL = "http://files.example/app/";

	/**
	 * Sets the active connection for the given row id and credentials, and forces its auth type
	 * rather than having a server report one. It then builds the activity and runs queued
	 * main-thread work so the first load has taken place.
	 */
	private static HtcWebView open(long row, AuthType type, String user, String password, int storeCred) {
		HtcConnection.setActiveConnection(row, URL, "Files", user, password, "English", storeCred, 0);
		HtcConnection.getActiveConnection().setAuthType(type);
		HtcWebView activity = Robolectric.buildActivity(HtcWebView.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Row 1 with a stored user and password and credential storing switched on.
	 */
	private static HtcWebView open(AuthType type) {
		return open(1, type, "bob", "pw", 1);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebView web(HtcWebView activity) {
		return activity.findViewById(R.id.mainWebView);
	}

	/**
	 * Scripts sent to the page show up as the WebView's last loaded URL, so this returns the
	 * latest one once queued work has run.
	 */
	private static String lastScript(HtcWebView activity) {
		idle();
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	/**
	 * The container that receives popup WebViews.
	 */
	private static ViewGroup popupLayout(HtcWebView activity) {
		return activity.findViewById(R.id.webview_main_child_layout);
	}

	@Test
	public void signInPostsFormsOrLoadsTheUrl() {
		// The password mixes a quote, an angle bracket, a percent sign and a hash, to check how
		// each ends up in the form page.
		HtcWebView activity = open(1, AuthType.FORMS, "bob", "p'w<%#", 1);
		// loaded as it is, so no % escape or # cuts the form short
		String page = shadowOf(web(activity)).getLastLoadDataWithBaseURL().data;
		// For FORMS the activity loads a page whose form posts the credentials to Default.aspx and
		// submits itself on load. The ampersands in the action URL are written as &amp; in the
		// HTML.
		assertTrue(page, page.contains("<body onload='form1.submit()'><form id='form1' action='" + URL
				+ "Default.aspx?androidApp=true&amp;Language=English&amp;platform=desktop&amp;Mobile=st2' method='post'>"));
		// The quote and the angle bracket are HTML-escaped, while % and # are left as they are.
		assertTrue(page, page.contains("<input name='password' type='hidden' value='p&#39;w&lt;%#' />"));
		assertTrue(page, page.contains("<input name='username' type='hidden' value='bob' />"));
		// The other auth types load the connection URL itself.
		for (AuthType type : new AuthType[] { AuthType.WINDOWS, AuthType.AUTH0, AuthType.AZURE }) {
			activity = open(type);
			assertEquals(HtcConnection.getActiveConnection().getUrl(), shadowOf(web(activity)).getLastLoadedUrl());
		}
	}

	/**
	 * Takes the next started-for-result request, which must be LoginActivity with request code
	 * 101.
	 */
	private static IntentForResult loginRequest(HtcWebView activity) {
		IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, login.requestCode);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		return login;
	}

	/**
	 * Types the user and a password into LoginActivity, presses the button with the given label,
	 * and hands its result back to the web view activity.
	 */
	private static void logIn(HtcWebView activity, String user, String button) {
		IntentForResult request = loginRequest(activity);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
		((android.widget.EditText) login.findViewById(R.id.loginUsername)).setText(user);
		((android.widget.EditText) login.findViewById(R.id.loginPassword)).setText("pw");
		TestHost.clickButton(login, button);
		shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Test
	public void loginAsksForMissingCredentialsAndStoresThemWhenAsked() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// Two rows without credentials, one with last flag 1 and one with last flag 0.
		long stored = db.insertConnection("Files", URL, null, null, 0, "English", 1);
		long notStored = db.insertConnection("Other", URL, null, null, 0, "English", 0);

		// A missing username and password make the activity ask for them through LoginActivity.
		HtcWebView activity = open(stored, AuthType.FORMS, null, null, 1);
		logIn(activity, "amy", "OK");
		// The entered user becomes the active one, is written to the row, and is posted in the
		// form page that follows.
		assertEquals("amy", HtcConnection.getActiveConnection().getUsername());
		Cursor row = db.getConnection(stored);
		assertEquals("amy", row.getString(row.getColumnIndex("username")));
		assertTrue(shadowOf(web(activity)).getLastLoadDataWithBaseURL().data.contains("value='amy'"));

		// An empty username also counts as missing. With flag 0 the entered user is used, but the
		// row's username stays null.
		activity = open(notStored, AuthType.WINDOWS, "", null, 0);
		logIn(activity, "ann", "OK");
		assertEquals("ann", HtcConnection.getActiveConnection().getUsername());
		row = db.getConnection(notStored);
		assertNull(row.getString(row.getColumnIndex("username")));

		activity = open(stored, AuthType.FORMS, null, null, 1);
		logIn(activity, "amy", "Cancel");
		// Cancelling the login finishes the activity.
		assertTrue(activity.isFinishing());
	}

	/**
	 * Records what the client did with an auth request: "user:password" for proceed, "cancel" for
	 * cancel, and null if it did neither.
	 */
	private static class RecordingHandler extends HttpAuthHandler {
		String did;

		@Override
		public void proceed(String username, String password) {
			did = username + ":" + password;
		}

		@Override
		public void cancel() {
			did = "cancel";
		}
	}

	private static String authRequest(WebViewClient client, WebView web, String host) {
		RecordingHandler handler = new RecordingHandler();
		client.onReceivedHttpAuthRequest(web, handler, host, "realm");
		return handler.did;
	}

	@Test
	public void httpAuthGivesStoredCredentialsOnceForTheConnectionsHost() {
		HtcWebView activity = open(AuthType.FORMS);
		WebViewClient client = shadowOf(web(activity)).getWebViewClient();
		// The first request from the connection's host gets the stored credentials, and the auth
		// type switches from FORMS to WINDOWS.
		assertEquals("bob:pw", authRequest(client, web(activity), "files.example"));
		assertEquals(AuthType.WINDOWS, HtcConnection.getActiveConnection().getAuthType());
		// The same host asking again gets a cancel, and the activity asks for new credentials
		// through LoginActivity.
		assertEquals("cancel", authRequest(client, web(activity), "files.example"));
		loginRequest(activity);
		// A request from another host is cancelled without opening the login screen.
		assertEquals("cancel", authRequest(client, web(activity), "other.example"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		activity = open(AuthType.WINDOWS_NTLM);
		// For WINDOWS_NTLM the credentials are given and the type stays as it was.
		assertEquals("bob:pw", authRequest(shadowOf(web(activity)).getWebViewClient(), web(activity), "files.example"));
		assertEquals(AuthType.WINDOWS_NTLM, HtcConnection.getActiveConnection().getAuthType());
	}

	@Test
	public void navigationStaysInPlaceOpensPopupsOrLogsOut() {
		HtcWebView activity = open(AuthType.FORMS);
		WebViewClient client = shadowOf(web(activity)).getWebViewClient();
		// Pages of the app itself are left to the main WebView.
		assertFalse(client.shouldOverrideUrlLoading(web(activity), URL + "Default.aspx"));
		// Viewer pages, Download pages with action=view and pages on other hosts are all taken
		// over and loaded in secondWebView instead.
		for (String popup : new String[] { URL + "Viewer.ashx?file=a.pdf", URL + "Download.ashx?file=a.pdf&action=view",
				"http://other.example/page" }) {
			assertTrue(client.shouldOverrideUrlLoading(web(activity), popup));
			assertEquals(popup, shadowOf(activity.secondWebView).getLastLoadedUrl());
		}
		// Loading this ADFS URL switches the connection's type to ADFS.
		client.shouldOverrideUrlLoading(web(activity), "https://adfs.corp.example/adfs/Default.aspx");
		assertEquals(AuthType.ADFS, HtcConnection.getActiveConnection().getAuthType());

		HtcConnection.getActiveConnection().setAuthType(AuthType.AZURE);
		// With AZURE set, a mailto link is not taken over.
		assertFalse(client.shouldOverrideUrlLoading(web(activity), "mailto:bob@files.example"));
		// Logout.aspx clears the stored username and password and closes the activity.
		client.shouldOverrideUrlLoading(web(activity), URL + "Logout.aspx");
		assertNull(HtcConnection.getActiveConnection().getUsername());
		assertNull(HtcConnection.getActiveConnection().getPassword());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageResultsDriveVersionScriptsFoldersAndBack() {
		HtcWebView activity = open(AuthType.FORMS);
		// Finishing Default.aspx makes the activity ask the page for its version marker, whose
		// text comes back through onJsResultData.
		shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), URL + "Default.aspx");
		assertTrue(lastScript(activity).contains("onJsResultData(\"getCurrentVersion\", document.getElementById(\"httpcommander_version\")"));

		// A 5.3 version gets the older folder-change hook and context-menu script, and a 5.4
		// version gets the newer ones. The menu key sends whichever context-menu script fits the
		// version.
		activity.onJsResultData("getCurrentVersion", "5.3.0.0.2019.01.01");
		assertTrue(lastScript(activity).contains("Ext.Viewport.on(\"listactions_folderchanged\""));
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(lastScript(activity).contains("HttpCommander.Lib.MenuActions.showContextMenu"));

		activity.onJsResultData("getCurrentVersion", "5.4.0.0.2020.01.01");
		// The reported version is also saved on the active connection.
		assertTrue(HtcConnection.getActiveConnection().getVersion().is54AndLater());
		assertTrue(lastScript(activity).contains("Ext.on(hcEvents.MAIN_GRID_FOLDER_OPENED"));
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(lastScript(activity).contains("Ext.create('hc.view.menu.MainContextMenu').show()"));

		// Opening a folder below the root hides the action bar, and returning to root shows it
		// again. The change is applied on the main looper, hence idle.
		activity.onJsResultData("listactions_folderchanged", "Root/docs");
		idle();
		assertFalse(activity.getSupportActionBar().isShowing());
		activity.onJsResultData("listactions_folderchanged", "root");
		idle();
		assertTrue(activity.getSupportActionBar().isShowing());

		// Back first asks the page for its current folder instead of acting at once.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(lastScript(activity).contains("onJsResultData(\"getCurrentFolderForBack\", hcCommon.getGlobalCtrl().getCurrentFolder())"));
		activity.onJsResultData("getCurrentFolderForBack", "Root/docs");
		// Below the root, back sends the page's go-up script.
		assertTrue(lastScript(activity).contains("hcCommon.getGlobalCtrl().openUpLink()"));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// at the root it navigates up to ConnectionsList, which Robolectric does not carry out
		activity.onJsResultData("getCurrentFolderForBack", "root");
		// At the root no go-up script is sent, so the last script is still the folder query.
		assertTrue(lastScript(activity).contains("getCurrentFolderForBack"));
		// The parent the activity would navigate up to is ConnectionsList.
		assertEquals(ConnectionsList.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
	}

	/**
	 * Has the chrome client create a popup, as a page opening a new window would, and loads a page
	 * in it. It then checks that the popup is the container's first child and that the container
	 * is visible.
	 */
	private static WebView openPopup(HtcWebView activity) {
		// the page's WebView; Robolectric's has no handler of its own
		WebView web = new WebView(activity) {
			@Override
			public Handler getHandler() {
				return new Handler(Looper.getMainLooper());
			}
		};
		// WebView hands onCreateWindow a message whose object is a transport. The client puts its
		// new WebView into the transport and sends the message.
		WebView.WebViewTransport transport = web.new WebViewTransport();
		Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		// The arguments are isDialog false and isUserGesture true, and a true result means the
		// client made a window.
		assertTrue(shadowOf(web(activity)).getWebChromeClient().onCreateWindow(web, false, true, created));
		WebView child = transport.getWebView();
		shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, "http://other.example/doc");
		assertEquals(child, popupLayout(activity).getChildAt(0));
		assertEquals(View.VISIBLE, popupLayout(activity).getVisibility());
		return child;
	}

	@Test
	public void popupsShowAndCloseBeforeBackAndUp() {
		HtcWebView activity = open(AuthType.FORMS);
		WebView child = openPopup(activity);
		// Closing the popup removes it and hides the container.
		shadowOf(web(activity)).getWebChromeClient().onCloseWindow(child);
		assertEquals(0, popupLayout(activity).getChildCount());
		assertEquals(View.INVISIBLE, popupLayout(activity).getVisibility());

		openPopup(activity);
		String before = lastScript(activity);
		// With a popup open, back closes the popup and sends no script to the page.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, popupLayout(activity).getChildCount());
		assertEquals(before, lastScript(activity));

		openPopup(activity);
		// Up with a popup open also only closes the popup, and the activity stays.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(0, popupLayout(activity).getChildCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void uploadHandsTheChosenFilesToThePage() {
		HtcWebView activity = open(AuthType.FORMS);
		WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
		// A one-element holder so the callback lambda can store what it receives.
		Uri[][] chosen = new Uri[1][];
		ValueCallback<Uri[]> callback = value -> chosen[0] = value;
		// A minimal FileChooserParams whose intent asks for content of any type.
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[0]; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
		};
		Uri a = Uri.parse("content://docs/a");
		Uri b = Uri.parse("content://docs/b");

		// Returning true tells the WebView the callback will be called. The chooser is started
		// with request code 1.
		assertTrue(chrome.onShowFileChooser(web(activity), callback, params));
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		// A single chosen file comes back in the intent's data.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(a));
		assertArrayEquals(new Uri[] { a }, chosen[0]);

		assertTrue(chrome.onShowFileChooser(web(activity), callback, params));
		// Several chosen files come back as ClipData items, here with an empty label, and reach
		// the page in order.
		ClipData clips = ClipData.newRawUri("", a);
		clips.addItem(new ClipData.Item(b));
		Intent several = new Intent();
		several.setClipData(clips);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
		assertArrayEquals(new Uri[] { a, b }, chosen[0]);

		assertTrue(chrome.onShowFileChooser(web(activity), callback, params));
		// A cancelled chooser calls back with null.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(chosen[0]);

		// checkActivities(true) makes Robolectric fail any start that no activity can handle. In
		// that case onShowFileChooser returns false and shows a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(chrome.onShowFileChooser(web(activity), callback, params));
		assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
	}
}
