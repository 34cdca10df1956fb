/*
 * Loads one page of comment records for a blog without blocking the UI. The network cache is
 * checked first; on a miss, the blog name, a fixed "tag" type, the page number and the page size
 * are posted to tags-list, and the JSON array in the reply becomes an ArrayList of
 * ObjectCommentRecord. onPreExecute and onPostExecute turn the activity's busy state on and off.
 * On success the list goes to ViewBlog.addResults together with the task; on failure a network or
 * generic error is shown.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.ViewBlog;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;

import java.io.IOException;
import java.io.InputStream;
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
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class CommentsTask extends AsyncTask<Void, Void, Exception>
{
    private ViewBlog activity;

    private ArrayList<ObjectCommentRecord> comments;
    
    private Blog blog;
    
    private int pageNumber;
    
    private int pageSize;

    public CommentsTask(ViewBlog activity, Blog blog, int pageNumber, int pageSize) {
        this.blog = blog;
        this.activity = activity;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Exception doInBackground(Void... args) {
     
        try {
            // Example: blog "alpha", page 2 gives "comments.alpha.2", so each page has its own
            // cache entry. The key is read when doInBackground runs.
            String key = "comments." + blog.getName() + "." + pageNumber;
            // The cache returns an Object. Anything else stored under this key throws
            // ClassCastException, which is caught below and reported as an unknown error.
            comments = (ArrayList<ObjectCommentRecord>)CacheHelper.NETWORK.get(key);
            if(comments == null) {
                ObjectMapper mapper = Session.getObjectMapper();
                InputStream is = null;

                String url = Session.serverUrl("http://api.example/r/APP_ID/tags-list");
                
                // The capacity of 3 is only a starting size; the list grows to hold all four
                // parameters.
                List<NameValuePair> params = new ArrayList<NameValuePair>(3);
                params.add(new BasicNameValuePair("oid", blog.getName()));
                params.add(new BasicNameValuePair("oyc", "tag"));
                params.add(new BasicNameValuePair("pn", String.valueOf(pageNumber)));
                params.add(new BasicNameValuePair("ps", String.valueOf(pageSize)));
                
                // No charset argument is given, so HttpClient's default form encoding applies,
                // unlike the UTF-8 used in CommentTask.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                httppost.setEntity(entity);
                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    HttpEntity resEntity = response.getEntity();
                   // Jackson needs the constructed collection type because the element type is
                   // erased at runtime; without it the elements would come back as maps. The
                   // finally block closes the stream even when parsing throws.
                   try {
                        is = resEntity.getContent();
                        TypeFactory tf = mapper.getTypeFactory();
                        comments = mapper.readValue(is, 
                                tf.constructCollectionType(ArrayList.class, ObjectCommentRecord.class));
                    }
                    finally {
                        if(is != null) {
                            is.close();
                        }
                    }
                }
                else {
                    // A non-200 status becomes an IOException, which onPostExecute reports as a
                    // network error.
                    throw new IOException(statusLine.toString());
                }                
            }
            return null;
        }
        catch(Exception e) {
            // Returned rather than thrown so it reaches onPostExecute on the UI thread.
            return e;
        }
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * A change made after doInBackground has built its key does not change which page was fetched.
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onPreExecute() {
        activity.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Exception exception) {
        activity.setBackgroundActivity(false);
        if(exception == null){
            // The task itself is passed along so the activity can read getPageNumber for this
            // result.
            activity.addResults(this, comments);
        } 
        else {
            Log.e(getClass().getName(), exception.getMessage(), exception);
            // Only IOException, including the one raised for a non-200 status, maps to
            // error_network. Every other exception maps to error_unknown.
            if(exception instanceof IOException){
                activity.showMessage(R.string.error_network);
            }
            else {
                activity.showMessage(R.string.error_unknown);
            }
        }
    }
    
}
