/*
 * Runs both viewer activities under Robolectric with the Intent extras the app sends, and checks
 * how they show, delete, save, share and attach files and how far the ad counter climbs. Each test
 * writes its input either to external storage, where the viewers may share it, or to a per-test
 * folder, where they may not. It then starts a viewer, clicks buttons and answers confirm dialogs
 * by title. Finally it inspects toasts, started intents, MediaStore inserts, files on disk and the
 * "adshow" preference. Clicks and answers idle the main looper, so posted work has run before any
 * assertion.
 */
package com.calvalio.whatstatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvalio.whatstatus.vieweractivities.ImageViewerActivity;
import com.calvalio.whatstatus.vieweractivities.VideoPlayerActivity;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** What both viewers do, each started as the app starts it: an Intent with "path" and "name". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewersTest {

    /**
     * A fresh folder for each test, outside external storage, used for files that are not valid
     * pictures or do not exist.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** External storage: one folder for all tests, as FileProvider keeps the roots that it reads first. */
    @ClassRule
    public static TemporaryFolder storage = new TemporaryFolder();

    /**
     * Runs before each test so that the viewers, FileProvider and the helpers below all resolve
     * the same external storage root.
     */
    @Before
    public void keepExternalStorage() {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
    }

    /**
     * Also called in the middle of tests to grant the permission again after denyPermissions.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Status files lie in external storage, the folder whose files the viewers may share. */
    private File picture() throws IOException {
        // A 4x3 black PNG, so the display test can check a width of 4 and a height of 3.
        File file = new File(Environment.getExternalStorageDirectory(), "photo.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private File video() throws IOException {
        // 2500 bytes made by casting the index, so the values wrap every 256; for example, index
        // 300 holds 44. The tests only compare these bytes and paths, so the data need not be
        // playable.
        byte[] bytes = new byte[2500];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        return Files.write(Environment.getExternalStorageDirectory().toPath().resolve("clip.mp4"), bytes).toFile();
    }

    /**
     * Passes getPath() unchanged, so videoPlayerPlaysTheFile can expect exactly this string back
     * from the VideoView.
     */
    private static <T extends Activity> T start(Class<T> viewer, File file) {
        Intent intent = new Intent().putExtra("path", file.getPath()).putExtra("name", file.getName());
        return Robolectric.buildActivity(viewer, intent).setup().get();
    }

    /**
     * Idling runs work the click posted, such as a dialog or a toast, before the caller asserts on
     * it.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title check makes sure the button pressed belongs to the expected confirm dialog and not
     * to some other dialog shown last. button is a DialogInterface constant such as
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private static void answer(String title, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView titleView = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(title, titleView.getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the counter the viewers keep in the "whatstatus" preferences, giving 0 when no viewer
     * has stored it yet.
     */
    private static int adshow() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("whatstatus", Context.MODE_PRIVATE)
                .getInt("adshow", 0);
    }

    /** The chooser that the activity started last, with its title; returns the intent it wraps. */
    private static Intent chooser(Activity activity, String title) {
        // The share and set-as intents arrive wrapped in an ACTION_CHOOSER intent, with the real
        // intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Clicks a share button: the chooser must send a stream, of the given type, that a receiver reads as the file. */
    private static void assertShares(Activity viewer, int button, String title, String type, File file) throws IOException {
        click(viewer, button);
        Intent send = chooser(viewer, title);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Reading through the content resolver proves the content URI resolves to the very bytes
        // of the file, not just that a URI was built. try-with-resources closes the stream even
        // when the assertion fails.
        try (InputStream in = viewer.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void imageViewerShowsThePicture() throws IOException {
        // 4 and 3 are the size picture() writes.
        ImageView view = start(ImageViewerActivity.class, picture()).findViewById(R.id.photo_view);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
    }

    @Test
    public void imageDeleteRunsOnlyWhenConfirmed() throws IOException {
        File picture = picture();
        ImageViewerActivity viewer = start(ImageViewerActivity.class, picture);
        // A first answer of Cancel must leave both the file and the activity alone; only the
        // second answer, OK, deletes.
        click(viewer, R.id.delete_image);
        answer("Confirm Deleting Image", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(picture.exists());
        assertFalse(viewer.isFinishing());

        click(viewer, R.id.delete_image);
        answer("Confirm Deleting Image", DialogInterface.BUTTON_POSITIVE);
        assertFalse(picture.exists());
        assertEquals("Image Is deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deletingAFileThatIsAlreadyGoneShowsNothing() throws IOException {
        File picture = picture();
        ImageViewerActivity viewer = start(ImageViewerActivity.class, picture);
        // The file vanishes after the viewer opened it, so the confirmed delete finds nothing; the
        // test expects no toast and an open activity.
        assertTrue(picture.delete());
        click(viewer, R.id.delete_image);
        answer("Confirm Deleting Image", DialogInterface.BUTTON_POSITIVE);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void imageSaveInsertsThePictureUnderItsName() throws IOException {
        ImageViewerActivity viewer = start(ImageViewerActivity.class, picture());
        // Permission is denied only after start, so setup is unaffected. The first save must toast
        // and insert nothing into MediaStore.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(viewer, R.id.download_image);
        assertEquals("Write Permission failed", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(viewer.getContentResolver()).getInsertStatements().isEmpty());

        grantStorage();
        click(viewer, R.id.download_image);
        assertEquals("photo.png", shadowOf(viewer.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Image Is Saved", ShadowToast.getTextOfLatestToast());
        // A count of 2 comes from this start and saves under the granted permission; compare 1 in
        // the failing test below.
        assertEquals(2, adshow());
    }

    @Test
    public void savingAndSettingAFileThatIsNoPictureFail() throws IOException {
        // Two bytes named like a PNG, placed outside external storage. The test expects both save
        // and set-as to fail with a toast, no chooser to start and the counter to stay at 1.
        File notPicture = Files.write(folder.getRoot().toPath().resolve("photo.png"), new byte[]{1, 2}).toFile();
        ImageViewerActivity viewer = start(ImageViewerActivity.class, notPicture);
        click(viewer, R.id.download_image);
        assertEquals("Write Permission failed", ShadowToast.getTextOfLatestToast());
        click(viewer, R.id.set_as);
        assertEquals("Problem doing this action. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals(1, adshow());
    }

    @Test
    public void imageShareSendsTheFile() throws IOException {
        File picture = picture();
        // The expected type is image/jpeg even though picture() writes a PNG.
        assertShares(start(ImageViewerActivity.class, picture), R.id.share_image, "Share Image using", "image/jpeg", picture);
    }

    @Test
    public void setAsAttachesTheGalleryCopy() throws IOException {
        ImageViewerActivity viewer = start(ImageViewerActivity.class, picture());
        click(viewer, R.id.set_as);
        // Set-as inserts a gallery copy under the file's name and attaches that copy. The "/"
        // check makes sure the URI names a row beneath the images table, not the table itself.
        Intent attach = chooser(viewer, "Set As");
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("photo.png", shadowOf(viewer.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void videoPlayerPlaysTheFile() throws IOException {
        File video = video();
        VideoView view = start(VideoPlayerActivity.class, video).findViewById(R.id.video_View);
        // The VideoView must receive the path exactly as passed in the Intent, and must already be
        // playing after setup.
        assertEquals(video.getPath(), shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());
    }

    @Test
    public void videoDeleteConfirmedOpensVideoActivity() throws Exception {
        File video = video();
        VideoPlayerActivity viewer = start(VideoPlayerActivity.class, video);
        click(viewer, R.id.delete);
        answer("Confirm Deleting Video", DialogInterface.BUTTON_POSITIVE);
        assertFalse(video.exists());
        assertEquals("Video Is deleted", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        // getActivityInfo throws NameNotFoundException when VideoActivity is not registered in the
        // manifest, and building it then checks that it starts; the method declares throws
        // Exception for this.
        viewer.getPackageManager().getActivityInfo(next.getComponent(), 0);
        Robolectric.buildActivity(VideoActivity.class, next).setup();
    }

    @Test
    public void videoSaveCopiesTheFileToWhatsAppStatuses() throws IOException {
        File video = video();
        VideoPlayerActivity viewer = start(VideoPlayerActivity.class, video);
        // The copy is expected in a WhatsAppStatuses folder under external storage, keeping the
        // original name.
        File copy = new File(Environment.getExternalStorageDirectory(), "WhatsAppStatuses/clip.mp4");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(viewer, R.id.download);
        // The video viewer's denial text, "Denied", differs from the image viewer's "Write
        // Permission failed".
        assertEquals("Write Permission Denied", ShadowToast.getTextOfLatestToast());
        assertFalse(copy.exists());

        grantStorage();
        click(viewer, R.id.download);
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("Video downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(2, adshow());
    }

    @Test
    public void savingAMissingVideoToastsTheError() {
        // The file never exists. The toast must start with the exception's class name, and the
        // failed save must leave the counter at 1.
        click(start(VideoPlayerActivity.class, new File(folder.getRoot(), "gone.mp4")), R.id.download);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
        assertEquals(1, adshow());
    }

    @Test
    public void videoShareSendsTheFile() throws IOException {
        File video = video();
        assertShares(start(VideoPlayerActivity.class, video), R.id.share, "Share Video using", "video/mp4", video);
    }

    @Test
    public void upAndBackCloseBothViewersAndEveryFifthCountShowsAnInterstitial() throws IOException {
        // Read directly from the field in the same package, so the test can count shows.
        InterstitialAd ad = ((GlobalApp) RuntimeEnvironment.getApplication()).mInterstitialAd;
        File picture = picture();
        File video = video();
        Activity viewer = start(ImageViewerActivity.class, picture);
        assertEquals(1, adshow());
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
        viewer = start(ImageViewerActivity.class, picture);
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        viewer = start(VideoPlayerActivity.class, video);
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
        // Three starts plus the closings bring the counter to 4, and no interstitial has been
        // shown yet.
        assertEquals(4, adshow());
        assertEquals(0, ad.shown);

        viewer = start(VideoPlayerActivity.class, video);
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        // The count reaches 5 here, the fifth, so exactly one show is expected.
        assertEquals(5, adshow());
        assertEquals(1, ad.shown);
    }
}
