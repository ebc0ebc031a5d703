/*
 * Base for per-table sync adapters that push local record changes to a remote HTTP endpoint and
 * pull server changes back into a local DAO. sync() drives one round: it reads the last-success
 * time from SharedPreferences, calls sendUpdates and then getUpdates, and stores a new
 * last-success time only if neither throws. sendUpdates walks the DAO's change cursor and picks
 * sendAdd, sendUpdate or sendDelete for each row. getUpdates fetches a JSON list through
 * fetchServerUpdates and merges it with handleUpdates. Both directions add to the shared syncLog
 * counters, which sync() replaces at the start of each round.
 */
package com.galreza.brilliance.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.galreza.brilliance.R;
import com.galreza.brilliance.db.DeviceRecord;
import com.galreza.brilliance.db.Record;
import com.galreza.brilliance.db.SimpleDAO;
import com.galreza.brilliance.db.SyncLogRecord;
import com.galreza.brilliance.net.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.xml.sax.SAXException;

/**
 * Parent class of specific sync adapters
 *
 */
public abstract class DataClass<T extends Record> {
	/**
	 * When true, fetchServerUpdates buffers the whole response body and logs it before parsing.
	 */
	protected boolean debug = false;
	/**
	 * When true, handleUpdates matches incoming records through dao.getDupe instead of by guid.
	 */
	protected boolean noDupes = false;
	protected String name;
	protected String displayName;
	protected Context context;
	protected SharedPreferences settings;
	/**
	 * Settings key of the last successful sync time; the same key with ".start" and ".end"
	 * appended holds the times of the last attempt.
	 */
	protected String tsKey;
	protected boolean processing;
	/**
	 * Counters for the current round; sendUpdates and handleUpdates increment it, so they rely on
	 * sync() having created it first.
	 */
	protected SyncLogRecord syncLog;
	/**
	 * Appending "-add", "-update" or "-delete" selects those endpoints; the bare URL is the fetch
	 * endpoint.
	 */
	protected String baseURL;
	protected String lastStatusCode;
	protected String lastStatusMessage;
	public static final String ROOT_URL = "https://sync.example/r/APP_ID/";

	private ObjectMapper mapper;
	private SimpleDAO<T> dao;
	private DeviceRecord device;

