/*
 * Robolectric tests of how the game activity starts and of two static helpers on javaGame. The
 * first builds the activity from a launcher intent and checks that it is resumed, is held as both
 * the static myself and the context, and has the app's title, theme and icon, and that it resolves
 * as the launcher entry. The second checks the store-page intent that GotoReview starts and the
 * path of the public pictures folder.
 */
package com.raltavik.partia3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The start: javaGame as the launcher starts it. */
    @Test
    public void launchesAsTheLauncherActivity() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.raltavik.partia3");
        javaGame game = Robolectric.buildActivity(javaGame.class, launch).setup().get();

        assertTrue(game.isResumed());
        assertSame(game, javaGame.myself);
        assertSame(game, javaGame.getContext());
        assertEquals("partia3", game.getTitle().toString());
        ActivityInfo info = game.getPackageManager().getActivityInfo(game.getComponentName(), 0);
        assertEquals(R.style.AppTheme, info.getThemeResource());
        assertEquals(R.mipmap.ic_launcher, game.getApplicationInfo().icon);
        assertEquals(javaGame.class.getName(),
                game.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
    }

    @Test
    public void storePageAndPicturesFolder() {
        javaGame game = Robolectric.setupActivity(javaGame.class);

        javaGame.GotoReview();
        // GotoReview takes no activity argument, yet its view intent appears as started on this
        // game's shadow.
        Intent browse = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("market://details?id=com.raltavik.partia3", browse.getDataString());
        shadowOf(game.getApplication()).checkActivities(true); // no store app: the game goes on
        // Must return without an exception even though checkActivities now refuses the market:
        // intent that nothing installed can handle.
        javaGame.GotoReview();

        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                javaGame.GetAndroidExternalPublicDirectory());
        assertTrue(javaGame.GetAndroidExternalPublicDirectory().endsWith("/Pictures"));
    }
}
