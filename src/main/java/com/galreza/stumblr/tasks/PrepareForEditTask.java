/*
 * Copies a photo file that is already on disk into the app cache directory and opens the image
 * editor on that copy. The background step sets editFile and outFile, and onPostExecute reads them
 * after dismissing the progress dialog opened in onPreExecute. The editor is told to write its
 * result to outFile in Session.uploadsDir and is started for result with
 * BasicActivity.EDIT_REQUEST, so the activity's result handling receives the edit. When no copy
 * could be made, an error message is shown instead of the editor.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.astrientlabs.android.util.FileUtil;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Post;
import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.filters.FilterLoaderFactory;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.io.File;

public class PrepareForEditTask extends AsyncTask<Void, Void, Void> {

    private BasicActivity activity;
    /**
     * editFile is the editor's working copy in the cache directory and outFile is where the editor
     * writes its result; both are named from the photo's original URL.
     */
    private File file, editFile, outFile;
    private Dialog dialog;
    /**
     * Supplies the original URL for file names and the Post used for the caption credit.
     */
    private MobilePhoto mobilePhoto;

    public PrepareForEditTask(BasicActivity activity, MobilePhoto mobilePhoto, File file) {
        this.file = file;
        this.activity = activity;
        this.mobilePhoto = mobilePhoto;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // If the source file is missing or the copy fails, editFile is null and onPostExecute
            // shows the share-file error instead of opening the editor.
            if (file.exists()) {
                // Makes sure the uploads directory exists so the editor can write outFile there.
                Session.uploadsDir.mkdirs();
                // The copy and the output share one file name but sit in two directories, so the
                // edited result never overwrites its input.
                editFile = new File(activity.getCacheDir(), Strings.getFileName(mobilePhoto.getOriginalUrl(), ".jpg"));
                outFile = new File(Session.uploadsDir, Strings.getFileName(mobilePhoto.getOriginalUrl(), ".jpg"));
                FileUtil.copyFile(file, editFile, 4096L, true);
            }
        } catch (Throwable e) {
            Log.e(getClass().getName(), e.getMessage(), e);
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
            // Checked again here because a null editFile, or a copy that did not produce a file,
            // means there is nothing to edit.
            if (editFile != null && editFile.exists()) {
                Intent newIntent = new Intent(activity, FeatherActivity.class);
                Post post = mobilePhoto.getPost();

                // Without a post the caption has no source credit; with one it links to the post
                // URL and names its blog.
                if (post == null) {
                    newIntent.putExtra("captionextra", "Remixed via <a href=\"https://play.google.com/store/apps/details?id=com.example.remixapp\">Couture</a>");
                } else {
                    // If building the credit throws, the intent simply goes out without a caption.
                    try {
                        newIntent.putExtra("captionextra", "Remixed from <a href=\"" + post.getPost_url() + "\">" + post.getBlog_name() + "</a> using <a href=\"https://play.google.com/store/apps/details?id=com.example.remixapp\">Couture</a>");
                    } catch (Exception e) {

                    }
                }

                // The copy in the cache directory is the editor's input.
                newIntent.setData(Uri.fromFile(editFile));
                newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
                newIntent.putExtra("output", Uri.fromFile(outFile));
                // The result is saved as JPEG at quality 100.
                newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
                newIntent.putExtra("output-quality", 100);
                // External effect and sticker packs are turned off, so the editor offers only its
                // built-in ones.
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
