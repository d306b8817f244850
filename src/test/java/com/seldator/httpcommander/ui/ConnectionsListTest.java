/*
 * Tests the ConnectionsList screen under Robolectric: its rows from the connections database, each
 * row's menu, the add button and the ConnectionForm round trip, deep links, settings, and the
 * about and exit items. Tests that connect first add a row for a server on a free local port
 * through DBAdapter, and only then start the activity. That way the new row is last in the list
 * and the sample connection stays at row 0. HtcWebView is started only some time after a connect,
 * so those tests poll for it with TestHost.waitFor. Servers started along the way are kept in a
 * list and stopped after each test.
 */
package com.seldator.httpcommander.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldator.httpcommander.DBAdapter;
import com.seldator.httpcommander.HtcConnection;
import com.seldator.httpcommander.Preferences;
import com.seldator.httpcommander.R;
import com.seldator.httpcommander.TestHost;
import com.seldator.httpcommander.auth.AuthType;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.FileManagerServer;

/**
 * Each test starts from the app's initial database, which holds only the sample connection, as
 * listsTheSampleConnection and removeDeletesTheRow rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsListTest {
	/**
	 * Gives FileManagerServer an empty folder to serve; JUnit makes a new one for each test and
	 * deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * connect can start several servers in one test, and each stays up until stopServers runs.
	 */
	private final List<FileManagerServer> servers = new ArrayList<>();

	@After
	public void stopServers() {
		// An @After method runs even when the test failed, so no server keeps its port into the
		// next test.
		for (FileManagerServer s : servers) s.stop();
	}

	private static ActivityController<ConnectionsList> start() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// list is filled. The controller is returned so that returnFromForm can drive later
		// lifecycle steps.
		return Robolectric.buildActivity(ConnectionsList.class).setup();
	}

	private static ListView list(ConnectionsList activity) {
		ListView view = activity.findViewById(R.id.connections_list);
		// Robolectric does not lay out a ListView by itself; populateItems makes child views for
		// the adapter's items, so getChildAt has rows to return. Calling it on each use keeps the
		// children in step with the adapter's current data.
		shadowOf(view).populateItems();
		return view;
	}

	private static String rowText(ConnectionsList activity, int row, int id) {
		return ((TextView) list(activity).getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Opens a row's context menu with its menu button and picks the item with that title. */
	private static void contextMenu(ConnectionsList activity, int row, int title) {
		list(activity).getChildAt(row).findViewById(R.id.connectionMenu).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by their shown text rather than by position, so a change in the
			// menu's order does not break the callers.
			if (items.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
				items.performItemClick(null, i, i);
				return;
			}
		}
		// Reached when no item's text matches, for example when that item is missing from the
		// row's menu.
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/**
	 * Opens a new DBAdapter on the application context and returns the new row's id. The row goes
	 * after those already stored, which is why callers read it as the last row of a newly started
	 * list.
	 */
	private static long addConnection(String title, String url) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		return db.insertConnection(title, url, "alice", "secret", 0, "English", 1);
	}

	@Test
	public void listsTheSampleConnection() {
		ConnectionsList activity = start().get();
		// A fresh database holds only the sample connection, so the list has one row.
		assertEquals(1, list(activity).getChildCount());
		assertEquals("Sample Demo", rowText(activity, 0, R.id.serverName));
		assertEquals("https://demo.vendor.example/forms/", rowText(activity, 0, R.id.serverUrl));
	}

	/**
	 * Starts a FileManagerServer in the given mode and lists it as a new row. It then connects to
	 * that row by a plain tap when tap is true, or else through the row's Connect menu item. Once
	 * HtcWebView has started, it returns the active connection.
	 */
	private HtcConnection connect(String mode, boolean tap) throws Exception {
		// Port 0 lets the system pick a free port. The server reports the version given here on
		// its Default.aspx page, which is why the returned connection counts as 5.4 or later.
		FileManagerServer server = new FileManagerServer(0, folder.getRoot().toPath(), mode, "alice", "secret", "5.4.0.0.2020.01.01").start();
		servers.add(server);
		addConnection("Stub", server.url());
		ConnectionsList shown = start().get();
		// The new row is the last one, after the sample at row 0 and any servers added earlier in
		// the same test.
		int row = list(shown).getCount() - 1;
		if (tap) {
			ListView view = list(shown);
			// With no tap-action preference set, a tap connects, just as the menu item does.
			view.performItemClick(view.getChildAt(row), row, view.getItemIdAtPosition(row));
		} else {
			contextMenu(shown, row, R.string.connection_menu_connect);
		}
		// getNextStartedActivity removes the intent it returns, so the one found by the polling
		// lambda is kept in this one-element array.
		Intent[] next = new Intent[1];
		TestHost.waitFor(() -> (next[0] = shadowOf(shown).getNextStartedActivity()) != null);
		assertEquals(HtcWebView.class.getName(), next[0].getComponent().getClassName());
		// the row's own connection, not the sample's
		assertEquals("127.0.0.1", HtcConnection.getActiveConnection().getHost());
		return HtcConnection.getActiveConnection();
	}

	@Test
	public void connectReadsAuthTypeAndVersionFromTheServer() throws Exception {
		// Each connect adds a further row and server, so later calls rely on picking the last row.
		// The modes map forms to FORMS, auth0 to AUTH0, azure to AZURE, basic to WINDOWS and ntlm
		// to WINDOWS_NTLM. Only the auth0 call uses a tap, so both ways of connecting are covered.
		HtcConnection c = connect("forms", false);
		assertEquals(AuthType.FORMS, c.getAuthType());
		assertEquals(true, c.getVersion().is54AndLater());
		assertEquals(AuthType.AUTH0, connect("auth0", true).getAuthType());
		assertEquals(AuthType.AZURE, connect("azure", false).getAuthType());
		assertEquals(AuthType.WINDOWS, connect("basic", false).getAuthType());
		assertEquals(AuthType.WINDOWS_NTLM, connect("ntlm", false).getAuthType());
	}

	@Test
	public void connectToNothingStillOpensTheWebView() {
		// testConnection is first run on a connection set directly, to show that nothing answers
		// at this URL before the list tries it.
		HtcConnection.setActiveConnection(1, "http://127.0.0.1:9/app/", "None", null, null, "English", 1, 0);
		assertEquals(HtcConnection.STATUS_COULD_NOT_CONNECT, HtcConnection.getActiveConnection().testConnection());
		addConnection("None", "http://127.0.0.1:9/app/");
		ConnectionsList shown = start().get();
		contextMenu(shown, 1, R.string.connection_menu_connect);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// peekNextStartedActivity leaves the intent queued, so the next line can still take it.
		TestHost.waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null);
		// Even a check that could not connect goes on to HtcWebView.
		assertEquals(HtcWebView.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void testConnectionReadsBarePagesAndFailsOnBrokenOnes() throws Exception {
		// A bare JDK server is used here because FileManagerServer never sends these responses: it
		// always adds a challenge to a 401 and always closes its marker div.
		HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bare.createContext("/", ex -> {
			// a 401 without an authenticate header, or a marker without its closing div
			boolean denied = ex.getRequestURI().getPath().startsWith("/denied/");
			byte[] body = (denied ? "denied" : "<div id=\"httpcommander_auth\">forms").getBytes();
			ex.sendResponseHeaders(denied ? 401 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		bare.start();
		try {
			String url = "http://127.0.0.1:" + bare.getAddress().getPort();
			// A 401 with no authenticate header still counts as STATUS_OK, and the auth type comes
			// out as WINDOWS.
			HtcConnection c = new HtcConnection(1, url + "/denied/", "Bare", null, null, "English", 1, 0);
			assertEquals(HtcConnection.STATUS_OK, c.testConnection());
			assertEquals(AuthType.WINDOWS, c.getAuthType());
			// A 200 page whose auth marker is never closed gives STATUS_HTTP_ERROR instead.
			c = new HtcConnection(1, url + "/broken/", "Bare", null, null, "English", 1, 0);
			assertEquals(HtcConnection.STATUS_HTTP_ERROR, c.testConnection());
		} finally {
			bare.stop(0);
		}
	}

	/** Plays the form's part: acts on the started ConnectionForm, then returns its result in Android's order. */
	private static void returnFromForm(ActivityController<ConnectionsList> list, Consumer<ConnectionForm> act) {
		// The request is peeked rather than taken, so it stays queued. The form is built from this
		// same intent so it gets its extras, such as whether it is adding or editing.
		Intent request = shadowOf(list.get()).peekNextStartedActivity();
		assertEquals(ConnectionForm.class.getName(), request.getComponent().getClassName());
		ConnectionForm form = Robolectric.buildActivity(ConnectionForm.class, request).setup().get();
		act.accept(form);
		// Android delivers a result after the caller restarts and before it resumes. So the list
		// goes through pause, stop, restart and start, then gets the result, then resumes, seeing
		// the state it would on a device.
		list.pause().stop().restart().start();
		shadowOf(list.get()).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		list.resume();
	}

	private static void type(ConnectionForm form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	@Test
	public void addedConnectionShowsInTheListAndCancelWritesNothing() {
		ActivityController<ConnectionsList> list = start();
		list.get().findViewById(R.id.fab).performClick();
		// The form's handlers take a View, and null stands in since no click happens. Cancel must
		// leave the sample as the only row.
		returnFromForm(list, form -> form.cancelRecord(null));
		assertEquals(1, list(list.get()).getCount());
		list.get().findViewById(R.id.fab).performClick();
		returnFromForm(list, form -> {
			type(form, R.id.connectionName, "Office");
			type(form, R.id.connectionUrl, "files.example/app");
			form.saveRecord(null);
		});
		assertEquals(2, list(list.get()).getCount());
		assertEquals("Office", rowText(list.get(), 1, R.id.serverName));
		assertEquals("http://files.example/app", rowText(list.get(), 1, R.id.serverUrl));
	}

	@Test
	public void editingTheSampleConnectionUpdatesItsRow() {
		ActivityController<ConnectionsList> list = start();
		contextMenu(list.get(), 0, R.string.connection_menu_edit);
		returnFromForm(list, form -> {
			// The form opened from the Edit item is titled Edit, while the add button and deep
			// links give Add.
			assertEquals("Edit", form.getTitle().toString());
			type(form, R.id.connectionName, "Renamed");
			form.saveRecord(null);
		});
		assertEquals("Renamed", rowText(list.get(), 0, R.id.serverName));
		// The list's item id at a position is the row's database id, which getConnection takes.
		Cursor c = new DBAdapter(list.get()).open().getConnection(list(list.get()).getItemIdAtPosition(0));
		// The authtype column stays 0 after the edit.
		assertEquals(0, c.getInt(c.getColumnIndex("authtype")));
	}

	@Test
	public void deepLinkOpensTheAddForm() {
		// The server URL is percent-encoded in the url parameter, beside a username; the form
		// should be prefilled from both.
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("htcom://addserver?url=http%3A%2F%2Fhost.example%3A8080%2Fapp%2F&username=bob"));
		// resolveActivity returns the activity the package manager would pick for the link, which
		// must be ConnectionsList.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(ConnectionsList.class.getName(), target.activityInfo.name);
		ConnectionsList activity = Robolectric.buildActivity(ConnectionsList.class, link).setup().get();
		Intent request = shadowOf(activity).getNextStartedActivity();
		ConnectionForm form = Robolectric.buildActivity(ConnectionForm.class, request).setup().get();
		assertEquals("Add", form.getTitle().toString());
		// The name is prefilled with the URL's host, and the URL itself is shown decoded.
		assertEquals("host.example", ((EditText) form.findViewById(R.id.connectionName)).getText().toString());
		assertEquals("http://host.example:8080/app/", ((EditText) form.findViewById(R.id.connectionUrl)).getText().toString());
		assertEquals("bob", ((EditText) form.findViewById(R.id.connectionUsername)).getText().toString());
	}

	@Test
	public void removeDeletesTheRow() {
		ConnectionsList activity = start().get();
		contextMenu(activity, 0, R.string.connection_menu_remove);
		assertEquals(0, list(activity).getCount());
		// Removal reaches the database too, not only the list.
		assertEquals(0, new DBAdapter(activity).open().getAllConnections().getCount());
	}

	@Test
	public void openInBrowserFromTheMenuAndFromATap() {
		ConnectionsList activity = start().get();
		contextMenu(activity, 0, R.string.connection_menu_browser);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://demo.vendor.example/forms/", view.getDataString());

		// Tap action "2" makes a tap open the browser instead of connecting. commit() writes the
		// value at once, before a new activity is started to read it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("connectionItemTapAction", "2").commit();
		activity = start().get();
		ListView rows = list(activity);
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		assertEquals("https://demo.vendor.example/forms/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsChosenArePreferencesAfterTheNextStart() {
		ConnectionsList activity = start().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		// Setting values through the preference objects stores them in the default shared
		// preferences.
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		((ListPreference) prefs.findPreference("connectionItemTapAction")).setValue("2");
		((EditTextPreference) prefs.findPreference("downloadPath")).setText("/data/files/");
		// Starting the list again is what makes the Preferences getters return the stored values.
		start();
		assertEquals("2", Preferences.getConnectionItemTapAction());
		assertEquals("/data/files/", Preferences.getDownloadPath());
	}

	@Test
	public void aboutShowsLinksAndExitFinishes() {
		ConnectionsList activity = start().get();
		shadowOf(activity).clickMenuItem(R.id.action_about);
		TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.aboutText);
		// getUrls lists the link spans in the about text, and at least one is expected.
		assertTrue(about.getUrls().length > 0);
		shadowOf(activity).clickMenuItem(R.id.action_exit);
		assertTrue(activity.isFinishing());
	}
}
