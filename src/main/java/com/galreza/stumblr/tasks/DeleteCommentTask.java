/*
 * Asks the tags-delete endpoint to remove one comment record in the background. The record's JSON
 * and the logged-in user's name are each encrypted with StringEncryptor and posted as the form
 * fields "object" and "id". The record's status becomes 1 on HTTP 200 and 2 otherwise. Any failure
 * comes back as the task result and is shown as a message once the task finishes.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.StringEncryptor;
import com.astrientlabs.jtumblr.User;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;

public class DeleteCommentTask extends AsyncTask<Void, Void, Throwable>
{
    private Activity activity;
    
    private ObjectCommentRecord record;
    
    public DeleteCommentTask(Activity activity, ObjectCommentRecord record) {
        this.activity = activity;
        this.record = record;
    }
    
    @Override
    protected Throwable doInBackground(Void... args) {
        try {
            // Needs a logged-in user. With no user file, getUser returns null and user.getName()
            // throws NullPointerException, which the catch returns as the result.
            User user = Session.getUser(activity);
            StringEncryptor se = new StringEncryptor();
            ObjectMapper mapper = Session.getObjectMapper();
            String PASSWORD = Integer.toHexString("PASSWORD_PLACEHOLDER".hashCode());
            String objectString = se.encryptToString(PASSWORD, 
                    mapper.writeValueAsString(record).getBytes());
            // getBytes uses the platform default charset for the user name.
            String username = se.encryptToString(PASSWORD, 
                    user.getName().getBytes() );
            
            // serverUrl lets the server.url system property redirect the request.
            String url = Session.serverUrl("http://api.example/r/APP_ID/tags-delete");
            List<NameValuePair> params = new ArrayList<NameValuePair>(3);
            params.add(new BasicNameValuePair("object", objectString));
            params.add(new BasicNameValuePair("id", username));
            
            // No charset argument, unlike the UTF-8 entity in CommentTask.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
            
            
            DefaultHttpClient httpclient;
            
            httpclient = new DefaultHttpClient();
            
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(entity);
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            // Only the status is needed, so the connection manager is shut down right after
            // execute and the body is never read.
            httpclient.getConnectionManager().shutdown();
            // The literal 200 is the same value as HttpStatus.SC_OK used in CommentTask.
            if(statusLine.getStatusCode() == 200){
                record.setStatus(1);
                return null;
            }
            else {
                // The status change lands on the caller's record even though the task then fails.
                record.setStatus(2);
                Log.d(record.getName() + ": " + record.getComment() + ": delete failed ", response.getStatusLine().toString());
                throw new Exception(response.getStatusLine().getReasonPhrase());
            }
        }
        catch (Throwable t) {
            // Returning Throwable sends even Errors to onPostExecute for display instead of
            // letting them escape the task.
            return t;
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Throwable exception) {
        if(exception != null) {
            BasicActivity.showMessage(activity, exception.getMessage());
            Log.e("vote", "post", exception);
        }
    }
    
}