	public DataClass(String name, String displayName, Context context, SimpleDAO<T> dao,
			SharedPreferences settings) {
		this.name = name;
		this.displayName = displayName;
		this.context = context;
		this.settings = settings;
		// For example, name "Likes" gives the key "sync.dataclass.Likes.lastsync".
		tsKey = "sync.dataclass." + name + ".lastsync";

		baseURL = ROOT_URL + name;

		mapper = new ObjectMapper();
		// Lets server JSON carry fields the record class lacks without failing deserialization.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		this.dao = dao;
		// Device credentials are read once here; every request sends the device id as "did" and
		// its password as "dpk".
		this.device = Session.getDevice(context);
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Do everything needed to get in sync.
	 */
	public SyncLogRecord sync() {
		// Locking on the name string serializes rounds across instances built with the same String
		// object, such as the same literal.
		synchronized (name) {
			processing = true;
			syncLog = new SyncLogRecord();
			syncLog.setCreated(System.currentTimeMillis());
			syncLog.setModified(System.currentTimeMillis());
			
			// Defaults to 0 on the first round, so all local changes and all server changes are
			// requested.
			long modAfter = settings.getLong(tsKey, 0);

			// Taken before any network work, so records changed while the round runs stay newer
			// than the stored time and are picked up next round.
			long lastSync = System.currentTimeMillis();

			SharedPreferences.Editor editor = settings.edit();

			try {
				editor.putLong(tsKey + ".start", lastSync);

				sendUpdates(modAfter);
				getUpdates(modAfter);

				// Reached only when both directions finished without throwing; after a failure the
				// old time stays and the next round covers the same window again.
				editor.putLong(tsKey, lastSync);
				editor.commit();
			} catch (Exception e) {
				// The error is recorded in syncLog instead of rethrown, so callers get a log back
				// in every case.
				Log.e(name, "sync err", e);
				syncLog.setStatus(SyncLogRecord.STATUS_FAILED);
				syncLog.setDescription(context.getString(R.string.syncerror,e.getMessage()));
			} finally {
				processing = false;
				// Runs on success and failure alike, so ".start" and ".end" are committed even
				// when the last-success key is not.
				editor.putLong(tsKey + ".end", lastSync);
				editor.commit();
			}
			return syncLog;
		}
	}
	
	/**
	 * Get the timestamp of the last successful sync
	 * @return
	 */
	public long getLastSyncTimestamp() {
		return settings.getLong(tsKey, 0);
	}
	
	/**
	 * Get the timestamp of the last attempted sync
	 * @return
	 */
	public long getLastSyncAttempt() {
		return settings.getLong(tsKey + ".start", 0);
	}

	/**
	 * Add a record to the server, save the returned guid in the record
	 * 
	 * @param rec
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	public boolean sendAdd(T rec) throws ClientProtocolException, IOException,
			IllegalStateException {
				
		// Posts the record as JSON together with its local id. On status 200 the trimmed response
		// body becomes the record's guid, but saving it to the database is left to the caller
		// (sendUpdates calls dao.update). Any other status is logged and gives false; network
		// errors propagate.
		String url = baseURL + "-add";
		// Add your data
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
		params.add(new BasicNameValuePair("dpk", device.getPassword()));
		params.add(new BasicNameValuePair("luid", String.valueOf(rec.getLuid())));
		params.add(new BasicNameValuePair("object", mapper.writeValueAsString(rec)));

		boolean success = false;
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(entity);
		HttpResponse response = httpclient.execute(httppost);
		StatusLine status = response.getStatusLine();

		if (status.getStatusCode() == 200) {
			HttpEntity resEntity = response.getEntity();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			resEntity.writeTo(output);
			// trim() strips surrounding whitespace such as a trailing newline from the returned
			// guid.
			String guid = new String(output.toByteArray()).trim();
			rec.setGuid(guid);
			success = true;
		} else {
			// add failed
			Log.d(name+": "+rec.getLuid()+": add failed ",response.getStatusLine().toString());
		}
		return success;
	}

	/**
	 * update the server with client data
	 * 
	 * @param rec
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	public boolean sendUpdate(T rec) throws ClientProtocolException,
			IOException, IllegalStateException {
		// The server record is identified by the guid sent as "id"; only the status code is
		// checked and the response body is ignored.
		String url = baseURL + "-update";

		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
		params.add(new BasicNameValuePair("dpk", device.getPassword()));
		params.add(new BasicNameValuePair("id", rec.getGuid()));
		params.add(new BasicNameValuePair("object", mapper.writeValueAsString(rec)));

		boolean success = false;
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(entity);
		HttpResponse response = httpclient.execute(httppost);
		StatusLine status = response.getStatusLine();

		if (status.getStatusCode() != 200) {
			Log.d("update failed",response.getStatusLine().toString());
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * delete the obj on the server
	 * 
	 * @param rec
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	public boolean sendDelete(T rec) throws ClientProtocolException,
			IOException, IllegalStateException {
		// if there is no guid, just ignore
		if (rec.getGuid() == null)
			return true;

		// A record with no guid returned true above without a request, so sendUpdates deletes it
		// locally as if the server had confirmed.
		String url = baseURL + "-delete";

		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
		params.add(new BasicNameValuePair("dpk", device.getPassword()));
		params.add(new BasicNameValuePair("id", rec.getGuid()));

		boolean success = false;
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(entity);
		HttpResponse response = httpclient.execute(httppost);
		StatusLine status = response.getStatusLine();

		if (status.getStatusCode() != 200) {
			Log.d("delete failed",response.getStatusLine().toString());
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * Subclasses return an empty instance; sendUpdates reuses one as the holder for each cursor
	 * row, and fetchServerUpdates uses its runtime class as the JSON element type.
	 */
	public abstract T newRecord();

	/**
	 * Appends credentials and the last-success time to the caller's list, so that list is changed
	 * by the call. It posts to the bare base URL and parses the body as a JSON array of the
	 * record's concrete class. A non-200 status throws IOException, which fails the round and
	 * keeps the old timestamp.
	 */
	public ArrayList<T> fetchServerUpdates(List<NameValuePair> params)
			throws ClientProtocolException, IOException, IllegalStateException, SAXException {
		String url = baseURL;

		ArrayList<T> records = null;
		params.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
		params.add(new BasicNameValuePair("dpk", device.getPassword()));
		// Asks the server only for records modified after the last successful sync.
		params.add(new BasicNameValuePair("moda", String.valueOf(getLastSyncTimestamp())));

		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(entity);
		HttpResponse response = httpclient.execute(httppost);
		InputStream is = null;
		StatusLine status = response.getStatusLine();

		if (status.getStatusCode() == 200) {
			ByteArrayOutputStream output;
			if (debug) {
				output = new ByteArrayOutputStream();
				// The body is read fully into memory so it can be logged and then parsed again
				// from a byte stream.
				response.getEntity().writeTo(output);
				Log.d(name,new String(output.toByteArray()));
				is = new ByteArrayInputStream(output.toByteArray());
			} else {
				is = response.getEntity().getContent();
			}
			TypeFactory typeFactory = mapper.getTypeFactory();
			// T is erased at runtime, so the element class comes from a fresh instance.
			Class ht = newRecord().getClass();
			records = mapper.readValue(is,
					typeFactory.constructCollectionType(ArrayList.class, ht));
		} else {
			Log.d("fetch updates failed",response.getStatusLine().toString());
			throw new IOException(response.getStatusLine().toString());
		}

		return records;
	}

	/**
	 * get updates from server and apply. If data exists, merge.
	 * 
	 * @param modAfter
	 */
	public void getUpdates(long modAfter) throws Exception {
		// Locks on this instance, a different lock from the name lock in sync() and the dao lock
		// in sendUpdates.
		synchronized (this) {
			try {
				// first request any modified items on the server
				List<NameValuePair> params = new ArrayList<NameValuePair>(3);

				ArrayList<T> records = fetchServerUpdates(params);
				// A JSON null body parses to null and is skipped.
				if (records != null)
					handleUpdates(records);
			} catch (Exception e) {
				Log.e(getClass().getName(), "getUpdates", e);
				throw e;
			}
		}
	}

	/**
	 * Errors are logged and swallowed per record, so one bad record neither stops the rest nor
	 * fails the round.
	 */
	protected void handleUpdates(ArrayList<T> records) {
		for (T r : records) {
			try {
				// got to local db, read
				T mine = dao.get(r.getGuid());

				// sync state 2 marks a deleted record
				if (r.getSyncState() == 2) {
					// A server deletion of a record unknown locally changes nothing.
					if (mine != null) {
						dao.delete(mine.getLuid(), true);
						syncLog.inDeletes++;
					}
					continue;
				}
				
				if (noDupes) {
					// This replaces the guid match completely, so with noDupes the add-or-update
					// choice rests only on getDupe.
					mine = dao.getDupe(r);
				}

				if (mine == null) {
					// not found, create
					dao.add(r);
					syncLog.inAdds++;
				} else {
					// id exists, update...
					r.setLuid(mine.getLuid());
					dao.update(r);
					syncLog.inUpdates++;
				}

			} catch (Exception t) {
				Log.e("dataclass", "handleupdate", t);
			}
		}
	}

	/**
	 * Find all modified records and send them.
	 * @param modAfter
	 */
	public void sendUpdates(long modAfter) throws Exception {
		// Locks on the DAO object, so instances sharing one DAO never send changes at the same
		// time.
		synchronized (dao){
			try {
				// Selects rows changed since the last successful sync, read again from settings
				// rather than taken from modAfter.
				Cursor cursor = dao.findChanges(getLastSyncTimestamp());
				if (cursor != null) {
					try {
						T rec;
						cursor.moveToFirst();
						// One instance is reused, and load() overwrites its fields for each row.
						rec = newRecord();
						while (!cursor.isAfterLast()) {
							rec.load(cursor);
							try {
								// sync state 2 marks a deleted record
								if (rec.getSyncState() == 2) {
									if (sendDelete(rec)) {
										// The local row is removed only after the server confirms
										// the delete.
										dao.delete(rec.getLuid(), true);
										syncLog.outDeletes++;
									} else {
										// A false result throws, which ends the loop (the cursor
										// is closed in finally) and fails the round.
										throw new IOException("delete failed");
									}
								} else {
									if (rec.getGuid() == null) {
										// add to server and update local guuid
										if (sendAdd(rec)) {
											// Saves the new guid so later rounds send this record
											// as an update instead of another add.
											dao.update(rec);
											syncLog.outAdds++;
										} else {
											throw new IOException("add failed");
										}
									} else {
										if (sendUpdate(rec)) {
											syncLog.outUpdates++;
										} else {
											throw new IOException("update failed");
										}
									}
								}
							} catch (Exception e) {
								Log.e(getClass().getName(), "sendUpdates", e);
								throw e;
							}
							cursor.moveToNext();
						}
					} finally {
						cursor.close();
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "sendUpdates", e);
				throw e;
			}
		}
	}

}
