/*
 * Copies an image to a fixed share.jpg in the session's uploads directory on a background thread,
 * then offers it to other apps through a send chooser. A progress dialog opened in onPreExecute is
 * closed in onPostExecute before the chooser starts. If no copy exists, the user sees an error
 * message instead.
 */
package com.galreza.brilliance.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.FileUtil;
import com.galreza.brilliance.BasicActivity;
import com.galreza.brilliance.R;
import com.galreza.brilliance.net.Session;

import java.io.File;

public class ShareTask extends AsyncTask<Void,Void,Void> {
  private File file;
  private Dialog dialog;
  private File shareFile;
  private Activity activity;

  public ShareTask(Activity activity, File file) {
    this.file = file;
    this.activity = activity;
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      // A missing source leaves shareFile null, which onPostExecute reports as an error.
      if (file.exists()) {
        Session.uploadsDir.mkdirs();
        shareFile = new File(Session.uploadsDir,"share.jpg");
        FileUtil.copyFile(file, shareFile, 4096, true);
      }
    }
    catch (Throwable er) {
      // Failures are logged and drop shareFile, so onPostExecute shows the error rather than the
      // file an earlier share left.
      Log.e(getClass().getName(),er.getMessage(),er);
      shareFile = null;
    }
    return null;
  }

  @Override 
  protected void onPreExecute() {
      dialog = BasicActivity.showProgressDialog(activity, "",activity.getString(R.string.pleasewait));
  }
  @Override 
  protected void onPostExecute(Void result) { 
    // Errors from dismissing the dialog are ignored, so the share step below still runs.
    try {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
    }
    catch (Exception ick) {}

    try {
      if (shareFile != null && shareFile.exists()) {
          Intent sendIntent = new Intent(Intent.ACTION_SEND); 
          sendIntent.setType("image/*");
          // The chooser receives a file URI that points at the copy, not at the original file.
          sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));  
          activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.sendto)));
      }
      else {
        BasicActivity.showErrorMessage(activity, R.string.err_sharefile);
      }
    }
    catch (Exception er) {}

  }
}
