/*
 * Enumerates authentication schemes; the download task acts on WINDOWS and WINDOWS_NTLM.
 */
package com.seldator.httpcommander.auth;

public enum AuthType {
	FORMS,
	AUTH0,
	WINDOWS,
	WINDOWS_NTLM,
	ADFS, 
	AZURE
}
