/*
 * Shows one gift from a friend's wish list and lets the current user mark it as bought or undo
 * that. onCreate rebuilds the gift from the intent extras written by Activity_FriendGiftTable. It
 * reads the user's ID and token key from the sMyUserData singleton and picks which buttons to show
 * by comparing the gift's bought-by ID with that user ID. The gift image arrives through a
 * temporary file in internal storage, which is read once and then deleted. Server replies come
 * back through donePHPCallback and are told apart by two return codes: one fills in the buyer's
 * name, the other returns to the gift table after a buy or cancel.
 */
package dk.pririnex.wishnote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the WishNoteCallBack on each CallsForPHP request it makes, so every reply lands
 * in donePHPCallback on this instance.
 */
public class Activity_FriendGift extends AppCompatActivity implements WishNoteCallBack
{
    TextView gTitle;
    ImageButton gAddImageButton;
    Button gGotoLinkButton;
    Button gBuyPresentButton;
    Button gCancelBuyPresent;
    TextView gLinkAdded;

    TextView gBoughtByLabel;
    TextView gBoughtByName;
    /**
     * Filled only by the buyer lookup reply, and only its first entry is shown.
     */
    ArrayList<sSingleFriendData> gFriend;
    EditText gDescription;
    EditText gPriceEditText;

    String gFirstname;
    String gLastname;


    /**
     * Internal-storage file holding the gift image. onCreate deletes it right after loading, so if
     * onCreate runs again for the same intent the file is gone, the bitmap is null and the image
     * button keeps its layout image.
     */
    String gLocalFilename;

    CallsForPHP             CFP;
    HelpFunctions           HP;

    sSingleGiftData gGift;  // Used to store the gift info
    String gUserID;         // Used to store the userID of the gift
    String gUserTokenKey;   // Used to store the userTokenKey of the gift
    String gFormattedDate;  // Used to store the formatted date

    /**
     * Request codes handed to CFP and echoed back to donePHPCallback; they only need to differ
     * from each other within this activity.
     */
    private final int GET_FRIEND_BOUGHT_RETURN = 50000;
    private final int BUYCANCEL_GIFT_RETURN = 50001;

    // ***********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__friend_gift);

        HP = new HelpFunctions(this);
        CFP = new CallsForPHP(this);

        // Get the current date
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        gFormattedDate = sdf.format(cal.getTime());

        // Link variables with XML
        gTitle = (TextView)findViewById(R.id.FriendGift__titleText_textView);
        gAddImageButton = (ImageButton)findViewById(R.id.FriendGift__addImage_button);
        gGotoLinkButton = (Button)findViewById(R.id.FriendGift__gotoLink_Button);
        gBuyPresentButton = (Button)findViewById(R.id.FriendGift__buyPresent_Button);
        gCancelBuyPresent = (Button)findViewById(R.id.FriendGift__cancelBuyPresent_Button);
        gLinkAdded = (TextView)findViewById(R.id.FriendGift__linkAddedTextView);
        gBoughtByLabel = (TextView)findViewById(R.id.FriendGift__boughtByLabel);
        gBoughtByName = (TextView)findViewById(R.id.FriendGift__boughtByName);
        gDescription = (EditText)findViewById(R.id.FriendGift__descriptionEditText);
        gPriceEditText = (EditText)findViewById(R.id.FriendGift__priceEditText);

        // Get selected gift info in startactivity
        Intent getGift = getIntent();

        // Extra keys must match the ones Activity_FriendGiftTable puts when a row is tapped, and a
        // missing extra yields null. The image slot is null because the image is loaded separately
        // from the temp file below.
        gGift = new sSingleGiftData(getGift.getStringExtra("giftID"),
                                    getGift.getStringExtra("userID"),
                                    getGift.getStringExtra("date"),
                                    getGift.getStringExtra("shopItem"),
                                    getGift.getStringExtra("description"),
                                    getGift.getStringExtra("imageLink"),
                                    getGift.getStringExtra("boughtByID"),
                                    getGift.getStringExtra("prio"),
                                    getGift.getStringExtra("urlLink"),
                                    getGift.getStringExtra("price"),
                                    null, false);

        gFirstname = getGift.getStringExtra("firstname");
        gLastname = getGift.getStringExtra("lastname");

        gLocalFilename = getGift.getStringExtra("giftLocalFilename");

        // Builds a possessive title: first name A and last name B give "A Bs " followed by the
        // wish text.
        gTitle.setText(gFirstname + " " +
                       gLastname + "s " +
                       getResources().getString(R.string.myFriendGift__wish));

