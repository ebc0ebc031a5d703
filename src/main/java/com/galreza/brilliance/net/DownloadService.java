/*
 * Runs queued photo download requests one at a time on the IntentService worker thread. Each
 * intent carries a "blogtitle" and a "photo" JSON extra; the photo is parsed, its full details are
 * fetched by id, and a Download runs synchronously while it is listed in ACTIVE_DOWNLOADS. A
 * successful download raises Session.downloadCount, is sent to analytics, handed to the media
 * scanner and announced with a notification that opens the file.
 */
package com.galreza.brilliance.net;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.galreza.brilliance.R;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.PhotoDetailsResponse;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.util.AnalyticsUtils;

import java.io.File;
import java.util.ArrayList;

public class DownloadService extends IntentService {
	public static final String TAG = "DownloadService";
	
	/**
	 * Static so other code can find a running Download to read its progress or call cancel; each
	 * entry lives only while onHandleIntent runs it, and the finally block removes it even on
	 * failure.
	 */
	public static final ArrayList<Download> ACTIVE_DOWNLOADS = new ArrayList<Download>(); 
	
	public DownloadService(){
		super(TAG);
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		Download d = null;
		try {
			
			String blogtitle = intent.getExtras().getString("blogtitle");
			String photoJson = intent.getExtras().getString("photo");
			Photo photoSummary = Service.instance.parseString(photoJson, Photo.class);
			
			// The parsed summary serves only for its id; the detailed photo returned here supplies
			// the image URL that is downloaded.
			PhotoDetailsResponse r = Service.instance.getPhotoDetails(photoSummary.getId(),0,0);
			Photo p = r.getPhoto();
			d  = new Download(this,blogtitle,p);
			
			ACTIVE_DOWNLOADS.add(d);
			File file = d.doInBackground();
			if (file!=null){
				// The count lives in Session, so it accumulates across intents and feeds both the
				// notification text and its number field.
				Session.downloadCount++;
				AnalyticsUtils.getInstance(this).trackEvent("Photos", "Download", p.getImage_url(), 1L);
				CharSequence contentTitle = getString(R.string.notificationtitle2);
				CharSequence contentText = getString(R.string.notificationbody2,Session.downloadCount, Session.externalDir.getPath());
				CharSequence tickerText = getString(R.string.notificationticker2, p.getSafeName());
				// Both the new file and the download directory are scanned, with no MIME types and
				// no completion callback.
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] { file.getPath(), Session.externalDir.getPath() }, null,null);
				
				Intent notificationIntent = new Intent();  
				notificationIntent.setAction(Intent.ACTION_VIEW);
				notificationIntent.setDataAndType(Uri.fromFile(file), "image/*");
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						notificationIntent, 0);
				long when = System.currentTimeMillis();
				Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(tickerText).setWhen(when)
						.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
				notification.ledARGB = Color.GREEN;
				notification.number = Session.downloadCount;
				notification.flags = notification.flags
						| Notification.FLAG_AUTO_CANCEL;
				
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The id is fixed, so each successful download replaces the previous notification
				// instead of adding another.
				notificationManager.notify(TAG.hashCode(), notification);
			}
		}catch (Throwable t){
			// Any throwable, such as missing extras or a failed detail request, is only logged,
			// and no notification is shown.
			Log.e(TAG, "onHandleIntent",t);
		}finally{
			if (d!=null){
				ACTIVE_DOWNLOADS.remove(d);
			}
		}
		
    
  	  
    }
	
}
