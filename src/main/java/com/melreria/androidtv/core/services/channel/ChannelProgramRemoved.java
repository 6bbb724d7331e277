/*
 * Broadcast receiver that records which game the user removed from the home-screen channel, so
 * ChannelService.isBlacklisted skips it on later syncs. On a preview-program-browsable-disabled
 * broadcast it reads the program ID extra and looks it up in the program-to-game list that
 * ChannelService.saveProgramIds keeps in default SharedPreferences. The matching game ID is
 * appended to the blacklist in the same preferences. Both values are stored as a JSON object whose
 * "ids" field holds a JSON array written as a string.
 */
package com.melreria.androidtv.core.services.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelProgramRemoved extends BroadcastReceiver {

    /**
     * Rewrites the whole stored list each time; IDs already present are not checked, so a game
     * removed twice is listed twice, which a match-any lookup tolerates.
     */
    private void addToBlacklist(Context context, String gameId) {
        JSONArray array = this.loadBlacklist(context);
        array.put(gameId);
        this.saveBlacklist(context, array);
    }

    /**
     * Returns an empty array when the key is absent or its value has the wrong shape; the "0"
     * default never applies because contains() is checked first.
     */
    private JSONArray loadBlacklist(Context context) {
        JSONArray array = new JSONArray();
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (appPreferences.contains("melreria.channel.blacklistids")) {
            try {
                String subscribedPrograms = appPreferences.getString("melreria.channel.blacklistids", "0");
                if (subscribedPrograms != null) {
                    JSONObject programObject = new JSONObject(subscribedPrograms);
                    // A stored value looks like {"ids":"[\"com.x\"]"}, so the array is parsed a
                    // second time from the string field.
                    String programStrings = programObject.getString("ids");
                    array = new JSONArray(programStrings);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Linear search over entries shaped like {"game_id":"com.x","program_id":42,"channel_id":7};
     * returns the first game ID whose program ID matches, or null if none matches or an entry is
     * malformed.
     */
    private String findGameIdForProgram(Context context, String programId) {
        String gameId = null;
        JSONArray array = this.loadProgramIds(context);
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // program_id is stored as a number; getString yields its decimal text, so 42
                // becomes "42" and compares equal to the broadcast's ID text.
                String removedProgramId = object.getString("program_id");
                String currentGameId = object.get("game_id").toString();
                if (programId.equals(removedProgramId)) {
                    gameId = currentGameId;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("gameportal.log", e.getMessage());
        }
        return gameId;
    }

    private JSONArray loadProgramIds(Context context) {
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
            }
        }
        return array;
    }

    /**
     * Writes the same {"ids":"<array text>"} shape loadBlacklist and ChannelService.isBlacklisted
     * parse; apply() saves asynchronously.
     */
    private void saveBlacklist(Context context, JSONArray blacklistIds) {
        try {
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            JSONObject object = new JSONObject();
            object.put("ids", blacklistIds.toString());
            String blacklistString = object.toString();
            prefsEditor.putString("melreria.channel.blacklistids", blacklistString);
            prefsEditor.apply();

            Log.i("gameportal.log", "Channel::Blacklist::" + blacklistString);
        } catch (Exception e) {
            Log.e("gameportal.log", e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // Other actions are ignored, and a missing action or extras throws and is caught below
            // without changing anything.
            if (intent.getAction().equals("android.media.tv.action.PREVIEW_PROGRAM_BROWSABLE_DISABLED")) {
                // get() plus toString() turns a numeric program ID into decimal text, the form
                // findGameIdForProgram compares against.
                String programId = extras.get("android.media.tv.extra.PREVIEW_PROGRAM_ID").toString();
                String gameId = this.findGameIdForProgram(context, programId);
                if (gameId != null) {
                    this.addToBlacklist(context, gameId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
