/*
 * Copies an image file to a fixed share file in the uploads directory on a background thread. It
 * then opens the system chooser for an ACTION_SEND of that copy. A progress dialog stays up during
 * the copy, and the finish flag, set before the task runs, decides whether the calling activity
 * closes once the chooser is started.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.FileUtil;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.Session;

import java.io.File;

/**
 * Description:  copies a file to the uploads dir and shares it
 */
public class ShareTask extends AsyncTask<Void, Void, Void> {

    private File file;
    private File shareFile;
    private Activity activity;
    private Dialog dialog;
    private boolean finish;

    public ShareTask(Activity activity, File file) {
        this.file = file;
        this.activity = activity;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }


    /**
     * The copy always goes to share.jpg in the uploads directory, replacing the previous share. If
     * the source file is missing or the copy fails, shareFile is null and onPostExecute shows an
     * error instead of the chooser.
     */
    @Override
    protected Void doInBackground(Void... args) {

        try {
            if (file.exists()) {


                // Creates the uploads directory when needed; the false result for an existing
                // directory is ignored.
                Session.uploadsDir.mkdirs();

                shareFile = new File(Session.uploadsDir, "share.jpg");

                FileUtil.copyFile(file, shareFile, 4096L, true);
            }
        } catch (Throwable ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
            shareFile = null;
        }

        return null;
    }

    @Override
    protected void onPreExecute() {

        dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));

    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // Dismissing can throw if the activity's window is gone; that is swallowed so the
            // share step still runs.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignore) {

        }

        try {
            if (shareFile != null && shareFile.exists()) {


                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                // The app picked in the chooser reads the image through this file Uri.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));

                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sendto)));

                // The activity finishes only after the chooser was started, never on the error
                // path.
                if (finish) {
                    activity.finish();
                }
            } else {

                BasicActivity.showErrorMessage(activity, R.string.err_sharefile);

            }
        } catch (Exception ignore) {

        }
    }
}
