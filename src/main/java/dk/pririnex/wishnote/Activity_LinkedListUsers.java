/*
 * Lists, creates and deletes the signed-in user's linked lists, and can open one as if it were the
 * signed-in user. Every change goes through the server: create and delete replies refresh the
 * stored list of linked IDs, and then loadLinkedUsers asks the server again for those users.
 * donePHPCallback rebuilds gLinkedUsers from that answer and hands it to setupTable. The shared
 * sMyUserData singleton holds the current user. openLinkedList swaps that user out, and onResume
 * swaps the user back, so opening a list depends on this screen being resumed afterwards.
 */
package dk.pririnex.wishnote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Linked lists: wish lists the user keeps for someone without a login of their own, each a user
 * with Password "dummy" whose Parent is the user. whichList 1 creates one, 2 shows them with a
 * delete button each, and 0 (from home) opens the picked one's wishes as if they were the user's
 * own, with the signed-in user kept in sMyUserData's temp slot until this screen shows again.
 */
public class Activity_LinkedListUsers extends AppCompatActivity implements WishNoteCallBack {

    /**
     * All three replies arrive through the one donePHPCallback, and these numbers are the only way
     * to tell them apart.
     */
    private static final int LINKED_USERS_RETURN = 50000, CREATE_RETURN = 50001, DELETE_RETURN = 50002;

