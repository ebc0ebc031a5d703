/*
 * Maps one row of the bookmarks table to an object holding a user id, a display name and an avatar
 * URL, loaded and saved through the SimpleDAO that getDao builds. _load fills the three fields
 * from a cursor, setContentValues writes the same three columns back, and each setter sets the
 * inherited dirty flag. getEnglishName turns a comma-separated name into a readable phrase for
 * user ids -1 to -9, caching the result on the instance.
 */
package com.galreza.brilliance.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.galreza.brilliance.net.Session;

public class BookmarkRecord extends Record {
	private int userId;
	private String name;
	private String avatarUrl;

	public final static String COL_USER_ID = "user_id";
	public final static String COL_NAME = "name";
	public final static String COL_AVATAR_URL = "avatar_url";
	public final static String TABLE_NAME = "bookmarks";
	/**
	 * Both name and avatar_url are NOT NULL, so SQLite rejects the insert of a record whose name
	 * or avatar URL is still null.
	 */
	public final static String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (_id INTEGER primary key autoincrement, guid TEXT UNIQUE NULL"
			+", "+COL_SYNC_STATE+" INTEGER"
			+", " + COL_MODIFIED + " INTEGER" 
			+", " + COL_CREATED + " INTEGER" 
			+",  " + COL_USER_ID + " INTEGER, " + COL_NAME + " text not null, " + COL_AVATAR_URL + " text not null)";
	
	public final static String[] COLUMNS = new String[] { COL_ID, COL_GUID,
			COL_USER_ID, COL_NAME, COL_AVATAR_URL,COL_SYNC_STATE, COL_MODIFIED, COL_CREATED };
public static SimpleDAO<BookmarkRecord> getDao(Context c){return new SimpleDAO<BookmarkRecord>(c,TABLE_NAME,COLUMNS,BookmarkRecord.class);}	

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
	 * Only the name is supplied as the duplicate key, together with a sync state of 0.
	 */
	@Override
	public void getDupeFields(ContentValues content) {
		content.put(COL_NAME, this.name);
		content.put(COL_SYNC_STATE, 0);
	}
	
	/**
	 * Filled on the first getEnglishName() call and reused afterwards; none of the setters clear
	 * it.
	 */
	private String englishName;

	public String getEnglishName() {
		if (englishName==null){
			englishName = getEnglishName(userId, name);
		}
		return englishName;
	}

	public static String getEnglishName(int userId, String name) {
		String englishName = null; 
		// Only ids -1 through -9 are parsed as feature lists; any other id skips straight to the
		// fallback below.
		if (userId <0 && userId >-10){
			try {
				Tuple<Integer,String,String> feature = Session.FEATURES.get(userId);
				
				if (feature!=null && name.startsWith(feature.second+",")){
					// Splitting uses ", ", so "Popular, Nature, None, rating" gives four parts and
					// the phrase "Popular in Nature sorted by " plus whatever getSortInEnglish
					// returns for "rating"; "Popular, All, None" leaves just "Popular ".
					String[] parts = name.split(", ");
					String category = parts[1];
					String exclusions = parts[2];
					StringBuilder s  = new StringBuilder(feature.second).append(" ");
					if ("All".equals(category)&&"None".equals(exclusions)){
						// nothing to qualify
					}else if ("All".equals(category) && !"None".equals(exclusions)){
						s.append("without ").append(exclusions);
						
					}else if (!"All".equals(category) && "None".equals(exclusions)){
						s.append("in ").append(category);
						
					}else{
						s.append("in ").append(category).append(" without ").append(exclusions);
						
					}
					
					if (parts.length >3 && !Strings.isNull(parts[3])){
						String _sortBy = parts[3];
						// The All/None branch already ends in a space, so this check avoids a
						// double space before "sorted by".
						if (s.charAt(s.length()-1)!=' '){
							s.append(" ");
						}
						s.append("sorted by ").append(Session.getSortInEnglish(_sortBy));
					}
					englishName = s.toString();
				}
			}catch(Exception e){
				// A matching name with fewer than three parts throws an index exception, and a
				// null name throws at startsWith; either is logged and englishName stays null.
				Log.e("bookmark", "englishname",e);
			}
		}
		// When no phrase was built, the stored name is passed as the fallback value.
		return Strings.ifNull(englishName, name);
	}

}
