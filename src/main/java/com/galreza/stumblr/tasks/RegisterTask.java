/*
 * Links the app to an account through RegistrationHelper on a background thread, and runs one sync
 * pass when the helper reports "OK". The helper is shared between doInBackground and
 * onPostExecute, which reads the status again. On "OK" it registers sync, shows the linked
 * message, starts the next intent and closes the activity. Otherwise it shows the helper's message
 * as an error.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.mobile.sync.RegistrationHelper;
import com.galreza.stumblr.mobile.sync.SyncService;

public class RegisterTask extends AsyncTask<Void, Void, Void> {

    private Dialog dialog;
    private RegistrationHelper helper;
    private BasicActivity activity;
    private String username;
    private String password;
    private String emailAddress;
    private Intent next;


    public RegisterTask(BasicActivity activity, String username, String password, String emailAddress, Intent next) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.emailAddress = emailAddress;
        this.helper = new RegistrationHelper(activity);
        this.next = next;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            // For example, a password with no email address logs into an existing account through
            // register, while a password with an email address, or no password at all, goes to
            // create.
            if (password != null && emailAddress == null) {
                helper.register(username, password);
            } else {
                helper.create(username, password, emailAddress);
            }
            // The comparison ignores case, so "ok" also counts; a null status simply fails it.
            if ("OK".equalsIgnoreCase(helper.getStatus())) {
                // The sync runs on this worker thread, so the progress dialog stays up until the
                // first sync pass ends.
                SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SyncService service = new SyncService();
                service.sync(activity, settings);
            }
        } catch (Exception e) {
            // Exceptions are only logged; onPostExecute goes by helper.getStatus() alone, so a
            // failure during sync after an "OK" status still counts as linked.
            Log.e(getClass().getName(), "register", e);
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
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
        }
        if ("OK".equalsIgnoreCase(helper.getStatus())) {
            BasicActivity.registerSync(activity.getApplicationContext());
            activity.showMessage(R.string.linked);
            activity.startActivity(next);
            activity.finish();
        } else {
            BasicActivity.showErrorMessage(activity, helper.getMessage());
        }
    }
}
