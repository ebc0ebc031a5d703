package com.galreza.brilliance.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Base of the table rows. Holds the columns every table shares: the local id (_id, which
 * SimpleCursorAdapter needs), the server guid, the sync state and the modified and created times.
 * Sync state 0 is a live row and 2 a row marked deleted.
 */
public abstract class Record {
	public final static String COL_ID = "_id";
	public final static String COL_GUID = "guid";
	public final static String COL_SYNC_STATE = "sync_state";
	public final static String COL_MODIFIED = "modified";
	public final static String COL_CREATED = "created";

	/** Set by the setters, cleared when the row is loaded or written. */
	protected boolean dirty;
	private Long luid;
	private String guid;
	private int syncState;
	private long modified;
	private long created;

	public Long getLuid() {
		return luid;
	}

	public void setLuid(Long luid) {
		this.luid = luid;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
		dirty=true;
	}

	public int getSyncState() {
		return syncState;
	}

	public void setSyncState(int syncState) {
		this.syncState = syncState;
		dirty=true;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
		dirty=true;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
		dirty=true;
	}

	/**
	 * Reads the shared columns from the cursor's current row, then the subclass's own.
	 */
	public void load(Cursor c) {
		this.luid = c.getLong(c.getColumnIndex(COL_ID));
		this.guid = c.getString(c.getColumnIndex(COL_GUID));
		this.syncState = c.getInt(c.getColumnIndex(COL_SYNC_STATE));
		this.modified = c.getLong(c.getColumnIndex(COL_MODIFIED));
		this.created = c.getLong(c.getColumnIndex(COL_CREATED));
		_load(c);
		dirty=false;
	}

	/** Reads the subclass's columns from the cursor's current row. */
	protected abstract void _load(Cursor c);

	/** Puts the subclass's columns into cv for an insert or update. */
	protected abstract void setContentValues(ContentValues cv);

	/** Puts the columns and values that make another row a duplicate of this one. */
	public abstract void getDupeFields(ContentValues content);
}