    HelpFunctions HP;
    CallsForPHP CFP;
    private int gWhichList;
    private ArrayList<sSingleFriendData> gLinkedUsers = new ArrayList<>();
    /**
     * Nothing is ever added to this list in this class. It fills whichever of the adapter's two
     * list slots the linked users do not take.
     */
    private ArrayList<sSingleFriendData> gNoFriends = new ArrayList<>();
    private EditText gFirstname, gLastname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__linked_list_users);

        HP = new HelpFunctions(this);
        CFP = new CallsForPHP(this);
        // The value indexes the three titles below, so it must be 0, 1 or 2. A missing extra gives
        // 0, the pick mode.
        gWhichList = getIntent().getIntExtra("whichList", 0);

        gFirstname = (EditText) findViewById(R.id.LinkedListUsers__firstname_EditText);
        gLastname = (EditText) findViewById(R.id.LinkedListUsers__lastname_EditText);

        int[] titles = {R.string.linkedListUsers__titlePick, R.string.linkedListUsers__titleNew, R.string.linkedListUsers__titleExisting};
        ((TextView) findViewById(R.id.LinkedListUsers__titleText_textView)).setText(titles[gWhichList]);
        if (gWhichList == 1)
            findViewById(R.id.LinkedListUsers__newList_Layout).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back from a linked list's wishes: the signed-in user is the user again.
        if (sMyUserData.getInstance().getUserDataTemp() != null) {
            sMyUserData.getInstance().setUserData(sMyUserData.getInstance().getUserDataTemp());
            sMyUserData.getInstance().setUserDataTemp(null);
        }
        loadLinkedUsers();
    }

    private void loadLinkedUsers() {
        JSONObject userData = sMyUserData.getInstance().getUserData();
        // Without valid user data there is no token to ask with, so the screen leaves for home
        // instead of loading.
        if (!HP.checkJsonValid(userData)) {
            HP.goHome(this);
            return;
        }
        try {
            // An empty ID list skips the server and shows an empty table. This is also how the
            // last deleted list disappears from view.
            if (userData.getString("linkedUsers").length() > 0)
                CFP.getSelectedUsers(userData.getString("TokenKey"), userData.getString("linkedUsers"), userData.getString("ID"), this, LINKED_USERS_RETURN);
            else {
                gLinkedUsers = new ArrayList<>();
                setupTable();
            }
        } catch (JSONException e) {
            Log.e("Json ex", e.toString());
        }
    }

    public void createButtonAction(View v) {
        JSONObject userData = sMyUserData.getInstance().getUserData();
        try {
            // The names are sent exactly as typed. The reply is handled in donePHPCallback under
            // CREATE_RETURN.
            CFP.createLinkedList(userData.getString("TokenKey"), userData.getString("ID"),
                    gFirstname.getText().toString(), gLastname.getText().toString(), this, CREATE_RETURN);
        } catch (JSONException e) {
            Log.e("Json ex", e.toString());
        }
    }

    // The deny button of a row removes that linked list; its tag is the row's index.
    public void acceptDenyButtonAction(View view) {
        JSONObject userData = sMyUserData.getInstance().getUserData();
        try {
            // The tag is unboxed as an int and used as an index into gLinkedUsers. This only works
            // because setupTable gives that same list to the adapter.
            CFP.deleteLinkedList(userData.getString("TokenKey"), userData.getString("ID"),
                    gLinkedUsers.get((int) view.getTag()).getID(), this, DELETE_RETURN);
        } catch (JSONException e) {
            Log.e("Json ex", e.toString());
        }
    }

    @Override
    public void donePHPCallback(JSONObject result, int calNR) {
        // A null result means the call failed, and CallsForPHP has already shown any alert. The
        // list, the fields and the table are left as they were.
        if (result == null)
            return;
        try {
            if (calNR == LINKED_USERS_RETURN) {
                // A fresh list replaces the old one, so rows from an earlier load are never
                // duplicated.
                gLinkedUsers = new ArrayList<>();
                JSONArray users = result.getJSONArray("message");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    // getString throws JSONException when a key is missing. That stops the whole
                    // loop before setupTable, so the old table stays on screen.
                    gLinkedUsers.add(new sSingleFriendData(user.getString("ID"),
                            user.getString("Parent"),
                            user.getString("Username"),
                            user.getString("Firstname"),
                            user.getString("Lastname"),
                            user.getString("MailAddress"),
                            user.getString("Birthday"),
                            user.getString("ImageLink"),
                            user.getString("TokenKey"),
                            null, false));
                }
                setupTable();
            } else if (calNR == CREATE_RETURN || calNR == DELETE_RETURN) {
                // Keeps the stored linked lists in step, so the home screen's button follows.
                sMyUserData.getInstance().setLinkedLists(result.getJSONObject("message").getString("LinkedUsers"));
                // The fields are cleared after a delete as well, not only after a create. The
                // reload then reads the linked IDs from the stored user data again.
                gFirstname.setText("");
                gLastname.setText("");
                loadLinkedUsers();
            }
        } catch (JSONException e) {
            Log.e("Json ex", e.toString());
        }
    }

    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> gifts, int calNR) {

    }

    private void setupTable() {
        ListView listView = (ListView) findViewById(R.id.LinkedListUsers__table_ListView);
        // To pick one (whichList 0) the linked users are plain friend rows; otherwise they take
        // the requester rows, which carry the deny button.
        listView.setAdapter(gWhichList == 0 ? new FriendAdapter(this, gLinkedUsers, gNoFriends, true)
                : new FriendAdapter(this, gNoFriends, gLinkedUsers, true));

        // In pick mode the rows are exactly gLinkedUsers, so the clicked position indexes that
        // list directly.
        if (gWhichList == 0) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    openLinkedList(gLinkedUsers.get(position));
                }
            });
        }
    }

    private void openLinkedList(sSingleFriendData linkedUser) {
        try {
            // The object uses the same keys as the stored user data, so screens that read
            // getUserData treat the linked list as the user. The empty "linkedUsers" gives it no
            // linked lists of its own.
            JSONObject linkedData = new JSONObject();
            linkedData.put("ID", linkedUser.getID());
            linkedData.put("Parent", linkedUser.getParent());
            linkedData.put("Username", linkedUser.getUsername());
            linkedData.put("Password", "dummy");
            linkedData.put("Firstname", linkedUser.getFirstname());
            linkedData.put("Lastname", linkedUser.getLastname());
            linkedData.put("MailAddress", linkedUser.getEmailAddress());
            linkedData.put("Birthday", linkedUser.getBirthday());
            linkedData.put("ImageLink", linkedUser.getImageLink());
            linkedData.put("TimeStampActivity", "");
            linkedData.put("TokenKey", linkedUser.getTokenKey());
            linkedData.put("linkedUsers", "");

            // The real user must be saved before being replaced, because onResume restores from
            // this slot. Swapping in the other order would store the linked list in both places.
            sMyUserData.getInstance().setUserDataTemp(sMyUserData.getInstance().getUserData());
            sMyUserData.getInstance().setUserData(linkedData);
            startActivity(new Intent(getApplication(), Activity_MyGiftTable.class));
        } catch (JSONException e) {
            Log.e("Json ex", e.toString());
        }
    }
}
