/*
 * Gets an image ready for the image editor from one of several kinds of source and then opens the
 * editor on it. A File is used directly as the editor input, while a MobilePhoto, a MobileBlog or
 * any other object is turned into an image URL, downloaded over HTTP into the cache directory and
 * used from there. A MobilePhoto or MobileBlog also supplies a Post used for the caption credit.
 * doInBackground sets editFile, outFile and post, and onPostExecute, after closing the progress
 * dialog, either starts the editor under BasicActivity.EDIT_REQUEST or shows an error when
 * editFile is null or missing.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Post;
import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.filters.FilterLoaderFactory;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PrepareRemixTask extends AsyncTask<Void, Void, Void> {

    private BasicActivity activity;
    /**
     * May be a File, a MobilePhoto, a MobileBlog, or any other object whose toString is an image
     * URL.
     */
    private Object value;
    private File editFile, outFile;
    private Dialog dialog;
    /**
     * Stays null for a File or a plain URL; for a MobilePhoto it is whatever post the photo
     * carries, which may also be null.
     */
    private Post post;

    public PrepareRemixTask(BasicActivity activity, Object value) {
        this.value = value;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String imageUrl;
            String fileName;
            // A File needs no download; its own name is reused below for the output file.
            if (value instanceof File) {
                editFile = (File) value;
                fileName = editFile.getName();
            } else {
                if (value instanceof MobilePhoto) {
                    MobilePhoto photo = (MobilePhoto) value;
                    imageUrl = photo.getOriginalUrl();
                    post = photo.getPost();
                } else if (value instanceof MobileBlog) {
                    MobileBlog blog = (MobileBlog) value;
                    imageUrl = blog.getAvatarUrl();
                    // A Post is built from the blog's name, URL and description so the caption can
                    // credit the blog just as it credits a photo's post.
                    post = new Post();
                    post.setBlog_name(blog.getName());
                    post.setPost_url(blog.getUrl());
                    post.setCaption(blog.getDescription());
                } else {
                    // Any other value, such as a String, is taken to be the image URL itself.
                    imageUrl = value.toString();
                }
                Session.uploadsDir.mkdirs();
                // The downloaded copy and the editor's output share this name, in the cache and
                // uploads directories respectively.
                fileName = Strings.getFileName(imageUrl, true, ".jpg");
                editFile = new File(activity.getCacheDir(), fileName);
                HttpGet get = new HttpGet(imageUrl);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(get);
                HttpEntity entity = response.getEntity();

                FileOutputStream fos = null;
                // The stream is closed in finally so a failed write does not leave the file open.
                // An error status is not saved as the image; it, like a failed write, leaves
                // editFile null below, so the editor is not opened.
                try {
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException(response.getStatusLine().toString());
                    }
                    fos = new FileOutputStream(editFile);
                    entity.writeTo(fos);
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    // The connection manager is shut down whether the download succeeded or not.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            // Set for every source, including a File, so the editor always has a place in the
            // uploads directory to write its result.
            outFile = new File(Session.uploadsDir, fileName);

        } catch (Throwable e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            // A null editFile makes onPostExecute show the error message; post may already be set
            // but is then not used.
            editFile = null;
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Kept in a field so onPostExecute can dismiss it.
        dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));
    }

    @Override
    protected void onPostExecute(Void nothing) {
        try {
            // A failure while dismissing is ignored so the editor can still be opened.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            // Also catches a File passed in that does not exist, since no download step creates
            // it.
            if (editFile != null && editFile.exists()) {
                Intent newIntent = new Intent(activity, FeatherActivity.class);

                // With no post there is no source to credit, so the caption carries only the app
                // link.
                if (post == null) {
                    newIntent.putExtra("captionextra", "Remixed via <a href=\"https://play.google.com/store/apps/details?id=com.example.remixapp\">#Couture</a>");
                } else {
                    // If building the credit throws, the intent goes out without a caption.
                    try {
                        newIntent.putExtra("captionextra", "Remixed from <a href=\"" + post.getPost_url() + "\">" + post.getBlog_name() + "</a> using <a href=\"https://play.google.com/store/apps/details?id=com.example.remixapp\">Couture</a>");
                    } catch (Exception e) {

                    }
                }

                // The editor reads from editFile, which is either the given File or the downloaded
                // copy.
                newIntent.setData(Uri.fromFile(editFile));
                newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
                newIntent.putExtra("output", Uri.fromFile(outFile));
                // The result is saved as JPEG at quality 100.
                newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
                newIntent.putExtra("output-quality", 100);
                // External effect and sticker packs are turned off, so only built-in ones are
                // offered.
                newIntent.putExtra("effect-enable-external-pack", false);
                newIntent.putExtra("stickers-enable-external-pack", false);
                // Limits the editor to the tools listed here.
                newIntent.putExtra("tools-list", new String [] {
                        FilterLoaderFactory.Filters.EFFECTS.name(),
                        FilterLoaderFactory.Filters.DRAWING.name(),
                        FilterLoaderFactory.Filters.TEXT.name(),
                        FilterLoaderFactory.Filters.MEME.name(),
                        FilterLoaderFactory.Filters.ENHANCE.name(),
                        FilterLoaderFactory.Filters.COLOR_SPLASH.name(),
                        FilterLoaderFactory.Filters.TILT_SHIFT.name(),
                        FilterLoaderFactory.Filters.CROP.name(),
                        FilterLoaderFactory.Filters.BRIGHTNESS.name(),
                        FilterLoaderFactory.Filters.CONTRAST.name(),
                        FilterLoaderFactory.Filters.SATURATION.name(),
                        FilterLoaderFactory.Filters.SHARPNESS.name(),
                        FilterLoaderFactory.Filters.COLORTEMP.name(),
                        FilterLoaderFactory.Filters.RED_EYE.name(),
                        FilterLoaderFactory.Filters.WHITEN.name(),
                        FilterLoaderFactory.Filters.ADJUST.name(),
                        FilterLoaderFactory.Filters.BORDERS.name(),
                        FilterLoaderFactory.Filters.BLEMISH.name() });

                // Started for result under EDIT_REQUEST so the activity can tell this result apart
                // from others.
                activity.startActivityForResult(newIntent, BasicActivity.EDIT_REQUEST);
            } else {
                BasicActivity.showErrorMessage(activity, R.string.err_sharefile);
            }
        } catch (Exception e) {

        }
    }
}
