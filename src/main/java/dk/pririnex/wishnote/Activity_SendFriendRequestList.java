/*
 * Lists the users found by a friend search and lets the user send one of them a friend request.
 * onCreate starts the search request. Its reply comes back through donePHPCallback, picked out by
 * call number, and fills gFriends, sorts it by first name and binds it to the list. The same step
 * starts a chain of image downloads that doneDownloadGiftImages carries on one index at a time.
 * Tapping a row asks for confirmation and sends the request; the reply is shown briefly before the
 * screen returns to Activity_SendFriendRequest with the same search criteria. The SMS and email
 * invitation buttons open outside apps, and their results come back through onActivityResult.
 */
package dk.pririnex.wishnote;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_SendFriendRequestList extends AppCompatActivity implements WishNoteCallBack {
    /**
     * The search and friend-request calls take this activity as the WishNoteCallBack plus a call
     * number, and the reply comes back in donePHPCallback with that number.
     */
    CallsForPHP CFP;
    HelpFunctions HP;

/**
 * Search text read from the starting intent's "searchCriteria" extra. It is reused by every search
 * call and put back into each intent that returns to Activity_SendFriendRequest.
 */
private String gSearchCriteria;

/**
 * Call numbers that tell the server replies apart in donePHPCallback and doneDownloadGiftImages;
 * the email and SMS values are request codes for onActivityResult instead.
 */
private static final int GET_FRIENDS_RETURN         = 50000;
private static final int SEND_REQUEST_RETURN        = 50001;
private static final int EMAIL_SEND_RETURN          = 60000;
private static final int SMS_SEND_RETURN            = 60001;

/**
 * A reply with this number replaces the stored user data and runs the search again with the new
 * values.
 */
private static final int GET_USER                   = 70000;        // Laver et dummy kald for at forny users i appen

/**
 * Search results in display order after sorting. Row positions from the list view index straight
 * into this list, so it must not be reordered after setupTable binds it.
 */
private ArrayList<sSingleFriendData> gFriends;
private FriendAdapter gAdapter;
private ListView gListView;

private AppInviteDialog gInviteDialog;
CallbackManager gCallbackManager;

/**
 * Index of the next friend image to request; doneDownloadGiftImages advances it until it reaches
 * gFriends.size().
 */
private int gImageCount = 0;

/**
 * Never filled in this class; it only supplies the adapter's second list argument.
 */
private ArrayList<sSingleFriendData> gDummy = new ArrayList<>();

/**
 * Position of the last tapped row, kept in a field so the confirm button's listener can read it
 * later; -1 means no row has been tapped yet.
 */
int gRequestPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__send_friend_request_list);

        CFP = new CallsForPHP(this);
        HP  = new HelpFunctions(this);

        gSearchCriteria = getIntent().getStringExtra("searchCriteria");

        // Only valid stored user data supplies the token, ID and friend list the search needs;
        // otherwise the user is sent home and the server is not asked.
        if (HP.checkJsonValid(sMyUserData.getInstance().getUserData()) == true) {
            JSONObject goodData = sMyUserData.getInstance().getUserData();

            try {
                // The reply arrives in donePHPCallback as GET_FRIENDS_RETURN, which builds the
                // list.
                CFP.getSearchRequestList(
                        goodData.getString("TokenKey"),
                        goodData.getString("ID"),
                        gSearchCriteria,
                        goodData.getString("Friends"),
                        this,
                        GET_FRIENDS_RETURN);
            } catch (JSONException e) {
                // A missing token, ID or Friends field skips the search, so the list stays empty.
                Log.e("GiftData ex", e.toString());
            }
        } else {
            // Der er en fejl i Json objektet, send brugeren hjem
            HP.goHome(Activity_SendFriendRequestList.this);
        }

        // Created here so onActivityResult can pass it the results the Facebook invite dialog
        // produces.
        gCallbackManager = CallbackManager.Factory.create();

        gInviteDialog = new AppInviteDialog(Activity_SendFriendRequestList.this);
        gInviteDialog.registerCallback(gCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                // A finished invite returns to the search screen with the same criteria, as the
                // back key does.
                Intent gotoSearch = new Intent(getApplication(), Activity_SendFriendRequest.class);
                gotoSearch.putExtra("searchCriteria", gSearchCriteria);
                startActivity(gotoSearch);
                finish();
            }

            @Override
            public void onCancel() {
                Log.d("Result","Cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("Result","Error " + error.getMessage());
            }
        });

    }

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Back opens Activity_SendFriendRequest with the criteria instead of popping the stack;
    // returning true stops the default back handling from also running.
    switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:{
            Intent gotoSearch = new Intent(getApplication(), Activity_SendFriendRequest.class);
            gotoSearch.putExtra("searchCriteria", gSearchCriteria);
            startActivity(gotoSearch);
            finish();
            return true;
        }
    }
    return super.onKeyDown(keyCode, event);
}

