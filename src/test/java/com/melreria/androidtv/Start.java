package com.melreria.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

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
            super.loadUrl(url);
        }
    }

    private final Map<View, Integer> shown = new HashMap<>();
    private int toasts;
    private int broadcasts;
    private int inserts;
    private int deletes;

    @Test
    public void run() throws Exception {
        Host.out = line -> {
            System.out.println(line);
            System.out.flush();
        };
        if (System.getProperty("device") != null) {
            Host.device(new JSONObject(Files.readString(Paths.get(System.getProperty("device")))));
        }
        String name = System.getProperty("activity", "MainActivity");
        Class<? extends Activity> activity = Class.forName(name.startsWith("installer.") ? name : "com.melreria.androidtv." + name).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("data") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("data")));
        }
        JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
        for (String key : (Iterable<String>) extras::keys) {
            Object value = extras.get(key);
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
        List<String> messages = System.getProperty("messages") == null ? List.of() : Files.readAllLines(Paths.get(System.getProperty("messages")));
        try {
            Host.start(activity, intent);
            settle();
            for (String line : messages) {
                line = line.trim();
                if (line.startsWith("{")) {
                    Host.out.accept("page " + line);
                    Host.send(line);
                } else if (line.startsWith("key ")) {
                    int code = Integer.parseInt(line.substring(4).trim());
                    Host.out.accept("key " + KeyEvent.keyCodeToString(code));
                    Host.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    Host.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                } else if (line.startsWith("broadcast ")) {
                    String[] parts = line.split(" ", 3);
                    Intent broadcast = new Intent(parts[1]);
                    JSONObject values = new JSONObject(parts.length > 2 ? parts[2] : "{}");
                    for (String key : (Iterable<String>) values::keys) {
                        broadcast.putExtra(key, values.getLong(key));
                    }
                    Host.out.accept("system broadcast " + Host.describe(broadcast));
                    Host.app().sendBroadcast(broadcast);
                    broadcasts++;
                } else {
                    continue;
                }
                settle();
            }
            if (Host.root().isFinishing()) {
                Host.out.accept("result " + shadowOf(Host.root()).getResultCode());
            }
        } catch (Host.Exit exit) {
            watch();
            for (IntentForResult started; (started = shadowOf(Host.front()).getNextStartedActivityForResult()) != null; ) {
                Host.out.accept("starts " + Host.describe(started.intent));
            }
            Host.out.accept("exit: the app closes, " + exit.getMessage());
        }
        Host.out.accept("stored " + PreferenceManager.getDefaultSharedPreferences(Host.app()).getAll());
    }

    /** Lets the looper, the started activities and services and the network answers settle. */
    private void settle() throws Exception {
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
        ShadowContentResolver provider = shadowOf(Host.app().getContentResolver());
        for (; inserts < provider.getInsertStatements().size(); inserts++) {
            ShadowContentResolver.InsertStatement insert = provider.getInsertStatements().get(inserts);
            Host.out.accept("provider insert " + insert.getUri() + " " + insert.getContentValues());
        }
        for (; deletes < provider.getDeleteStatements().size(); deletes++) {
            Host.out.accept("provider delete " + provider.getDeleteStatements().get(deletes).getUri());
        }
        watch(Host.front().getWindow().getDecorView());
    }

    private void watch(View view) {
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f && !Integer.valueOf(view.getVisibility()).equals(shown.put(view, view.getVisibility()))) {
            String id = view.getResources().getResourceEntryName(view.getId());
            Host.out.accept("view " + id + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                watch(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
