/*
 * Shows the gift list of the friend held in the sMyUserData singleton and lets the user open a
 * gift or end the friendship. onCreate checks and stores that friend through HelpFunctions, sets
 * the title and requests the gift list. Replies reach donePHPCallback and are dispatched by
 * request code. The list reply is parsed, sorted and bound to a FriendGiftAdapter, and then starts
 * an image download chain that doneDownloadGiftImages continues one image at a time. Deleting goes
 * through a confirmation dialog, a timed success dialog and then the friends table. Tapping a row
 * hands the gift to Activity_FriendGift through intent extras plus a temporary image file, and
 * finishes this screen.
 */
package dk.pririnex.wishnote;

import android.content.DialogInterface;
import android.content.Intent;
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

public class Activity_FriendGiftTable extends AppCompatActivity implements WishNoteCallBack
{
    private ListView                gListView;

    /**
     * Replaced wholesale by each gift list reply and again by each image download reply.
     */
    private ArrayList<sSingleGiftData>          gGifts;
    FriendGiftAdapter               gAdapter;


    CallsForPHP             CFP;
    HelpFunctions           HP;

    /**
     * Request codes echoed to donePHPCallback. Image downloads pass gImageCount in that position
     * instead, which is why doneDownloadGiftImages skips the list and delete codes.
     */
    private final int GET_USER = 49999;
    private final int GIFT_LIST_RETURN = 50000;
    private final int DELETE_USER_RETURN = 50001;

    /**
     * Index handed to the next image download. It starts at 0 for each instance and nothing here
     * resets it.
     */
    private int gImageCount = 0;

    // ***********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__friend_gift_table);

        CFP = new CallsForPHP(this);
        HP = new HelpFunctions(this);

