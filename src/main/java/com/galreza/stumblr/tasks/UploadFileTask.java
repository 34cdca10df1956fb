/*
 * Hands a file to UploadService. In the background it creates the uploads directory if needed,
 * copies the source file there unless it is already there, and starts the service with the file
 * URI, the caption and the queue flag. A toast naming the URI is shown first on the UI thread.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.astrientlabs.android.util.FileUtil;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.UploadService;

import java.io.File;
import java.net.URI;

public class UploadFileTask extends AsyncTask<Void, Void, Void> {
  private Uri uri;
  private String caption;
  private Context context;
  private boolean queue;

  public UploadFileTask(Context context, Uri uri, String caption, boolean queue) {
    this.uri = uri;
    this.caption = caption;
    this.context = context;
    this.queue = queue;
  }

  @Override
  protected Void doInBackground(Void... args) {
    try {
      Session.uploadsDir.mkdirs();

      Intent i = new Intent(context, UploadService.class);

      i.putExtra("caption", caption);
      i.putExtra("queue", queue);

      // File(URI) accepts only file: URIs. Any other scheme throws, the exception is only logged,
      // and no service is started.
      File source = new File(URI.create(uri.toString()));

      // copy it into the uploads directory unless it is already there
      if (source.getParentFile().equals(Session.uploadsDir)) {
        i.setData(Uri.fromFile(source));
      }
      else {
        // The copy keeps the source file's name.
        File dest = new File(Session.uploadsDir, source.getName());

        FileUtil.copyFile(source, dest, 4096, true);
        i.setData(Uri.fromFile(dest));
      }

      context.startService(i);
    }
    catch (Exception e) {
      Log.e(this.getClass().getName(), e.getMessage(), e);
    }

    return null;
  }

  @Override
  protected void onPreExecute() {
    Toast.makeText(context, context.getString(R.string.posting, uri.toString()), Toast.LENGTH_SHORT).show();
  }
}
