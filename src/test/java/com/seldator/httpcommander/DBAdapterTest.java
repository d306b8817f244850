/*
 * Exercises DBAdapter on the app's "httpcom" SQLite database under Robolectric: cache rows expire
 * by their dtadd time, permissions are tied to a cache item and go away with it, and databases at
 * older schema versions are upgraded when opened. raw() reaches the same file directly to change
 * rows in ways the adapter's API does not offer. oldDatabase writes a pre-upgrade file before any
 * DBAdapter opens it. Each test makes and opens its own adapter before using it.
 */
package com.seldator.httpcommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a cache row for connection cid whose path equals its parent path, so rows in one
	 * folder differ only by name; dtadd is left out here because insertCacheItem fills it in.
	 */
	private static ContentValues item(long cid, String parent, String name) {
		ContentValues v = new ContentValues();
		v.put(DBAdapter.CACHE_KEY_CID, cid);
		v.put(DBAdapter.CACHE_KEY_PARENTPATH, parent);
		v.put(DBAdapter.CACHE_KEY_PATH, parent);
		v.put(DBAdapter.CACHE_KEY_NAME, name);
		return v;
	}

	private static ContentValues permission(String identity) {
		ContentValues v = new ContentValues();
		v.put(DBAdapter.PERM_KEY_IDENTITY_NAME, identity);
		return v;
	}

	private SQLiteDatabase raw() {
		return SQLiteDatabase.openDatabase(ctx.getDatabasePath("httpcom").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Test
	public void cacheItemsExpireAfterADay() {
		DBAdapter db = new DBAdapter(ctx).open();
		ContentValues fresh = item(7, "/docs", "a.txt");
		db.insertCacheItem(fresh);
		// insertCacheItem writes dtadd into the very ContentValues it was given, and the stamp
		// must be under a minute old.
		assertTrue(System.currentTimeMillis() - fresh.getAsLong(DBAdapter.CACHE_KEY_DTADD) < 60000);
		long old = db.insertCacheItem(item(7, "/docs", "old.txt"));
		db.insertCacheItem(item(7, "/other", "b.txt"));
		// Backdates "old.txt" by 25 hours, one hour past a day, so it leaves the fresh set;
		// "b.txt" sits under "/other" and is counted by neither query below.
		raw().execSQL("update cachelist set dtadd = ? where _id = ?",
				new Object[] { System.currentTimeMillis() - 25 * 60 * 60 * 1000L, old });
		// Only the unexpired row for cid 7 and "/docs" comes back, and the cursor is read without
		// moving it, so getCacheItem returns it already on its first row.
		Cursor c = db.getCacheItem(7, "/docs");
		assertEquals(1, c.getCount());
		assertEquals("a.txt", c.getString(c.getColumnIndex(DBAdapter.CACHE_KEY_NAME)));
		// The backdated row is the one expired item for that connection and folder.
		assertEquals(1, db.getCountOfExpiredItems(7, "/docs"));
	}

	@Test
	public void permissionsFollowTheirCacheItems() {
		DBAdapter db = new DBAdapter(ctx).open();
		long id = db.insertCacheItem(item(3, "/docs", "a.txt"));
		long other = db.insertCacheItem(item(4, "/docs", "b.txt"));
		db.insertPermission(3, "/docs", "a.txt", permission("first"));
		// A second permission for the same cid, path and name replaces the first, so one row
		// remains and it holds "second".
		db.insertPermission(3, "/docs", "a.txt", permission("second"));
		db.insertPermission(4, "/docs", "b.txt", permission("other"));
		Cursor p = db.getPermission(id);
		assertEquals(1, p.getCount());
		assertEquals("second", p.getString(p.getColumnIndex(DBAdapter.PERM_KEY_IDENTITY_NAME)));
		// gePermission finds the same rows by cid, path and name instead of by cache item id.
		assertEquals(1, db.gePermission(3, "/docs", "a.txt").getCount());

		// Deleting connection 3's cache items also removes their permissions, while connection 4's
		// item keeps its own.
		assertTrue(db.deleteCacheItemsForConnection(3));
		assertEquals(0, db.getCacheItemsForConnection(3).getCount());
		assertEquals(0, db.gePermission(3, "/docs", "a.txt").getCount());
		assertEquals(1, db.getPermission(other).getCount());
	}

	/**
	 * Creates the file directly with a reduced schema and one connection row and stamps the given
	 * version, so DBAdapter's open runs its upgrade from there; this connections table has no
	 * store_cred column.
	 */
	private SQLiteDatabase oldDatabase(int version) {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("httpcom"), null);
		old.execSQL("create table connections (_id integer primary key autoincrement, title text not null, "
				+ "url text not null, username text, password text, authtype integer, language text)");
		old.execSQL("create table cachelist (_id integer primary key autoincrement, cid integer)");
		old.execSQL("create table permission (_id integer primary key autoincrement)");
		old.execSQL("insert into connections (title, url, username) values ('Old', 'http://old.example/', 'u')");
		old.setVersion(version);
		return old;
	}

	@Test
	public void upgradeFromVersion2AddsStoreCredentials() {
		// The databases folder may not exist yet when the file is made outside the adapter.
		ctx.getDatabasePath("httpcom").getParentFile().mkdirs();
		oldDatabase(2).close();
		Cursor c = new DBAdapter(ctx).open().getConnection(1);
		assertEquals("Old", c.getString(c.getColumnIndex("title")));
		// After the upgrade the old row reads 1 from the new store_cred column.
		assertEquals(1, c.getInt(c.getColumnIndex("store_cred")));
	}

	@Test
	public void upgradeFromVersion1RebuildsTheCacheAndKeepsConnections() {
		ctx.getDatabasePath("httpcom").getParentFile().mkdirs();
		oldDatabase(1).close();
		DBAdapter db = new DBAdapter(ctx).open();
		assertEquals(1, db.getAllConnections().getCount());
		Cursor c = db.getConnection(1);
		assertEquals(1, c.getInt(c.getColumnIndex("store_cred")));
		// The cache and permission tables were created here with only a few columns, so these
		// inserts succeeding show the upgrade from version 1 rebuilt both while keeping the
		// connection.
		assertTrue(db.insertCacheItem(item(1, "/", "a.txt")) > 0);
		assertTrue(db.insertPermission(1, "/", "a.txt", permission("x")) > 0);
	}
}