        gDescription.setText(gGift.getGiftDescription());
        gPriceEditText.setText(gGift.getGiftPrice());

        // The link button and its label appear together only when the gift has a non-empty link.
        if (gGift.getGiftUrlLink().length() > 0)
        {
            gGotoLinkButton.setVisibility(View.VISIBLE);
            gLinkAdded.setVisibility(View.VISIBLE);
        }
        else
        {
            gGotoLinkButton.setVisibility(View.GONE);
            gLinkAdded.setVisibility(View.GONE);
        }

        // Get user data
        if(HP.checkJsonValid(sMyUserData.getInstance().getUserData()))
        {
            try
            {
                // Both keys must be present. Otherwise gUserID and gUserTokenKey stay null,
                // equals(null) is false, and the cancel button stays hidden.
                if (sMyUserData.getInstance().getUserData().has("ID") && sMyUserData.getInstance().getUserData().has("TokenKey"))
                {
                    gUserID = sMyUserData.getInstance().getUserData().getString("ID");
                    gUserTokenKey = sMyUserData.getInstance().getUserData().getString("TokenKey");
                }
            }
            catch (JSONException ex)
            {
                Log.e("Json ex", ex.toString());
            }
        }
        else
        {
            // User data is not valid. Send the user to the startup screen
            HP.goHome(this);
        }

        // -----------------------------------------------------------------------------------------
        // Show the buy button only if nobody has bought the gift
        // -----------------------------------------------------------------------------------------
        if ((Integer.parseInt(gGift.getGiftBoughtBy()) == 0))
            gBuyPresentButton.setVisibility(View.VISIBLE);
        else
            gBuyPresentButton.setVisibility(View.INVISIBLE);

        // Show the cancel buy gift button
        if (gGift.getGiftBoughtBy().equals(gUserID))
            gCancelBuyPresent.setVisibility(View.VISIBLE);
        else
            gCancelBuyPresent.setVisibility(View.INVISIBLE);

        // Show the "Bought By" if the the gift is bought by another person
        if (gGift.getGiftBoughtBy().equals(gUserID) == false && Integer.parseInt(gGift.getGiftBoughtBy()) != 0)
        {
            // Hide buy present button
            gBuyPresentButton.setVisibility(View.GONE);
            // Reached only when someone other than this user holds the gift. Examples: bought-by
            // "0" shows only buy, bought-by equal to gUserID shows only cancel, and any other
            // value lands here. GONE rather than INVISIBLE frees the buttons' space. The buyer is
            // then looked up by ID, and the reply arrives under GET_FRIEND_BOUGHT_RETURN.
            gCancelBuyPresent.setVisibility(View.GONE);

            // Show bought by label
            gBoughtByLabel.setVisibility(View.VISIBLE);

            // Get the userID that bought the gift
            CFP.getSelectedUsers(gUserTokenKey, gGift.getGiftBoughtBy(), gUserID, this, GET_FRIEND_BOUGHT_RETURN);
        }

        // Load the gift image
        Bitmap tempBitmap = HP.loadFromInternalStorage(gLocalFilename);

        // Delete the local file - No need for that anymore
        HP.deleteFileFromInternalStorage(gLocalFilename);

        // Check if the bitmap returned data
        if (tempBitmap != null)
        {
            //Convert bitmap to drawable
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                    HP.getRoundedCornersWidthHeight(tempBitmap, 5.0f,
                            getResources().getDimension(R.dimen.newOneGift__imageButtonSize),
                            getResources().getDimension(R.dimen.newOneGift__imageButtonSize), true));

            // Ensure to free the bitmap memory
            if (tempBitmap != null && !tempBitmap.isRecycled())
            {
                // The drawable wraps the bitmap returned by getRoundedCornersWidthHeight, and
                // tempBitmap must not be drawn after this call.
                tempBitmap.recycle();
            }

