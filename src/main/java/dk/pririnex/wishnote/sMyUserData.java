/*
 * Keeps app-wide state in one shared instance so that screens can pass data to each other. It
 * holds the user's JSON profile, a temporary profile and friend record, the gift list as a JSON
 * array, a chosen gift number, a temporary link, a deleted flag and an HTML string. Setters store
 * the given reference as is, and getters return that same reference. setUserData must run before
 * setLinkedLists, and setGiftData before getOneGiftData.
 */
package dk.pririnex.wishnote;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sMyUserData {

    /**
     * Built when the class loads, so getInstance gives every caller this same object.
     */
    private static sMyUserData ourInstance = new sMyUserData();
    private JSONObject userData = null;
    private JSONObject userDataTemp = null;
    private sSingleFriendData friendDataTemp = null;
    private JSONArray giftData = null;
    /**
     * Starts at 0 until setRowGift is called.
     */
    private int rowGift = 0;
    private String linkTemp = "";
    private boolean userDeleted = false;
    private String htmlCode = "";

    public static sMyUserData getInstance() {
        if (ourInstance == null) {
            ourInstance = new sMyUserData();
        }
        return ourInstance;
    }

    private sMyUserData() {
    }

    public void setUserData(JSONObject object) {
        userData = object;
    }

    public void setUserDataTemp(JSONObject object) {
        userDataTemp = object;
    }

    public void setFriendDataTemp(sSingleFriendData object) {
        friendDataTemp = object;
    }

    public void setGiftData(JSONArray json) {
        giftData = json;
    }

    public void setRowGift(int id) {
        rowGift = id;
    }

    public void setLinkTemp(String link) {
        linkTemp = link;
    }

    public void setUserDeleted(boolean deleted) {
        userDeleted = deleted;
    }

    public void setHtmlCode(String code) {
        htmlCode = code;
    }

    /**
     * Adds or replaces the "linkedUsers" string inside the stored profile object itself; a
     * JSONException is only logged and the profile is left as it was.
     */
    public void setLinkedLists(String linkedUsers) {
        try {
            userData.put("linkedUsers", linkedUsers);
        } catch (JSONException je) {
            Log.e("Json ex", je.toString());
        }
    }

    public JSONObject getUserData() {
        return userData;
    }

    public JSONObject getUserDataTemp() {
        return userDataTemp;
    }

    public sSingleFriendData getFriendDataTemp() {
        return friendDataTemp;
    }

    public JSONArray getGiftData() {
        return giftData;
    }

    /**
     * Returns the entry whose "ID" text is exactly the number, or null when nothing matches or an
     * entry lacks "ID". giftData must be set.
     */
    public JSONObject getOneGiftData(int row) {
        try {
            for (int i = 0; i < giftData.length(); i++) {
                // IDs are compared as text, so row 7 matches "7" but not "07", and when two
                // entries share an ID the first one wins.
                if (giftData.getJSONObject(i).getString("ID").equals(String.valueOf(row))) {
                    return giftData.getJSONObject(i);
                }
            }
            return null;
        } catch (JSONException je) {
            // An entry without "ID" ends the whole search here, even if a later entry would have
            // matched.
            Log.e("Json ex", je.toString());
            return null;
        }
    }

    public int getRowGift() {
        return rowGift;
    }

    public String getLinkTemp() {
        return linkTemp;
    }

    public boolean getUserDeleted() {
        return userDeleted;
    }

    public String getHtmlCode() {
        return htmlCode;
    }
}
