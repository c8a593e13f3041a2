/*
 * Shows the signed-in user's friends and pending friend requests in one list. It builds that list
 * through a chain of server calls whose replies all arrive in donePHPCallback and are told apart
 * by return code. onCreate asks for the friend IDs (UPDATE_FRIENDS_RETURN). That reply either
 * fetches friend profiles (GET_FRIENDS_RETURN) or goes straight to the request list
 * (GET_REQUESTER_RETURN), which fetches requester profiles (GET_REQUESTER_INFO_RETURN) before
 * setupTable builds the adapter. After that, each doneDownloadGiftImages call starts the next
 * image download, requesters first and then friends, counted by gImageCount; accept and deny taps
 * store the tapped row in gRequesterRow, which the matching reply reads back.
 */
package dk.pririnex.wishnote;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_FriendsTable extends AppCompatActivity implements WishNoteCallBack {

    /**
     *  Friends table activity.
     */

    private static final int GET_USER = 49998, GET_FRIENDS_RETURN = 50000, UPDATE_FRIENDS_RETURN = 49999;
    /**
     * Return codes are sent with each server call and come back unchanged to the callbacks, so
     * each value must be distinct for the branches in donePHPCallback and doneDownloadGiftImages
     * to tell the replies apart.
     */
    private static final int GET_REQUESTER_RETURN = 50001, GET_REQUESTER_INFO_RETURN = 50002;
    private static final int REQUESTER_ACCEPT_RETURN = 50003, REQUESTER_DENY_RETURN = 50004;

    /**
     * Position in the combined image queue, with requesters before friends. Values below
     * gRequesterFriends.size() index the requester list, and higher values are shifted into
     * gFriends: with 2 requesters and 3 friends, counts 2, 3 and 4 map to friend indexes 0, 1 and
     * 2.
     */
    private int gImageCount = 0;
    /**
     * Row in gRequesterFriends picked by the last accept or deny tap; the REQUESTER_ACCEPT_RETURN
     * and REQUESTER_DENY_RETURN branches read it when the reply arrives.
     */
    int gRequesterRow = 0;
    HelpFunctions HP;
    CallsForPHP CFP;
    /**
     * gFriends is kept sorted by first name and gRequesterFriends holds pending requesters; the
     * download branches replace both lists, while accept and deny change them in place and then
     * call gAdapter.updateFriendList.
     */
    private ArrayList<sSingleFriendData> gFriends, gRequesterFriends;
    TextView gHelpTextTextView;
    private ListView gListView;
    private FriendAdapter gAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__friends_table);
        CFP = new CallsForPHP(this);
        HP = new HelpFunctions(this);
        // Passes nulls here; the list's item click later sets these same values for the tapped
        // friend.
        HP.setUserGift(null, null, null, null);

        // Set font
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed_bold.ttf");
        gHelpTextTextView = (TextView)findViewById(R.id.FriendsTable__helpText);
        gHelpTextTextView.setTypeface(font);

        // Every server call needs the stored token and ID, so without valid user data the user is
        // sent home and no list is built.
        if (HP.checkJsonValid(sMyUserData.getInstance().getUserData())){
            JSONObject UserData = sMyUserData.getInstance().getUserData();
            try {
                // If either key is missing, no call is made, the chain never starts and the table
                // is never set up.
                if (UserData.has("TokenKey") && UserData.has("ID")) {
                    CFP.getFriends(UserData.getString("TokenKey"), UserData.getString("ID"), Activity_FriendsTable.this, UPDATE_FRIENDS_RETURN);
                }
            } catch (JSONException e) {
                Log.e("GiftData ex", e.toString());
            }
        }
        else{
            HP.goHome(this);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens Activity_YourScreen and finishes this screen, returning true so the default
        // back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(getApplication(), Activity_YourScreen.class);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> gifs, int returnCode) {
        // Lazy load
        if (returnCode != GET_FRIENDS_RETURN && returnCode != UPDATE_FRIENDS_RETURN) {
            // Refreshes the rows so the image just downloaded appears. gAdapter is set by
            // setupTable, which both branches that start image downloads call first.
            gAdapter.updateFriendList();
            // Starts at most one download per callback, so images load one after another. With 2
            // requesters and 3 friends, counts 0–1 load requesters, 2–4 load friends at indexes
            // 0–2, and at 5 the chain stops.
            if (gImageCount < gRequesterFriends.size()) {
                CFP.downloadFriendImage(null, gRequesterFriends, this, gImageCount);
                gImageCount++;
            } else if (gImageCount < (gFriends.size() + gRequesterFriends.size())) {
                CFP.downloadFriendImage(null, gFriends, this, (gImageCount - gRequesterFriends.size()));
                gImageCount++;
            }
        }
    }

    @Override
    public void donePHPCallback(JSONObject jsonObject, int returnCode) {
        // A null reply ends the current chain without any change to the screen.
        if (jsonObject != null) {

            //
            // ---------------- Update local friend list ----------------
            //
            if (returnCode == UPDATE_FRIENDS_RETURN) {
                // Reset friend list
                JSONObject UserData = sMyUserData.getInstance().getUserData();
                try {
                    // The server's Friends value is copied into the stored user data as it is, so
                    // the accept branch can later append to it.
                    JSONObject jMessage = (JSONObject) jsonObject.get("message");
                    UserData.put("Friends", jMessage.get("Friends"));
                    sMyUserData.getInstance().setUserData(UserData);

                    // An empty Friends string means no friends, so the profile fetch is skipped,
                    // the help text is shown and the request list is fetched directly.
                    if (jMessage.getString("Friends").length() == 0){
                        gFriends = new ArrayList<>();
                        gHelpTextTextView.setVisibility(View.VISIBLE);
                        CFP.getRequestList(sMyUserData.getInstance().getUserData().getString("TokenKey"), sMyUserData.getInstance().getUserData().getString("ID"), Activity_FriendsTable.this, GET_REQUESTER_RETURN);
                    }
                    else{
                        gHelpTextTextView.setVisibility(View.INVISIBLE);
                        // The stored Friends string is sent as the list of IDs whose profiles are
                        // wanted.
                        CFP.getSelectedUsers(UserData.getString("TokenKey"), UserData.getString("Friends"), UserData.getString("ID"), Activity_FriendsTable.this, GET_FRIENDS_RETURN);
                    }

                } catch (JSONException e) {
                    Log.e("Json ex", e.toString());
                }
            }

            //
            // ---------------- Download friend list ----------------
            //
            else if (returnCode == GET_FRIENDS_RETURN) {
                try {
                    // Download friends in friends list
                    gFriends = new ArrayList<>();
                    // Each entry must have all nine fields; one missing field throws, is logged,
                    // and stops the chain before the request list is fetched.
                    JSONArray Users = jsonObject.getJSONArray("message");
                    for (int i = 0; i < Users.length(); i++) {
                        gFriends.add(new sSingleFriendData(Users.getJSONObject(i).getString("ID"),
                                Users.getJSONObject(i).getString("Parent"),
                                Users.getJSONObject(i).getString("Username"),
                                Users.getJSONObject(i).getString("Firstname"),
                                Users.getJSONObject(i).getString("Lastname"),
                                Users.getJSONObject(i).getString("MailAddress"),
                                Users.getJSONObject(i).getString("Birthday"),
                                Users.getJSONObject(i).getString("ImageLink"),
                                Users.getJSONObject(i).getString("TokenKey"),
                                null, true));
                    }

                    // Sort the list after names
                    Collections.sort(gFriends, new Comparator<sSingleFriendData>() {
                        @Override
                        public int compare(sSingleFriendData one, sSingleFriendData other) {
                            // Compares lowercased first names, so "anna" sorts before "Bob".
                            // Collections.sort is stable, so equal names keep their server order.
                            return one.getFirstname().toLowerCase().compareTo(other.getFirstname().toLowerCase());
                        }
                    });

                    // Download people who want to add the user as a friend
                    CFP.getRequestList(sMyUserData.getInstance().getUserData().getString("TokenKey"), sMyUserData.getInstance().getUserData().getString("ID"), Activity_FriendsTable.this, GET_REQUESTER_RETURN);

                } catch (JSONException e) {

                    Log.e("Json ex", e.toString());
                }
            }

            //
            // ---------------- Check if someone have requested to add the user as a friend ----------------
            //
            else if (returnCode == GET_REQUESTER_RETURN) {
                // Get IDs of users who might have requested a friend request.
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("message");
                    if (jsonArray.length() > 0) {
                        // Joins the requester IDs with a comma and space: requestIDs 7 and 12 give
                        // "7, 12".
                        String strList = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (i == 0) {
                                strList = jsonArray.getJSONObject(i).getString("requestID");
                            } else {
                                strList += ", " + jsonArray.getJSONObject(i).getString("requestID");
                            }
                        }

                        // Download you have friends request. --> come back in GET_REQUESTER_INFO_RETURN
                        CFP.getSelectedUsers(sMyUserData.getInstance().getUserData().getString("TokenKey"), strList, sMyUserData.getInstance().getUserData().getString("ID"), Activity_FriendsTable.this, GET_REQUESTER_INFO_RETURN);
                    }
                    else{

                        // No one have requested a add-friend request.
                        gRequesterFriends = new ArrayList<>();
                        // With no requesters, the table is built from gFriends alone, which the
                        // earlier branches have already set.
                        setupTable();

                        // Start downloading friends images, when the table is setup.
                        if (gFriends.size() > 0){
                            // With an empty requester list, every later count maps straight to a
                            // gFriends index.
                            CFP.downloadFriendImage(null, gFriends, this, gImageCount);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("Json ex", e.toString());
                }
            }

            //
            // ---------------- You have friend requests ----------------
            //
            else if (returnCode == GET_REQUESTER_INFO_RETURN) {

                try {
                    // Download info about who wants to be your friends.
                    gRequesterFriends = new ArrayList<>();
                    JSONArray Users = jsonObject.getJSONArray("message");
                    for (int i = 0; i < Users.length(); i++) {
                        gRequesterFriends.add(new sSingleFriendData(Users.getJSONObject(i).getString("ID"),
                                Users.getJSONObject(i).getString("Parent"),
                                Users.getJSONObject(i).getString("Username"),
                                Users.getJSONObject(i).getString("Firstname"),
                                Users.getJSONObject(i).getString("Lastname"),
                                Users.getJSONObject(i).getString("MailAddress"),
                                Users.getJSONObject(i).getString("Birthday"),
                                Users.getJSONObject(i).getString("ImageLink"),
                                Users.getJSONObject(i).getString("TokenKey"),
                                null, true));
                    }
                    // Requesters are loaded first so the image queue matches the rows, where
                    // requesters come before friends.
                    setupTable();
                    CFP.downloadFriendImage(null, gRequesterFriends, this, gImageCount);
                } catch (JSONException e) {
                    Log.e("Json ex", e.toString());
                }
            }

            //
            // ---------------- Some one have requested to be your friends, and you choose to approve ----------------
            //
            else if (returnCode == REQUESTER_ACCEPT_RETURN) {

                // Add the user you accepted as your friend.
                gFriends.add(gRequesterFriends.get(gRequesterRow));

                // Sort the firends after name
                Collections.sort(gFriends, new Comparator<sSingleFriendData>() {
                    @Override
                    public int compare(sSingleFriendData one, sSingleFriendData other) {
                        return one.getFirstname().toLowerCase().compareTo(other.getFirstname().toLowerCase());
                    }
                });

                // The new friend joins the stored friend list, and the no-friends help text goes.
                gHelpTextTextView.setVisibility(View.INVISIBLE);
                try {
                    JSONObject userData = sMyUserData.getInstance().getUserData();
                    String friends = userData.getString("Friends");
                    // Appends the new friend's ID with a plain comma: "3,5" with ID 9 becomes
                    // "3,5,9", and an empty string becomes "9".
                    userData.put("Friends", (friends.length() == 0 ? "" : friends + ",") + gRequesterFriends.get(gRequesterRow).getID());
                } catch (JSONException e) {
                    Log.e("Json ex", e.toString());
                }

                // Remove the user from the requester list.
                gRequesterFriends.remove(gRequesterRow);

                // Update tableview
                gAdapter.updateFriendList();

                // Show alertview.
                String message = getResources().getString(R.string.friendsTable__alertViewMessage);
                FriendAddedAlertView(message);
            }

            //
            // ---------------- Some one have requested to be your friends, and you choose to remove them ----------------
            //
            else if (returnCode == REQUESTER_DENY_RETURN) {
                // Deny only drops the row here; the friend list and stored data are left
                // unchanged.
                gRequesterFriends.remove(gRequesterRow);
                gAdapter.updateFriendList();
            }

            //
            // ---------------- Get list of your friends ----------------
            //
            else if (returnCode == GET_USER) {
                // Get local user data, and update list of friends.
                try {
                    // Replaces all stored user data with the server's copy, then restarts the
                    // chain from the friend IDs.
                    JSONObject jsonUserData = jsonObject.getJSONObject("message");
                    sMyUserData.getInstance().setUserData(jsonUserData);

                    JSONObject userData = sMyUserData.getInstance().getUserData();
                    if (userData.has("TokenKey") && userData.has("ID")) {

                        // Go download firend list. --> come back in UPDATE_FRIENDS_RETURN
                        CFP.getFriends(userData.getString("TokenKey"), userData.getString("ID"), Activity_FriendsTable.this, UPDATE_FRIENDS_RETURN);
                    }
                } catch (JSONException e) {
                    Log.e("Json ex", e.toString());

                }
            }
        }
    }

    /**
     *  Button actions
     */

    public void addNewFriendButtonAction(View view) {
        Intent intent = new Intent(getApplication(), Activity_SendFriendRequest.class);
        startActivity(intent);
        finish();
    }

    public void acceptDenyButtonAction(View view) {
        // The button's tag is read as the row index into gRequesterFriends; the index is stored in
        // gRequesterRow before the call, so the reply branch finds the same row.
        gRequesterRow = (int)view.getTag();
        int id = view.getId();

        try {
            // Any button other than the accept button is treated as a deny.
            if (id == R.id.ListItemFriend__requesterAcceptButton){
                // If the user accept the friend.
                CFP.updateFriendList(sMyUserData.getInstance().getUserData().getString("TokenKey"), sMyUserData.getInstance().getUserData().getString("ID"), gRequesterFriends.get(gRequesterRow).getID(), Activity_FriendsTable.this, REQUESTER_ACCEPT_RETURN);
            }
            else{
                // If the user deny the friend.
                CFP.deleteFriendRequest(sMyUserData.getInstance().getUserData().getString("TokenKey"), sMyUserData.getInstance().getUserData().getString("ID"), gRequesterFriends.get(gRequesterRow).getID(), Activity_FriendsTable.this, REQUESTER_DENY_RETURN);
            }
        } catch (JSONException e) {
            Log.e("Json ex", e.toString());
        }
    }

    /**
     * Setup table view
     */
    public void setupTable(){

        // Each call makes a new adapter over the current list objects; later changes to those
        // lists show after updateFriendList.
        gListView = (ListView)findViewById(R.id.FriendsTable__table_ListView);

        // Used for item lists
        gAdapter = new FriendAdapter(this, gFriends, gRequesterFriends, false);
        gListView.setAdapter(gAdapter);

        // OnClickItem listener.
        gListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Requester rows come first, so subtracting their count gives the gFriends index:
                // with 2 requesters, position 3 opens gFriends index 1.
                int requesterCount = gRequesterFriends.size();

                Intent intent = new Intent(getApplication(), Activity_FriendGiftTable.class);
                // The tapped friend is stored in the shared user data, and its name, token and ID
                // go to HP before Activity_FriendGiftTable starts.
                sMyUserData.getInstance().setFriendDataTemp(gFriends.get(position - requesterCount));
                HP.setUserGift(sMyUserData.getInstance().getFriendDataTemp().getFirstname(),
                        sMyUserData.getInstance().getFriendDataTemp().getLastname(),
                        sMyUserData.getInstance().getFriendDataTemp().getTokenKey(),
                        sMyUserData.getInstance().getFriendDataTemp().getID());
                startActivity(intent);

                finish();
            }
        });

    }

    /**
     * Alertview when user approve another users friend request.
     * @param msg message shown in the alert
     */
    public void FriendAddedAlertView(String msg) {
        String title = getString(R.string.alert__noConnectionToInternet_title);

        // The alert is created and shown at once, then closed automatically by the delayed
        // runnable below.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.show();

        // Hide after some seconds
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Skips the dismiss if the user has already closed the dialog during the delay.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        };

        // The runnable runs on this thread's looper 3000 ms after posting.
        handler.postDelayed(runnable, 3000);
    }
}
