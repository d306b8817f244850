package com.seldator.httpcommander.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.seldator.httpcommander.R;

/**
 * Asks for a user name and a password; OK returns them as the extras "username" and "password".
 */
public class LoginActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	public void login(View v) {
		Intent i = new Intent();
		i.putExtra("username", ((EditText)findViewById(R.id.loginUsername)).getText().toString());
		i.putExtra("password", ((EditText)findViewById(R.id.loginPassword)).getText().toString());
		setResult(RESULT_OK, i);
		finish();
	}

	public void cancelLogin(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
