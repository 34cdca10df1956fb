/*
 * Tests the photo actions of ViewPhoto and SavedPhotos in Robolectric: saving through
 * DownloadService, sharing as share.jpg, the editor and remix path up to UploadService,
 * UploadFileTask's copy into the uploads folder, and two file helpers. setUp fetches the first
 * image post of the blog elle through JTumblr and wraps its first photo as the MobilePhoto the
 * tests act on. Intents the screens start are captured by the shadows, and services are then run
 * by hand through onHandleIntent, so each step has finished before the next assertion reads its
 * result.
 */
package com.galreza.stumblr.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.astrientlabs.android.util.FileUtil;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;
import com.aviary.android.feather.FeatherActivity;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.mobile.SavedPhotos;
import com.galreza.stumblr.mobile.ViewPhoto;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.Remix;
import com.galreza.stumblr.tasks.ShareTask;
import com.galreza.stumblr.tasks.UploadFileTask;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Save, share, edit, remix and post, saved photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActionsTest {

    private Application app;
    private MobilePhoto photo;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // First image post of elle, asked from offset 0 with a count of 1.
        Post post = JTumblr.instance.getImagePosts("elle", 0, 1)[0];
        photo = new MobilePhoto(post.getPhotos()[0]);
        photo.setPost(post);
    }

    /**
     * Parent folders are created first; the text's bytes are written and the same file is returned
     * for chaining.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    /** ViewPhoto on the photo, once its preview has loaded. */
    private ViewPhoto viewPhoto() throws Exception {
        // ViewPhoto shows Session.currentPhoto, so it is set before the activity is built; a click
        // listener on the preview marks its loading done.
        Session.currentPhoto = photo;
        ViewPhoto view = Robolectric.buildActivity(ViewPhoto.class).setup().get();
        TestSupport.waitFor(() -> view.findViewById(R.id.preview).hasOnClickListeners());
        return view;
    }

    @Test
    public void saveWritesPhotoAndNotifiesWithRunningCountButNotOnFailure() throws Exception {
        shadowOf(viewPhoto()).clickMenuItem(R.id.menu_save);
        Intent intent = shadowOf(app).getNextStartedService();
        File saved = new File(Session.externalDir, photo.getSafeName());
        // The file is deleted first so a non-empty file afterwards proves this run wrote it.
        saved.delete();
        int count = Session.downloadCount;
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(saved.length() > 0);
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        // The notification id is the hash of DownloadService.TAG, and its number carries the
        // running count, here one more than before the save.
        assertEquals(count + 1, shadowOf(notes).getNotification(DownloadService.TAG.hashCode()).number);

        notes.cancelAll();
        String url = photo.getOriginalUrl();
        // Pointing the photo extra at a missing URL makes the download fail: no notification is
        // posted and the running count stays where the first save left it.
        intent.putExtra("photo", intent.getStringExtra("photo").replace(url, url + ".missing"));
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        assertEquals(0, shadowOf(notes).size());
        assertEquals(count + 1, Session.downloadCount);
    }

    @Test
    public void shareCopiesToShareJpgAndOpensChooserOrShowsError() throws Exception {
        ViewPhoto view = viewPhoto();
        shadowOf(view).clickMenuItem(R.id.menu_share);
        // The chooser wraps a send intent whose stream is share.jpg in the uploads folder; its
        // length equals the cached preview's, so it is a copy of that file.
        Intent chooser = TestSupport.waitFor(() -> shadowOf(view).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File share = new File(Session.uploadsDir, "share.jpg");
        assertEquals(Uri.fromFile(share), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(new File(view.getCacheDir(), photo.getSafeName()).length(), share.length());
        assertFalse(view.isFinishing());

        // A file that does not exist makes ShareTask show the err_sharefile message, which the
        // wait compares against the latest dialog.
        new ShareTask(view, new File("missing.jpg")).execute();
        TestSupport.waitFor(() -> app.getString(R.string.err_sharefile).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void editRemixAndPostAddsThePhotoToTheUsersBlog() throws Exception {
        TestSupport.signIn(app);
        String user = Session.getUser(app).getName();
        // The top post's id before posting; a different top id afterwards proves a new post was
        // made.
        long lastId = JTumblr.instance.getImagePosts(user, 0, 1)[0].getId();
        ViewPhoto view = viewPhoto();
        view.findViewById(R.id.preview).performClick();
        IntentForResult edit = TestSupport.waitFor(() -> shadowOf(view).getNextStartedActivityForResult());
        // Clicking the preview opens the editor for result with request code 2561 and a caption
        // linking the source post and naming its blog.
        assertEquals(2561, edit.requestCode);
        Post post = photo.getPost();
        assertTrue(edit.intent.getStringExtra("captionextra").startsWith("Remixed from <a href=\""
                + post.getPost_url() + "\">" + post.getBlog_name() + "</a>"));

        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit.intent).setup().get();
        // The editor runs on the same intent and its result goes back to ViewPhoto, which then
        // starts Remix with request code 2562.
        shadowOf(view).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        IntentForResult remix = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(2562, remix.requestCode);

        Remix sender = Robolectric.buildActivity(Remix.class, remix.intent).setup().get();
        // The send-to button starts another activity and finishes the Remix screen.
        sender.findViewById(R.id.sendto).performClick();
        TestSupport.waitFor(() -> shadowOf(sender).getNextStartedActivity());
        assertTrue(sender.isFinishing());

        Remix poster = Robolectric.buildActivity(Remix.class, remix.intent).setup().get();
        poster.findViewById(R.id.post).performClick();
        // A second Remix on the same intent posts; its result, handed back to ViewPhoto, leads to
        // an UploadService start, run here directly before the blog is read.
        shadowOf(view).receiveResult(remix.intent, shadowOf(poster).getResultCode(), shadowOf(poster).getResultIntent());
        Intent upload = TestSupport.waitFor(() -> shadowOf(app).getNextStartedService());
        Robolectric.buildService(UploadService.class, upload).create().get().onHandleIntent(upload);
        Post top = JTumblr.instance.getImagePosts(user, 0, 1)[0];
        assertTrue(top.getId() != lastId);
        assertEquals(edit.intent.getStringExtra("captionextra"), top.getCaption());
    }

    @Test
    public void savedPhotoAndAvatarOpenTheEditorWithTheirCaptionsARefusedImageDoesNot() throws Exception {
        File saved = write(new File(Session.externalDir, "saved.jpg"), "x");
        // Its modified time is set 100 seconds ahead, and the test expects it to be the file at
        // grid position 0.
        saved.setLastModified(System.currentTimeMillis() + 100000);
        SavedPhotos screen = Robolectric.buildActivity(SavedPhotos.class).setup().get();
        ((GridView) screen.findViewById(R.id.files)).performItemClick(null, 0, 0);
        IntentForResult edit = TestSupport.waitFor(() -> shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(2561, edit.requestCode);
        assertEquals(Uri.fromFile(saved), edit.intent.getData());
        // A saved photo's caption begins with "Remixed via", unlike the blog link used for a post
        // or a blog.
        assertTrue(edit.intent.getStringExtra("captionextra").startsWith("Remixed via"));

        MobileBlog blog = new MobileBlog(JTumblr.instance.getBlog("elle"));
        new PrepareRemixTask(screen, blog).execute();
        edit = TestSupport.waitFor(() -> shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(edit.intent.getStringExtra("captionextra").startsWith("Remixed from <a href=\""
                + blog.getUrl() + "\">" + blog.getName() + "</a>"));

        // An image URL that is not found shows err_sharefile and starts no editor.
        new PrepareRemixTask(screen, TestSupport.server().getUrl() + "/media/uploads/gone.jpg").execute();
        TestSupport.waitFor(() -> app.getString(R.string.err_sharefile).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void uploadCopiesIntoUploadsFolderUnlessAlreadyThere() throws Exception {
        File copy = new File(Session.uploadsDir, "up.jpg");
        copy.delete();
        // A file from the cache is copied to uploads/up.jpg and the upload intent points at the
        // copy, carrying the caption and the queue flag; 3 bytes is the length of "abc".
        new UploadFileTask(app, Uri.fromFile(write(new File(app.getCacheDir(), "up.jpg"), "abc")), "hi", true).execute();
        Intent upload = TestSupport.waitFor(() -> shadowOf(app).getNextStartedService());
        assertEquals(Uri.fromFile(copy), upload.getData());
        assertEquals("hi", upload.getStringExtra("caption"));
        assertTrue(upload.getBooleanExtra("queue", false));
        assertEquals(3, copy.length());

        // A file already in the uploads folder is used where it lies, still 3 bytes, with no
        // caption and the queue flag false.
        new UploadFileTask(app, Uri.fromFile(copy), null, false).execute();
        upload = TestSupport.waitFor(() -> shadowOf(app).getNextStartedService());
        assertEquals(Uri.fromFile(copy), upload.getData());
        assertEquals(3, copy.length());
    }

    @Test
    public void fileNameComesFromTheUrlAndCopyReplacesTheDestination() throws Exception {
        // The last path segment is kept and the query dropped, then ".jpg" is appended: "b.png"
        // becomes "b.png.jpg". With true, two avatar URLs that both end in 512 still get different
        // names.
        assertEquals("b.png.jpg", Strings.getFileName("http://h.com/a/b.png?s=1", ".jpg"));
        assertNotEquals(Strings.getFileName("http://h.com/a/avatar/512", true, ".jpg"),
                Strings.getFileName("http://h.com/b/avatar/512", true, ".jpg"));
        File dest = write(new File(app.getCacheDir(), "dest"), "an older, longer file");
        // The destination holds longer text before the copy; afterwards it holds exactly the ten
        // source bytes, with no tail of the old file left.
        FileUtil.copyFile(write(new File(app.getCacheDir(), "src"), "0123456789"), dest, 3, true);
        assertEquals("0123456789", new String(Files.readAllBytes(dest.toPath())));
    }
}
