/*
 * Keeps one row per visited user in the history table, with the same user id, name and avatar
 * columns and the same cursor and ContentValues mapping as bookmarks. track is the entry point: it
 * finds the user's existing row or creates one, refreshes its fields and modified time, and saves
 * it through SimpleDAO, but only while the "today.trackblogs" setting is on.
 */
package com.galreza.brilliance.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.User;

public class HistoryRecord extends Record {
	private int userId;
	private String name;
	private String avatarUrl;

	public final static String COL_USER_ID = "user_id";
	public final static String COL_NAME = "name";
	public final static String COL_AVATAR_URL = "avatar_url";
	public final static String TABLE_NAME = "history";
	public final static String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (_id INTEGER primary key autoincrement, guid TEXT UNIQUE NULL"
			+", "+COL_SYNC_STATE+" INTEGER"
			+", " + COL_MODIFIED + " INTEGER" 
			+", " + COL_CREATED + " INTEGER" 
			+",  " + COL_USER_ID + " INTEGER, " + COL_NAME + " text not null, " + COL_AVATAR_URL + " text not null)";
	
	public final static String[] COLUMNS = new String[] { COL_ID, COL_GUID,
			COL_USER_ID, COL_NAME, COL_AVATAR_URL,COL_SYNC_STATE, COL_MODIFIED, COL_CREATED };
public static SimpleDAO<HistoryRecord> getDao(Context c){return new SimpleDAO<HistoryRecord>(c,TABLE_NAME,COLUMNS,HistoryRecord.class);}	
	public static String getTableName(){return TABLE_NAME;}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
		dirty=true;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
		dirty=true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		dirty=true;
	}

	@Override
	protected void _load(Cursor c) {
		this.userId = c.getInt(c.getColumnIndex(COL_USER_ID));
		this.name = c.getString(c.getColumnIndex(COL_NAME));
		this.avatarUrl = c.getString(c.getColumnIndex(COL_AVATAR_URL));
		
	}

	@Override
	protected void setContentValues(ContentValues cv) {
		cv.put(COL_USER_ID, this.userId);
		cv.put(COL_NAME, this.name);
		cv.put(COL_AVATAR_URL, this.avatarUrl);
	}

	/**
	 * The id is matched as a string against user_id; the schema puts no UNIQUE constraint on that
	 * column, so this lookup is what keeps a single row per user.
	 */
	public static void track(Context c, User u) {
		if (u==null){
			return;
		}
		// Tracking counts as on when the setting has never been stored.
		if (Session.getSettings(c.getApplicationContext()).getBoolean("today.trackblogs",true)){
			SimpleDAO<HistoryRecord> dao = getDao(c.getApplicationContext());
			HistoryRecord h = dao.get(COL_USER_ID, u.getId()+"");
			// created is stamped only for a new row, so revisits keep the first-visit time while
			// modified moves forward on every call.
			if (h==null){
				h = new HistoryRecord();
				h.setCreated(System.currentTimeMillis());
			}
			h.setName(u.getFullname());
			h.setUserId(u.getId());
			h.setAvatarUrl(u.getUserpic_url());
			h.setModified(System.currentTimeMillis());
			dao.save(h);
		}
	}

	/**
	 * As with bookmarks, the name plus a sync state of 0 form the duplicate key.
	 */
	@Override
	public void getDupeFields(ContentValues content) {
		content.put(COL_NAME, this.name);
		content.put(COL_SYNC_STATE, 0);
	}

}
