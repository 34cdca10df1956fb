/*
 * Shows an image from the intent's data URI and lets the user share or return a flattened snapshot
 * of the content layout. The image is loaded through the session's thumbnail fetcher, and
 * finished() receives the bitmap through the Callback interface. It reduces the colour depth and
 * posts the bitmap to the UI thread. On click, saveFile draws the content view into a bitmap and
 * writes it as PNG to the output file. The sendto button passes that file to a ShareTask, and the
 * post button returns its URI and the reserialized post as the activity result.
 */
package com.galreza.stumblr.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.astrientlabs.android.util.ImageUtils;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.view.util.SetImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class Remix extends BasicActivity implements View.OnClickListener, Callback<LoadImageJob> {
    private static final String TAG = "Remix";

    private Uri uri;
    /**
     * Created with the activity on the UI thread, so runnables posted from loader callbacks run on
     * that thread.
     */
    private Handler handler = new Handler();
    private File outputFile;
    private Post post;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remix);

        uri = getIntent().getData();

        Uri output =
                getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Throwable is caught because a missing extra gives a null output and File(URI) rejects
        // non-file URIs; both cases fall back to a new file.
        try {
            outputFile = new File(new URI(output.toString()));
        } catch (Throwable e) {
            // The fallback name is the current time in milliseconds with a .jpg suffix, placed in
            // Session.externalDir.
            outputFile = new File(Session.externalDir, System.currentTimeMillis() + ".jpg");
        }

        String s = getIntent().getStringExtra("post");
        // If parsing fails, post stays null, the parse message is shown and the screen still
        // opens.
        try {
            post = JTumblr.instance.parseString(s, Post.class);
        } catch (Exception e) {
            Log.e(getClass().getName(), "remixn", e);
            showMessage(e.getMessage());
        }

        ImageView imageView = (ImageView) findViewById(R.id.pic);
        // finished() compares against this tag, so a result for any other URL is ignored.
        imageView.setTag(uri.toString());
        LoadFileJob job = new LoadFileJob(uri.toString(), this, imageView, uri.toString(), this, 0, 0, true);
        // The job runs on the shared fetcher, and its result comes back through started, finished
        // or failed below.
        Session.photoThumbnailFetcher.execute(job);

        // The post button is only shown and wired for logged-in users.
        if(Session.loggedIn(this)) {
        	findViewById(R.id.post).setVisibility(View.VISIBLE);
        	findViewById(R.id.post).setOnClickListener(this);
        }
        findViewById(R.id.sendto).setOnClickListener(this);
    }

    public void init() {
    }

    @Override
    public void started(LoadImageJob item) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void finished(LoadImageJob job) {
        if (job.getUrl().equals(job.getImageView().getTag())) {
            // The reduced bitmap is built on the callback's thread and handed to SetImage through
            // the handler, so the view is only touched on the UI thread.
            Bitmap b = ImageUtils.decreaseColorDepth(job.getBitmap(), 8);
            handler.post(new SetImage(null, null, job.getImageView(), b));
        }
    }

    @Override
    public void failed(LoadImageJob item) {
    }

    public void onClick(View view) {
    	if (view.getId() == R.id.sendto) {
	        try {
	            // The file is written before ShareTask is created, so the task receives the
	            // finished snapshot; an exception here is only logged.
	            saveFile();
	            ShareTask task = new ShareTask(this, outputFile);
		    	task.setFinish(true);
		    	task.execute();		    	
		    	return;
	        } catch (Exception e) {
	            Log.e(getClass().getName(), e.getMessage(), e);
	        }
    	} else if (view.getId() == R.id.post) {
            // saveFile deletes the output file when writing fails, so this check stops a result
            // from being returned without an image.
            saveFile();
            if (!outputFile.exists()) {
                return;
            }
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(outputFile));
            try {
                // A serialization failure is only logged; the result is still returned, without
                // the post extra.
                intent.putExtra("post", JTumblr.instance.toString(post));
            } catch (Throwable e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }
            setResult(RESULT_OK, intent);
            finish();
    	}
    }

    protected void saveFile() {
        FileOutputStream os = null;

        try {
            ViewGroup layout = (ViewGroup) findViewById(R.id.content);
            // These are the layout's size at click time; zero width or height makes createBitmap
            // throw, which deletes the output and shows a toast.
            int w = layout.getWidth();
            int h = layout.getHeight();
            Bitmap targetBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(targetBitmap);
            layout.draw(c);

            // compress bitmap as PNG and save output file.
            os = new FileOutputStream(outputFile);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            targetBitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
            os.close();
            // Clearing the reference stops the finally block from closing the stream twice; it
            // still closes the stream if an exception hit before this line.
            os = null;
            // The pixel memory is freed at once, since only the written file is needed afterwards.
            targetBitmap.recycle();

        } catch (Exception ex) {
            Log.e(TAG, "Couldn't open output file:" + outputFile, ex);
            outputFile.delete();
            Toast.makeText(this, "Couldn't open output file:" + outputFile + ". " + ex.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (os != null) try {
                os.close();
            } catch (IOException ioe) {
                Log.e(TAG, "Exception closing output file stream.", ioe);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
