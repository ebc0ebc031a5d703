/*
 * Records the outcome of one sync run in the synclog table: a description, a status code and six
 * counters for adds, updates and deletes in each direction. _load and setContentValues map all
 * eight values to and from columns of the same names, and getDao wraps the table in a SimpleDAO.
 * Unlike the other record types here, the counters are public fields and only setStatus marks the
 * record dirty.
 */
package com.galreza.brilliance.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SyncLogRecord extends Record {
	private String description;
	private int status;
	/**
	 * The in* and out* counters are plain ints that start at 0 and can be written either through
	 * the setters below or directly.
	 */
	public int inDeletes;
	public int inAdds;
	public int inUpdates;
	public int outDeletes;	
	public int outAdds;
	public int outUpdates;

	public final static String COL_IN_DELETES = "in_deletes";
	public final static String COL_IN_ADDS = "in_adds";
	public final static String COL_IN_UPDATES = "in_updates";
	public final static String COL_OUT_DELETES = "out_deletes";
	public final static String COL_OUT_ADDS = "out_adds";
	public final static String COL_OUT_UPDATES = "out_updates";
	public final static String COL_STATUS = "status";
	public final static String COL_DESCRIPTION = "description";
	public final static String TABLE_NAME = "synclog";
	/**
	 * Unlike bookmarks and history, no column here is NOT NULL, so a row with a null description
	 * can still be saved.
	 */
	public final static String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (_id INTEGER primary key autoincrement, guid TEXT UNIQUE NULL"
			+", "+COL_SYNC_STATE+" INTEGER"
			+", " + COL_MODIFIED + " INTEGER" 
			+", " + COL_CREATED + " INTEGER" 
			+",  " + COL_DESCRIPTION + " TEXT, " + COL_STATUS + " integer"
			+", "+COL_IN_DELETES+" integer"
			+", "+COL_IN_ADDS+" integer"
			+", "+COL_IN_UPDATES+" integer"
			+", "+COL_OUT_DELETES+" integer"
			+", "+COL_OUT_ADDS+" integer"
			+", "+COL_OUT_UPDATES+" integer)";
			

	public final static String[] COLUMNS = new String[] { COL_ID, COL_GUID,
			COL_DESCRIPTION, COL_IN_DELETES,COL_IN_ADDS,COL_IN_UPDATES,COL_OUT_DELETES,COL_OUT_ADDS,COL_OUT_UPDATES, COL_STATUS, COL_SYNC_STATE, COL_MODIFIED, COL_CREATED };
	public static SimpleDAO<SyncLogRecord> getDao(Context c){return new SimpleDAO<SyncLogRecord>(c,TABLE_NAME,COLUMNS,SyncLogRecord.class);}
public static String getTableName(){return TABLE_NAME;}

	/**
	 * Only these two codes are defined, but setStatus stores any int it is given.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAILED = 1;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		dirty=true;
	}

	public int getInAdds() {
		return inAdds;
	}

	/**
	 * This and the other counter setters leave the dirty flag as it was; only setStatus sets it.
	 */
	public void setInAdds(int inAdds) {
		this.inAdds=inAdds;
		
	}
	
	public int getInUpdates() {
		return inUpdates;
	}

	public void setInUpdates(int updates) {
		this.inUpdates=updates;
		
	}
	
	public int getInDeletes() {
		return inDeletes;
	}

	public void setInDeletes(int deletes) {
		this.inDeletes=deletes;
	}

	
	public int getOutAdds() {
		return outAdds;
	}

	public void setOutAdds(int adds) {
		this.outAdds=adds;
	}
	
	public int getOutUpdates() {
		return outUpdates;
	}

	public void setOutUpdates(int updates) {
		this.outUpdates=updates;
	}
	
	public int getOutDeletes() {
		return outDeletes;
	}

	public void setOutDeletes(int deletes) {
		this.outDeletes=deletes;
	}

	
	

	/**
	 * Like the counter setters, this leaves the dirty flag unchanged.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	protected void _load(Cursor c) {
		this.inAdds = c.getInt(c.getColumnIndex(COL_IN_ADDS));
		this.inUpdates = c.getInt(c.getColumnIndex(COL_IN_UPDATES));
		this.inDeletes = c.getInt(c.getColumnIndex(COL_IN_DELETES));
		this.outAdds = c.getInt(c.getColumnIndex(COL_OUT_ADDS));
		this.outUpdates = c.getInt(c.getColumnIndex(COL_OUT_UPDATES));
		this.outDeletes = c.getInt(c.getColumnIndex(COL_OUT_DELETES));
		
		this.status = c.getInt(c.getColumnIndex(COL_STATUS));
		this.description = c.getString(c.getColumnIndex(COL_DESCRIPTION));

	}

	@Override
	protected void setContentValues(ContentValues cv) {
		cv.put(COL_IN_ADDS, this.inAdds);
		cv.put(COL_IN_DELETES, this.inDeletes);
		cv.put(COL_IN_UPDATES, this.inUpdates);
		cv.put(COL_OUT_ADDS, this.outAdds);
		cv.put(COL_OUT_DELETES, this.outDeletes);
		cv.put(COL_OUT_UPDATES, this.outUpdates);
		cv.put(COL_STATUS, this.status);
		cv.put(COL_DESCRIPTION, this.description);

	}

	/**
	 * Adds nothing, so the ContentValues passed in keeps only what the caller already put there.
	 */
	@Override
	public void getDupeFields(ContentValues content) {
		
	}


}