@Override
public void doneDownloadGiftImages(ArrayList<sSingleGiftData> gifts, int calNR) {
    // Any call number other than the search reply counts as a finished image download. The adapter
    // is refreshed so the new picture shows, then the image at gImageCount is requested and the
    // index moves on, so each completion starts the next download. With 3 friends, completions
    // move gImageCount 0→1→2→3, and a fourth completion requests nothing.
    if (calNR != GET_FRIENDS_RETURN) {

        gAdapter.updateFriendList();

        if (gImageCount < gFriends.size()) {
            CFP.downloadFriendImage(null,gFriends, Activity_SendFriendRequestList.this, gImageCount);
            gImageCount++;
        }
    }
}

@Override
public void donePHPCallback(JSONObject jsonGift, int calNR) {
    // A null reply is ignored and the screen stays as it is.
    if (jsonGift != null) {
        if (calNR == GET_FRIENDS_RETURN) {
            JSONArray jsonArray;
            try {
                // A fresh list for each reply, so a search run again via GET_USER replaces the
                // earlier results instead of adding to them.
                gFriends = new ArrayList<>();
                jsonArray = jsonGift.getJSONArray("message");

                // Each entry of the "message" array becomes one friend. A missing field throws and
                // stops the loop, and the table is then not set up.
                for (int r= 0; r < jsonArray.length(); r++) {
                    gFriends.add(new sSingleFriendData(jsonArray.getJSONObject(r).getString("ID"),
                            jsonArray.getJSONObject(r).getString("Parent"),
                            jsonArray.getJSONObject(r).getString("Username"),
                            jsonArray.getJSONObject(r).getString("Firstname"),
                            jsonArray.getJSONObject(r).getString("Lastname"),
                            jsonArray.getJSONObject(r).getString("MailAddress"),
                            jsonArray.getJSONObject(r).getString("Birthday"),
                            jsonArray.getJSONObject(r).getString("ImageLink"),
                            jsonArray.getJSONObject(r).getString("TokenKey"),
                            null,
                            true)
                    );
                }

                // With no results no adapter is bound and no image download starts, so the list
                // stays blank.
                if (gFriends.size() > 0) {

                    // Sorts by first name, ignoring case. "anna", "Bo" and "carl" compare as anna,
                    // bo, carl and keep that order, whereas a plain compareTo would put "Bo" first
                    // because uppercase letters sort before lowercase.
                    Collections.sort(gFriends, new Comparator<sSingleFriendData>() {
                        @Override
                        public int compare(sSingleFriendData friendOne, sSingleFriendData friendTwo) {
                            return friendOne.getFirstname().toLowerCase().compareTo(friendTwo.getFirstname().toLowerCase());
                        }
                    });

                    // The table is bound only after sorting, since row positions index gFriends
                    // directly.
                    setupTable();

                    // Starts the image chain at gImageCount; each completion in
                    // doneDownloadGiftImages requests the next one.
                    CFP.downloadFriendImage(null,gFriends, Activity_SendFriendRequestList.this, gImageCount);
                }
            } catch (JSONException e) {
                Log.e("Json ex", e.toString());
            }
        } else if (calNR == SEND_REQUEST_RETURN) {
            try {
                // The server's message text is shown as it is, and friendRequestSendAlertView then
                // returns to the search screen after three seconds.
                String sendRequestResult = jsonGift.getString("message");
                friendRequestSendAlertView(sendRequestResult);
            } catch (JSONException e) {
                Log.e("Json ex", e.toString());
            }
        } else if (calNR == GET_USER) {
            try {
                // Stores the refreshed user and searches again with its new token, ID and Friends
                // values.
                JSONObject jsonUser = jsonGift.getJSONObject("message");
                sMyUserData.getInstance().setUserData(jsonUser);

                JSONObject goodData = sMyUserData.getInstance().getUserData();
                CFP.getSearchRequestList(
                        goodData.getString("TokenKey"),
                        goodData.getString("ID"),
                        gSearchCriteria,
                        goodData.getString("Friends"),
                        this,
                        GET_FRIENDS_RETURN);

            } catch (JSONException e) {
                Log.e("Json ex", e.toString());
            }
        }
    }
}

