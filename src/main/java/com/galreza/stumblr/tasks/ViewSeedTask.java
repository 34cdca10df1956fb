/*
 * Loads the blog list of the seed named by guid and shows it in ViewSeed. A list cached under
 * "seeds." plus the guid is used if present. Otherwise the guid is POSTed as the form field "id",
 * the JSON reply is parsed into BookmarkRecords, and the list is cached. Each record becomes a
 * Blog with its name and title, wrapped in a MobileBlog, and the whole PageList is passed once to
 * addResults from the background thread. onPreExecute and onPostExecute toggle the busy flag, and
 * onPostExecute shows an error message when an exception was returned.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.mobile.ViewSeed;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.view.util.PageList;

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
import org.codehaus.jackson.type.JavaType;

public class ViewSeedTask extends AsyncTask<Void, Void, Exception> {
  private ViewSeed activity;
  private String guid;

  public ViewSeedTask(ViewSeed activity, String guid) {
    this.activity = activity;
    this.guid = guid;
  }

  @Override
  protected Exception doInBackground(Void... args) {
    try {
      String key = "seeds." + this.guid;
      List<BookmarkRecord> bookmarks = (List) CacheHelper.NETWORK.get(key);

      if (bookmarks == null) {
        String url = Session.serverUrl("http://seeds.example/r/YOUR_APP_ID//seed");

        List<NameValuePair> nvps = new ArrayList(3);

        nvps.add(new BasicNameValuePair("id", this.guid));

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        httppost.setEntity(entity);

        HttpResponse response = httpclient.execute(httppost);
        StatusLine sl = response.getStatusLine();

        // Any other status is returned as an IOException, which onPostExecute shows as a
        // network error.
        if (sl.getStatusCode() == HttpStatus.SC_OK) {
          InputStream content = response.getEntity().getContent();
          ObjectMapper mapper = new ObjectMapper();

          // Extra JSON fields that BookmarkRecord lacks are ignored instead of failing the parse.
          mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

          TypeFactory tf = mapper.getTypeFactory();
          // The reply must be a JSON array, which is read as an ArrayList of BookmarkRecord.
          JavaType type = tf.constructCollectionType(ArrayList.class, BookmarkRecord.class);

          bookmarks = mapper.readValue(content, type);
        }
        // The connection manager is shut down before the status is checked, so it is released on
        // both the success and the error path.
        httpclient.getConnectionManager().shutdown();

        if (sl.getStatusCode() != HttpStatus.SC_OK) {
          // The status line text becomes the exception message.
          throw new IOException(sl.toString());
        }

        // The cache entry is written only when the request succeeded.
        CacheHelper.NETWORK.put(key, bookmarks);
      }

      // add it to the display
      if (bookmarks != null) {
        // A JSON null body leaves bookmarks null, which skips the display step while the task
        // still reports success.
        PageList<MobileBlog> blogs = new PageList<MobileBlog>();

        for (BookmarkRecord r : bookmarks) {
          Blog b = new Blog();

          b.setName(r.getName());
          b.setTitle(Strings.ifNull(r.getTitle(), r.getName()));

          blogs.add(new MobileBlog(b));
        }

        // Called on the background thread, once, with the full list.
        activity.addResults(this, blogs);
      }
    }
    catch (Exception e) {
      return e;
    }

    return null;
  }

  @Override
  protected void onPreExecute() {
    activity.setBackgroundActivity(true);
  }

  @Override
  protected void onPostExecute(Exception result) {
    activity.setBackgroundActivity(false);

    if (result != null) {
      Log.e(this.getClass().getName(), result.getMessage(), result);

      // Jackson 1.x parse errors are IOExceptions too, so a malformed reply is reported as a
      // network error just like a non-200 status.
      if (result instanceof IOException) {
        BasicActivity.showMessage(activity, R.string.error_network);
      }
      else {
        BasicActivity.showMessage(activity, R.string.error_unknown);
      }
    }
  }
}
