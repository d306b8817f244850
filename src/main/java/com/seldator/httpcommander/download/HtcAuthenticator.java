/*
 * Answers java.net authentication challenges with one fixed username and password.
 */
package com.seldator.httpcommander.download;

import android.util.Log;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class HtcAuthenticator extends Authenticator {

	private final static String TAG = "HtcAuthenticator";

	private String httpPassword;
	private String httpUsername;

	public HtcAuthenticator(String httpUsername, String httpPassword) {
		super();
		this.httpUsername = httpUsername;
		this.httpPassword = httpPassword;
	}

	/**
	 * Every challenge, whatever host or scheme, gets the same pair, and only the scheme is logged;
	 * httpPassword must be non-null.
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		Log.d(TAG, "Scheme:" + getRequestingScheme());
		return new PasswordAuthentication(httpUsername, httpPassword.toCharArray());
	}

}