public void cannotFindFriendsSMSButtonAction(View v) {

    // SMS is offered only on devices with telephony; other devices get an alert instead.
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

        // The body is two string resources with the two app store download lines between them.
        String invitationText = getResources().getString(R.string.sendRequestSMS__message1) +
                "App Store - https://appsto.re/dk/GGUZ5.i \n" +
                "Google Play - http://bit.ly/2eyVkQd\n\n" +
                getResources().getString(R.string.sendRequestSMS__message2);

        // ACTION_VIEW on a bare "sms:" URI opens the messaging app with no recipient and the body
        // filled in through the "sms_body" extra; the result is checked in onActivityResult.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", invitationText);
        startActivityForResult(sendIntent, SMS_SEND_RETURN);
    } else {
        AlertDialog alertDialog = new AlertDialog.Builder(Activity_SendFriendRequestList.this).create();
        alertDialog.setTitle(getResources().getString(R.string.sendRequestSMS__ALERT_NATST_TITLE));
        alertDialog.setMessage(getResources().getString(R.string.sendRequestSMS__ALERT_NATST_MESSAGE));
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.sendRequestSMS__ALERT_NATST_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}

/**
 * Shows an information alert only, closed by its single button.
 */
public void cannotFindFriendsFBButtonAction(View v) {

    AlertDialog alertDialog = new AlertDialog.Builder(Activity_SendFriendRequestList.this).create();
    alertDialog.setTitle(getResources().getString(R.string.sendFB__ALERT_NOFB_TITLE));
    alertDialog.setMessage(getResources().getString(R.string.sendFB__ALERT_NOFB_MESSAGE));
    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.sendFB__ALERT_NOFB_OK),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
    alertDialog.show();
}

