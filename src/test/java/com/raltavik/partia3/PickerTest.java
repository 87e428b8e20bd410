/*
 * Robolectric tests of the portrait picker that javaGame opens for the native side.
 * StartImagePicker shows a "Select Image" dialog: item 0 starts the camera with a file output URI
 * under request code 1, and item 1 starts a chooser over image content under request code 3. The
 * picked image then goes to a crop app under request code 2. The crop app is started directly when
 * one is installed, or through a "Choose Crop App" list when several are. The cropped bitmap is
 * stored as the numbered portrait file.
 */
package com.raltavik.partia3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    private javaGame game;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(javaGame.class);
        // Registered after the activity is set up and before any camera pick, whose result
        // handling goes through this provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media scanner, which Robolectric's media provider lacks: for a target below 30 Android
     * scans the camera's output file on the way out and hands the camera what the scan answers. This one
     * indexes nothing and answers the file's own URI.
     */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // arg is the scanned file's path; answering it as a file URI leaves the camera's
            // output URI unchanged, and the crop test compares that URI with the crop intent's
            // data.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** The native side asks for portrait 7 and the user picks an item of "Select Image". */
    private IntentForResult pick(int item) {
        // Portrait number 7 is what names the saved file char_user_007.png in
        // cropResultIsSavedAsThePortrait.
        javaGame.StartImagePicker(7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Image", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(item);
        // Takes the next activity started for a result that no earlier call has read, so each pick
        // consumes the one it started.
        return shadowOf(game).getNextStartedActivityForResult();
    }

    private void addCropApp(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example." + name;
        info.activityInfo.name = "org.example." + name + ".Crop";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
        info.activityInfo.applicationInfo.nonLocalizedLabel = name;
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setType("image/*"), info);
    }

    @Test
    public void selectImageOffersGalleryAndCamera() {
        IntentForResult gallery = pick(1);
        assertEquals(3, gallery.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        Intent content = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());

        // Item 0 is the camera: its output is a file URI, which the crop step later reuses as its
        // data.
        IntentForResult camera = pick(0);
        assertEquals(1, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("file", output.getScheme());
    }

    @Test
    public void cropStepFollowsTheInstalledCropApps() {
        IntentForResult camera = pick(0);
        // No crop app is installed yet, so the camera result ends with a toast and starts no
        // further activity.
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Can not find image crop app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        addCropApp("one");
        // With exactly one crop app the intent goes straight to that app, aimed at the camera's
        // output file and asking for a 200 by 200 square returned inline.
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(2, crop.requestCode);
        assertEquals("org.example.one.Crop", crop.intent.getComponent().getClassName());
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
        assertEquals(200, crop.intent.getIntExtra("outputX", 0));
        assertEquals(200, crop.intent.getIntExtra("outputY", 0));
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
        assertTrue(crop.intent.getBooleanExtra("return-data", false));

        addCropApp("two");
        // With two apps the same result opens a chooser whose rows come from CropOptionAdapter;
        // clicking row 1 starts the second app.
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Crop App", shadowOf(chooser).getTitle().toString());
        ListAdapter rows = chooser.getListView().getAdapter();
        assertEquals(2, rows.getCount());
        View row = rows.getView(1, null, chooser.getListView());
        assertEquals("two", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.iv_icon)).getDrawable());
        shadowOf(chooser).clickOnItem(1);
        crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(2, crop.requestCode);
        assertEquals("org.example.two.Crop", crop.intent.getComponent().getClassName());

        // cancelling removes the capture file but never the user's gallery image
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Dialog cancel callbacks arrive as a message on the main looper, so idle() runs them
        // before the file check.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(crop.intent.getData().getPath()).exists());
        IntentForResult gallery = pick(1);
        // A gallery pick returns a content URI; cancelling its crop chooser must delete nothing
        // through the content resolver.
        shadowOf(game).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(game.getContentResolver()).getDeletedUris().isEmpty());
    }

    @Test
    public void cropResultIsSavedAsThePortrait() throws Exception {
        IntentForResult camera = pick(0);
        File captured = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(captured.exists()); // Android makes the file when it hands it to the camera
        addCropApp("one");
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();

        // Portrait 7 becomes the three-digit name char_user_007.png in the app's private files
        // folder.
        File portrait = new File(game.getFilesDir(), "char_user_007.png");
        shadowOf(game).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertFalse(portrait.exists());
        assertTrue(captured.exists());

        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A 200 by 200 bitmap in the data extra is saved scaled to 96 by 96, and only this
        // successful crop removes the captured file; the cancel above kept it.
        shadowOf(game).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        Bitmap saved = BitmapFactory.decodeFile(portrait.getPath());
        assertEquals(96, saved.getWidth());
        assertEquals(96, saved.getHeight());
        assertFalse(captured.exists());
    }
}
