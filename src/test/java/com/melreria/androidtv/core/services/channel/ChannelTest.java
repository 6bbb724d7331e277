package com.melreria.androidtv.core.services.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.tv.TvContract;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.NetworkDispatcher;
import com.melreria.androidtv.Host;
import com.melreria.androidtv.core.MelreRiaActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

/** The TV channel: ChannelService fed by an EPG server on this machine, and ChannelProgramRemoved. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /**
     * g1 carries its own ratio and intent and g2 carries neither, so the sync must fill g2's
     * defaults.
     */
    private static final String EPG = "{content:[{packageId:'g1',title:'One',description:'First',image:'https://img/1.png',"
            + "'image-ratio':'16:9',intent:'gameportal://?packageName=g1&from=epg'},{packageId:'g2',title:'Two',description:'Second',image:'https://img/2.png'}]}";

    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String answer;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // answer is read at request time, so a test may set it after start. An empty body is
            // sent with length -1, meaning no body, and the count rises only after the exchange
            // closes.
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            requests.incrementAndGet();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url() {
        return "http://www.gameportal.example:" + server.getAddress().getPort() + "/client/epg";
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    private static ShadowContentResolver provider() {
        return shadowOf(Host.app().getContentResolver());
    }

    private static List<ShadowContentResolver.InsertStatement> inserts() {
        return provider().getInsertStatements();
    }

    /**
     * sync compares this count before and after, so earlier failures cannot satisfy its wait.
     */
    private static long missing() {
        return ShadowLog.getLogsForTag("melreria.log").stream().filter(log -> log.msg.contains("Missing response")).count();
    }

    /**
     * Counts live Volley NetworkDispatcher threads, so a test can check that a sync leaves none
     * running beyond those it found.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    private void sync(String epg) throws Exception {
        answer = epg;
        long missing = missing();
        new ChannelService().syncChannel(Host.app(), url());
        // A successful sync stores program ids. An empty or null answer never does, so a new log
        // line is the other way out of the wait.
        Host.await(() -> preferences().contains("melreria.channel.programids") || missing() > missing);
    }

    @Test
    public void syncCreatesThePreviewChannelAndReplacesItsPrograms() throws Exception {
        long running = dispatchers();
        sync(EPG);
        Host.await(() -> dispatchers() <= running);
        assertTrue(dispatchers() <= running);
        // Insert 0 is the channel, and inserts 1 and 2 are the programs in EPG order.
        ContentValues channel = inserts().get(0).getContentValues();
        assertEquals(TvContract.Channels.CONTENT_URI, inserts().get(0).getUri());
        assertEquals("GamePortal", channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getAsString(TvContract.Channels.COLUMN_TYPE));
        ContentValues first = inserts().get(1).getContentValues();
        assertEquals("gameportal://?packageName=g1&from=epg", first.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
        // The 16:9 image-ratio gives 0, TvContract's 16:9 constant, and g2 without a ratio gets 3.
        assertEquals(0, (int) first.getAsInteger(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO));
        ContentValues second = inserts().get(2).getContentValues();
        // Without an intent, g2 gets a gameportal link carrying its id as both packageName and
        // tvchannel.
        assertEquals("gameportal://?packageName=g2&tvchannel=g2", second.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
        assertEquals(3, (int) second.getAsInteger(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO));
        // The stored list maps g1 to program 2 and g2 to program 3, both on channel 1.
        assertEquals("{\"ids\":\"[{\\\"game_id\\\":\\\"g1\\\",\\\"program_id\\\":2,\\\"channel_id\\\":1},"
                + "{\\\"game_id\\\":\\\"g2\\\",\\\"program_id\\\":3,\\\"channel_id\\\":1}]\"}", preferences().getString("melreria.channel.programids", null));
    }

    @Test
    public void blacklistedGamesAreSkippedAndTheChannelsOldProgramsCleared() throws Exception {
        // An existing GamePortal channel with id 5 means no channel insert, and the programs go to
        // channel 5.
        RoboCursor channels = new RoboCursor();
        channels.setColumnNames(List.of(TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NAME));
        channels.setResults(new Object[][] {{5L, "GamePortal"}});
        provider().setCursor(TvContract.Channels.CONTENT_URI, channels);
        // g2 is blacklisted. Stored programs are 11 on channel 5 and 12 on channel 9, so only
        // program 11 should be deleted.
        preferences().edit().putString("melreria.channel.blacklistids", "{\"ids\":\"[\\\"g2\\\"]\"}")
                .putString("melreria.channel.programids", "{\"ids\":\"[{\\\"game_id\\\":\\\"g1\\\",\\\"program_id\\\":11,\\\"channel_id\\\":5},"
                        + "{\\\"game_id\\\":\\\"g3\\\",\\\"program_id\\\":12,\\\"channel_id\\\":9}]\"}").commit();
        answer = EPG;
        new ChannelService().syncChannel(Host.app(), url());
        Host.await(() -> inserts().size() > 0);
        assertEquals(1, provider().getDeleteStatements().size());
        assertEquals(TvContract.buildPreviewProgramUri(11), provider().getDeleteStatements().get(0).getUri());
        assertEquals(1, inserts().size());
        assertEquals("g1", inserts().get(0).getContentValues().getAsString(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID));
        assertEquals(5L, (long) inserts().get(0).getContentValues().getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        // The service must close the channel cursor it read.
        assertTrue(channels.isClosed());
    }

    @Test
    public void anEmptyOrNullAnswerLeavesTheChannelAlone() throws Exception {
        // Both answers are fetched, two requests in all, yet neither inserts anything.
        sync("");
        sync("null");
        assertEquals(2, requests.get());
        assertEquals(0, inserts().size());
    }

    @Test
    public void onlyGamePortalAddressesAreFetched() throws Exception {
        // The same server reached by raw IP must never be requested; the sleep gives a wrongly
        // sent request time to arrive.
        new ChannelService().syncChannel(Host.app(), "http://127.0.0.1:" + server.getAddress().getPort() + "/client/epg");
        Thread.sleep(300);
        assertEquals(0, requests.get());
    }

    @Test
    public void channelDataMessageSyncsWithTheTvChannelFeatureOrTest() throws Exception {
        answer = EPG;
        Host.start(MelreRiaActivity.class);
        // A plain message without the feature extra fetches nothing, test:true syncs (three
        // inserts), and a start with feature_tvchannel "1" fetches on a plain message, making the
        // second request.
        Host.send("{action:'client_set_channel_data',url:'" + url() + "'}");
        Thread.sleep(300);
        assertEquals(0, requests.get());
        Host.send("{action:'client_set_channel_data',url:'" + url() + "',test:true}");
        Host.await(() -> inserts().size() == 3);
        Host.start(MelreRiaActivity.class, new Intent().putExtra("feature_tvchannel", "1"));
        Host.send("{action:'client_set_channel_data',url:'" + url() + "'}");
        Host.await(() -> requests.get() == 2);
        assertEquals(2, requests.get());
    }

    @Test
    public void removingAProgramBlacklistsItsGame() {
        preferences().edit().putString("melreria.channel.programids", "{\"ids\":\"[{\\\"game_id\\\":\\\"g1\\\",\\\"program_id\\\":7,\\\"channel_id\\\":1}]\"}").commit();
        // Program 8 matches no stored id and changes nothing. Program 7 maps to g1, which gets
        // blacklisted. Idling the main looper delivers each broadcast before the next one is sent.
        for (long program : new long[] {8, 7}) {
            Host.app().sendBroadcast(new Intent("android.media.tv.action.PREVIEW_PROGRAM_BROWSABLE_DISABLED")
                    .putExtra("android.media.tv.extra.PREVIEW_PROGRAM_ID", program));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("{\"ids\":\"[\\\"g1\\\"]\"}", preferences().getString("melreria.channel.blacklistids", null));
    }
}
