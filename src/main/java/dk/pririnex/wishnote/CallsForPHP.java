/*
 * Sends every server request the app makes and turns each reply into a callback. Each public
 * request method names one script and its name/value pairs. callPHP posts them as a form with Ion,
 * and answer parses the reply and decides between a JSON result and null. The image methods build
 * the address with serverImageUrl and fetch the image through loadImage. They report through
 * doneDownloadGiftImages instead, which also happens when there is no link. One instance keeps the
 * context, the alert helper and the server base address for all calls.
 */
package dk.pririnex.wishnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the php scripts of the server, one script a call. The server answers JSON with
 * "success" and "message". The caller gets donePHPCallback(reply, callNumber) on the main thread
 * when success is "1", and donePHPCallback(null, callNumber) otherwise, after an alert that tells
 * why when the server says why. Image downloads always end in doneDownloadGiftImages, also when
 * there was no image.
 */
public class CallsForPHP
{
    private Context context;
    private HelpFunctions HP;
    private String serverUrl;

    public CallsForPHP(Context pContext)
    {
        context = pContext;
        HP = new HelpFunctions(pContext);
        // Script names and "images/" are appended without a separator, so this base address must
        // end in its own slash.
        serverUrl = pContext.getString(R.string.server_url);
    }

    public void getUserData(String username, String password, int loginType, WishNoteCallBack callBack, int callNumber)
    {
        // loginType goes out as decimal text, for example 2 becomes "2".
        callPHP("getUserData.php", callBack, callNumber, "username", username, "password", password, "loginType", String.valueOf(loginType));
    }

    public void createNewUser(String username, String password, String firstname, String lastname, String email, String birthday, String imageLink, String created, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("createNewUser.php", callBack, callNumber, "username", username, "password", password, "firstname", firstname,
                "lastname", lastname, "email", email, "birthday", birthday, "imageLink", imageLink, "created", created);
    }

    public void sendEmailForgotPassword(String email, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("sendEmailForgotPassword.php", callBack, callNumber, "email", email);
    }

    public void updateUser(String tokenKey, String userID, String firstname, String lastname, String email, String birthday, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("updateUser.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "firstname", firstname,
                "lastname", lastname, "email", email, "birthday", birthday);
    }

