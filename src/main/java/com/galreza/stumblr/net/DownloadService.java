/*
 * Downloads one photo per intent on the IntentService worker thread: the photo and an optional
 * post arrive as JSON strings in the extras, are parsed into a MobilePhoto, and are handed to a
 * Download whose doInBackground does the transfer. While it runs, the Download is held in the
 * static ACTIVE_DOWNLOADS list, and it is removed whether or not the transfer succeeds. A returned
 * file increments Session.downloadCount, is reported to analytics and the media scanner, and
 * raises a notification that opens the image.
 */
package com.galreza.stumblr.net;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.util.ArrayList;

public class DownloadService extends IntentService {

	public static final String TAG = "DownloadService";

	/**
	 * Shared across the process; onHandleIntent adds each Download before the transfer and removes
	 * it in its finally block.
	 */
	public static final ArrayList<Download> ACTIVE_DOWNLOADS = new ArrayList<Download>();

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Download d = null;
		try {
			String blogTitle = intent.getExtras().getString("blogtitle");
			MobilePhoto photo = new MobilePhoto(
					JTumblr.instance.parseString(
							intent.getExtras().getString("photo"), Photo.class));
			// The post is optional; a malformed post string is logged and the download goes ahead
			// without it.
			try {
				String post = intent.getExtras().getString("post");
				if (post != null)
					photo.setPost(JTumblr.instance.parseString(post,
							Post.class));
			} catch (Throwable t) {
				Log.e(TAG, "onHandleIntent", t);
			}
			d = new Download(this, blogTitle, photo);

			ACTIVE_DOWNLOADS.add(d);
			// A null result counts as failure, so no counter, analytics event or notification
			// follows.
			File photoFile = d.doInBackground();
			if (photoFile != null) {
				Session.downloadCount++;
				AnalyticsUtils.getInstance(this).trackEvent("Photos",
						"Download", photo.getPostUrl(), 1L);
				int icon = R.drawable.ic_launcher;

				CharSequence tickerText = getString(R.string.notificationticker2,
						photo.getSafeName());

				long when = System.currentTimeMillis();

				CharSequence contentTitle = getString(R.string.notificationtitle2);
				CharSequence contentText = getString(R.string.notificationbody2,
						Session.downloadCount,
						Session.externalDir.getPath());

				// Scans both the new file and the download directory so the media store indexes
				// the image.
				MediaScannerConnection.scanFile(
						getApplicationContext(),
						new String[] { photoFile.getPath(),
								Session.externalDir.getPath() }, null, null);
				Intent notificationIntent = new Intent();
				notificationIntent.setAction(Intent.ACTION_VIEW);
				notificationIntent.setDataAndType(Uri.fromFile(photoFile),
						"image/*");

				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						notificationIntent, 0);

				Notification notification = new Notification(icon, tickerText,
						when);
				notification.ledARGB = Color.GREEN;
				// The badge number is the running download count kept in Session.
				notification.number = Session.downloadCount;

				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				notification.setLatestEventInfo(this, contentTitle,
						contentText, contentIntent);

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id from TAG.hashCode() makes each completed download replace the
				// previous notification instead of adding another.
				mNotificationManager.notify(TAG.hashCode(), notification);
			}

		} catch (Throwable t) {
			Log.e(TAG, "onHandleIntent", t);
		} finally {
			if (d != null)
				ACTIVE_DOWNLOADS.remove(d);
		}
	}

}
