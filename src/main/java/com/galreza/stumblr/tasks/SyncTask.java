/*
 * Runs a sync on a background thread with a progress dialog shown around it. onPreExecute shows
 * the dialog on the UI thread, doInBackground reads the private "settings" preferences and passes
 * them with the Sync activity to a new SyncService, and onPostExecute dismisses the dialog and
 * asks the activity to refresh.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.mobile.Sync;
import com.galreza.stumblr.mobile.sync.SyncService;

public class SyncTask extends AsyncTask<Void, Void, Void> {
  private Dialog dialog;
  private Sync context;

  public SyncTask(Sync context) {
    this.context = context;
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      SharedPreferences settings = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);

      SyncService service = new SyncService();

      // invoke the sync method
      service.sync(context, settings);

    }
    catch (Exception e) {
      // A failed sync is only logged, so onPostExecute still dismisses the dialog and refreshes
      // the activity.
      Log.e(getClass().getName(), "register", e);
    }

    return null;
  }

  @Override
  protected void onPreExecute() {
    dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.syncing));
  }

  @Override
  protected void onPostExecute(Void result) {
    // Any exception from dismissing the dialog or refreshing is swallowed.
    try {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }

      context.refresh();
    }
    catch (Exception ignore) {
    }
  }
}
