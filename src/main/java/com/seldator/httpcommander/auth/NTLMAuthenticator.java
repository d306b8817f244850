package com.seldator.httpcommander.auth;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers a server's NTLM challenges for OkHttp: a bare "NTLM" gets the Type 1 message, "NTLM
 * <Type 2>" gets the Type 3 message that jcifs computes from the credentials. A refused Type 3 ends
 * the exchange.
 */
public class NTLMAuthenticator implements Authenticator {

	private final String username;
	private final String password;

	public NTLMAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public Request authenticate(Route route, Response response) throws IOException {
		String sent = response.request().header("Authorization");
		for (String challenge : response.headers("WWW-Authenticate")) {
			String message;
			if (challenge.equalsIgnoreCase("NTLM")) {
				// Sent NTLM already, so the Type 3 was refused
				if (sent != null && sent.startsWith("NTLM ")) {
					return null;
				}
				message = Base64.encode(new Type1Message().toByteArray());
			} else if (challenge.regionMatches(true, 0, "NTLM ", 0, 5)) {
				Type2Message type2 = new Type2Message(Base64.decode(challenge.substring(5).trim()));
				message = Base64.encode(new Type3Message(type2, password, "", username, null,
						Type3Message.getDefaultFlags(type2)).toByteArray());
			} else {
				continue;
			}
			return response.request().newBuilder().header("Authorization", "NTLM " + message).build();
		}
		return null;
	}
}
