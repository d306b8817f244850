/*
 * Lists saved connections from the database and routes each user action on a row. A cursor over
 * all connections feeds the list; tapping a row follows a preference, and the context menu offers
 * connect, open in browser, edit and delete. Adds and edits go through ConnectionForm via
 * startActivityForResult, and onActivityResult writes the returned extras to the database and
 * requeries the cursor. Connecting sets the active HtcConnection and tests it on a worker thread
 * behind a progress dialog; a main-thread handler then dismisses the dialog and opens HtcWebView.
 * An "addserver" deep link opens the add form prefilled.
 */
package com.seldator.httpcommander.ui;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.seldator.httpcommander.ConnectionsAdapter;
import com.seldator.httpcommander.DBAdapter;
import com.seldator.httpcommander.HtcConnection;
import com.seldator.httpcommander.Preferences;
import com.seldator.httpcommander.R;
import com.seldator.httpcommander.Utils;
import com.seldator.httpcommander.download.DownloadManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ConnectionsList extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "ConnectionsList";
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ACTIVITY_ADD = 0;
	private static final int ACTIVITY_EDIT = 1;
	private static final int ACTIVITY_LOAD = 2;

	/**
	 * Item ids for the row context menu, matched in onContextItemSelected.
	 */
	public static final int MENU_ADD_ID = 2;
	public static final int MENU_EDIT_ID = 3;
	public static final int MENU_DELETE_ID = 4;
	public static final int MENU_OPENINBROWSER_ID = 6;
	public static final int MENU_CONNECT_ID = 5;

	public static final String DOWNLOAD_CHANNEL_ID = "download_channel";
	/**
	 * Stays an empty array until onCreate loads the downloadStatus resource into it.
	 */
	public static String[] DOWNLOAD_STATUSES = new String[0];
	/**
	 * Static, so a single DownloadManager is shared by every instance of this activity.
	 */
	public static DownloadManager dm = new DownloadManager(new Handler());

	private ListView connectionsListView;
	private DBAdapter db;
	private Cursor connectionsCursor;
	private ProgressDialog pDialog;
	/**
	 * Written by ConnectionTestThread with the result of testConnection.
	 */
	private int checkResult = HtcConnection.STATUS_OK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connections_list);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// Any exception while installing the toolbar is swallowed, so onCreate goes on to
			// build the list.
			try {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setIcon(R.mipmap.ic_launcher);
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayShowHomeEnabled(true);
				}
			} catch (Exception e) {
			}
		}
		FloatingActionButton fab = findViewById(R.id.fab);
		connectionsListView = findViewById(R.id.connections_list);
		registerForContextMenu(connectionsListView);
		connectionsListView.setOnItemClickListener(this);

		db = new DBAdapter(this);
		db.open();
		connectionsCursor = db.getAllConnections();
		// Each row's button opens that row's context menu through its parent list, the same menu a
		// long press shows.
		ConnectionsAdapter cursorAdapter = new ConnectionsAdapter(this, R.layout.connection_row, connectionsCursor, new String[] { "title",
				"url" }, new int[] { R.id.serverName, R.id.serverUrl }, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.getParent().showContextMenuForChild(v);
			}
		});
		// Lets the activity manage the cursor's life cycle, so the list cursor is requeried when
		// the activity restarts.
		startManagingCursor(connectionsCursor);
		connectionsListView.setAdapter(cursorAdapter);
		// Runs after the adapter is set, so a deep link opens the form on top of a filled list.
		checkForNewConnectionrequest();

		// for download manager
		DOWNLOAD_STATUSES = getResources().getStringArray(R.array.downloadStatus);

	}

	private void checkForNewConnectionrequest() {
		Intent i = getIntent();
		Uri d = i.getData();
		if (d != null) {
			if (d.getHost() != null && d.getHost().equalsIgnoreCase("addserver")) {
				// A link without a url parameter opens the form without one.
				Uri url = Uri.parse(String.valueOf(d.getQueryParameter("url")));
				showAddForm(url.getHost(), d.getQueryParameter("url"), d.getQueryParameter("username"));
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database stays open for the activity's whole life, because the managed cursors read
		// from it until then.
		db.close();
	}

	@Override
	public void onStart() {	
		super.onStart();
		Log.w(TAG,"onresume ");
		// Preferences are reread on every start, so a tap-action change made in
		// PreferencesActivity applies on return.
		Utils.readPrefernces(this);
		// Notification channels exist only from API 26; creating one with an existing id again
		// does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.channel_name);
			String description = getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, name,importance);
			channel.setDescription(description);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.connections_list) {
			menu.add(0, MENU_CONNECT_ID, 0, R.string.connection_menu_connect).setAlphabeticShortcut('c');
			menu.add(0, MENU_OPENINBROWSER_ID, 0, R.string.connection_menu_browser).setAlphabeticShortcut('b');
			menu.add(0, MENU_EDIT_ID, 0, R.string.connection_menu_edit).setAlphabeticShortcut('e');
			menu.add(0, MENU_DELETE_ID, 0, R.string.connection_menu_remove).setAlphabeticShortcut('d');
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the adapter's row id for the pressed row, which each handler uses as the
		// database key.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_OPENINBROWSER_ID:
			Log.w(TAG, "Open in browser menu item clicked" + info.id);
			openInBrowser(info.id);
			return true;
		case MENU_CONNECT_ID:
			Log.w(TAG, "Connect menu item clicked. We should start loading of web page here");
			openWebView(info.id);
			return true;
		case MENU_EDIT_ID:
			Log.w(TAG, "Edit menu item clicked" + info.id);
			showEditForm(info.id);
			return true;
		case MENU_DELETE_ID:
			Log.w(TAG, "Remove menu item clicked" + info.id);
			processDelete(info.id);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void openWebView(long id) {
		// this would be opening Web View activity
		if (db != null) {
			Cursor c = db.getConnection(id);
			startManagingCursor(c);
			c.moveToFirst();
			// An id with no row, for example one already deleted, leaves the cursor empty and
			// nothing happens.
			if (c.getCount() >= 1) {
				HtcConnection.setActiveConnection(id, c.getString(2), c.getString(1), c.getString(3), c.getString(4),
						c.getString(c.getColumnIndex("language")),
						c.getInt(c.getColumnIndex("store_cred")),
						c.getInt(c.getColumnIndex("authtype")));
					runConnectionTest(id, null, null);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_connections_list, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Log.w(TAG, "Preferences menu item clicked");
			Intent i = new Intent(getBaseContext(), PreferencesActivity.class);
			startActivity(i);
			return true;
		} else if (id == R.id.action_exit) {
			finish();
		} else if (id == R.id.action_about) {
			showAboutDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	public void onFabClick(View view){
		showAddForm();
	}

	private void processDelete(long id) {
		if (db != null) {
			db.deleteConnection(id);
		}
		// Requery so the deleted row leaves the list.
		connectionsCursor.requery();
	}

	/**
	 * Passes column 2 to ACTION_VIEW; if no app can open it, the exception is logged instead of
	 * crashing.
	 */
	private void openInBrowser(long id) {
		if (db != null) {
			Cursor c = db.getConnection(id);
			startManagingCursor(c);
			c.moveToFirst();
			if (c.getCount() >= 1) {
				try {
					Log.w(TAG, "Start browser with url " + c.getString(2));
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(2))));
				} catch (Exception e) {
					Log.w(TAG, "Could not start browser: " + e.getMessage());
				}
			}
		}
	}

	private void showEditForm(long id) {
		// Focus goes to the title by default.
		showEditForm(id, "title");
	}

	private void showEditForm(long id, String focusOn) {
		if (db != null) {
			Cursor c = db.getConnection(id);
			startManagingCursor(c);
			c.moveToFirst();
			if (c.getCount() >= 1) {
				Intent i = new Intent(this, ConnectionForm.class);
				i.putExtra("_id", id);
				i.putExtra("title", c.getString(c.getColumnIndex("title")));
				i.putExtra("url", c.getString(c.getColumnIndex("url")));
				i.putExtra("username", c.getString(c.getColumnIndex("username")));
				i.putExtra("password", c.getString(c.getColumnIndex("password")));
				i.putExtra("language", c.getString(c.getColumnIndex("language")));
				i.putExtra("store_cred",
						c.getInt(c.getColumnIndex("store_cred")));
				// Each extra uses the key ConnectionForm reads, so the form shows the stored
				// values.
				i.putExtra("authtype", c.getInt(c.getColumnIndex("authtype")));
				i.putExtra("focusOn", focusOn);
				startActivityForResult(i, ACTIVITY_EDIT);
			}
		}
	}

	private void showAddForm() {
		showAddForm(null, null, null);
	}

	private void showAddForm(String title, String url, String username) {
		Intent i = new Intent(this, ConnectionForm.class);
		if (title != null)
			i.putExtra("title", title);
		if (url != null)
			i.putExtra("url", url);
		if (username != null)
			i.putExtra("username", username);
		// A new record starts with English selected and the store-credentials box checked, and
		// carries no "_id", so the form stays in add mode.
		i.putExtra("language", "English");
		i.putExtra("store_cred", 1);

		startActivityForResult(i, ACTIVITY_ADD);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Leaving the form with back returns no data, so nothing is written and the list is not
		// requeried.
		if (intent != null) {
			Bundle b = intent.getExtras();
			switch (requestCode) {
			case ACTIVITY_ADD:
				if (resultCode == RESULT_OK) {
					// Keys match those saveRecord puts; username and password are null when
					// credentials were not stored.
					db.insertConnection(b.getString("title"), b.getString("url"), b.getString("username"),
							b.getString("password"), b.getInt("authtype"), b.getString("language"),
							b.getInt("store_cred"));
				}
				break;
			case ACTIVITY_EDIT:
				if (resultCode == RESULT_OK) {
					// The row to update comes from the "_id" the form echoed back.
					db.updateConnection(b.getLong("_id"),b.getString("title"), b.getString("url"),
							b.getString("username"), b.getString("password"), b.getInt("authtype"),
							b.getString("language"), b.getInt("store_cred"));
							// delete cached items
					db.deleteCacheItemsForConnection(b.getLong("_id"));
				}
				break;
			case ACTIVITY_LOAD:
				if (resultCode != RESULT_OK) {
					b.getInt("reason");
				}
				break;
			}
			// Rows are written after onStart requeried the managed cursor, so refresh the list.
			connectionsCursor.requery();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		// Preference value "1" connects and "2" opens the browser; any other value makes a tap do
		// nothing.
		if(Preferences.getConnectionItemTapAction().equalsIgnoreCase("1"))openWebView(id);
				else if(Preferences.getConnectionItemTapAction().equalsIgnoreCase("2"))openInBrowser(id);
	}
	
	private void showAboutDialog() {
	    Dialog dialog = new Dialog(this);
	    dialog.setOwnerActivity(this);
	    dialog.setContentView(R.layout.about_dialog);
	    dialog.setTitle(getString(R.string.action_about)+" "+getString(R.string.app_name));
	    TextView msg = dialog.findViewById(R.id.aboutText);
	    SpannableString s = new SpannableString(getString(R.string.text_about));
	    Linkify.addLinks(s, Linkify.ALL);
	    msg.setMovementMethod(LinkMovementMethod.getInstance());
	    msg.setText(s);
        dialog.show();
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there, where dismissing the dialog and starting an activity are done.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			try {if (pDialog != null) if (pDialog.isShowing()) pDialog.dismiss(); }
			catch (Exception e) {Log.e(TAG,"handleMessage -> "+" pDialog.dismiss exception",e);}
			finally {pDialog = null;}
			// Opens the web view whatever value checkResult received.
			Intent i = new Intent(getBaseContext(),HtcWebView.class);
			startActivity(i);
		}
	};
	
	private void runConnectionTest(long connectionID, String username, String password){
		if (db != null) {
			Cursor c = db.getConnection(connectionID);
			startManagingCursor(c);
			c.moveToFirst();
			if (c.getCount() >= 1) {
				HtcConnection.setActiveConnection(connectionID, c.getString(2), c.getString(1), c.getString(3), c.getString(4),
						c.getString(c.getColumnIndex("language")),
						c.getInt(c.getColumnIndex("store_cred")),
						c.getInt(c.getColumnIndex("authtype")));
				// Shows an indeterminate progress dialog that stays up until the handler receives
				// the thread's message.
				pDialog = ProgressDialog.show(this,"",getString(R.string.checkConnectionMessage),true);
				ConnectionTestThread ct = new ConnectionTestThread();
	    		ct.start();
			}
		}
	}
	/**
	 * Runs the connection test off the UI thread and signals the handler even when there is no
	 * active connection, so the progress dialog is always dismissed.
	 */
	public class ConnectionTestThread extends Thread{
		@Override
		public void run(){
			HtcConnection c = HtcConnection.getActiveConnection();
			if (c!=null) {
				checkResult = c.testConnection();
		    }
			handler.sendEmptyMessage(0);
		}
	}
}
