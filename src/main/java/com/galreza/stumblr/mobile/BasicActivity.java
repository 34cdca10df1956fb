package com.galreza.stumblr.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Remix;
import com.galreza.stumblr.tasks.UploadFileTask;

import java.io.File;

/**
 * Base of every screen: messages, the busy state, the sync schedule and the editor and Remix
 * results.
 */
public class BasicActivity extends Activity {

    /** Request code of the photo editor, started by PrepareForEditTask and PrepareRemixTask. */
    public static final int EDIT_REQUEST = 2561;

    /** Request code of Remix, which answers with the file to post. */
    public static final int REMIX_REQUEST = 2562;

    /** Set once the screen is destroyed, so background jobs stop touching it. */
    public boolean dead = false;

    public static void registerSync(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_DAY, pending);
    }

    public static void showMessage(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showErrorMessage(Context context, int resId) {
        showErrorMessage(context, context.getString(resId));
    }

    public static void showErrorMessage(Context context, String message) {
        new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static Dialog showProgressDialog(Context context, String title, String message) {
        return ProgressDialog.show(context, title, message, true);
    }

    public void showMessage(int resId) {
        showMessage(this, resId);
    }

    public void showMessage(String message) {
        showMessage(this, message);
    }

    /** Shows the busy indicator (a view with id busy) while a task runs. */
    public void setBackgroundActivity(boolean busy) {
        View view = findViewById(R.id.busy);
        if (view != null) {
            view.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    /** Told when an image was set outside an adapter. */
    public void dataChanged(Object source) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            if (requestCode == EDIT_REQUEST) {
                Intent remix = new Intent(this, Remix.class);
                remix.setData(data.getData());
                Session.externalDir.mkdirs();
                remix.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Session.externalDir,
                        System.currentTimeMillis() + ".jpg")));
                // The post to make carries the credit the editor was handed and gives back.
                Post post = new Post();
                post.setCaption(data.getStringExtra("captionextra"));
                remix.putExtra("post", JTumblr.instance.toString(post));
                startActivityForResult(remix, REMIX_REQUEST);
            } else if (requestCode == REMIX_REQUEST) {
                Post post = JTumblr.instance.parseString(data.getStringExtra("post"), Post.class);
                new UploadFileTask(this, data.getData(), post == null ? null : post.getCaption(),
                        false).execute();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "result", e);
            showMessage(R.string.error_unknown);
        }
    }

    @Override
    protected void onDestroy() {
        dead = true;
        super.onDestroy();
    }
}
