/*
 * Keeps per-URL image cache metadata (size, access value, content type) in a SQLite table with a
 * unique index on url. One shared OpenHelper, built from the application context when the class
 * loads, serves every static method, and each method opens the writable database. Records are
 * fetched or inserted by URL, updated and deleted in batches by id inside transactions, listed in
 * ascending access order, and summarised as a count and total size. Any schema version change
 * drops and recreates the table, discarding all cached metadata.
 */
package com.cysario.baconreader.imagecache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.cysario.baconreader.BaconReader;

import java.util.ArrayList;
import java.util.List;

public class CacheDb {
	public static class OpenHelper extends SQLiteOpenHelper
	{
		private OpenHelper()
		{
			super(BaconReader.getApplication(), "image_cache.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Dropping first lets onUpgrade reuse this method to rebuild from scratch.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE);
			db.execSQL("DROP INDEX IF EXISTS "+INDEX);

			db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE+
				" ("+
					RECORD_ID+" integer primary key autoincrement, "+
					URL+" text, "+
					SIZE+" integer, "+
					ACCESS+" integer, "+
					CONTENTTYPE+" text"+
				")");

			// The unique index allows one row per url; SQLiteDatabase.insert returns -1 when a
			// duplicate url conflicts.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+INDEX+" ON "+TABLE+" ("+URL+")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldvers, int newvers)
		{
			// Dropping the table also removes its index, whatever the old and new versions are.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE);
			onCreate(db);
		}
	}

	/**
	 * Raising this number makes onUpgrade wipe and recreate the table.
	 */
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * Constructed at class load, so BaconReader.getApplication() must already return the
	 * application by then.
	 */
	private static OpenHelper openHelper = new OpenHelper();

	private static final String TABLE = "image_cache";
	private static final String INDEX = "image_cache_url";
	private static final String RECORD_ID = "_id";
	private static final String URL = "url";
	private static final String SIZE = "size";
	private static final String ACCESS = "access";
	private static final String CONTENTTYPE = "content_type";

	/**
	 * The query and any insert share one transaction. An exception is printed and swallowed, and
	 * the transaction then rolls back because setTransactionSuccessful is skipped; the method
	 * returns null when the cursor is null and otherwise whatever record was built.
	 */
	public static CacheRecord fetchCacheRecord(String url, boolean create)
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();
		CacheRecord record = null;

		Cursor cursor = null;
		
		db.beginTransaction();
		
		try
		{
			cursor = db.query(TABLE, null, URL+" = ?", new String[] { url }, null, null, null);

			if (cursor == null)
				return null;

			if (cursor.moveToFirst())
			{
				// getLong reads a NULL size or access as 0, e.g. for a row inserted with only its
				// url.
				long id = cursor.getLong(cursor.getColumnIndex(RECORD_ID));
				record = new CacheRecord(id);
				record.url = cursor.getString(cursor.getColumnIndex(URL));
				record.size = cursor.getLong(cursor.getColumnIndex(SIZE));
				record.access = cursor.getLong(cursor.getColumnIndex(ACCESS));
				record.contentType = cursor.getString(cursor.getColumnIndex(CONTENTTYPE));
			}

			if (record == null && !create)
			{
				ContentValues values = new ContentValues();
				values.put(URL, url);

				long id = db.insert(TABLE, null, values);
				record = new CacheRecord(id);
				record.url = url;
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.endTransaction();
		}
		
		return record;
	}

	/**
	 * Returns {row count, total size}, or null on failure. On an empty table Sum gives NULL, which
	 * getLong reads as 0.
	 */
	public static long[] cacheRecordStats()
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();

		long[] stats = null;
		Cursor cursor = null;

		try
		{
			cursor = db.rawQuery("SELECT Count(*), Sum("+SIZE+") FROM "+TABLE, null);

			if (cursor == null)
				return null;

			if (cursor.moveToFirst())
			{
				stats = new long[2];
				stats[0] = cursor.getLong(0);
				stats[1] = cursor.getLong(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return stats;
	}

	/**
	 * All updates commit together or not at all; exceptions propagate to the caller after
	 * endTransaction rolls back.
	 */
	public static void updateCacheRecords(Iterable<CacheRecord> records)
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();
		
		db.beginTransaction();
		
		try
		{
			SQLiteStatement stmt = db.compileStatement(
				"UPDATE "+TABLE+" "+
				"SET "+URL+" = ?, "+SIZE+" = ?, "+ACCESS+" = ?, "+CONTENTTYPE+" = ? "+
				"WHERE "+RECORD_ID+" = ?");

			for (CacheRecord record: records)
			{
				// bindString rejects null, so every record needs a non-null url and contentType.
				stmt.bindString(1, record.url);
				stmt.bindLong(2, record.size);
				stmt.bindLong(3, record.access);
				stmt.bindString(4, record.contentType);
				stmt.bindLong(5, record.id);

				stmt.execute();
				// Bindings are cleared so that the compiled statement can be reused for the next
				// record.
				stmt.clearBindings();
			}
			stmt.close();

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Returns rows with access strictly above accessGreaterThan, oldest access first, at most
	 * limit rows. Only id, size and access are filled in. It returns null rather than an empty
	 * list when nothing matches or the query fails.
	 */
	public static List<CacheRecord> fetchLRUCacheRecords(long accessGreaterThan, int limit)
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();

		Cursor cursor = null;
		List<CacheRecord> list = null;

		try
		{
			cursor = db.query(TABLE, new String[] {RECORD_ID, SIZE, ACCESS},
				ACCESS+" > "+accessGreaterThan, null, null, null, ACCESS,
				String.valueOf(limit));

			if (cursor == null)
				return null;

			int indexId = cursor.getColumnIndex(RECORD_ID);
			int indexSize = cursor.getColumnIndex(SIZE);
			int indexAccess = cursor.getColumnIndex(ACCESS);

			if (cursor.moveToFirst())
			{
				list = new ArrayList<CacheRecord>();

				do
				{
					CacheRecord record = new CacheRecord(cursor.getLong(indexId));
					record.size = cursor.getLong(indexSize);
					record.access = cursor.getLong(indexAccess);

					list.add(record);
				}
				while (cursor.moveToNext());
			}

			return list;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return list;
	}

	/**
	 * Deletes by id in one transaction, so a failure part-way through leaves every row in place.
	 */
	public static void deleteCacheRecords(Iterable<CacheRecord> records)
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		
		try
		{
			SQLiteStatement stmt = db.compileStatement("DELETE FROM "+TABLE+" WHERE "+RECORD_ID+" = ?");
			
			for (CacheRecord record: records)
			{
				stmt.bindLong(1, record.id);
				stmt.execute();
				stmt.clearBindings();
			}
			stmt.close();

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
}
