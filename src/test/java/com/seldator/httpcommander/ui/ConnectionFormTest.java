/*
 * Runs ConnectionForm under Robolectric and checks what it hands back: Save and the done menu item
 * put the entered fields into the result intent, Cancel and Up return RESULT_CANCELED and finish,
 * and the language spinner lists languages in sorted order with English selected. open() starts
 * the form with "language" and "store_cred" extras and fills every field, so each test begins from
 * the same entered connection.
 */
package com.seldator.httpcommander.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import com.seldator.httpcommander.R;
import com.seldator.httpcommander.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFormTest {
	private static ConnectionForm open() {
		// These extras preset the language and the store-credentials box; store_cred 1 comes back
		// unchanged.
		Intent add = new Intent().putExtra("language", "English").putExtra("store_cred", 1);
		ConnectionForm form = Robolectric.buildActivity(ConnectionForm.class, add).setup().get();
		((EditText) form.findViewById(R.id.connectionName)).setText("Office");
		((EditText) form.findViewById(R.id.connectionUrl)).setText("Files.Example/App");
		((EditText) form.findViewById(R.id.connectionUsername)).setText("bob");
		((EditText) form.findViewById(R.id.connectionPassword)).setText("pw");
		((Spinner) form.findViewById(R.id.connectionTheme)).setSelection(2);
		return form;
	}

	@Test
	public void saveReturnsTheEnteredConnection() {
		ConnectionForm form = open();
		TestHost.clickButton(form, "Save");
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent result = shadowOf(form).getResultIntent();
		assertEquals("Office", result.getStringExtra("title"));
		assertEquals("http://files.example/App", result.getStringExtra("url"));
		assertEquals("bob", result.getStringExtra("username"));
		assertEquals("pw", result.getStringExtra("password"));
		assertEquals("English", result.getStringExtra("language"));
		assertEquals(1, result.getIntExtra("store_cred", -1));
		// The theme spinner position chosen in open(), 2, comes back under "authtype".
		assertEquals(2, result.getIntExtra("authtype", -1));

		form = open();
		((CheckBox) form.findViewById(R.id.connectionStoreCredentials)).setChecked(false);
		((EditText) form.findViewById(R.id.connectionUrl)).setText("https://Files.Example/");
		// The done item saves like the button; an https URL keeps its scheme, and with the box
		// unchecked store_cred is 0 and user name and password are left out.
		shadowOf(form).clickMenuItem(R.id.action_done);
		result = shadowOf(form).getResultIntent();
		assertEquals("https://files.example/", result.getStringExtra("url"));
		assertEquals(0, result.getIntExtra("store_cred", -1));
		assertNull(result.getStringExtra("username"));
		assertNull(result.getStringExtra("password"));
	}

	@Test
	public void cancelAndUpReturnCanceled() {
		ConnectionForm form = open();
		TestHost.clickButton(form, "Cancel");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		form = open();
		// The action bar shows Up, and choosing home cancels and finishes the form.
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, form.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		shadowOf(form).clickMenuItem(android.R.id.home);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		assertEquals(true, form.isFinishing());
	}

	@Test
	public void languagesAreSortedWithEnglishSelected() {
		// Started without extras, the form still selects English, and the list must already equal
		// its own natural-order sort.
		Spinner languages = Robolectric.buildActivity(ConnectionForm.class).setup().get().findViewById(R.id.connectionLanguage);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < languages.getCount(); i++) names.add(languages.getItemAtPosition(i).toString());
		List<String> sorted = new ArrayList<>(names);
		sorted.sort(null);
		assertEquals(sorted, names);
		assertEquals("English", languages.getSelectedItem().toString());
	}
}