            gAddImageButton.setImageDrawable(bitmapDrawable);
        }
    }

    // ***********************************************************************************************
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back starts a fresh gift table and finishes this screen instead of popping the stack,
        // because the table finished itself when it opened this gift. Returning true consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent(getApplication(), Activity_FriendGiftTable.class);
            startActivity(intent);
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void donePHPCallback(JSONObject result, int returnValue)
    {
        // The reply's "message" array holds user records. A missing key or field throws
        // JSONException, which is only logged, and the buyer name then stays hidden.
        if (returnValue == GET_FRIEND_BOUGHT_RETURN)
        {
            try
            {
                // Create a friend object to store the user data and bind as the list
                gFriend = new ArrayList<>();

                // Get array of the selected users
                JSONArray jArr = result.getJSONArray("message");

                // An empty array means no user matched the bought-by ID, which is shown with the
                // deleted-user text.
                if (jArr != null && jArr.length() > 0)
                {
                    for (int i = 0; i < jArr.length(); i++)
                    {
                        // Build friend data into the friend object
                        gFriend.add(new sSingleFriendData(jArr.getJSONObject(i).getString("ID"),
                                jArr.getJSONObject(i).getString("Parent"),
                                jArr.getJSONObject(i).getString("Username"),
                                jArr.getJSONObject(i).getString("Firstname"),
                                jArr.getJSONObject(i).getString("Lastname"),
                                jArr.getJSONObject(i).getString("MailAddress"),
                                jArr.getJSONObject(i).getString("Birthday"),
                                jArr.getJSONObject(i).getString("ImageLink"),
                                jArr.getJSONObject(i).getString("TokenKey"),
                                null,
                                true));
                    }

                    // Show the buyer
                    gBoughtByName.setVisibility(View.VISIBLE);
                    // The request named a single bought-by ID, so the first record is the buyer.
                    gBoughtByName.setText(gFriend.get(0).getFirstname() + " " + gFriend.get(0).getLastname());
                }
                else
                {
                    gBoughtByName.setVisibility(View.VISIBLE);
                    gBoughtByName.setText(getResources().getString(R.string.myFriendGift__userDeleted));
                }
            }
            catch (JSONException ex)
            {
                Log.e("Json ex", ex.toString());
            }
        }
        else if (returnValue == BUYCANCEL_GIFT_RETURN)
        {
            // Go back to the gift table
            Intent intent = new Intent(getApplication(), Activity_FriendGiftTable.class);
            // The reopened table's onCreate requests the gift list again, so its rows reflect the
            // new bought-by value.
            startActivity(intent);
            finish();
        }
    }

    /**
     * This activity starts no image downloads, so this callback has nothing to handle.
     */
    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> result, int returnValue)
    {

    }
    // ***********************************************************************************************

    public void gotoLinkButtonAction(View view)
    {
        Uri linkURI;

        // Convert pricerunner link to include the affiliate reference
        if (gGift.getGiftUrlLink().contains("pricerunner.dk"))
        {
            int domainIndex = gGift.getGiftUrlLink().lastIndexOf("pricerunner.dk");
            // Inserts the reference segment right after the last occurrence of the matched domain;
            // 14 is that domain string's length, so the split falls just past it. For example, a
            // link of the domain followed by "/p/1" becomes the domain, then "/ref-site=wishnote",
            // then "/p/1". A link ending at the domain just gets the segment appended.
            String temp = gGift.getGiftUrlLink().substring(0, domainIndex + 14) + "/ref-site=wishnote" + gGift.getGiftUrlLink().substring(domainIndex + 14);
            linkURI = Uri.parse(temp);
        }
        else
            linkURI = Uri.parse(gGift.getGiftUrlLink());

        // ACTION_VIEW hands the URI to an app that handles it; with none installed, startActivity
        // throws ActivityNotFoundException.
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, linkURI);
        startActivity(launchBrowser);
    }

    public void buyPresentButtonAction(View view)
    {
        // Marks the gift as bought by sending it back with gUserID in the bought-by position and
        // every other field unchanged from gGift. The reply under BUYCANCEL_GIFT_RETURN returns to
        // the table.
        CFP.updateGift(HP.getTokenKeyName(gFirstname, gLastname),
                        gGift.getGiftUserID(),
                        gGift.getGiftDate(),
                        "notUsed",
                        gGift.getGiftDescription(),
                        gGift.getGiftImageLink(),
                        gUserID,
                        gGift.getGiftPrio(),
                        gGift.getGiftUrlLink(),
                        gGift.getGiftPrice(),
                        gGift.getGiftID(),
                        this,
                        BUYCANCEL_GIFT_RETURN);
    }

    public void cancelBuyPresentButtonAction(View view)
    {
        // Same request as buying, except the bought-by value is "0", which onCreate treats as not
        // bought.
        CFP.updateGift(HP.getTokenKeyName(gFirstname, gLastname),
                gGift.getGiftUserID(),
                gGift.getGiftDate(),
                "notUsed",
                gGift.getGiftDescription(),
                gGift.getGiftImageLink(),
                "0",
                gGift.getGiftPrio(),
                gGift.getGiftUrlLink(),
                gGift.getGiftPrice(),
                gGift.getGiftID(),
                this,
                BUYCANCEL_GIFT_RETURN);
    }
}
