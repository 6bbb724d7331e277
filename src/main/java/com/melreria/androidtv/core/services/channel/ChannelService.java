/*
 * Broadcast receiver that fills a home-screen preview channel with game programs from a remote EPG
 * feed. onReceive calls syncChannel, which on API 26 or higher uses the default feed URL when none
 * is given, accepts it only if its host has the expected prefix, and fetches it with Volley.
 * processRemoteData then finds or creates the channel by display name, and addPrograms deletes the
 * programs saved from the last sync for it and inserts one preview program per feed item not
 * blacklisted. The program-to-game mapping and the blacklist live in default SharedPreferences and
 * are shared with ChannelProgramRemoved.
 */
package com.melreria.androidtv.core.services.channel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.melreria.androidtv.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URI;
import java.net.URISyntaxException;

import o.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelService extends BroadcastReceiver {

    /**
     * Builds a game-type preview program from one feed item; "packageId", "title", "description"
     * and "image" are required, since getString throws on a missing key and ends the whole batch
     * in processRemoteData. Returns the row ID parsed from the inserted URI.
     */
    @SuppressLint("RestrictedApi")
    private long insertProgram(Context context, long channelId, JSONObject program) throws JSONException {
        String packageId = program.getString("packageId");

        PreviewProgram.Builder tvProgram = new PreviewProgram.Builder();
        tvProgram.setChannelId(channelId)
                .setType(TvContractCompat.PreviewPrograms.TYPE_GAME)
                .setTitle(program.getString("title"))
                .setDescription(program.getString("description"))
                .setPosterArtUri(Uri.parse(program.getString("image")))
                .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_1_1)
                .setInternalProviderId(packageId);

        // The default deep link carries the package under both parameters, e.g. "com.x" gives
        // packageName=com.x and tvchannel=com.x; an "intent" field in the item replaces the whole
        // link.
        String intent = "gameportal://?packageName=" + packageId + "&tvchannel=" + packageId;
        if (program.has("intent")) {
            intent = program.getString("intent");
        }
        tvProgram.setIntentUri(Uri.parse(intent));

        if (program.has("video")) {
            tvProgram.setPreviewVideoUri(Uri.parse(program.getString("video")));
        }

        // Poster aspect ratio 0 is 16:9
        if (program.has("image-ratio") && program.getString("image-ratio").equals("16:9")) {
            // Overrides the 1:1 ratio set on the builder; any other "image-ratio" value keeps 1:1.
            tvProgram.setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9);
        }

        Uri programUri = context.getContentResolver().insert(
                TvContractCompat.PreviewPrograms.CONTENT_URI,
                tvProgram.build().toContentValues()
        );
        Log.i("gameportal.log", "Channel::AddedProgram: " + packageId);
        return ContentUris.parseId(programUri);
    }

    /**
     * Replaces the channel's programs: clearPrograms runs first so last sync's entries are deleted
     * before new ones are inserted, and the saved mapping is then overwritten with only the
     * programs inserted in this call. An exception midway leaves the old programs deleted and the
     * new mapping unsaved.
     */
    private void addPrograms(Context context, long channelId, JSONArray programs) throws JSONException {
        JSONArray programIds = new JSONArray();

        this.clearPrograms(context, channelId);
        for (int i = 0 ; i < programs.length() ; i++) {
            JSONObject program = programs.getJSONObject(i);
            // get() plus toString() also accepts a numeric packageId, giving the string form that
            // blacklist entries are compared with.
            String packageId = program.get("packageId").toString();

            if (!this.isBlacklisted(context, packageId)) {
                long programId = this.insertProgram(context, channelId, program);

                // ContentUris.parseId returns -1 for a URI with no last path segment; such
                // programs are left out of the mapping and so are not cleared on the next sync.
                if (programId > -1) {
                    JSONObject programIdObject = new JSONObject();
                    programIdObject.put("game_id", packageId);
                    // Stored as numbers; clearPrograms reads them back with getString and
                    // Long.parseLong, which works because getString yields their decimal text.
                    programIdObject.put("program_id", programId);
                    programIdObject.put("channel_id", channelId);
                    programIds.put(programIdObject);
                }
            }
        }
        this.saveProgramIds(context, programIds);
    }

    /**
     * A null URL selects the default feed. A URL whose host fails isMelreRiaUrl is dropped with no
     * request and no error report; a malformed URL throws out to onReceive.
     */
    private void loadEpgUrl(final Context context, String URL) throws URISyntaxException {
        if (URL == null) {
            URL = "https://www.gameportal.example/client/epg";
        }

        if (this.isMelreRiaUrl(URL)) {
            this.fetchRemoteData(context, URL);
        }
    }

    @SuppressLint("AnnotateVersionCheck")
    private boolean supportsTvChannels() {
        // Preview channels need API 26; syncChannel, getOrCreateChannel and processRemoteData
        // check this and do no channel work below it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Deletes each saved program that belongs to this channel, then removes the whole mapping key,
     * entries for other channels included. Because the removal follows the loop, any failure, such
     * as an unparsable stored ID, is reported and leaves the key in place.
     */
    private void clearPrograms(Context context, long channelId) {
        try {
            JSONArray programIds = this.loadSavedProgramIds(context);
            for (int i = 0 ; i < programIds.length() ; i++) {
                JSONObject programIdObject = programIds.getJSONObject(i);
                long programId = Long.parseLong(programIdObject.getString("program_id"));
                long targetChannelId = Long.parseLong(programIdObject.getString("channel_id"));
                if (programId > -1 && channelId == targetChannelId) {
                    context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(programId), null, null);
                }
            }
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            prefsEditor.remove("melreria.channel.programids");
            // commit() writes synchronously, so the key is gone before addPrograms inserts and
            // saves new IDs.
            prefsEditor.commit();
        } catch (Exception e) {
            AppUtils.reportError(
                    context,
                    e.getMessage(),
                    "ChannelService.java::clearProgramIds"
            );
        }
    }

    /**
     * Returns 0 when channels are unsupported; an empty title is replaced by a default. A new
     * preview channel is created only when findChannelId finds none with this display name, so
     * repeated syncs reuse one channel per title.
     */
    private long getOrCreateChannel(Context context, String title) {
        long channelId = 0;

        if (this.supportsTvChannels()) {
            if (title.isEmpty()) {
                title = "GamePortal";
            }

            channelId = this.findChannelId(context, title);
            if (channelId == 0) {
                Log.i("gameportal.log", "Creating new channel: " + title);
                Channel.Builder channelBuilder = new Channel.Builder();
                channelBuilder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setDisplayName(title)
                        .setAppLinkIntentUri(Uri.parse("gameportal://?tvchannel=" + context.getPackageName()));
                Uri channelUri = context.getContentResolver().insert(
                        TvContractCompat.Channels.CONTENT_URI,
                        channelBuilder.build().toContentValues()
                );
                channelId = ContentUris.parseId(channelUri);

                // The logo comes from the app's own drawable resource, addressed through an
                // android.resource URI built from the package name and resource ID.
                ChannelLogoUtils.storeChannelLogo(
                        context,
                        channelId,
                        Uri.parse(
                            "android.resource://" + context.getPackageName() +
                            "/" + R.drawable.channel_logo
                        )
                );

                // Asked only when the channel is created, not when an existing one is reused.
                TvContractCompat.requestChannelBrowsable(context, channelId);
            }
        }
        return channelId;
    }

    /**
     * Walks every channel row the query returns and gives the ID of the first whose display name
     * equals title exactly; 0 is returned when none matches or the query gives no cursor, and
     * callers read 0 as not found.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private long findChannelId(Context context, String title) {
        String[] projection = new String[] {
            TvContractCompat.Channels._ID,
            TvContractCompat.Channels.COLUMN_DISPLAY_NAME
        };

        Cursor cursor = context.getContentResolver().query(
            TvContractCompat.Channels.CONTENT_URI,
            projection,
            null,
            null,
            null
        );

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Channel channel = Channel.fromCursor(cursor);
                if (title.equals(channel.getDisplayName())) {
                    // Closed here because the early return skips the close after the loop.
                    cursor.close();
                    return channel.getId();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return 0;
    }

    /**
     * Reads the mapping saved by saveProgramIds; a missing key or unparsable value yields an empty
     * array, the latter also reported, so clearPrograms then deletes nothing.
     */
    private JSONArray loadSavedProgramIds(Context context) {
        JSONArray array = new JSONArray();
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (appPreferences.contains("melreria.channel.programids")) {
            try {
                String subscribedPrograms = appPreferences.getString("melreria.channel.programids", "0");
                if (subscribedPrograms != null) {
                    JSONObject programObject = new JSONObject(subscribedPrograms);
                    String programStrings = programObject.getString("ids");
                    array = new JSONArray(programStrings);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.reportError(
                        context,
                        e.getMessage(),
                        "ChannelService.java::getSavedProgramIds"
                );
            }
        }
        return array;
    }

    /**
     * Parses the blacklist from preferences on every call, so addPrograms parses it once per feed
     * item; a package is blacklisted when any entry equals its ID exactly.
     */
    private boolean isBlacklisted(Context context, String packageId) {
        boolean blacklisted = false;
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (appPreferences.contains("melreria.channel.blacklistids")) {
            try {
                String subscribedPrograms = appPreferences.getString("melreria.channel.blacklistids", "0");
                if (subscribedPrograms != null) {
                    JSONObject programObject = new JSONObject(subscribedPrograms);
                    String programStrings = programObject.getString("ids");
                    JSONArray array = new JSONArray(programStrings);

                    for (int i = 0; i < array.length(); i++) {
                        if (array.getString(i).equals(packageId)) {
                            blacklisted = true;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                AppUtils.reportError(
                        context,
                        e.getMessage(),
                        "ChannelService.java::isBacklistedProgramIds"
                );
            }
        }
        return blacklisted;
    }

    private boolean isMelreRiaUrl(String URL) throws URISyntaxException {
        URI uri = new URI(URL);
        // Only the host's start is compared, so scheme, path and query of the URL do not affect
        // acceptance.
        return uri.getHost().startsWith("www.gameportal.example");
    }

    /**
     * Volley runs the request off the calling thread and delivers callbacks on the main thread, so
     * onReceive returns before the channel is updated.
     */
    private void fetchRemoteData(final Context context, String URL) {
        // A new request queue is created on every sync, and stopped once its answer arrives.
        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest request = new StringRequest(
                Request.Method.GET,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        // An empty body or the literal text "null" counts as a missing feed and is
                        // reported without touching the channel.
                        if (response.length() == 0 || response.equals("null")) {
                            Log.e("gameportal.log", "Response is: "+ response);
                            AppUtils.reportError(
                                    context,
                                    "Missing response: "+ response,
                                    "ChannelService.java::loadJSONFromURL"
                            );
                            return;
                        }

                        try {
                            // Invalid JSON throws here and is reported below, leaving the channel
                            // unchanged.
                            JSONObject json = new JSONObject(response);
                            ChannelService.this.processRemoteData(context, json);
                        } catch (Exception e) {
                            AppUtils.reportError(
                                    context,
                                    e.getMessage(),
                                    "ChannelService.java::loadJSONFromURL"
                            );
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        AppUtils.reportError(
                                context,
                                error.toString(),
                                "ChannelService.java::loadJSONFromURL"
                        );
                    }
                }
        );
        queue.add(request);
    }

    /**
     * Expects a "content" field holding the program array, as an array or its text, since
     * getString returns either in text form, and an optional "channel" title that falls back to a
     * default.
     */
    private void processRemoteData(Context context, JSONObject jsonObject) {
        if (this.supportsTvChannels()) {
            String error = null;
            if (jsonObject.has("content")) {
                try {
                    Log.i("gameportal.log", "Remote data received" + jsonObject.toString());
                    String channelTitle = "GamePortal";
                    if (jsonObject.has("channel")) {
                        channelTitle = jsonObject.getString("channel");
                    }

                    long channelId = this.findChannelId(context, channelTitle);
                    // getOrCreateChannel repeats the lookup before creating, so a channel added
                    // between the two calls is still reused.
                    if (channelId == 0) {
                        channelId = this.getOrCreateChannel(context, channelTitle);
                    }

                    // A non-positive ID means no channel was found or created; the error is
                    // reported and no programs are touched.
                    if (channelId > 0) {
                        JSONArray programs = new JSONArray(jsonObject.getString("content"));
                        this.addPrograms(context, channelId, programs);
                    } else {
                        error = "Can not find Channel " + channelTitle;
                        AppUtils.reportError(
                            context,
                            error,
                            "ChannelService.java::processRemoteContentDataResponse"
                        );
                    }
                    // Returning here keeps the report below for the exception and
                    // missing-"content" cases only.
                    return;
                } catch (Exception e) {
                    error = e.getMessage();
                }
            } else {
                error = "Channel response has no content property";
            }

            AppUtils.reportError(
                context,
                error,
                "ChannelService.java::processRemoteContentDataResponse"
            );
        }
    }

    /**
     * Writes the {"ids":"<array text>"} shape both loaders parse; an empty array still writes the
     * key, so the next clearPrograms finds nothing to delete.
     */
    private void saveProgramIds(Context context, JSONArray programIds) {
        try {
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            JSONObject object = new JSONObject();
            object.put("ids", programIds.toString());
            prefsEditor.putString("melreria.channel.programids", object.toString());
            prefsEditor.commit();
        } catch (Exception e) {
            AppUtils.reportError(
                    context,
                    e.getMessage(),
                    "ChannelService.java::saveProgramIds"
            );
        }
    }

    /**
     * URL null selects the default feed; on supported devices the work continues asynchronously
     * after this returns.
     */
    public void syncChannel(Context context, String URL) throws URISyntaxException {
        if (this.supportsTvChannels()) {
            this.loadEpgUrl(context, URL);
        } else {
            Log.w(
                    "gameportal.log",
                    "The media.tv.Channel service API is not supported." +
                            " Needs API 26 or higher"
            );
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Every broadcast this receiver gets triggers a sync with the default feed, whatever
            // its action.
            this.syncChannel(context, null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
