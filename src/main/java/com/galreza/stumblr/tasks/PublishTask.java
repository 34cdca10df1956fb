/*
 * Serializes every bookmark record stored on the device to JSON and posts it as a URL-encoded form
 * on a background thread. The form also carries the device credentials, a title, an optional
 * description and an adult flag. onPreExecute shows a progress dialog, and doInBackground returns
 * any exception instead of throwing it. onPostExecute dismisses the dialog and then either
 * confirms and closes the Publish activity or shows a network error.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.mobile.Publish;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class PublishTask extends AsyncTask<Void, Void, Exception> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute; both run on the UI thread, around
     * doInBackground.
     */
    private Dialog dialog;
    private Publish activity;
    private String title;
    private String description;
    private boolean isAdult;


    public PublishTask(Publish activity, String title, String description, boolean isAdult) {
        this.activity = activity;
        this.title = title;
        this.description = description;
        this.isAdult = isAdult;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // Stays null on success; any failure while building, sending or reading the request is
        // kept here so onPostExecute decides what the user sees.
        Exception ex = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // This only relaxes deserialization; here the mapper is used just to serialize the
            // records.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(activity);
            List<BookmarkRecord> records = dao.records();
            DeviceRecord device = Session.getDevice(activity);

            String url = Session.serverUrl("https://publish.example/r/YOUR_APP_ID//publish");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
            // The did and dpk fields come from the session's DeviceRecord; a null device throws
            // here and is reported like any other network error.
            nvps.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
            nvps.add(new BasicNameValuePair("dpk", device.getPassword()));
            nvps.add(new BasicNameValuePair("title", title));
            // When Strings.isNull(description) is true the description key is left out of the form
            // entirely, rather than sent empty.
            if(!Strings.isNull(description)) nvps.add(new BasicNameValuePair("description", description));
            nvps.add(new BasicNameValuePair("isadult", String.valueOf(isAdult)));
            // All bookmark records go in one field as a JSON array; an empty table is sent as
            // "[]".
            nvps.add(new BasicNameValuePair("object", mapper.writeValueAsString(records)));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            httppost.setEntity(entity);

            HttpResponse response = httpclient.execute(httppost);
            StatusLine status = response.getStatusLine();
            // Only 200 counts as success; any other code, such as 201 or 500, becomes an exception
            // carrying the status line.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                Log.d("publish", response.getStatusLine().toString());
                throw new Exception(response.getStatusLine().toString());
            }
            HttpEntity resEntity = response.getEntity();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            resEntity.writeTo(out);

            // The body is decoded with the platform default charset and trimmed; it is logged and
            // not passed on.
            String s = new String(out.toByteArray()).trim();
            Log.d("publish", s);
            // The whole response body is a GUID string.

        } catch (Exception e) {
            ex = e;
            Log.e(getClass().getName(), "publish", ex);
        }

        return ex;
    }

    @Override
    protected void onPreExecute() {
        dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));
    }

    @Override
    protected void onPostExecute(Exception result) {
        // A failed dismissal is swallowed so the result handling below still runs.
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
        }
        // Every captured exception, whatever its kind, maps to the same generic network error
        // message.
        if(result == null) {
            activity.showMessage(R.string.published);
            activity.finish();
        } else {
            BasicActivity.showErrorMessage(activity, R.string.error_network);
        }
    }
}
