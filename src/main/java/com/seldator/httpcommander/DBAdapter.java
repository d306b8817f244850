/*
 * Wraps one SQLite database that holds three tables: saved server connections, a per-connection
 * cache of folder listings, and permission rows keyed by a "parent/name" path string. Callers
 * construct the adapter, call open() to get the writable database, run inserts, queries and
 * deletes, then call close(); every data method uses the db field that open() sets. Cache rows are
 * stamped with their insertion time, and the timed folder queries treat rows older than 86,400
 * seconds as expired. deleteCacheItem and deleteCacheItemsForConnection first remove the
 * permission rows built from each cache row's path and name. Most query methods return cursors
 * already moved to the first row, and the caller must close them.
 */
package com.seldator.httpcommander;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter 
{
	public static final String KEY_ROWID = "_id";
	
	public static final String KEY_URL = "url";
	public static final String KEY_TITLE = "title";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_AUTH_TYPE = "authtype";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_STORE_CRED = "store_cred";
	
	//cache keys
	public static final String CACHE_KEY_ROWID = "_id";
	public static final String CACHE_KEY_CID = "cid";
	public static final String CACHE_KEY_DTADD = "dtadd"; //creation date in DB
	public static final String CACHE_KEY_ICON = "icon";
	public static final String CACHE_KEY_NAME = "name";
	public static final String CACHE_KEY_PATH = "path";
	public static final String CACHE_KEY_PARENTPATH = "parentpath";
	public static final String CACHE_KEY_ROWTYPE = "rowtype";
	public static final String CACHE_KEY_SIZE = "size";
	public static final String CACHE_KEY_TYPE = "type";
	public static final String CACHE_KEY_DTMOD = "dtmod"; //last modified date
	public static final String CACHE_KEY_DTCR = "dtcr"; //creation date
	public static final String CACHE_KEY_DTACC = "dtacc"; //last access date
	public static final String CACHE_KEY_ISNEW = "isnew"; //is file new
	public static final String CACHE_KEY_ISMOD = "ismod"; //is file modified
	public static final String CACHE_KEY_ISDET = "isdet"; //is file details loaded
	
	public static final String PERM_KEY_ROWID = "_id";
	public static final String PERM_KEY_PATH = "path";
	public static final String PERM_KEY_IDENTITY_NAME = "identityName";
	public static final String PERM_KEY_CREATE = "cr";
	public static final String PERM_KEY_DEL = "del";
	public static final String PERM_KEY_RENAME = "ren";
	public static final String PERM_KEY_UPLOAD = "upload";
	public static final String PERM_KEY_DOWNLOAD = "download";
	public static final String PERM_KEY_ZIPDOWNLOAD = "zipDownload";
	public static final String PERM_KEY_ZIP = "zip";
	public static final String PERM_KEY_UNZIP = "unzip";
	public static final String PERM_KEY_CUT = "cut";
	public static final String PERM_KEY_COPY = "cop";
	public static final String PERM_KEY_LIST_FILES = "listFiles";
	public static final String PERM_KEY_LIST_FOLDERS = "listFolders";
	public static final String PERM_KEY_BULK_MAILING = "bulkMailing";
	public static final String PERM_KEY_ANONYM_DOWNLOAD = "anonymDownload";
	public static final String PERM_KEY_ANONYM_UPLOAD = "anonymUpload";
	public static final String PERM_KEY_ANONYM_VIEWCONTENT = "anonymViewContent";
	public static final String PERM_KEY_LIST_RESTR_TYPE = "listRestrictionType";
	public static final String PERM_KEY_LIST_RESTR_EXT = "listRestrictionExt";
	public static final String PERM_KEY_CREATE_RESTR_TYPE = "createRestrictionType";
	public static final String PERM_KEY_CREATE_RESTR_EXT ="createRestrictionExt";
	public static final String PERM_KEY_CUSTOM_FIELD ="customField";

	private static final String TAG = "DBAdapter";
	
	private static final String 
		DATABASE_NAME = "httpcom",
		DATABASE_TABLE_CONNECT = "connections",
		DATABASE_TABLE_CACHELIST = "cachelist",
		DATABASE_TABLE_PERMISSION = "permission";
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new numbers on the
	 * next open; onUpgrade only has branches for reaching 3.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final int CACHE_LIFETIME = 1; //one day
	/**
	 * Adds store_cred to an existing connections table, and existing rows get 1, the same default
	 * a freshly created table uses.
	 */
	private static final String UPGRADE_DB_FROM_2_TO_3 = "alter table " + DATABASE_TABLE_CONNECT + " ADD COLUMN " + 
			KEY_STORE_CRED + " INTEGER DEFAULT 1"; 
	
	/**
	 * title and url are not null, so inserting a connection with either one null fails and
	 * db.insert returns -1.
	 */
	private static final String DATABASE_CREATE_CONNECT =
        "create table " + DATABASE_TABLE_CONNECT + " ("
        		+ "_id integer primary key autoincrement, "
        		+ "title text not null, "
        		+ "url text not null, "
        		+ "username text, "
        		+ "password text, "
        		+ "authtype integer, "
        		+ "language text, "
        		+ "store_cred integer DEFAULT 1" //default value is true
        		+ ");";
	
	/**
	 * parentpath is not null, so a cache insert without it hits the catch in insertCacheItem and
	 * returns -1; dtadd holds milliseconds from System.currentTimeMillis.
	 */
	private static final String DATABASE_CREATE_CACHELIST =
	        "create table " + DATABASE_TABLE_CACHELIST + " ("
	        		+ "_id integer primary key autoincrement, "
	        		+ "cid integer, "
	        		+ "parentpath text not null, "
	        		+ "dtadd integer, "
	        		+ "path text, "
	        		+ "name text, "
	        		+ "icon text, "
	        		+ "rowtype text, "
	        		+ "size integer, "
	        		+ "type text, "
	        		+ "dtmod integer, "
	        		+ "dtcr integer, "
	        		+ "dtacc integer, "
	        		+ "isnew integer, "
	        		+ "ismod integer, "
	        		+ "isdet integer"
	        		+ "); ";
	
	/**
	 * Nothing in the schema makes path unique; insertPermission deletes any row with the same path
	 * before inserting, which keeps one row per path. identityName is not null, so values without
	 * it make the insert fail.
	 */
	private static final String DATABASE_CREATE_PERMISSION =
	        "create table " + DATABASE_TABLE_PERMISSION + " ("
	        		+ "_id integer primary key autoincrement, "
	        		+ "path text, "
	        		+ "identityName text not null, "
	        		+ "cr integer, "
	        		+ "del integer, "
	        		+ "ren integer, "
	        		+ "upload integer, "
	        		+ "download integer, "
	        		+ "zipDownload integer, "
	        		+ "zip integer, "
	        		+ "unzip integer, "
	        		+ "cut integer, "
	        		+ "cop integer, "
	        		+ "listFiles integer, "
	        		+ "listFolders integer, "
	        		+ "bulkMailing integer,"
	        		+ "anonymDownload integer, "
	        		+ "anonymUpload integer, "
	        		+ "anonymViewContent integer,"
	        		+ "listRestrictionType integer, "
	        		+ "listRestrictionExt text, "
	        		+ "createRestrictionType integer,"
	        		+ "createRestrictionExt text, "
	        		+ "customField text"
	        		+ ");";
	        
	
	private final Context context; 
	
	private DatabaseHelper DBHelper;
	/**
	 * Null until open() runs, so every data method needs open() to have been called first.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Only builds the helper; the database file is not opened or created until open().
	 */
	public DBAdapter(Context ctx) 
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	/**
	 * SQLiteOpenHelper creates the file on the first getWritableDatabase call and runs onCreate or
	 * onUpgrade according to the stored version.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		protected boolean tableCreated = false;
		
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// Creates all three tables, then seeds one sample connection row with credentials
			// stored.
			db.execSQL(DATABASE_CREATE_CONNECT);
			db.execSQL(DATABASE_CREATE_CACHELIST);
			db.execSQL(DATABASE_CREATE_PERMISSION);
			
			ContentValues values = new ContentValues();
			values.put(KEY_URL, "https://demo.vendor.example/forms/");
			values.put(KEY_TITLE, "Sample Demo");
			values.put(KEY_USERNAME, "demo");
			values.put(KEY_PASSWORD, "DEMO_PASSWORD");
			// A negative auth type on the seed row stays in place through updateConnection, which
			// only writes values of 0 or more.
			values.put(KEY_AUTH_TYPE, -1);
			values.put(KEY_LANGUAGE, "English");
			values.put(KEY_STORE_CRED, 1);
			
			db.insert(DATABASE_TABLE_CONNECT, null, values);
		}

		/**
		 * Versions below 2 drop and rebuild only the cache and permission tables, so their rows
		 * are lost and connection rows are kept. A version 1 or 2 database reaching 3 also gains
		 * the store_cred column.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion
			        + " to " + newVersion + ", which will destroy all old data");
			
			if (oldVersion < 2){
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CACHELIST);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PERMISSION);
				db.execSQL(DATABASE_CREATE_CACHELIST);
				db.execSQL(DATABASE_CREATE_PERMISSION);
				if (newVersion == 3)
					db.execSQL(UPGRADE_DB_FROM_2_TO_3);
			} else if (newVersion == 3) {
				db.execSQL(UPGRADE_DB_FROM_2_TO_3);
			} else {
				onCreate(db);
			}
		}
	}
	
	//---opens the database---
	public DBAdapter open() throws SQLException 
	{
		// Runs onCreate or onUpgrade when needed and returns this, so the call can be chained
		// after the constructor.
		db = DBHelper.getWritableDatabase();
		return this;
	}
	
	//---closes the database---
	public void close() 
	{
		// Closes the helper's database; db still refers to it, so open() must run again before any
		// further query.
		DBHelper.close();
	}
	
	//---insert a connection into the database---
	public long insertConnection(String title, String url, String username, String password, int authtype, String language, int storeCred) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_USERNAME, username);
		initialValues.put(KEY_PASSWORD, password);
		initialValues.put(KEY_LANGUAGE, language);
		initialValues.put(KEY_STORE_CRED, storeCred);
		initialValues.put(KEY_AUTH_TYPE, authtype);
		
		// Returns the new row id, or -1 if the insert fails.
		return db.insert(DATABASE_TABLE_CONNECT, null, initialValues);
	}
	
	//---deletes a particular connection---
	public boolean deleteConnection(long rowId) 
	{
		// True only if a row was removed; the connection's cache and permission rows are left
		// untouched.
		return db.delete(DATABASE_TABLE_CONNECT, KEY_ROWID +
		"=" + rowId, null) > 0;
	}
	
	//---retrieves all the connections---
	public Cursor getAllConnections() 
	{
		// Only id, title, url, username and password are returned, so reading auth type, language
		// or store_cred needs getConnection. The cursor is not moved and starts before the first
		// row.
		return db.query(DATABASE_TABLE_CONNECT, new String[] 
		{KEY_ROWID, 
		KEY_TITLE,
		KEY_URL,
		KEY_USERNAME,
		KEY_PASSWORD},
		null,
		null,
		null,
		null,
		null);
	}
	
	//---retrieves a particular connection---
	public Cursor getConnection(long rowId) throws SQLException 
	{
		Cursor mCursor =
		db.query(true, DATABASE_TABLE_CONNECT, new String[] 
		{KEY_ROWID,
		KEY_TITLE,
		KEY_URL,
		KEY_USERNAME,
		KEY_PASSWORD,
		KEY_AUTH_TYPE,
		KEY_LANGUAGE,
		KEY_STORE_CRED}, KEY_ROWID + "=" + rowId,
		null,
		null,
		null,
		null,
		null);
		// For an unknown id, moveToFirst returns false and the empty cursor is returned unchanged,
		// so callers should check getCount or the moveToFirst result.
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	//---updates a connection---
	public boolean updateConnection(long rowId, String title, String url, String username, String password, int authtype, String language, int storeCred) 
	{
		ContentValues args = new ContentValues();		
		args.put(KEY_TITLE, title);
		args.put(KEY_URL, url);
		args.put(KEY_USERNAME, username);
		args.put(KEY_PASSWORD, password);
		args.put(KEY_LANGUAGE, language);
		args.put(KEY_STORE_CRED, storeCred);
		// A negative authtype leaves the stored column unchanged; passing -1 updates the other
		// fields and keeps the old auth type.
		if (authtype >= 0) {
			args.put(KEY_AUTH_TYPE, authtype);
		}
		
		return db.update(DATABASE_TABLE_CONNECT, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	// cache
	
	public long insertCacheItem(ContentValues initialValues) 
	{
		// Null input returns -1 without touching the database; otherwise dtadd is written into the
		// caller's own ContentValues.
		if (initialValues != null){
			//store the time of creation
			initialValues.put(CACHE_KEY_DTADD, Long.valueOf(System.currentTimeMillis()));
			
			try {
				// insertOrThrow turns constraint failures into an SQLException, so they are logged
				// and reported as -1 instead of being lost.
				return db.insertOrThrow(DATABASE_TABLE_CACHELIST, null, initialValues);
			} catch (SQLException sqle) {
				sqle.printStackTrace();
				Log.w(TAG, sqle.getMessage() + " - " + initialValues);
				return -1;
			}
		}
		
		return -1;
	}
	
	//---retrieves all the cache items of a connection---
	public Cursor getAllCasheItems(long cid) 
	{
		// Returns every column for the connection, without moving the cursor.
		return db.query(DATABASE_TABLE_CACHELIST, null,
		CACHE_KEY_CID + "=" + cid,
		null,
		null,
		null,
		null);
	}
	
	//---retrieves a particular cache item---
	public Cursor getCacheItem(long rowId) throws SQLException 
	{
		// Logs lock state at warn level on every call.
		Log.w(TAG, "DB info: isLockedByCurThread: " + db.isDbLockedByCurrentThread() + 
				"isLockedByOtherThread: " + db.isDbLockedByOtherThreads() + 
				"isOpen: " + db.isOpen());
		
		Cursor mCursor = 
    	db.query(DATABASE_TABLE_CACHELIST, null, CACHE_KEY_ROWID + "=" + rowId, 
    		null, null, null, null, null);
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	//---retrieves the unexpired cache items of a folder---
	public Cursor getCacheItem(long cid, String parentPath) throws SQLException 
	{		
		// A row is kept when (now - dtadd)/1000 < 86,400. A row added 90,000,000 ms ago gives
		// 90,000 and is left out. The current time is fixed when the SQL string is built, and
		// parentPath is bound as an argument.
		Cursor mCursor = db.query(true, DATABASE_TABLE_CACHELIST, null
				, CACHE_KEY_CID + "=" + cid + " AND " + CACHE_KEY_PARENTPATH + "=?" +
				" AND " + "(" + System.currentTimeMillis() + "-" + CACHE_KEY_DTADD + ")/1000" + " < " + (24*60*60)
    		, new String[] { String.valueOf(parentPath) }, null, null, null, null);
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	//---retrieves the cache items of a folder without time out---
	public Cursor getCacheItemWithoutTimeout(long cid, String parentPath) throws SQLException 
	{		
		// Same match as the timed query but with no age test, so expired rows come back as well.
		Cursor mCursor = db.query(true, DATABASE_TABLE_CACHELIST, null
				, CACHE_KEY_CID + "=" + cid + " AND " + CACHE_KEY_PARENTPATH + "=?"
    		, new String[] { String.valueOf(parentPath) }, null, null, null, null);
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	//---retrieves the cache items of a connection---
	public Cursor getCacheItemsForConnection(long cid) throws SQLException 
	{		
		Cursor mCursor = db.query(true, DATABASE_TABLE_CACHELIST, null
				, CACHE_KEY_CID + "=" + cid
    		, null, null, null, null, null);
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	//---retrieves a particular cache item by folder and name---
	public Cursor getCacheItem(long cid, String parentPath, String name) throws SQLException 
	{		
		// Matches cid, parent path and name exactly; the name is bound as an argument like the
		// path.
		Cursor mCursor = db.query(true, DATABASE_TABLE_CACHELIST, null
				, CACHE_KEY_CID + "=" + cid + " AND " + CACHE_KEY_PARENTPATH + "=?" +
				" AND " + CACHE_KEY_NAME + "=?"
    		, new String[] { parentPath, name }, null, null, null, null);
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Counts rows whose age in seconds is > 86,400, the reverse of the < test in the timed query,
	 * so an age of exactly 86,400 matches neither. COUNT(*) always yields one row, so getInt(0)
	 * gives 0 when nothing matches, and this method closes its own cursor.
	 */
	public int getCountOfExpiredItems(long cid, String parentPath) {
		Cursor mCursor = db.query(true, DATABASE_TABLE_CACHELIST, new String[]{ "COUNT(*)" }
				, CACHE_KEY_CID + "=" + cid + " AND " + CACHE_KEY_PARENTPATH + "=?" +
				" AND " + "(" + System.currentTimeMillis() + "-" + CACHE_KEY_DTADD + ")/1000" + " > " + (24*60*60)
    		, new String[] { parentPath }, null, null, null, null);
		
		int count = 0;
		if (mCursor != null) {
			mCursor.moveToFirst();
			count = mCursor.getInt(0);
			mCursor.close();
		}
		
		return count;
	}
	
	/**
	 * Walks every cache row of the connection and deletes the permission keyed path + "/" + name
	 * for each, then removes all of the connection's cache rows in one delete. Returns true only
	 * if some cache row was removed, and false on SQLException.
	 */
	public boolean deleteCacheItemsForConnection(long cid) {
		try {
			Cursor mCursor = getCacheItemsForConnection(cid);
			mCursor.moveToFirst();
			
			while (!mCursor.isAfterLast()){
				deletePermission(mCursor.getString(mCursor.getColumnIndex(DBAdapter.CACHE_KEY_PATH)) + "/"  
						+ mCursor.getString(mCursor.getColumnIndex(DBAdapter.CACHE_KEY_NAME)));
				
				mCursor.moveToNext();
			}
			mCursor.close();
			
			return db.delete(DATABASE_TABLE_CACHELIST, CACHE_KEY_CID + "=" + cid, null) > 0;
		} catch (SQLException sqle){
			sqle.printStackTrace();
			return false;
		}
	}
	
	/**
	 * rowid must name an existing row, because its path and name are read from the cursor to build
	 * the permission key before the delete.
	 */
	public boolean deleteCacheItem(long rowid) {
		try {
			Cursor mCursor = getCacheItem(rowid);
			mCursor.moveToFirst();
			Log.v(TAG, "deleteCacheItem " + mCursor.getString(mCursor.getColumnIndex(DBAdapter.CACHE_KEY_PATH)) + "/"
					+ mCursor.getString(mCursor.getColumnIndex(DBAdapter.CACHE_KEY_NAME)));
			deletePermission(mCursor.getString(mCursor.getColumnIndex(DBAdapter.CACHE_KEY_PATH)) + "/"  
					+ mCursor.getString(mCursor.getColumnIndex(DBAdapter.CACHE_KEY_NAME)));
			mCursor.close();
			
			return db.delete(DATABASE_TABLE_CACHELIST, CACHE_KEY_ROWID + "=" + rowid, null) > 0;
		} catch (SQLException sqle){
			sqle.printStackTrace();
			return false;
		}
	}
	
	/**
	 * parentpath must equal prefix exactly, so rows of deeper folders are not removed, and no
	 * permission rows are deleted here.
	 */
	public boolean deleteCacheItems(long cid, String prefix){
		try {
			Log.v(TAG, "Remove cache items for paret: " + prefix);
			
			return db.delete(DATABASE_TABLE_CACHELIST, CACHE_KEY_CID + "=" + cid
					+ " AND " + CACHE_KEY_PARENTPATH + "=?", new String[] { prefix }) > 0;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			return false;
		}
	}
	
	// permission
	
	public long insertPermission(long cid, String ptag, String ctag, ContentValues initialValues) 
	{
		long result;
		if (initialValues != null){
			try {
				// deletePermission runs while the log message is built, so dropping this log line
				// would stop the old row from being replaced. With ptag "/docs" and ctag "a.txt",
				// the key is "/docs/a.txt".
				Log.v(TAG, "insertPermission for path " + ctag + " and parent " + ptag + " removed: " + deletePermission(ptag + "/" + ctag));
			
				// Writes the path key into the caller's ContentValues.
				initialValues.put(PERM_KEY_PATH, ptag + "/" + ctag);
				
				result = db.insertOrThrow(DATABASE_TABLE_PERMISSION, null, initialValues);
			} catch (SQLException sqle) {
				sqle.printStackTrace();
				Log.v(TAG, sqle.getMessage() + " - " + initialValues);
				result = -1;
			}
		} else {
			result = -1;
		}
		
		Log.v(TAG, "insertPermission for path " + ctag + " and parent " + ptag + " result: " + result);
		
		return result;
	}
	
	//---retrieves a particular permission---
	public Cursor getPermission(long cacheItemId) throws SQLException 
	{
		Log.w(TAG, "DB info: isLockedByCurThread: " + db.isDbLockedByCurrentThread() + 
				"isLockedByOtherThread: " + db.isDbLockedByOtherThreads() + 
				"isOpen: " + db.isOpen());
		
		// The key comes from the cache row's path and name columns, so the cache row must exist;
		// that cursor is closed here, and the permission cursor passes to the caller.
		Cursor cacheItem = getCacheItem(cacheItemId);
		cacheItem.moveToFirst();
		
		Cursor mCursor = 
    	db.query(DATABASE_TABLE_PERMISSION, null, PERM_KEY_PATH + "=?", 
    		new String[] { cacheItem.getString(cacheItem.getColumnIndex(CACHE_KEY_PATH))
        		+ "/" + cacheItem.getString(cacheItem.getColumnIndex(CACHE_KEY_NAME)) }, null, null, null, null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		
		cacheItem.close();
		return mCursor;
	}
	
	//---retrieves a particular permission---
	public Cursor gePermission(long cid, String parentPath, String name) throws SQLException 
	{		
		// cid plays no part in the match. The key is parentPath/name.
		Cursor mCursor = db.query(true, DATABASE_TABLE_PERMISSION, null
				, PERM_KEY_PATH + "=?"
    		, new String[] { parentPath + "/" + name }, null, null, null, null);
		
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
		}
		
		// Logs -1 when no cursor came back, otherwise the number of matching rows.
		Log.v(TAG, "Get permission for folder " + parentPath + " - " + name + " : " + (mCursor != null ? mCursor.getCount() : -1));
		
		return mCursor;
	}
	
	/**
	 * Returns the number of rows removed, or 0 on SQLException. String.valueOf turns a null path
	 * into the text "null", which only matches rows storing that text.
	 */
	public int deletePermission(String path) {
		try {
			Log.v(TAG, "deletePermission with path " + path);
			return db.delete(DATABASE_TABLE_PERMISSION, PERM_KEY_PATH + "=?", new String[] { String.valueOf(path) });
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			return 0;
		}
	}
}
