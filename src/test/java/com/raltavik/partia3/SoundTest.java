/*
 * Tests javaGame's static sound calls. Music is kept in numbered MediaPlayer slots and effects in
 * a SoundPool keyed by id, both static fields of SSound that the tests read by reflection. Music
 * is loaded from a named file into a slot, then started, paused, resumed, given a volume, stopped
 * and unloaded. Effects play only under an id that is loaded, and music pauses with the activity
 * and resumes only if it was playing.
 */
package com.raltavik.partia3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private ActivityController<javaGame> controller;

    @Before
    public void setUp() {
        // the device stand-in decodes nothing: every track reads as one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The activity is set up first and then sound_init runs; every test depends on it
        // returning true.
        controller = Robolectric.buildActivity(javaGame.class).setup();
        assertTrue(javaGame.sound_init());
    }

    @Test
    public void musicLoadsPlaysPausesResumesAndStops() {
        // A name with no matching file makes the load return false, while test.ogg is expected to
        // load.
        assertFalse(javaGame.sound_loadMusic("missing.ogg", 0));
        assertTrue(javaGame.sound_loadMusic("test.ogg", 0));
        assertFalse(javaGame.sound_isMusicPlaying(0));

        javaGame.sound_startMusic(0, 0f, true);
        assertTrue(javaGame.sound_isMusicPlaying(0));
        assertTrue(javaGame.sound_areMusicsPlaying());
        assertTrue(player(0).isLooping());

        javaGame.sound_pauseMusic(0);
        assertFalse(javaGame.sound_isMusicPlaying(0));
        javaGame.sound_resumeMusic(0);
        assertTrue(javaGame.sound_isMusicPlaying(0));
        assertTrue(javaGame.sound_setMusicVolume(0, 0.25f));
        // The slot's player volume is read back from the left channel of its shadow.
        assertEquals(0.25f, shadowOf(player(0)).getLeftVolume(), 0f);

        assertTrue(javaGame.sound_stopMusic(0, 0f));
        assertFalse(javaGame.sound_areMusicsPlaying());
        assertTrue(javaGame.sound_loadMusic("test.ogg", 0));
        javaGame.sound_startMusic(0, 0f, false);
        // sound_stopMusics stops the playing slots, here slot 0 started without looping.
        javaGame.sound_stopMusics(0f);
        assertFalse(javaGame.sound_isMusicPlaying(0));
        assertTrue(javaGame.sound_unloadMusic(0));
    }

    @Test
    public void effectsPlayByIdAndUnload() {
        assertFalse(javaGame.sound_loadEffect("missing.ogg", 4));
        assertTrue(javaGame.sound_loadEffect("test.ogg", 4));
        // Id 5 was never loaded, so nothing plays; the shadow pool's playedSounds list counts
        // actual plays.
        javaGame.sound_startEffect(5, 1f);
        assertEquals(0, playbacks().size());
        javaGame.sound_startEffect(4, 1f);
        assertEquals(1, playbacks().size());

        assertTrue(javaGame.sound_unloadEffect(4));
        // Unloading an id a second time returns false, and starting it afterwards plays nothing.
        assertFalse(javaGame.sound_unloadEffect(4));
        javaGame.sound_startEffect(4, 1f);
        assertEquals(1, playbacks().size());
    }

    @Test
    public void musicFollowsTheActivity() {
        javaGame.sound_loadMusic("test.ogg", 0);
        javaGame.sound_startMusic(0, 0f, true);
        controller.pause();
        assertFalse(javaGame.sound_isMusicPlaying(0));
        controller.resume();
        assertTrue(javaGame.sound_isMusicPlaying(0));

        javaGame.sound_stopMusic(0, 0f);
        // Resume restarts only music that was playing at the pause, so a track stopped beforehand
        // stays silent.
        controller.pause().resume();
        assertFalse(javaGame.sound_isMusicPlaying(0));
    }

    private static MediaPlayer player(int slot) {
        MediaPlayer[] players = ReflectionHelpers.getStaticField(SSound.class, "mps");
        return players[slot];
    }

    private static List<?> playbacks() {
        SoundPool pool = ReflectionHelpers.getStaticField(SSound.class, "soundPool");
        return ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
    }
}
