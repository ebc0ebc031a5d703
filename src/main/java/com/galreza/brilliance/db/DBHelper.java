package com.galreza.brilliance.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one open helper of the app's database, holding the bookmarks, history and synclog tables.
 * The database itself is opened on first use.
 */
public class DBHelper extends SQLiteOpenHelper {
	public final static String DATABASE_NAME = "brilliance.db";
	public final static int DATABASE_VERSION = 1;
	private final static String[] TABLES = { BookmarkRecord.TABLE_NAME, HistoryRecord.TABLE_NAME, SyncLogRecord.TABLE_NAME };

	private static DBHelper instance;
	private final Context context;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Returns the helper for the application context. A service still being constructed has no
	 * base context, so its own context is kept until a call with an application context comes.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		Context app = null;
		try {
			app = context.getApplicationContext();
		} catch (NullPointerException e) {
			// no base context yet
		}
		if (instance == null || (app != null && app != instance.context)) {
			if (instance != null) {
				instance.close();
			}
			instance = new DBHelper(app != null ? app : context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(BookmarkRecord.CREATE_STATEMENT);
		db.execSQL(HistoryRecord.CREATE_STATEMENT);
		db.execSQL(SyncLogRecord.CREATE_STATEMENT);
	}

	/**
	 * Drops the tables and creates them again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
