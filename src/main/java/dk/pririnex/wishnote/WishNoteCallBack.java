/*
 * Callbacks that receive a finished PHP call's JSON or a downloaded gift list, each with a
 * callNumber.
 */
package dk.pririnex.wishnote;

import java.util.ArrayList;

import org.json.JSONObject;

public interface WishNoteCallBack
{
    void donePHPCallback(JSONObject jObj, int callNumber);
    void doneDownloadGiftImages(ArrayList<sSingleGiftData> giftList, int callNumber);
}
