/*
 * Checks the two modes of IntroVideoActivity. A first launch, forced by clearing the default
 * shared preferences, streams a localized video whose skip button appears once the video is
 * prepared. A later launch plays the bundled raw video and finishes only once the client is ready.
 * Video events are fired by calling the ShadowVideoView listeners directly with a null player.
 * clientReady sends the readiness broadcast and settles so the receiver has run before the next
 * assertion.
 */
package com.melreria.androidtv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.melreria.androidtv.Host;
import com.melreria.androidtv.R;

import o.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class IntroVideoActivityTest {

    private static ShadowVideoView video(Activity intro) {
        return shadowOf((VideoView) intro.findViewById(R.id.videoView));
    }

    /**
     * commit writes synchronously before the start, so every call is a first launch; the second
     * test relies on this to repeat it.
     */
    private static IntroVideoActivity firstLaunch() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().clear().commit();
        return Host.start(IntroVideoActivity.class);
    }

    private static void clientReady() {
        Host.app().sendBroadcast(new Intent("melreria_on_client_ready"));
        Host.settle();
    }

    @Test
    public void firstLaunchStreamsTheLocalizedVideoAndSkipsOnceItPlays() {
        IntroVideoActivity intro = firstLaunch();
        assertEquals("https://www.console-host.example/client/intro-video?language=en", video(intro).getVideoURIString());
        View skip = intro.findViewById(R.id.skipButton);
        assertEquals(View.GONE, skip.getVisibility());
        // The skip button stays GONE until the prepared listener fires.
        video(intro).getOnPreparedListener().onPrepared(null);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    @Test
    public void firstVideoIgnoresTheReadyClientAndEndsOnCompletionErrorOrOk() {
        IntroVideoActivity intro = firstLaunch();
        // Readiness during the first video does not finish it.
        clientReady();
        assertFalse(intro.isFinishing());
        video(intro).getOnCompletionListener().onCompletion(null);
        assertTrue(intro.isFinishing());
        intro = firstLaunch();
        video(intro).getOnErrorListener().onError(null, 1, 0);
        assertTrue(intro.isFinishing());
        intro = firstLaunch();
        // In first-launch mode the center key is consumed, since onKeyDown returns true, and it
        // ends the intro.
        assertTrue(intro.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterLaunchesPlayTheAnimationUntilTheClientIsReady() {
        // The first start and finish use up the first launch, so the next start is a later one.
        Host.start(IntroVideoActivity.class).finish();
        IntroVideoActivity intro = Host.start(IntroVideoActivity.class);
        assertEquals("android.resource://com.melreria.androidtv/" + R.raw.intro_video, video(intro).getVideoURIString());
        // In later-launch mode neither the key nor a completed loop finishes; only readiness does.
        intro.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        video(intro).getOnCompletionListener().onCompletion(null);
        assertFalse(intro.isFinishing());
        clientReady();
        assertTrue(intro.isFinishing());
        intro = Host.start(IntroVideoActivity.class);
        // With the flag already set, the next completion finishes at once.
        AppUtils.clientReady = true;
        video(intro).getOnCompletionListener().onCompletion(null);
        assertTrue(intro.isFinishing());
    }
}
