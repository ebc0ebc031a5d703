/*
 * Fetches one photo's image over HTTP into a temporary file in the app cache, then copies it to
 * external storage under a name that does not clash with existing files. doInBackground runs the
 * whole job on the calling thread and calls download for the transfer. bytesRead, contentLength
 * and the cancelled flag are fields so that other code holding the object can watch progress or
 * stop it. The blog title picks the target subfolder, falling back to the photo owner's username.
 */
package com.galreza.brilliance.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lorverio.android.util.Dates;
import com.lorverio.android.util.FileUtil;
import com.lorverio.android.util.Strings;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.User;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Download 
{
	private Photo photo;
	private Context context;
	private File file;
	/**
	 * Stays -1 until a transfer starts, is reset to 0 at its start and grows by each chunk
	 * written.
	 */
	private long bytesRead=-1;
	/**
	 * First taken from the response entity, which may be -1 when the length is unknown, then
	 * replaced by bytesRead once the transfer ends.
	 */
	private long contentLength=-1;
	/**
	 * Checked by download before each chunk, so setting it stops the copy loop within one 4 KB
	 * read.
	 */
	private boolean cancelled=false;
	/**
	 * Only stored and returned; nothing in this class assigns it.
	 */
	private AsyncTask.Status status;
	private String blogTitle;
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public void cancel() {
		this.cancelled = true;
	}
	
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	public AsyncTask.Status getStatus() {
		return status;
	}
	
	public void setStatus(AsyncTask.Status status) {
		this.status = status;
	}
	
	public File getFile() {
		return file;
	}
	
	public long getBytesRead() {
		return bytesRead;
	}
	
	public long getContentLength() {
		return contentLength;
	}
	
	public Photo getPhoto() {
		return photo;
	}

	public Download(Context context,String blogTitle, Photo photo){
		this.photo=photo;
		this.blogTitle=blogTitle;
		this.context=context;
	}
	
	/**
	 * Returns null when storage is not mounted writable, when the download was cancelled or when
	 * any step throws. Errors are logged, not rethrown.
	 */
	protected File doInBackground() {
		// The temp name comes from the photo name, so two photos with the same name use the same
		// temp file.
		File localTmpFile = new File(context.getCacheDir(), Strings.safeName(photo.getName(),false)+".tmp");
		try {
			download(new FileOutputStream(localTmpFile),photo.getImage_url());
			if (isCancelled()) {
				return null;
			}
			String state = Environment.getExternalStorageState();
			boolean externalStorageWriteable = false;
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				externalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				externalStorageWriteable = false;
			} else {
				// Something else is wrong; we can neither read nor write
				externalStorageWriteable = false;
			}
			
			if (externalStorageWriteable){
				File dir = Session.externalDir;
				SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
				User user = this.photo.getUser();
				// Grouping is on unless the setting is stored false; then a blog title, or failing
				// that the owner's username, becomes a subfolder of Session.externalDir, and the
				// blogTitle field itself is overwritten with the username.
				if (settings.getBoolean("downloads.group", true)){
					if (Strings.isNull(blogTitle)&&user!=null){
						blogTitle =user.getUsername();
					}
					if (blogTitle!=null){
						dir = new File(Session.externalDir, Strings.safeName(blogTitle,true));
					}
				}
				dir.mkdirs();
				file = new File(dir, photo.getSafeName());
				// Candidates are tried in order: the plain safe name, getSafeName with the current
				// minute as yyyyMMddHHmm, getSafeName with the hex hash code of the image URL,
				// then "(1)" through "(99)".
				if (file.exists()){
					file =  new File(dir, photo.getSafeName(Dates.format(new Date(), "yyyyMMddHHmm")));
					if (file.exists()){
						file =  new File(dir, photo.getSafeName( Integer.toHexString(photo.getImage_url().hashCode())));
						if (file.exists()){
							for (int i=1;  ;i++){
								// When i reaches 100 the loop ends with file still set to the
								// "(99)" candidate, whether or not that file exists.
								if (i>=100){
									break;
								}
								file = new File(dir, photo.getSafeName("("+i+")"));
								if (!file.exists()){
									break;
								}
							}
						}
					}
				}
				FileUtil.copyFile(localTmpFile, file, 1024*4, true);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			// Any failure, including the copy, leaves the caller with null.
			file = null;
		} 
		
		return file;
	}
	
	/**
	 * Throws IOException for a non-200 status or a read error; this method takes ownership of the
	 * given output stream and closes it in the finally block either way.
	 */
	private void download (FileOutputStream localFileOutputStream, String url) throws ClientProtocolException, IOException {
		// Set up the request
		HttpGet httpget = new HttpGet(url);
		HttpClient httpclient = new DefaultHttpClient();

		InputStream is = null;

		try {
			// Execute the request
			HttpResponse response = httpclient.execute(httpget);
			// An error status such as 404 fails the download rather than saving the error body.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException(response.getStatusLine().toString());
			}

			// Get the response entity
			HttpEntity entity = response.getEntity();

			contentLength = entity.getContentLength();

			is = response.getEntity().getContent();
			BufferedOutputStream bos = new BufferedOutputStream(localFileOutputStream);
			byte[] buffer = new byte[1024*4];
			int count = 0;
			this.bytesRead = 0;
			// Cancellation is checked once per 4 KB chunk. A cancelled transfer ends normally with
			// a partial temp file, which doInBackground does not copy.
			while( (count = is.read(buffer) ) != -1 && !isCancelled()) {
				// Each chunk is written straight to the file stream, so with 10,000 bytes the loop
				// runs three times (4096, 4096, 1808) and bytesRead ends at 10,000.
				localFileOutputStream.write(buffer, 0, count);
				this.bytesRead += count;
			}
			bos.flush();
		} finally {

			if (is != null)
				is.close();

			if (localFileOutputStream != null)
				localFileOutputStream.close();
		}
		// Reached only when no exception was thrown, so after a full or cancelled transfer
		// contentLength equals bytesRead and a progress reader sees a complete ratio.
		this.contentLength = bytesRead;
	}
}
