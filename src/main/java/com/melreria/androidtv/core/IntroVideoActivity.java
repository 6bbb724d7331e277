/*
 * Plays an intro video and then finishes with RESULT_OK, hiding the video views and the spinner
 * first. On the first launch it streams a video in the device language that the user can skip; on
 * later launches it plays a bundled animation. The skippable flag gates finishIntro: while the
 * first-time video is active, the client-ready broadcast cannot end the intro, and only a skip,
 * the video's completion or a playback error clear the flag and finish. During the bundled
 * animation the flag stays false, so the intro ends on the broadcast, or when the animation ends
 * if the client is already ready.
 */
package com.melreria.androidtv.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.melreria.androidtv.R;

import java.util.Locale;

import o.AppUtils;

public class IntroVideoActivity extends Activity {

    /**
     * True only between setting up the first-time video and its skip, completion or error; while
     * it is true, finishIntro returns without doing anything.
     */
    private boolean skippable = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only hears the broadcast while
     * this activity exists.
     */
    BroadcastReceiver clientReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("melreria_on_client_ready")) {
                finishIntro();
            }
        }
    };


    /**
     * Finishes the intro unless the first-time video is still playing
     */
    private void finishIntro() {

        if (!skippable) {
            // Posted to the main thread so the view changes and finish run there, whichever
            // callback calls this method.
            runOnUiThread(new Runnable() {
                public void run() {
                    hideIntroViews();
                    ProgressBar progressBar = findViewById(R.id.progress);
                    progressBar.setVisibility(View.GONE);

                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }


    private void hideIntroViews() {
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setVisibility(View.GONE);
        Button skip = findViewById(R.id.skipButton);
        skip.setVisibility(View.GONE);
        View hint = findViewById(R.id.skipHint);
        hint.setVisibility(View.GONE);
    }

    private void playFirstTimeIntroVideo() {
        final VideoView videoView = findViewById(R.id.videoView);
        final ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        final Button skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                skippable = false;
                finishIntro();
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                skippable = false;
                finishIntro();
            }
        });

        // Set after the click listeners are attached; from here the broadcast is ignored until a
        // listener or the D-pad handler clears it.
        skippable = true;

        // The device language, e.g. "de", is sent as a query parameter so the server picks the
        // video's language.
        String lang = Locale.getDefault().getLanguage();
        String url = "https://www.console-host.example/client/intro-video?language=" + lang;
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                skippable = false;
                finishIntro();
            }
        });
        // Playback starts only once the stream is prepared; the skip button then appears and takes
        // focus so a remote's D-pad can press it.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                skipButton.setVisibility(View.VISIBLE);
                skipButton.setFocusable(true);
                skipButton.requestFocus();
                skipButton.setFocusableInTouchMode(true);
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                skippable = false;
                AppUtils.reportError(getApplicationContext(), "MediaPlayer::OnError", "IntroVideoActivity.java::playFirstTimeIntroVideo");
                finishIntro();
                return true;
            }
        });

        videoView.setVideoURI(Uri.parse(url));
    }


    private void playIntroAnimationVideo() {
        final ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        VideoView view = findViewById(R.id.videoView);
        if (view != null) {
            // If the animation ends before the client is ready, only the spinner is shown; the
            // later broadcast then ends the intro, since skippable is false on this path.
            view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    progressBar.setVisibility(View.VISIBLE);

                    if(AppUtils.clientReady){
                        finishIntro();
                        return;
                    }
                }
            });

            view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AppUtils.reportError(getApplicationContext(), "MediaPlayer::OnError", "IntroVideoActivity.java::playIntroAnimationVideo");
                    finishIntro();
                    return true;
                }
            });

            view.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_video));
            view.start();
        }
    }


    private void showIntroOrPlayAnimation() {
        // Check if we have played the intro for the first time.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is stored right after the first-time video is started, so every later launch
        // takes the bundled animation even if that video failed or was skipped.
        if (!prefs.contains("melreria.played")) {
            // Play the full animation.
            playFirstTimeIntroVideo();
            // Update settings.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("melreria.played", true);
            editor.apply();
        } else {
            playIntroAnimationVideo();
        }
    }


    // ##### BASE ACTIVITY ##### //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        registerReceiver(clientReadyReceiver, new IntentFilter("melreria_on_client_ready"));
        showIntroOrPlayAnimation();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(clientReadyReceiver);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The center key is always consumed, but it ends the intro only while the first-time video
        // may be skipped.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if(skippable){
                skippable = false;
                finishIntro();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
