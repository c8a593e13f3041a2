/*
 * Shows the home screen after login: it makes sure the user record is in the sMyUserData
 * singleton, then asks the server through CFP for pending friend requests and linked lists, and
 * reacts to the replies. Each CFP call carries one of three request codes, and donePHPCallback
 * routes each reply by that code. A user-data reply triggers the two follow-up requests, the
 * request list drives a red count badge over the friends button, and the linked lists reveal the
 * linked-list button. The gFirstRun flag is cleared in onResume and set on the first focus gain,
 * which limits the follow-up requests to once per resume. The buttons open other screens or log
 * out back to the login screen.
 */
package dk.pririnex.wishnote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_YourScreen extends AppCompatActivity implements WishNoteCallBack
{
    private CallsForPHP CFP;
    private HelpFunctions HP;
    private ProgressBar spinner;
    private boolean gStop = true;
    /**
     * Request codes passed with each CFP call and handed back as getReturn, so donePHPCallback can
     * tell the three replies apart; they only need to differ from each other.
     */
    private static final int GET_USER = 49999;
    private static final int GET_REQUESTER_RETURN = 50000;
    private static final int GET_LINK_LISTS_RETURN = 50001;
    //first run will be used to ensure the phpCallback will not run twice.
    private boolean gFirstRun;
    //the friend-request badge now shown; the next count replaces it
    private ImageView gBadgeCircle;
    private TextView gBadgeNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__your_screen);
        // The SDK is initialised here, before AccessToken and LoginManager are used by the logout
        // paths.
        FacebookSdk.sdkInitialize(getApplicationContext());
        //CFP class is used to talk to the php scripts
        CFP = new CallsForPHP(this);
        HP = new HelpFunctions(this);
        gFirstRun = false;

        //set font of buttons:
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed_bold.ttf");
        Button logoutText = (Button) findViewById(R.id.YourScreen__logoutText_button);
        Button myWishesText = (Button) findViewById(R.id.YourScreen__myWishes_button);
        Button myFriendsText = (Button) findViewById(R.id.YourScreen__myFriends_button);
        Button settingsText = (Button) findViewById(R.id.YourScreen__settings_button);
        logoutText.setTypeface(tf);
        myWishesText.setTypeface(tf);
        myFriendsText.setTypeface(tf);
        settingsText.setTypeface(tf);

        // When the singleton does not yet hold user data that passes this check, the data is
        // fetched with the credentials kept on the device; the reply comes back as GET_USER, and
        // that branch of donePHPCallback sends the friend-request and linked-list requests.
        if(!HP.checkJsonValidWithoutLinkLists(sMyUserData.getInstance().getUserData()))
        {
            // Below is required to ensure that things are synchs.
            gFirstRun = true;

            // Find data in sharedpreferences
            String userInfo[] = HP.getUserInfo(this);

            // With no stored credentials there is nothing to fetch with, so only the error dialog
            // is shown and the screen stays without data.
            if(userInfo != null)
                CFP.getUserData(userInfo[0],userInfo[1],1,this,GET_USER);
            else
            {
                AlertDialog d = new AlertDialog.Builder(this).create();
                d.setTitle(getResources().getString(R.string.InternalError__alertViewTitle));
                d.setMessage(getResources().getString(R.string.InternalError__alertViewMessage));
                d.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.InternalError__alertViewOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                d.show();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Window focus can change many times, for example when a dialog opens or the user returns
        // from another screen; clearing the flag here lets the next focus gain fetch fresh counts
        // once for this resume. Because onResume always follows onCreate, the true value set in
        // onCreate is already false by the first focus gain.
        gFirstRun = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Runs only on the first focus gain after onResume. If the user data is not ready yet, as
        // on a first launch still waiting for GET_USER, nothing is sent but the flag is still set;
        // the GET_USER reply then sends both requests instead.
        if(!gFirstRun)
        {
            try
            {
                if(HP.checkJsonValidWithoutLinkLists(sMyUserData.getInstance().getUserData()))
                {
                    JSONObject myCurrentUser = sMyUserData.getInstance().getUserData();

                    // Both replies return through donePHPCallback, each tagged with the code given
                    // here.
                    CFP.getRequestList(myCurrentUser.getString("TokenKey"),myCurrentUser.getString("ID"),this,GET_REQUESTER_RETURN);
                    CFP.getLinkedLists(myCurrentUser.getString("TokenKey"),myCurrentUser.getString("ID"),"no",this,GET_LINK_LISTS_RETURN);
                }
            } catch (JSONException ex) {
                Log.e("Json ex", ex.toString());
            }
            gFirstRun = true;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back acts as logout: the Facebook session, if there is one, is closed, this screen is
        // finished and the login screen is started.
        super.onBackPressed();
        //Log the user out from facebook
        if (AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();
        gStop = false;
        Activity_YourScreen.this.finish();
        startActivity(new Intent(getApplication(), Activity_LoginScreen.class));
    }

    //This is the callback function that will be called when a request is done in the background
    //All custom interfaces must implement the function in some way.
    @Override
    public void donePHPCallback(JSONObject database, int getReturn)
    {
        // A null reply is dropped for every request code, so a failed call leaves the screen as it
        // was.
        if(database != null)
        {
            if(getReturn == GET_REQUESTER_RETURN)
            {
                try {
                    // The reply's "message" is expected to be an array with one entry per pending
                    // friend request, and its length becomes the badge count; three entries draw a
                    // badge reading 3.
                    JSONArray message = database.getJSONArray("message");
                    if (message.length() > 0) {
                        Button myFriendsButton = (Button) findViewById(R.id.YourScreen__myFriends_button);
                        RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.YourScreen__activity);
                        setNewFriendNotification(this, mainRelativeLayout, myFriendsButton, message.length());
                    } else {
                        // No request is pending any more, so a badge from before goes.
                        setNewFriendNotification(this, (RelativeLayout) findViewById(R.id.YourScreen__activity), (Button) findViewById(R.id.YourScreen__myFriends_button), 0);
                    }
                } catch (JSONException ex) {
                    // nothing there....
                    Log.e("Json ex", ex.toString());
                }
            }
            else if(getReturn == GET_LINK_LISTS_RETURN)
            {
                    //this method is called when I ask for linked lists.
                try{
                    // Here "message" is an object whose "LinkedUsers" string is stored in the
                    // singleton; a non-empty value reveals and enables the linked-list button, and
                    // an empty one leaves the button as it was.
                    JSONObject myJsonObject = database.getJSONObject("message");
                    String linkedUsers = myJsonObject.getString("LinkedUsers");
                    if(linkedUsers.length() > 0){
                        Button linkedButton = (Button)findViewById(R.id.YourScreen__linkedList_button);
                        linkedButton.setVisibility(View.VISIBLE);
                        linkedButton.setEnabled(true);
                        sMyUserData.getInstance().setLinkedLists(linkedUsers);
                    } else {
                        //save an empty string
                        sMyUserData.getInstance().setLinkedLists("");
                    }
                } catch (JSONException ex) {
                    // nothing there....
                    Log.e("Json ex", ex.toString());
                }
            }
            else if(getReturn == GET_USER)
            {
                if(database != null) {
                    try {
                        // The reply's "message" object replaces the singleton's user data and is
                        // checked again before use, so an incomplete record ends in the error
                        // dialog instead of in requests sent without a token.
                        JSONObject message = database.getJSONObject("message");
                        //save userData in the singleton class
                        sMyUserData.getInstance().setUserData(message);

                        //if all necceary data was downloaded then push the data to php class
                        if(HP.checkJsonValidWithoutLinkLists(sMyUserData.getInstance().getUserData()))
                        {
                            JSONObject myCurrentUser = sMyUserData.getInstance().getUserData();
                            CFP.getRequestList(myCurrentUser.getString("TokenKey"),myCurrentUser.getString("ID"),this,GET_REQUESTER_RETURN);
                            CFP.getLinkedLists(myCurrentUser.getString("TokenKey"),myCurrentUser.getString("ID"),"no",this,GET_LINK_LISTS_RETURN);

                        } else {
                            // Same internal-error dialog as in onCreate.
                            AlertDialog d = new AlertDialog.Builder(this).create();
                            d.setTitle(getResources().getString(R.string.InternalError__alertViewTitle));
                            d.setMessage(getResources().getString(R.string.InternalError__alertViewMessage));
                            d.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.InternalError__alertViewOk), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            d.show();
                        }
                    } catch (JSONException ex) {
                        Log.e("JsonEx", ex.toString());
                    }
                }
            }
        }
    }
    //implementing WishNoteCallBack requires this; nothing to update here.
    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> myList, int iCallNumber) {

    }
    /**
     * Same sequence as onBackPressed, wired to the logout button.
     */
    public void logoutAction(View v)
    {
        //Log the user out from facebook:
        if (AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();
        gStop = false;
        Activity_YourScreen.this.finish();
        startActivity(new Intent(getApplication(), Activity_LoginScreen.class));
    }
    /**
     * This screen is not finished here, so returning from the wish list resumes it and the next
     * focus gain fetches the counts again.
     */
    public void myWishesAction(View v)
    {
        gStop = false;
        startActivity(new Intent(getApplication(), Activity_MyGiftTable.class));
    }
    public void linkedListAction(View v)
    {
        gStop = false;
        Intent i = new Intent(getApplication(), Activity_LinkedListUsers.class);
        i.putExtra("whichList",0);
        startActivity(i);
    }
    public void myFriendsAction(View v)
    {
        gStop = false;
        // Unlike the wish-list and linked-list buttons, the friends and settings buttons finish
        // this screen after starting the next one.
        startActivity(new Intent(getApplication(), Activity_FriendsTable.class));
        Activity_YourScreen.this.finish();
    }
    public void settingsAction(View v)
    {
        gStop = false;
        startActivity(new Intent(getApplication(), Activity_Settings.class));
        Activity_YourScreen.this.finish();
    }

    /**
     * Draws a red circle with the count over the top-right corner of mainButton, in place of the
     * one drawn before. mainButton must already be laid out, or its width is 0 and so is the
     * diameter. Example: a 370 px wide button gives a diameter of 370*1000/3700 = 100.
     */
    public void setNewFriendNotification(Context myContext, RelativeLayout parentLayout,Button mainButton, int nmbrNotifications)
    {
        // The badge from the previous call is removed first, so repeated replies replace it
        // instead of stacking a second circle.
        parentLayout.removeView(gBadgeCircle);
        parentLayout.removeView(gBadgeNumber);
        int myButtonCoord[] = new int[2];

        // Integer arithmetic makes the diameter about 27% of the button width, rounded down.
        int circleDiameter = (mainButton.getWidth()*1000)/3700;

        //screen density, used to scale the text size:
        float scale = getResources().getDisplayMetrics().density;

        //Getting the coordinates on the actual screen of the Main button
        mainButton.getLocationInWindow(myButtonCoord);

        //offset between the screen height and the layout height (status bar etc.)
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // getLocationInWindow gives window coordinates. Subtracting the gap between the full
        // screen height and the layout's measured height turns the y value into the layout's own
        // coordinates; a 1920 px screen with an 1850 px layout shifts the badge up 70 px.
        int yOffset = metrics.heightPixels - parentLayout.getMeasuredHeight();

        // CIRCLE
        ImageView myCircle = new ImageView(myContext);
        //Background drawable
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.RED);
        shape.setCornerRadius(5);
        myCircle.setImageDrawable(shape);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(circleDiameter,circleDiameter);

        // The left edge sits two thirds of a diameter in from the button's right edge, so a third
        // of the circle overhangs it. With x = 40, width 370 and diameter 100, leftMargin = 40 +
        // 370 - 66 = 344, and the circle spans 344 to 444, past the button's end at 410.
        params.leftMargin = myButtonCoord[0] + mainButton.getWidth() - ((1000*circleDiameter)/1500);
        // The top sits two fifths of a diameter above the button's top: 1000*100/2500 = 40 px for
        // a 100 px circle.
        params.topMargin = (myButtonCoord[1] - yOffset) - ((1000*circleDiameter)/2500);
        parentLayout.addView(myCircle,params);

        //NUMBER

        RelativeLayout.LayoutParams TVParams = new RelativeLayout.LayoutParams(circleDiameter,circleDiameter);

        TextView myTextView = new TextView(myContext);
        myTextView.setText(String.valueOf(nmbrNotifications));
        myTextView.setTypeface(null, Typeface.BOLD);
        // Text size scales with the diameter. A 100 px circle at density 2 gives (100/45*22)/2 ≈
        // 24.4 sp, about 49 px at normal font scale, so the digits fill roughly half the circle.
        myTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (((float)circleDiameter/45)*22)/scale);
        myTextView.setGravity(Gravity.CENTER);
        myTextView.setTextColor(Color.WHITE);

        // The text view uses the same size and margins as the circle, so centred gravity puts the
        // number in the middle of it.
        TVParams.leftMargin = myButtonCoord[0] + mainButton.getWidth() - ((1000*circleDiameter)/1500);
        TVParams.topMargin = (myButtonCoord[1] - yOffset) - ((1000*circleDiameter)/2500);
        parentLayout.addView(myTextView, TVParams);
        // The new views are remembered before the count check, so the next call can remove them.
        gBadgeCircle = myCircle;
        gBadgeNumber = myTextView;



        // A zero or negative count still builds the views and then takes them straight out again;
        // together with the removal at the top, this leaves no badge shown.
        if(nmbrNotifications <= 0)
        {
            parentLayout.removeView(myCircle);
            parentLayout.removeView(myTextView);
        }
    }
}
