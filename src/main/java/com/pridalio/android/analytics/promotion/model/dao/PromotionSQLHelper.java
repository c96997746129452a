/*
 * Wraps one SQLite database with three tables: ResourceCache keeps blobs under a URL-encoded key
 * with an expiry text, PromotionCache keeps JSON by promotion id, and promotion_visivility keeps
 * one hide setting per ad space. Each public method opens the database, does one query, sends any
 * exception to Tracer and closes the database in finally. On failure callers get a default result
 * instead: -1, null, an empty list, or true for visibility. Expiry checks compare UTC "yyyy-MM-dd
 * HH:mm:ss" strings, whose text order matches time order.
 */
package com.pridalio.android.analytics.promotion.model.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridalio.android.analytics.common.utils.Tracer;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PromotionSQLHelper extends SQLiteOpenHelper {
	private static final String TAG = "PromotionSQLHelper";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "PROMOTION_DATA.db";

	private static final String KEY_ID = "key";
	private static final String KEY_EXPIRE = "expire";
	private static final String KEY_RESOURCE = "resource";

	/**
	 * UTC is set in the constructor, so the strings it makes compare correctly only with expire
	 * values also written in UTC.
	 */
	SimpleDateFormat mFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

	@SuppressLint("SimpleDateFormat")
	public PromotionSQLHelper( Context context ) {
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
		mFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		// Column order seq_id, key, resource, expire is what lets getResource read the blob at
		// index 2.
		String CREATE_RESOURCE_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS ResourceCache("
				+ "seq_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_ID + " TEXT NOT NULL, "
				+ KEY_RESOURCE + " BLOB, "
				+ KEY_EXPIRE + " DATE"
				+ ")";

		String CREATE_PROMOTION_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS PromotionCache("
				+ "seq_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "promotion_id INTEGER NOT NULL, "
				+ "json TEXT NOT NULL, "
				+ "expire DATE"
				+ ")";

		// adspace_name is the primary key, so each ad space has at most one row. regdate defaults
		// to SQLite's CURRENT_TIMESTAMP, which is UTC, the same clock as datetime('now') in
		// isPromotionVisible.
		String CREATE_PROMOTION_VISIVILITY_TABLE = " create table if not exists promotion_visivility  " +
				"( adspace_name text not null primary key, " +
				"   visible_type text not null, " +
				"   regdate      datetime not null default CURRENT_TIMESTAMP )";

		db.execSQL( CREATE_RESOURCE_CACHE_TABLE );
		db.execSQL( CREATE_PROMOTION_CACHE_TABLE );
		db.execSQL( CREATE_PROMOTION_VISIVILITY_TABLE );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		String DROP_TABLE_IF_RESOURCE_CACHE_EXIST = "DROP TABLE IF EXISTS ResourceCache";
		String DROP_TABLE_IF_PROMOTION_CACHE_EXIST = "DROP TABLE IF EXISTS PromotionCache";
		String DROP_PROMOTION_VISIVILITY_TABLE = "DROP TABLE IF EXISTS promotion_visivility";

		db.execSQL( DROP_TABLE_IF_RESOURCE_CACHE_EXIST );
		db.execSQL( DROP_TABLE_IF_PROMOTION_CACHE_EXIST );
		db.execSQL( DROP_PROMOTION_VISIVILITY_TABLE );

		onCreate( db );
	}

	/**
	 * Returns the new row id. A second insert for the same ad space breaks the primary key, so
	 * insert returns -1 and the old regdate stays. Call deletePromotionVisivility first to restart
	 * a 24-hour hide.
	 */
	public long addPromotionVisivility( String adSpace, String visibleType ) {
		long id = -1;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put( "adspace_name", adSpace );
			values.put( "visible_type", visibleType );

			id = db.insert( "promotion_visivility", null, values );
		} catch ( Exception e ) {
			Tracer.error( TAG, "@addPromotionVisivility" + e.getMessage() );
		} finally {
			if ( db != null && db.isOpen() )
				db.close();
		}
		return id;
	}

	public void deletePromotionVisivility( String adSpace ) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.delete( "promotion_visivility", "adspace_name = ?", new String[] {adSpace} );
		} catch ( Exception e ) {
			Tracer.error( TAG, "@deletePromotionVisivility" + e.getMessage() );
		} finally {
			if ( db != null )
				db.close();
		}

	}

	/**
	 * Counts rows that hide the ad space: INVISIBLE_FOREVER at any age, or INVISIBLE_24HR
	 * registered less than a day ago. For example, an INVISIBLE_24HR row from 25 hours ago gives
	 * count 0, so the method returns true. Any other visible_type also counts as visible, and so
	 * does a query error, because count stays 0.
	 */
	public boolean isPromotionVisible( String adName ) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		int count = 0;

		try {
			String selectQuery = " select count(1) FROM promotion_visivility "
					+ " where adspace_name = ? "
					+ " and ( visible_type = 'INVISIBLE_FOREVER' or " +
					"        (visible_type = 'INVISIBLE_24HR' and regdate > datetime('now', '-1 day'))" +
					"       )";
			db = getReadableDatabase();

			cursor = db.rawQuery( selectQuery, new String[] { adName } );
			if ( cursor != null && cursor.moveToFirst() )
				count = cursor.getInt( 0 );

		} catch ( Exception e ) {
			Tracer.error( TAG, "@isPromotionVisible" + e.getMessage() );
		} finally {
			if ( db != null ) {
				db.close();
			}

			if ( cursor != null ) {
				cursor.close();
			}
		}

		return count <= 0;
	}

	/**
	 * Lists every row whether or not its 24-hour window has passed, each as "name+type+regdate"
	 * joined by plus signs.
	 */
	public List<String> getBlockedPromotionList() {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		List<String> list = new ArrayList<String>();

		try {
			String selectQuery = " select adspace_name, visible_type, regdate "
					+ "FROM promotion_visivility ";
			db = getReadableDatabase();

			cursor = db.rawQuery( selectQuery, null );
			while ( cursor.moveToNext() ) {
				StringBuffer sb = new StringBuffer();
				sb.append( cursor.getString( 0 ) ).append( "+" );
				sb.append( cursor.getString( 1 ) ).append( "+" );
				sb.append( cursor.getString( 2 ) );

				list.add( sb.toString() );
			}
		} catch ( Exception e ) {
			Tracer.error( TAG, "@getBlockedPromotionList" + e.getMessage() );
		} finally {
			if ( db != null ) {
				db.close();
			}

			if ( cursor != null ) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * @param key 저장할 리소스의 키
	 * @param expire 만기 시간 형식:yyyy-MM-dd HH:mm:ss
	 */
	public long setResource( byte[] resource, String key, String expire ) {
		// key has no unique constraint, so storing the same key again adds another row rather than
		// replacing the old one.
		long id = -1;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			// The key is URL-encoded as UTF-8 here and again in getResource, so both sides must
			// keep the same encoding for lookups to match.
			values.put( KEY_ID, URLEncoder.encode( key, "UTF-8" ) );
			values.put( KEY_RESOURCE, resource );
			values.put( KEY_EXPIRE, expire );

			id = db.insert( "ResourceCache", null, values );
		} catch ( Exception e ) {
			Tracer.error( TAG, "@setResource" + e.getMessage() );
		} finally {
			if ( db != null && db.isOpen() )
				db.close();
		}
		return id;
	}

	public byte[] getResource( String key ) {
		byte[] res = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			// The query does not filter on expire, so an expired blob is still returned until
			// cleanupExpiredResource removes it. With duplicate keys it takes whichever row the
			// cursor returns first.
			String selectQuery = "SELECT * FROM ResourceCache WHERE key='" + URLEncoder.encode( key, "UTF-8" ) + "'";
			db = getReadableDatabase();

			cursor = db.rawQuery( selectQuery, null );
			if ( cursor != null && cursor.moveToFirst() )
				res = cursor.getBlob( 2 );

		} catch ( Exception e ) {
			Tracer.error( TAG, "@getResource" + e.getMessage() );
			e.printStackTrace();
		} finally {
			if ( db != null ) {
				db.close();
			}

			if ( cursor != null ) {
				cursor.close();
			}
		}

		return res;
	}

	public void cleanupExpiredResource() {
		cleanupExpiredResourceCache();
	}

	/**
	 * Deletes rows whose expire text sorts before the current UTC time. Rows with a null expire
	 * are kept, because comparing NULL yields no match.
	 */
	private void cleanupExpiredResourceCache() {
		SQLiteDatabase db = null;
		Date date = Calendar.getInstance().getTime();

		try {
			db = getWritableDatabase();
			db.delete( "ResourceCache", "expire < ?", new String[] { mFormatter.format( date ) } );
		} catch ( Exception e ) {
			Tracer.error( TAG, e.getMessage() );
		} finally {
			if ( db != null )
				db.close();
		}
	}
}