    public void deleteUser(String tokenKey, String userID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("deleteUser.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID);
    }

    /**
     * Stores the local file under the given name on the server.
     */
    public void uploadFile(String localPath, String filename, final WishNoteCallBack callBack, final int callNumber)
    {
        // The name travels URL-encoded in the query string, and the file itself is the request
        // body, not a form field. The reply goes through the same answer logic as the form calls.
        Ion.with(context)
                .load(serverUrl + "uploadFile.php?filename=" + Uri.encode(filename))
                .setFileBody(new File(localPath))
                .asString()
                .setCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onCompleted(Exception e, String reply)
                    {
                        answer(e, reply, callBack, callNumber);
                    }
                });
    }

    public void deleteFile(String filename, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("deleteFile.php", callBack, callNumber, "filename", filename);
    }

    public void getGiftTable(String tokenKey, String userID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("getGiftTable.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID);
    }

    public void createNewGift(String tokenKey, String userID, String date, String shopItem, String description, String imageLink, String boughtByID, String prio, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("createNewGift.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "date", date, "shopItem", shopItem,
                "description", description, "imageLink", imageLink, "boughtByID", boughtByID, "prio", prio);
    }

    public void updateGift(String tokenKey, String userID, String date, String shopItem, String description, String imageLink, String boughtByID, String prio, String urlLink, String price, String giftID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("updateGift.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "date", date, "shopItem", shopItem,
                "description", description, "imageLink", imageLink, "boughtByID", boughtByID, "prio", prio, "urlLink", urlLink,
                "price", price, "giftID", giftID);
    }

    public void deleteGift(String tokenKey, String userID, String giftID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("deleteGift.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "giftID", giftID);
    }

    public void getFriends(String tokenKey, String userID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("getFriends.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID);
    }

    /**
     * userList is a comma separated list of user IDs, e.g. "4, 9, 12".
     */
    public void getSelectedUsers(String tokenKey, String userList, String userID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("getSelectedUsers.php", callBack, callNumber, "tokenKey", tokenKey, "userList", userList, "userID", userID);
    }

    public void getRequestList(String tokenKey, String userID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("getRequestList.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID);
    }

    public void updateFriendList(String tokenKey, String userID, String friendID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("updateFriendList.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "friendID", friendID);
    }

    public void deleteFriendRequest(String tokenKey, String userID, String friendID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("deleteFriendRequest.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "friendID", friendID);
    }

    public void deleteFriend(String tokenKey, String userID, String friendID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("deleteFriend.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "friendID", friendID);
    }

    public void getSearchRequestList(String tokenKey, String userID, String searchCriteria, String friends, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("getSearchRequestList.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "searchCriteria", searchCriteria, "friends", friends);
    }

    public void addFriendRequestItem(String tokenKey, String userID, String username, String friendID, String friendUsername, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("addFriendRequestItem.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "username", username,
                "friendID", friendID, "friendUsername", friendUsername);
    }

    public void getLinkedLists(String tokenKey, String userID, String option, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("getLinkedLists.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "option", option);
    }

    /**
     * Creates a linked list: a user without a login of its own, kept by the caller.
     */
    public void createLinkedList(String tokenKey, String userID, String firstname, String lastname, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("createLinkedList.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "firstname", firstname, "lastname", lastname);
    }

    public void deleteLinkedList(String tokenKey, String userID, String linkedID, WishNoteCallBack callBack, int callNumber)
    {
        callPHP("deleteLinkedList.php", callBack, callNumber, "tokenKey", tokenKey, "userID", userID, "linkedID", linkedID);
    }

    /**
     * Downloads the image of the gift at index, sets it on the gift and calls
     * doneDownloadGiftImages(gifts, index). The gift list is the one shown, so the image belongs
     * to the row at index.
     */
    public void downloadFile(JSONArray jsonGifts, final ArrayList<sSingleGiftData> gifts, final WishNoteCallBack callBack, final int index)
    {
        // An index past the end of the list still produces a callback, because a null gift gives a
        // null address and loadImage then answers with no image.
        final sSingleGiftData gift = index < gifts.size() ? gifts.get(index) : null;

        loadImage(gift == null ? null : serverImageUrl(gift.getGiftImageLink()), new FutureCallback<Bitmap>()
        {
            @Override
            public void onCompleted(Exception e, Bitmap image)
            {
                // The callback always fires once per request, even for a missing gift, so the
                // caller gets an answer for every index it asks for.
                if (gift != null)
                {
                    // image is null when the link was empty or the download failed. The loading
                    // flag is cleared in either case.
                    gift.setGiftImage(image);
                    gift.setLoading(false);
                }
                callBack.doneDownloadGiftImages(gifts, index);
            }
        });
    }

    public void downloadFriendImage(JSONArray jsonFriends, final ArrayList<sSingleFriendData> friends, final WishNoteCallBack callBack, final int index)
    {
        final sSingleFriendData friend = index < friends.size() ? friends.get(index) : null;

        loadImage(friend == null ? null : serverImageUrl(friend.getImageLink()), new FutureCallback<Bitmap>()
        {
            @Override
            public void onCompleted(Exception e, Bitmap image)
            {
                if (friend != null)
                {
                    friend.setFriendImage(image);
                    friend.setLoading(false);
                }
                // Friend images report through the gift callback with an empty list. Only the
                // index tells the caller which friend got its picture.
                callBack.doneDownloadGiftImages(new ArrayList<sSingleGiftData>(), index);
            }
        });
    }

    /**
     * Downloads a Facebook profile picture and hands it on as the image of a one-element list.
     */
    public void downloadFBUserImage(String url, Bitmap image, final WishNoteCallBack callBack, final int callNumber)
    {
        // The image parameter is not read here. The picture comes only from the download.
        loadImage(url, new FutureCallback<Bitmap>()
        {
            @Override
            public void onCompleted(Exception e, Bitmap picture)
            {
                ArrayList<sSingleGiftData> list = new ArrayList<>();
                // The only field in this placeholder gift that carries data is the picture, and
                // that can be null if the download failed.
                list.add(new sSingleGiftData("", "", "", "", "", "", "0", "0", "", "", picture, false));
                callBack.doneDownloadGiftImages(list, callNumber);
            }
        });
    }

    private String serverImageUrl(String imageLink)
    {
        // org.json's getString turns a JSON null into the text "null", so that text counts as
        // having no image too.
        if (imageLink == null || imageLink.length() == 0 || imageLink.equals("null"))
            return null;
        // Uri.encode escapes characters that are not allowed in a path, so "my pic.png" becomes
        // "my%20pic.png".
        return serverUrl + "images/" + Uri.encode(imageLink);
    }

    private void loadImage(String url, final FutureCallback<Bitmap> callback)
    {
        if (url == null)
        {
            // The no-image answer is posted to the main looper, so it always arrives later, like a
            // real download does. It never runs inside the caller's own call.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onCompleted(null, null);
                }
            });
            return;
        }
        // Fetched as bytes, past Ion's bitmap cache, so a picture stored again under the same
        // name shows its new content.
        Ion.with(context).load(url).noCache().asByteArray().setCallback(new FutureCallback<byte[]>()
        {
            @Override
            public void onCompleted(Exception e, byte[] data)
            {
                // decodeByteArray gives null for bytes that are not an image, so callers can get a
                // null bitmap even when e is null.
                callback.onCompleted(e, data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length));
            }
        });
    }

    /**
     * Posts the parameters, given as name, value pairs, to the script.
     */
    private void callPHP(String script, final WishNoteCallBack callBack, final int callNumber, String... parameters)
    {
        // The parameters are name/value pairs, so their count must be even. An odd count throws
        // ArrayIndexOutOfBoundsException in the loop. LinkedHashMap keeps the pairs in the order
        // given.
        Map<String, List<String>> body = new LinkedHashMap<>();
        for (int i = 0; i < parameters.length; i += 2)
            body.put(parameters[i], Collections.singletonList(String.valueOf(parameters[i + 1])));

        Ion.with(context)
                .load(serverUrl + script)
                .setBodyParameters(body)
                .asString()
                .setCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onCompleted(Exception e, String reply)
                    {
                        answer(e, reply, callBack, callNumber);
                    }
                });
    }

    private void answer(Exception e, String reply, WishNoteCallBack callBack, int callNumber)
    {
        // json stays null on a network error, on a missing reply, or on text that is not JSON.
        JSONObject json = null;
        try
        {
            if (e == null && reply != null)
                json = new JSONObject(reply);
        }
        catch (JSONException je)
        { Log.e("Json ex", je.toString()); }

        if (json == null)
        {
            // Each of those three cases shows the same network alert and answers null.
            HP.noNetworkAlert();
            callBack.donePHPCallback(null, callNumber);
        }
        else if (json.optString("success").equals("1"))
        {
            callBack.donePHPCallback(json, callNumber);
        }
        else
        {
            // With an empty or missing message there is no alert, but the caller still gets null.
            if (json.optString("message").length() > 0)
                HP.showAlertView(json.optString("message"));
            callBack.donePHPCallback(null, callNumber);
        }
    }
}
