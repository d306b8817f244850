/*
 * Edits one connection record in a form and hands it back to the calling activity rather than
 * storing it. onCreate fills a sorted language spinner and a theme spinner from resources. If
 * extras were passed, it then loads the title, URL, credentials, language and theme from them and
 * moves focus to the field named by "focusOn". saveRecord reads the fields back, normalises the
 * URL, drops the credentials when the store box is unchecked, and finishes with RESULT_OK and the
 * same extra keys; cancelRecord finishes with RESULT_CANCELED. The action bar's done and home
 * items call these two methods.
 */
package com.seldator.httpcommander.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.seldator.httpcommander.R;
import com.seldator.httpcommander.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ConnectionForm extends AppCompatActivity {
	/**
	 * isEdit and rowId decide whether saveRecord adds "_id" to the result, which is how the caller
	 * tells an update from an insert.
	 */
	private boolean isEdit = false;
	private long rowId = -1;
	/**
	 * Kept as a field because saveRecord maps the selected theme name back to its position in this
	 * array.
	 */
	String[] themeNames = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection_form);
		setupActionBar();

		Bundle b = getIntent().getExtras();
		// Language names are the values of the Utils.getLanguageCodes map, sorted alphabetically
		// so that spinner positions follow display order; the same array turns names back into
		// positions below.
		ArrayList<String> languageList = new ArrayList<String>(Utils.getLanguageCodes().values());
		Collections.sort(languageList);
		String[] languages = languageList.toArray(new String[Utils.getLanguageCodes().values().size()]);
		
		Spinner themes = findViewById(R.id.connectionTheme);
		Spinner spinner = findViewById(R.id.connectionLanguage);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,languages );
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// With no extras, or with a missing "language", the form starts on English.
		spinner.setSelection(Arrays.asList(languages).indexOf("English"));
		themeNames = getResources().getStringArray(R.array.themeNames);
		ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,themeNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		themes.setAdapter(themeAdapter);
		themes.setSelection(Arrays.asList(themeNames).indexOf("Default"));
		
		if (b!=null){
			// For example, showAddForm sends no "_id", so getLong returns 0 and the form stays in
			// add mode; showEditForm sends the row id, which turns on edit mode.
			rowId = b.getLong("_id");
			if(rowId!= 0)  isEdit = true;

			((EditText)findViewById(R.id.connectionName)).setText(b.getString("title"));
			((EditText)findViewById(R.id.connectionUrl)).setText(b.getString("url"));
			((EditText)findViewById(R.id.connectionUsername)).setText(b.getString("username"));
			((EditText)findViewById(R.id.connectionPassword)).setText(b.getString("password"));
			((CheckBox)findViewById(R.id.connectionStoreCredentials)).setChecked(b.getInt("store_cred") >0);

			spinner.setSelection(Arrays.asList(languages).indexOf(b.getString("language")));
			// "authtype" holds the position in themeNames. saveRecord writes the same index back,
			// so the value round-trips as a spinner position; one outside it shows the first theme,
			// as HtcConnection reads it.
			int theme = b.getInt("authtype");
			themes.setSelection(theme >= 0 && theme < themeNames.length ? theme : 0);
			if (b.getString("focusOn")!=null){//set focus
				String focusOn = b.getString("focusOn").toLowerCase();
				if (focusOn.equalsIgnoreCase("title")) ((EditText)findViewById(R.id.connectionName)).requestFocus();
				if (focusOn.equalsIgnoreCase("url")) ((EditText)findViewById(R.id.connectionUrl)).requestFocus();
				if (focusOn.equalsIgnoreCase("username")) ((EditText)findViewById(R.id.connectionUsername)).requestFocus();
				if (focusOn.equalsIgnoreCase("password")) ((EditText)findViewById(R.id.connectionPassword)).requestFocus();
			}
		}
		// The caption is chosen only after the extras are read, because isEdit is set only in that
		// block.
		setTitle(isEdit ? getResources().getString(R.string.connection_caption_edit): getResources().getString(R.string.connection_caption_add));
	}
	public void saveRecord(View v) {
		String title = ((EditText)findViewById(R.id.connectionName)).getText().toString();
		String url = ((EditText)findViewById(R.id.connectionUrl)).getText().toString();
		// Only the scheme and host ignore case, so the path and query keep theirs.
		int pathStart = url.indexOf('/', url.indexOf("//") + 2);
		if (pathStart < 0) pathStart = url.length();
		url = url.substring(0, pathStart).toLowerCase() + url.substring(pathStart);
		if (!url.startsWith("http")) url = "http://" + url;
		String username = ((EditText)findViewById(R.id.connectionUsername)).getText().toString();
		String password = ((EditText)findViewById(R.id.connectionPassword)).getText().toString();
		String language = ((Spinner) findViewById(R.id.connectionLanguage)).getSelectedItem().toString();
		String theme = ((Spinner) findViewById(R.id.connectionTheme)).getSelectedItem().toString();
		// The name is mapped back to its array position to match how "authtype" is read in
		// onCreate; an unknown name gives -1, which is stored as 0.
		int themeIndex = Arrays.asList(themeNames).indexOf(theme);
		int storeCred = ((CheckBox)findViewById(R.id.connectionStoreCredentials)).isChecked()?1:0;
		Intent result = new Intent();
		setResult(RESULT_OK, result);
		// With the box unchecked, the username and password go back as null and storeCred as 0.
		if(storeCred == 0)
		{
			username=null;
			password=null;
		}
		result.putExtra("title", title);
		result.putExtra("url", url);
		result.putExtra("username", username);
		result.putExtra("password", password);
		result.putExtra("language", language);
		result.putExtra("store_cred", storeCred);
		result.putExtra("authtype", themeIndex<0?0:themeIndex);
		// Only edits carry "_id", so the caller can tell an update from an insert.
		if(isEdit) result.putExtra("_id", rowId);
		finish();
	}
	/**
	 * Sends an empty Intent, so the caller gets non-null data with no extras and saves nothing.
	 */
	public void cancelRecord(View v) {
		setResult(RESULT_CANCELED,new Intent());
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.connection_form_menu, menu);
		return true;
	}
	private void setupActionBar() {
	    // Shows the up arrow, whose android.R.id.home click is handled as cancel in
	    // onOptionsItemSelected.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	     }
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_done:
			saveRecord(null);
			return true;
		case android.R.id.home:
				cancelRecord(null);
				return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