        // The friend values are stored through HP so that the GET_USER branch can read friend
        // values back with HP.getUserGift and rebuild the same screen.
        if(HP.checkFriendDataValid(sMyUserData.getInstance().getFriendDataTemp()))
        {
            // Save friend info to shared pref
            HP.spSetFriendInfo(sMyUserData.getInstance().getFriendDataTemp());

            // Save user gift to static
            HP.setUserGift(sMyUserData.getInstance().getFriendDataTemp().getFirstname(),
                    sMyUserData.getInstance().getFriendDataTemp().getLastname(),
                    sMyUserData.getInstance().getFriendDataTemp().getTokenKey(),
                    sMyUserData.getInstance().getFriendDataTemp().getID());


            // Set the title of the gift table
            TextView titleText = (TextView)findViewById(R.id.MyFriendGiftTable__titleText_textView);
            // The title is the friend's first and last name separated by one space.
            titleText.setText(sMyUserData.getInstance().getFriendDataTemp().getFirstname()
            + " "
            + sMyUserData.getInstance().getFriendDataTemp().getLastname()
            );

            // Get al the users gifts
            CFP.getGiftTable(sMyUserData.getInstance().getFriendDataTemp().getTokenKey(), sMyUserData.getInstance().getFriendDataTemp().getID(), this, GIFT_LIST_RETURN);
        }
        else
        {
            // Friend data is not valid. Send the user to the startup screen
            HP.goHome(this);
        }
    }

    // ***********************************************************************************************
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back reopens the friends table and finishes this screen instead of relying on the back
        // stack. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent(getApplication(), Activity_FriendsTable.class);
            startActivity(intent);
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> result, int returnValue)
    {
        // Check if we got a correct returnValue
        if (returnValue != GIFT_LIST_RETURN && returnValue != DELETE_USER_RETURN)
        {
            // Any code other than the two list and delete codes is taken as an image download
            // reply. The returned list replaces gGifts before the adapter is refreshed.
            gGifts = result;

            // gAdapter exists here only because setupTable runs before the first downloadFile call
            // in the list reply branch.
            gAdapter.updateGiftList();

            // Chains downloads one at a time. Each callback requests with the current count and
            // then advances it. With three gifts, the count reaches 3 after three callbacks, and
            // the fourth callback starts no download.
            if (gImageCount < gGifts.size())
            {
                CFP.downloadFile(null, gGifts, this, gImageCount);
                gImageCount++;
            }
        }
    }

    @Override
    public void donePHPCallback(JSONObject result, int returnValue)
    {
        // A null reply is ignored for every request code, and the screen stays as it was.
        if(result!=null)
        {
            if (returnValue == GIFT_LIST_RETURN)
            {
                // Check if we got the result from the call
                if (result != null)
                {
                    try
                    {
                        // A new list per reply keeps repeated loads from appending duplicates. If
                        // the array is empty, neither the table nor the image download is set up.
                        gGifts = new ArrayList<sSingleGiftData>();

                        // Get array of gifts
                        JSONArray jArr = result.getJSONArray("message");

                        // Check if we have any Gifts
                        if (jArr.length() != 0)
                        {
                            // Run down all the gifts
                            for (int i = 0; i < jArr.length(); i++)
                            {
                                // Build gift data into the gift object
                                gGifts.add(new sSingleGiftData(jArr.getJSONObject(i).getString("ID"),
                                        jArr.getJSONObject(i).getString("UserID"),
                                        jArr.getJSONObject(i).getString("Date"),
                                        jArr.getJSONObject(i).getString("ShopItem"),
                                        jArr.getJSONObject(i).getString("Description"),
                                        jArr.getJSONObject(i).getString("ImageLink"),
                                        jArr.getJSONObject(i).getString("BoughtByID"),
                                        jArr.getJSONObject(i).getString("Prio"),
                                        jArr.getJSONObject(i).getString("UrlLink"),
                                        jArr.getJSONObject(i).getString("PriceLabel"),
                                        null,
                                        true));
                            }

                            // *****************************************************************************
                            // Sort the list
                            // *****************************************************************************
                            Collections.sort(gGifts, new Comparator<sSingleGiftData>()
                            {
                                // Both keys are compared as strings in reverse order, so a prio of
                                // "3" comes before "1". Among equal prios, the date that sorts
                                // later as a string comes first.
                                @Override
                                public int compare(sSingleGiftData v1, sSingleGiftData v2)
                                {
                                    // Make sure that the prio is prio
                                    int tempReturn = v2.getGiftPrio().compareTo(v1.getGiftPrio());

                                    // If the prio is the same sort by create date
                                    if (tempReturn == 0)
                                        tempReturn = v2.getGiftDate().compareTo(v1.getGiftDate());

                                    return tempReturn;
                                }
                            });
                            // *****************************************************************************

                            setupTable();

                            // Starts the download chain at gImageCount; doneDownloadGiftImages
                            // continues it.
                            CFP.downloadFile(null, gGifts, this, gImageCount);
                        }
                    }
                    catch (JSONException ex)
                    {
                        Log.e("JsonEx", ex.toString());
                    }
                }
            } else if (returnValue == DELETE_USER_RETURN)
            {
                // The success dialog closes itself and moves on to the friends table.
                deleteFriendSuccessAlertView(getResources()
                        .getString(R.string.FriendGiftTable__alertViewFriendDeleteSuccessful));
            } else if (returnValue == GET_USER)
            {
                try
                {
                    // Restores the user record from the reply's "message" object into the
                    // singleton before the friend values are read back.
                    if (result != null)
                    {
                        // Get the user object from the return
                        JSONObject tempUser = result.getJSONObject("message");

                        // Save user data to singleton class
                        sMyUserData.getInstance().setUserData(tempUser);

                        // Indices are used as first name, last name, token key and ID, the same
                        // order onCreate passes to setUserGift and then uses for the title and
                        // getGiftTable.
                        String[] userFriend = HP.getUserGift(this);

                        if (userFriend != null)
                        {
                            // Set the title of the gift table
                            TextView titleText = (TextView) findViewById(R.id.MyFriendGiftTable__titleText_textView);
                            titleText.setText(userFriend[0] + " " + userFriend[1]);

                            // Get al the users gifts
                            CFP.getGiftTable(userFriend[2], userFriend[3], this, GIFT_LIST_RETURN);
                        } else
                        {
                            // Without stored friend values, only an internal-error dialog is
                            // shown, and the list stays empty.
                            AlertDialog myAlertDialog = new AlertDialog.Builder(this).create();
                            myAlertDialog.setTitle(getResources().getString(R.string.InternalError__alertViewTitle));
                            myAlertDialog.setMessage(getResources().getString(R.string.InternalError__alertViewMessage));

                            myAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.InternalError__alertViewOk),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                            myAlertDialog.show();
                        }
                    }
                } catch (
                        JSONException ex
                        )
                {
                    Log.e("Json ex", ex.toString());
                }
            }
        }

    }
    // ***********************************************************************************************

    public void deleteFriendButtonAction(View view)
    {
        // Nothing is sent unless the positive button is pressed; the negative button only closes
        // the dialog.
        AlertDialog myAlertDialog = new AlertDialog.Builder(this).create();
        myAlertDialog.setTitle(getResources().getString(R.string.FriendGiftTable__alertDialogDeleteFriendTitle));
        myAlertDialog.setMessage(getResources().getString(R.string.FriendGiftTable__alertDialogDeleteFriendMessage));

        myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.FriendGiftTable__alertDialogDeleteFriendCancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.FriendGiftTable__alertDialogDeleteFriendOk),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        try
                        {
                            // The deletion is sent with this user's token key and ID plus the
                            // friend's ID. Activity_FriendGiftTable.this is needed because plain
                            // this here is the click listener. A missing key throws JSONException,
                            // which is only logged, and no request is sent.
                            JSONObject tempJSON = sMyUserData.getInstance().getUserData();

                            // Delete the friendship
                            CFP.deleteFriend(tempJSON.getString("TokenKey"), tempJSON.getString("ID"), sMyUserData.getInstance().getFriendDataTemp().getID(), Activity_FriendGiftTable.this, DELETE_USER_RETURN);
                        }
                        catch (JSONException ex)
                        {
                            Log.e("Json ex", ex.toString());
                        }
                    }
                });
        myAlertDialog.show();
    }

    // Create and update table
    public void setupTable()
    {
        // Builds a new adapter over the current gGifts each time it is called, replacing any
        // previous one.
        gListView = (ListView) findViewById(R.id.MyFriendGiftTable__table_ListView);
        gAdapter = new FriendGiftAdapter(this, gGifts);
        gListView.setAdapter(gAdapter);

        gListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
            {
                //Talk to internal storage and save the image so we can use it on the next activity
                HP.saveToInternalStorage(gGifts.get(position).getGiftImage(),
                        "tempGift.png", 100);

                // The image travels as the file "tempGift.png", saved at quality 100 just before,
                // and Activity_FriendGift loads and deletes it. The extra keys below must match
                // the ones that activity reads.
                Intent switchActivitySingleGiftView = new Intent(getApplication(), Activity_FriendGift.class);
                switchActivitySingleGiftView.putExtra("firstname", sMyUserData.getInstance().getFriendDataTemp().getFirstname());
                switchActivitySingleGiftView.putExtra("lastname", sMyUserData.getInstance().getFriendDataTemp().getLastname());
                switchActivitySingleGiftView.putExtra("giftLocalFilename", "tempGift.png");
                switchActivitySingleGiftView.putExtra("giftID", gGifts.get(position).getGiftID());
                switchActivitySingleGiftView.putExtra("userID", gGifts.get(position).getGiftUserID());
                switchActivitySingleGiftView.putExtra("date", gGifts.get(position).getGiftDate());
                switchActivitySingleGiftView.putExtra("shopItem", gGifts.get(position).getGiftShopItem());
                switchActivitySingleGiftView.putExtra("description", gGifts.get(position).getGiftDescription());
                switchActivitySingleGiftView.putExtra("imageLink", gGifts.get(position).getGiftImageLink());
                switchActivitySingleGiftView.putExtra("boughtByID", gGifts.get(position).getGiftBoughtBy());
                switchActivitySingleGiftView.putExtra("prio", gGifts.get(position).getGiftPrio());
                switchActivitySingleGiftView.putExtra("urlLink", gGifts.get(position).getGiftUrlLink());
                switchActivitySingleGiftView.putExtra("price", gGifts.get(position).getGiftPrice());
                startActivity(switchActivitySingleGiftView);
                // Finishing here is why Activity_FriendGift's back key has to start this activity
                // again.
                finish();
            }
        });
    }

    public void deleteFriendSuccessAlertView(String message)
    {
        String title = Activity_FriendGiftTable.this.getString(R.string.alert__noConnectionToInternet_title);

        final AlertDialog myAlertDialog = new AlertDialog.Builder(this).create();
        myAlertDialog.setTitle(title);
        myAlertDialog.setMessage(message);

        // No buttons are added; the runnable below closes the dialog.
        myAlertDialog.show();

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // If the dialog is no longer showing when the runnable fires, nothing happens and
                // this screen stays open.
                if (myAlertDialog != null && myAlertDialog.isShowing())
                {
                    myAlertDialog.dismiss();

                    // Go back to the friends table
                    Intent intent = new Intent(getApplication(), Activity_FriendsTable.class);
                    startActivity(intent);
                    finish();
                }
            }
        };

        // The Handler was created on the thread running this method, so the runnable runs there
        // after 3000 ms.
        handler.postDelayed(runnable, 3000);
    }
}
