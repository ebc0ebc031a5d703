/*
 * Acts only on finished image jobs: when the job's tags still match, it posts a SetImage to the
 * handler, which puts the bitmap into the job's view on the handler's thread.
 */
package com.galreza.brilliance.tasks;

import android.os.Handler;

import com.galreza.brilliance.view.util.SetImage;

public class SimpleLoadImageCallback implements Callback<LoadImageJob> {
	private Handler handler;
	
	public SimpleLoadImageCallback(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void started(LoadImageJob item) {
	}

	@Override
	public void finished(LoadImageJob job) {
		if (job.tagsMatch()) {
		    SetImage run = new SetImage(null,null,job.getImageView(), job.getBitmap());
		    handler.post(run);
		}
		
	}

	@Override
	public void failed(LoadImageJob item) {
	}

}