public void cannotFindFriendsEmailButtonAction(View v) {
    String subject = null;
    String emailBody= null;

    // Subject and body carry the user's own first and last name. If a name field is missing, the
    // exception leaves both null and the mail intent is still sent without subject and text.
    JSONObject goodData = sMyUserData.getInstance().getUserData();

    try {
        subject = goodData.getString("Firstname") + " " + goodData.getString("Lastname") + " " + getResources().getString(R.string.sendRequestEmail__title);

        emailBody = getResources().getString(R.string.sendRequestEmail__message1) +
                getResources().getString(R.string.sendRequestEmail__message2) +
                goodData.getString("Firstname") + " " + goodData.getString("Lastname") +
                getResources().getString(R.string.sendRequestEmail__message3) +

                getResources().getString(R.string.sendRequestEmail__message4) +
                getResources().getString(R.string.sendRequestEmail__message5) +
                getResources().getString(R.string.sendRequestEmail__message6) +
                getResources().getString(R.string.sendRequestEmail__message7) +
                goodData.getString("Firstname") + " " + goodData.getString("Lastname") +
                getResources().getString(R.string.sendRequestEmail__message8) +
                getResources().getString(R.string.sendRequestEmail__message9);
    } catch (JSONException e) {
        Log.e("GiftData ex", e.toString());
    }


    // A bare "mailto:" URI lets the user pick the recipient; the result code is checked in
    // onActivityResult.
    Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    Email.putExtra(Intent.EXTRA_SUBJECT, subject);
    Email.putExtra(Intent.EXTRA_TEXT, emailBody);
    startActivityForResult(Email, EMAIL_SEND_RETURN);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    super.onActivityResult(requestCode, resultCode, data);
    // Only an email or SMS that reports RESULT_OK returns to the search screen. Every other
    // result, including a cancelled email or SMS, goes to the Facebook callback manager, which is
    // how the invite dialog's callback gets its result.
    if (((requestCode == EMAIL_SEND_RETURN) || (requestCode == SMS_SEND_RETURN)) && resultCode == RESULT_OK)
    {
        Intent gotoSearch = new Intent(getApplication(), Activity_SendFriendRequest.class);
        gotoSearch.putExtra("searchCriteria", gSearchCriteria);
        startActivity(gotoSearch);
        finish();
    } else {
        gCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}

public void setupTable() {
    gListView = (ListView) findViewById(R.id.SendFriendRequestList__table_ListView);
    // The adapter shares gFriends itself, so row positions map one to one onto gFriends indexes;
    // gDummy fills the second list argument.
    gAdapter = new FriendAdapter(Activity_SendFriendRequestList.this, gFriends, gDummy, false);
    gListView.setAdapter(gAdapter);

    gListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View sView, int position, long id) {
            // Stored before the dialog opens, because the confirm listener runs later and reads
            // the field.
            gRequestPosition = position;

            String sendFriendName;

            sendFriendName = gFriends.get(gRequestPosition).getFirstname() + " " + gFriends.get(gRequestPosition).getLastname();

            AlertDialog alertDialog = new AlertDialog.Builder(Activity_SendFriendRequestList.this).create();
            alertDialog.setTitle(getResources().getString(R.string.sendFriendRequest__list_sendFriendTitle));
            alertDialog.setMessage(sendFriendName);
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.alertDialog__unsavedChanges_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.alertDialog__unsavedChanges_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Guards against the starting value -1 before indexing gFriends.
                            if (gRequestPosition >= 0) {

                                JSONObject goodData = sMyUserData.getInstance().getUserData();
                                try {
                                    // Sends the user's own token, ID and username with the chosen
                                    // friend's ID and username; the reply comes back as
                                    // SEND_REQUEST_RETURN.
                                    CFP.addFriendRequestItem(
                                            goodData.getString("TokenKey"),
                                            goodData.getString("ID"),
                                            goodData.getString("Username"),
                                            gFriends.get(gRequestPosition).getID(),
                                            gFriends.get(gRequestPosition).getUsername(),
                                            Activity_SendFriendRequestList.this,                      // Den der kalder
                                            SEND_REQUEST_RETURN);                      // Nummeret paa dette kald
                                } catch (JSONException e) {
                                    Log.e("Json ex", e.toString());
                                }
                            }
                        }
                    });
            alertDialog.show();
        }
    });
}

public void friendRequestSendAlertView(String alertMessage) {
    // Reuses the no-connection alert title resource as the title of the result message.
    String alertTitle = getString(R.string.alert__noConnectionToInternet_title);
    final AlertDialog alertDialog = new AlertDialog.Builder(Activity_SendFriendRequestList.this).create();
    alertDialog.setTitle(alertTitle);
    alertDialog.setMessage(alertMessage);
    alertDialog.show();

    // Luk dialogen efter 3 sek. og gaa tilbage til soegningen
    final Handler handler = new Handler();
    // The screen moves on only if the dialog is still showing after 3000 ms. The dialog stays
    // cancelable, so if the user has closed it first, the screen stays on the list.
    handler.postDelayed(new Runnable() {
        @Override
        public void run() {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                Intent gotoSearch = new Intent(getApplication(), Activity_SendFriendRequest.class);
                gotoSearch.putExtra("searchCriteria", gSearchCriteria);
                startActivity(gotoSearch);
                finish();
            }
        }
    }, 3000);
}
}
