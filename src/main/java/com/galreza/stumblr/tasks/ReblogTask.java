/*
 * Reblogs a post, identified by its id and reblog key, for the session user on a background
 * thread, appending an attribution link to the caption. The finish flag, set before execute,
 * selects the UI before the call: a blocking progress dialog or a short reblogging message. It
 * also decides whether the hosting activity closes afterwards. A meta status of "201" marks
 * success and records an analytics event. Any other status becomes an AuthenticationException
 * whose server message is shown, and other failures show a generic failure message.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.MetaResponse;
import com.astrientlabs.jtumblr.TumblrObject;
import com.astrientlabs.jtumblr.User;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import org.apache.http.auth.AuthenticationException;

public class ReblogTask extends AsyncTask<Void, Void, Throwable> {

    /**
     * Defaults to true; change it with setFinish before execute, because onPreExecute reads it to
     * decide whether a dialog is created.
     */
    private boolean finish = true;
    private String id;
    private String reblogKey;
    private String caption;
    private boolean queue;
    private Dialog dialog;
    private Activity context;

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public ReblogTask(Activity context, String id, String reblogKey, String caption, boolean queue) {
        this.id = id;
        this.reblogKey = reblogKey;
        this.caption = caption;
        this.context = context;
        this.queue = queue;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        Throwable ex = null;
        try {
            User user = Session.getUser(context);

            // With a caption, the link is appended after two line breaks; without one, the link
            // becomes the whole caption.
            if(!Strings.isNull(caption)) {
                caption += "<br><br>via <a href=\"https://market.android.com/details?id=com.brilliancemobility.couture\">#Couture</a>";
            } else {
                caption = "via <a href=\"https://market.android.com/details?id=com.brilliancemobility.couture\">#Couture</a>";
            }
            // Read from the app settings on each reblog; false when the key was never stored.
            boolean publishOnTwitter = Session.getSettings(context).getBoolean("post.twitteroverride", false);

            MetaResponse status = JTumblr.instance.reblog(user, id, reblogKey, caption, publishOnTwitter, queue);
            TumblrObject.Meta meta = status.getMeta();
            Log.d("reblog", meta.getMsg());
            // The status is compared as a string, so only exactly "201" succeeds; "200" or a null
            // status is treated as a rejection.
            if(!"201".equals(meta.getStatus())) {
                // Wrapping the server message lets onPostExecute tell server rejections apart from
                // I/O or parsing errors and show the server's text.
                throw new AuthenticationException(meta.getMsg());
            } else {
                AnalyticsUtils.getInstance(context).trackEvent("Posts", "Reblog", id, 1);
            }

        } catch (Throwable e) {
            // Throwable is caught, not just Exception, so even errors are returned to
            // onPostExecute instead of ending the worker thread.
            ex = e;
            Log.e(getClass().getName(), "background", ex);
        }
        return ex;
    }

    @Override
    protected void onPreExecute() {
        if(finish) {
            dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.pleasewait));
        } else {
            BasicActivity.showMessage(context, R.string.reblogging);
        }
    }

    @Override
    protected void onPostExecute(Throwable result) {
        try {
            // dialog is null when finish was false, so only the blocking path has something to
            // dismiss.
            if (dialog!=null) dialog.dismiss();
        } catch (Exception e) {
        }
        if(result == null) {
            BasicActivity.showMessage(context, R.string.reblogged);
        } else if (result instanceof AuthenticationException){
            BasicActivity.showMessage(context, result.getMessage());
        } else {
            BasicActivity.showMessage(context, R.string.reblogfailed);
        }
        // The activity is closed after the message whatever the outcome, as long as finish is set.
        if(finish) {
            context.finish();
        }
    }
}
