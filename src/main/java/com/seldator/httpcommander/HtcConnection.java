/*
 * Holds the settings of one server connection, builds the URL the app requests, and probes the
 * server to learn its authentication scheme and version. A single static instance, replaced by
 * setActiveConnection, serves as the shared current connection. The first time getUrl normalizes
 * the stored url it rewrites it in place, while the query parameters are appended again on each
 * call. testConnection sends a blocking GET to that URL and sets authType and version from the
 * response status, the final URL and marker elements in the body.
 */
package com.seldator.httpcommander;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.seldator.httpcommander.auth.AuthType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HtcConnection extends ResultReceiver
{
	private static final String TAG = "HtcConnection";
	
	private static final int SOCKET_OPERATION_TIMEOUT = 60000;
	
	/**
	 * testConnection returns only STATUS_OK, STATUS_HTTP_ERROR or STATUS_COULD_NOT_CONNECT.
	 */
	public static final int STATUS_INVALID_CRED = 1;
	public static final int STATUS_INVALID_AUTH_TYPE = 2;
	public static final int STATUS_COULD_NOT_CONNECT = 3;
	public static final int STATUS_HTTP_ERROR = 4;
	public static final int STATUS_OK = 5;
	
	/**
	 * Shared by the whole process and null until setActiveConnection first runs.
	 */
	private static HtcConnection activeConnection = null;
	
	/**
	 * Indexed by the theme value; getThemeName maps a theme to one of these names.
	 */
	private static String[] PLATFORMS = {"desktop", "android", "ios", "ie10"};
	
	private long rowId;
	private String url;
	private String title;
	private String username;
	private String password;
	private boolean storeCred = true;
	private String host = null;
	private AuthType authType;
	private VersionInfo version;
	private String language;
	private int theme;
	
	private Activity ctx;
	
	public static void setActiveConnection(long rowId, String url, String title, String username, String password, String language, int storeCred, int theme) 
	{
		activeConnection = new HtcConnection(rowId, url, title, username, password, language, storeCred, theme);
	}
	
	public static HtcConnection getActiveConnection() 
	{
		return activeConnection;
	}
	
	public HtcConnection(long rowId, String url, String title, String username, String password, String language, int storeCred, int theme)
	{
		// The Handler binds to the constructing thread's Looper, so construction needs a thread
		// that has one, such as the main thread.
		super(new Handler());
		
		this.rowId = rowId;
		this.url = url;
		// Read once here; host stays the same when normalizeUrl later rewrites the path.
		host = getUrlHost(url);
		this.title = title;
		this.username = username;
		this.password = password;
		this.authType = AuthType.FORMS;
		// FORMS is kept until testConnection or setAuthType changes it.
		this.language = language;
		this.theme = theme;
		// Any positive value means stored; 0 or a negative value means not stored.
		this.storeCred = storeCred > 0;
		
		// Initial version until testConnection reads one from the server.
		setVersion("0.0.0.0.2010.01.01");
	}
	
	public void setContext(Activity ctx) 
	{
		this.ctx = ctx;
	}
	
	public long getRowID() 
	{
		return rowId;
	}
	
	public String getUrl() 
	{
		// Calling this can rewrite the url field, since normalizeUrl stores the path it adds
		// Default.aspx to.
		return normalizeUrl(url);
	}
	
	public String getOriginalUrl() 
	{
		// After getUrl has added Default.aspx, this returns the rewritten URL, not the one passed
		// to the constructor.
		return this.url;
	}
	
	public String getTitle() 
	{
		return title;
	}
	
	public String getUsername() 
	{
		return username;
	}
	
	public String getPassword() 
	{
		return password;
	}
	
	public boolean isCredentialsStored() 
	{
		return storeCred;
	}
	
	public String getHost() 
	{
		return host;
	}
	
	public AuthType getAuthType() 
	{
		return authType;
	}
	
	public VersionInfo getVersion() {
		return version;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public void setUsername(String username) 
	{
		this.username = username;
	}
	
	public void setPassword(String password) 
	{
		this.password = password;
	}
	
	public void setAuthType(AuthType authType) 
	{
		this.authType = authType;
	}
	
	public void setVersion(String version) 
	{
		this.version = new VersionInfo(version);
	}
	
	private String getUrlHost(String url) {
		return Uri.parse(url).getHost();
	}
	
	private String normalizeUrl(String url) 
	{
		// A URL ending in "/app" becomes "/app/" and then "/app/Default.aspx"; with theme 1 and
		// language English the result then gains
		// "?androidApp=true&Language=English&platform=android&Mobile=st2".
		if (url.toLowerCase().indexOf("default.aspx") < 0) 
		{
			if (url.lastIndexOf("/") != url.length() - 1){
				url += "/";
			}
			
			url = url.substring(0, url.lastIndexOf("/") + 1) + "Default.aspx" + url.substring(url.lastIndexOf("/") + 1);
			// Stored back, so later calls skip this step and only append parameters.
			this.url = url;
		}
		
		if (url.indexOf("androidApp") <= 0) {
			url = url + (url.indexOf('?') >= 0 ? '&' : '?') + "androidApp=true&Language=" + language + "&platform=" + getThemeName();
		}
		
		// The check ignores case; only a Mobile parameter already in the URL skips it.
		if (!url.toLowerCase().contains("mobile=")) {
			url = url + (url.indexOf('?') < 0 ? '?' : '&') + "Mobile=st2";
		}
		
		return url;
	}
	
	public String getThemeName(){
		// Out-of-range themes fall back to the first name, so theme 7 or -1 gives "desktop".
		return (theme >= 0 && theme < PLATFORMS.length) ? PLATFORMS[theme]  : PLATFORMS[0];
	}
	
	public int getTheme() {
		return theme;
	}
	
	public static URLConnection getURLConnection(String urlString) throws IOException
	{
		URL url = new URL(urlString);
		
		// openConnection only prepares the connection; the request goes out when the response code
		// is read.
		return url.openConnection();
	}
	
	/**
	 * Blocks on network I/O, and Android rejects network calls on the main thread, so callers run
	 * it on a worker thread.
	 */
	public int testConnection() 
	{
		int result = STATUS_OK;
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection)HtcConnection.getURLConnection(getUrl());
		    
			Log.v(TAG, "testConnection before execute");
			
		    // No request body: on Android, output turns the GET into a POST.
		    connection.setDoOutput(false);
		    connection.setRequestMethod("GET");
		    
		    int status = connection.getResponseCode();
		    
		    Log.v(TAG, "testConnection after execute");
		    
			BufferedReader br;
			// 2xx and 3xx responses are read from the input stream, and other statuses from the
			// error stream, so the body is always consumed.
			if (200 <= status && status <= 399) {  
				br = new BufferedReader(new InputStreamReader(connection.getInputStream()));  
			} else {  
				br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));  
			}

		    StringBuilder sb = new StringBuilder();
		    String rl;
		    
		    while ((rl = br.readLine()) != null) {
		    	sb.append(rl);
		    }
		    
		    // Only 200 and 401 are parsed for markers; any other status gives STATUS_HTTP_ERROR
		    // and leaves authType and version as they were.
		    if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_OK){
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED){
					// The header is compared as a whole, ignoring case, so only a bare NTLM or
					// Negotiate value selects WINDOWS_NTLM.
					if ("NTLM".equalsIgnoreCase(connection.getHeaderField("WWW-Authenticate"))
							|| "Negotiate".equalsIgnoreCase(connection.getHeaderField("WWW-Authenticate"))){
						setAuthType(AuthType.WINDOWS_NTLM);
					} else {
						setAuthType(AuthType.WINDOWS);
					}
				}
			    
				String body = sb.toString();
		    	int bodyStartIndex = body.indexOf("httpcommander_auth");
		    	
		    	final URL urlObj = connection.getURL();
		    	
		    	// getURL gives the address after any redirects that were followed, so a redirect
		    	// to that sign-in host selects AZURE.
		    	if (urlObj.toString().startsWith("https://login.microsoftonline.com/")) {
		    		setAuthType(AuthType.AZURE);
		    	}
		    	
		    	// The marker is checked after the status and redirect checks, so a recognised
		    	// value overrides them. The offset 20 is the 18 characters of the marker plus two,
		    	// so in a div whose id is the marker, the value starts just after the closing
		    	// quote and the bracket. Unknown values leave authType unchanged.
		    	if (bodyStartIndex >= 0){
		    		// value follows the marker and the end of its opening tag
		    		String htcAuth = body.substring(bodyStartIndex + 20, body.indexOf("</div>", bodyStartIndex));
		    		Log.v(TAG, "htcAuth " + htcAuth);
		    		
		    		if (htcAuth.toLowerCase().equals("auth0")){
		    			setAuthType(AuthType.AUTH0);
		    		} else if (htcAuth.toLowerCase().equals("forms")){
		    			setAuthType(AuthType.FORMS);
		    		} else if (htcAuth.toLowerCase().equals("azure")){
		    			setAuthType(AuthType.AZURE);
		    	    }
		    	}
		    	
		    	//find version
		    	int versionStartIndex = body.indexOf("httpcommander_version");
		    	
		    	if (versionStartIndex >= 0){
		    		// The offset 23 is the 21 characters of the version marker plus the same two
		    		// characters.
		    		String htcVersion = body.substring(versionStartIndex + 23, body.indexOf("</div>", versionStartIndex));
		    		Log.v(TAG, "htcVersion " + htcVersion);
		    		
		    		setVersion(htcVersion);
		    	}
		    } else {
		    	result = STATUS_HTTP_ERROR;
		    }
		} catch (IOException io) {
			Log.v(TAG, "IOException : " + io);
			io.printStackTrace();
			
			result = STATUS_COULD_NOT_CONNECT;
		} catch (Exception ex) {
			// Any other failure, such as a marker without its closing div, fails the test too.
			Log.v(TAG, "Exception : " + ex);
			ex.printStackTrace();
			
			result = STATUS_HTTP_ERROR;
		} finally {
			// Also closes the reader's stream.
			if (connection != null) connection.disconnect();
			Log.v(TAG, "test connection completed");
		}
		
		return result;
	}
	
}
