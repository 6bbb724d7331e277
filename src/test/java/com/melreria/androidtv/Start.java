/*
 * Drives one activity of the app under Robolectric from system properties: a device JSON file, the
 * activity name, launch data and extras, and a file of scripted lines. run builds the launch
 * intent, then passes "launch" and each scripted line to play. play turns each line into a page
 * message, key press, broadcast, video event, leave or launch, then calls settle. settle
 * repeatedly advances Host and calls watch, which prints only what is new since its last look,
 * tracked by the counters and the shown map. A Host.Exit from any step marks the app closed. When
 * the script ends, run prints the finishing result, the stored preferences and the TV provider
 * rows.
 */
package com.melreria.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.android.providers.tv.TvProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs one activity of the app as Android starts it, on a device and page messages of
 * the user's own, and prints what the app does. It is left out of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PrintingWebView.class)
public class Start {

    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            Host.out.accept("webview " + url);
            // Calling super keeps ShadowWebView's own bookkeeping, such as the last loaded URL,
            // working.
            super.loadUrl(url);
        }
    }

    /**
     * Last visibility printed for each app view. A view prints again only when its visibility
     * differs, and its first sighting always prints because put then returns null.
     */
    private final Map<View, Integer> shown = new HashMap<>();
    /**
     * Numbers of toasts, broadcasts and resolver statements already printed. watch moves each up
     * to the current total, so nothing prints twice.
     */
    private int toasts;
    private int broadcasts;
    private int writes;
    /**
     * Resolved once in run and reused for every later launch in the script.
     */
    private Class<? extends Activity> activity;
    private Intent intent = new Intent(Intent.ACTION_MAIN);
    // The app is closed until the run starts it, and after it exits; left while its user is away
    private boolean exited = true;
    /**
     * Set by "leave". A later "launch" while this is set reopens the app instead of starting a new
     * process.
     */
    private boolean left;

    @Test
    public void run() throws Exception {
        // Set first, so the shadow's loadUrl lines also reach stdout. The flush keeps each line
        // visible at once.
        Host.out = line -> {
            System.out.println(line);
            System.out.flush();
        };
        TvProvider.install();
        // Without the property Host.device is never called.
        if (System.getProperty("device") != null) {
            Host.device(new JSONObject(Files.readString(Paths.get(System.getProperty("device")))));
        }
        String name = System.getProperty("activity", "MainActivity");
        // Names starting with "installer." are used as given, and any other name gets the package
        // prefix, so MainActivity becomes com.melreria.androidtv.MainActivity. asSubclass throws
        // ClassCastException for a class that is not an Activity.
        activity = Class.forName(name.startsWith("installer.") ? name : "com.melreria.androidtv." + name).asSubclass(Activity.class);
        // With data the launch becomes ACTION_VIEW for that URI and replaces the ACTION_MAIN
        // default.
        if (System.getProperty("data") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("data")));
        }
        // Booleans stay booleans, and every other value, numbers included, goes in as its string.
        // For example {"feature_tvchannel":1} puts the string "1".
        JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
        for (String key : (Iterable<String>) extras::keys) {
            Object value = extras.get(key);
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
        // Without the property the run does only the launch.
        List<String> messages = System.getProperty("messages") == null ? List.of() : Files.readAllLines(Paths.get(System.getProperty("messages")));
        // exited starts true, so this first line always takes the new-process branch.
        play("launch");
        for (String line : messages) {
            play(line.trim());
        }
        // Prints the result of a root that is finishing. It is skipped after an exit, whose line
        // is already printed.
        if (!exited && Host.root().isFinishing()) {
            Host.out.accept(Host.result(Host.root()));
        }
        // Flushes pending SharedPreferences apply() writes so the files listed below exist on
        // disk.
        QueuedWork.waitToFinish();
        // listFiles returns null when the directory does not exist; that case becomes an empty
        // loop.
        File[] stored = new File(Host.app().getDataDir(), "shared_prefs").listFiles();
        for (File file : stored == null ? new File[0] : stored) {
            // A file prefs.xml is reopened as the preferences named "prefs" so its map can be
            // printed.
            String preferences = file.getName().replaceFirst("\\.xml$", "");
            Host.out.accept("stored " + preferences + " " + Host.app().getSharedPreferences(preferences, 0).getAll());
        }
        for (Map.Entry<String, List<ContentValues>> table : TvProvider.rows().entrySet()) {
            for (ContentValues row : table.getValue()) {
                Host.out.accept("provider holds " + table.getKey() + " " + row);
            }
        }
    }

    /** Plays one line of the user, the page or the device, and lets the app answer. */
    private void play(String line) throws Exception {
        // While the app is closed only "launch" passes. Empty lines are dropped silently, and any
        // other line is reported as skipped.
        if (exited && !line.equals("launch")) {
            if (!line.isEmpty()) {
                Host.out.accept("skipped, the app is closed: " + line);
            }
            return;
        }
        try {
            // "network on" sets Host online and any other "network ..." line sets it offline. The
            // line is then rewritten into a connectivity broadcast so the branch below delivers
            // it.
            if (line.startsWith("network ")) {
                Host.out.accept(line);
                Host.online(line.equals("network on"));
                line = "broadcast " + ConnectivityManager.CONNECTIVITY_ACTION;
            }
            if (line.startsWith("{")) {
                Host.out.accept("page " + line);
                if (Host.bridge() == null) {
                    Host.out.accept("  (no page listens)");
                } else {
                    Host.send(line);
                }
            } else if (line.startsWith("key ")) {
                // The code after "key " must be decimal; a NumberFormatException leaves play,
                // since only Host.Exit is caught. For example "key 23" prints "key
                // KEYCODE_DPAD_CENTER", then a down and an up go to the front activity.
                int code = Integer.parseInt(line.substring(4).trim());
                Host.out.accept("key " + KeyEvent.keyCodeToString(code));
                Host.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                Host.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (line.startsWith("broadcast ")) {
                // Splitting into at most three parts lets the extras JSON hold spaces. Every extra
                // is read with getLong, so "broadcast X {a:5}" sends action X with long a=5, and a
                // non-numeric value throws JSONException.
                String[] parts = line.split(" ", 3);
                Intent broadcast = new Intent(parts[1]);
                JSONObject values = new JSONObject(parts.length > 2 ? parts[2] : "{}");
                for (String key : (Iterable<String>) values::keys) {
                    broadcast.putExtra(key, values.getLong(key));
                }
                Host.out.accept("system broadcast " + Host.describe(broadcast));
                Host.app().sendBroadcast(broadcast);
                // The shadow application records this broadcast as well; counting it here stops
                // watch from printing it as one the app sent.
                broadcasts++;
            } else if (line.startsWith("video ")) {
                Host.out.accept(line);
                video(line);
            } else if (line.equals("leave")) {
                Host.out.accept(line);
                left = true;
                Host.leave();
            } else if (line.equals("launch") && exited) {
                // A new process of the app on the same device
                exited = false;
                left = false;
                // A copy, so changes the app makes to its intent do not carry into the next
                // launch.
                Host.start(activity, new Intent(intent));
                if (Host.webView() != null) {
                    Host.out.accept("webview user agent " + Host.webView().getSettings().getUserAgentString());
                }
            } else if (line.equals("launch") && left) {
                Host.out.accept(line);
                left = false;
                Host.reopen();
            } else {
                return;
            }
            // Each handled line settles before the next, so its effects print in script order.
            settle();
        } catch (Host.Exit exit) {
            watch();
            for (IntentForResult started; (started = shadowOf(Host.front()).getNextStartedActivityForResult()) != null; ) {
                Host.out.accept("starts " + Host.describe(started.intent));
            }
            Host.out.accept("exit: the app closes, " + exit.getMessage());
            exited = true;
        }
    }

    /** The front activity's video player reports that the stream is ready, played to its end, or failed. */
    private static void video(String line) {
        // The front activity may have no videoView. Each event fires only when its listener is
        // set, and a null MediaPlayer is passed.
        VideoView view = Host.front().findViewById(R.id.videoView);
        ShadowVideoView video = view == null ? null : shadowOf(view);
        if (video != null && line.equals("video prepared") && video.getOnPreparedListener() != null) {
            video.getOnPreparedListener().onPrepared(null);
        } else if (video != null && line.equals("video complete") && video.getOnCompletionListener() != null) {
            video.getOnCompletionListener().onCompletion(null);
        } else if (video != null && line.equals("video error") && video.getOnErrorListener() != null) {
            // The error goes out as MEDIA_ERROR_UNKNOWN with extra 0.
            video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } else {
            Host.out.accept("  (no video listens)");
        }
    }

    /** Lets the looper, the started activities and services and the network answers settle. */
    private void settle() throws Exception {
        // Twenty rounds 100 ms apart, about two seconds, give work on other threads time to
        // answer. Watching after each round prints events in the order they happened.
        for (int i = 0; i < 20; i++) {
            Host.settle();
            watch();
            Thread.sleep(100);
        }
    }

    /** Prints the toasts, broadcasts, TV provider writes and view changes since the last look. */
    private void watch() {
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            Host.out.accept("toast " + ShadowToast.getTextOfLatestToast());
        }
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            Host.out.accept("broadcast " + Host.describe(sent.get(broadcasts)));
        }
        // An InsertStatement prints with its values, and any other statement prints as a delete.
        List<ShadowContentResolver.Statement> statements = shadowOf(Host.app().getContentResolver()).getStatements();
        for (; writes < statements.size(); writes++) {
            ShadowContentResolver.Statement write = statements.get(writes);
            Host.out.accept("provider " + (write instanceof ShadowContentResolver.InsertStatement
                    ? "insert " + write.getUri() + " " + ((ShadowContentResolver.InsertStatement) write).getContentValues() : "delete " + write.getUri()));
        }
        // Finally the whole view tree of the front window is walked.
        watch(Host.front().getWindow().getDecorView());
    }

    private void watch(View view) {
        // Only app resource ids pass, those whose top byte is 0x7f: 0x7f0a0012 >>> 24 is 0x7f,
        // while NO_ID (-1) and framework ids fail. put stores the current visibility and returns
        // the previous one, so an unchanged view prints nothing.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f && !Integer.valueOf(view.getVisibility()).equals(shown.put(view, view.getVisibility()))) {
            String id = view.getResources().getResourceEntryName(view.getId());
            Host.out.accept("view " + id + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        }
        // Children are visited even when their parent has no app id.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                watch(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
