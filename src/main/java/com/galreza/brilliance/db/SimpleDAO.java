package com.galreza.brilliance.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the records of one table. Values are bound as parameters; a string value that
 * a caller wraps in double quotes, SQL literal style, has them taken off first. Rows marked
 * deleted (sync state 2) are left out of everything but findChanges.
 */
public class SimpleDAO<T extends Record> {
	private final static int DELETED = 2;
	private final static String LIVE = Record.COL_SYNC_STATE + " IS NOT " + DELETED;

	private final Context context;
	private final String table;
	private final String[] columns;
	private final Class<T> type;

	public SimpleDAO(Context context, String table, String[] columns, Class<T> type) {
		this.context = context;
		this.table = table;
		this.columns = columns;
		this.type = type;
	}

	private SQLiteDatabase db() {
		return DBHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * Cursor over the live rows, ordered by orderBy (null for none).
	 */
	public Cursor find(String orderBy) {
		return db().query(table, columns, LIVE, null, null, null, orderBy);
	}

	/** The live row with this local id, or null. */
	public T get(Long luid) {
		return first(Record.COL_ID + " = ?", String.valueOf(luid));
	}

	/** The live row with this server guid, or null. */
	public T get(String guid) {
		return first(Record.COL_GUID + " = ?", guid);
	}

	/**
	 * The first live row where column equals value. A column holding a '?' is taken as the where
	 * clause itself, and value is bound to it.
	 */
	public T get(String column, String value) {
		String where = column.indexOf('?') >= 0 ? column : column + " = ?";
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return first(where, value);
	}

	/** All live rows. */
	public List<T> records() {
		List<T> list = new ArrayList<T>();
		Cursor c = find(null);
		try {
			while (c.moveToNext()) {
				list.add(newRecord(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Inserts a record that has no local id yet, otherwise updates its row. The record's own
	 * timestamps and sync state are written as they are.
	 */
	public void save(T record) {
		if (record.getLuid() == null || record.getLuid() == 0) {
			add(record);
		} else {
			update(record);
		}
	}

	/** Inserts the record as a new row and sets its local id; a failed insert leaves it unset. */
	public void add(T record) {
		long id = db().insert(table, null, values(record));
		if (id != -1) {
			record.setLuid(id);
			record.dirty = false;
		}
	}

	/** Writes the record over the row with its local id. */
	public void update(T record) {
		db().update(table, values(record), Record.COL_ID + " = ?", new String[] { String.valueOf(record.getLuid()) });
		record.dirty = false;
	}

	/** Removes the row for good. */
	public void delete(Long luid) {
		delete(luid, true);
	}

	/**
	 * Removes the row when purge is set, otherwise marks it deleted so that a sync can send the
	 * delete.
	 */
	public void delete(Long luid, boolean purge) {
		String[] args = { String.valueOf(luid) };
		if (purge) {
			db().delete(table, Record.COL_ID + " = ?", args);
		} else {
			db().update(table, deletedValues(), Record.COL_ID + " = ?", args);
		}
	}

	/** Removes every row when purge is set, otherwise marks the live rows deleted. */
	public void deleteAll(boolean purge) {
		if (purge) {
			db().delete(table, null, null);
		} else {
			db().update(table, deletedValues(), LIVE, null);
		}
	}

	/**
	 * Cursor over every row modified after since, the ones marked deleted included.
	 */
	public Cursor findChanges(long since) {
		return db().query(table, columns, Record.COL_MODIFIED + " > ?", new String[] { String.valueOf(since) }, null, null, null);
	}

	/**
	 * The first live row that matches the record's dupe fields, or null when it has none.
	 */
	public T getDupe(T record) {
		ContentValues fields = new ContentValues();
		record.getDupeFields(fields);
		if (fields.size() == 0) {
			return null;
		}
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		for (String key : fields.keySet()) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append(key).append(" = ?");
			args.add(fields.getAsString(key));
		}
		return first(where.toString(), args.toArray(new String[0]));
	}

	private T first(String where, String... args) {
		Cursor c = db().query(table, columns, "(" + where + ") AND " + LIVE, args, null, null, null, "1");
		try {
			return c.moveToFirst() ? newRecord(c) : null;
		} finally {
			c.close();
		}
	}

	private T newRecord(Cursor c) {
		T record;
		try {
			record = type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		record.load(c);
		return record;
	}

	private ContentValues values(T record) {
		ContentValues cv = new ContentValues();
		record.setContentValues(cv);
		cv.put(Record.COL_GUID, record.getGuid());
		cv.put(Record.COL_SYNC_STATE, record.getSyncState());
		cv.put(Record.COL_MODIFIED, record.getModified());
		cv.put(Record.COL_CREATED, record.getCreated());
		return cv;
	}

	private ContentValues deletedValues() {
		ContentValues cv = new ContentValues();
		cv.put(Record.COL_SYNC_STATE, DELETED);
		cv.put(Record.COL_MODIFIED, System.currentTimeMillis());
		return cv;
	}
}
