/*
 * Loads one page of seed file records in the background and hands them to the Seeds activity. A
 * page is first looked up in the shared network cache under a key built from page size and number.
 * On a miss, the page is requested by posting form fields to the seeds endpoint, parsed from JSON
 * into FileRecord objects and then cached. The exception is returned rather than thrown, so
 * onPostExecute can clear the busy indicator and show either the records or a network or generic
 * error.
 */
package com.galreza.stumblr.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.mobile.Seeds;
import com.galreza.stumblr.mobile.db.FileRecord;
import com.galreza.stumblr.net.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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
import org.codehaus.jackson.map.type.TypeFactory;

/**
 * Description: fetches seeds from server
 */
public class SeedsTask extends AsyncTask<Void, Void, Exception> {

    private Seeds activity;
    private int pageNumber;
    private int pageSize;

    public SeedsTask(Seeds activity, int pn, int ps) {
        this.activity = activity;
        this.pageNumber = pn;
        this.pageSize = ps;
    }

    /**
     * Written by doInBackground from the cache or the network and read by onPostExecute; it
     * reaches addResults only when no exception occurred.
     */
    private List<FileRecord> files;

    @Override
    protected Exception doInBackground(Void... args) {
        Exception result = null;
        try {

            // Example: page size 20 and page 3 give seeds.20.3, so each size and page pair has its
            // own cache entry.
            String key = "seeds." + pageSize + "." + pageNumber;
            // The cast is unchecked; the value put under this key below is the parsed ArrayList of
            // FileRecord.
            files = (List<FileRecord>) CacheHelper.NETWORK.get(key);

            if (files == null) {

                SharedPreferences settings = Session.getSettings(activity);
                // Inverted: with the cloud filter on, which is the default, the server is sent
                // isadult=false.
                boolean adult = !settings.getBoolean("search.cloudfilter", true);

                String url = Session.serverUrl("http://stumblr.example/r/YOUR_APP_ID//seeds");

                List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);

                nvps.add(new BasicNameValuePair("ps", String.valueOf(this.pageSize)));
                nvps.add(new BasicNameValuePair("pn", String.valueOf(this.pageNumber)));
                nvps.add(new BasicNameValuePair("isadult", String.valueOf(adult)));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);

                httppost.setEntity(entity);

                HttpResponse response = httpclient.execute(httppost);

                StatusLine status = response.getStatusLine();

                // Any other status is thrown as an IOException, which onPostExecute shows as a
                // network error; nothing is cached for it.
                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    InputStream is = response.getEntity().getContent();

                    ObjectMapper om = new ObjectMapper();

                    // JSON fields that FileRecord does not declare are ignored instead of failing
                    // the parse.
                    om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    TypeFactory tf = om.getTypeFactory();
                    // Builds the ArrayList<FileRecord> type at runtime so Jackson creates
                    // FileRecord elements rather than maps.
                    files = om.readValue(is, tf.constructCollectionType(ArrayList.class, FileRecord.class));
                } else {
                    throw new IOException(status.toString());
                }

                // Only a successfully parsed page reaches this put.
                CacheHelper.NETWORK.put(key, files);
            }

        } catch (Exception ex) {
            result = ex;
        }

        return result;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * pageNumber is read when doInBackground builds the key and the request, so a change matters
     * only before the task runs.
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onPreExecute() {
        activity.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Exception result) {
        activity.setBackgroundActivity(false);

        if (result == null) {
            // On a cache hit this is the same list instance stored for that key.
            activity.addResults(this, files);
        } else {
            Log.e(getClass().getName(), result.getMessage(), result);
            if (result instanceof IOException) {
                BasicActivity.showMessage(activity, R.string.error_network);
            } else {
                BasicActivity.showMessage(activity, R.string.error_unknown);
            }

        }
    }
}
