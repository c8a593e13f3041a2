/*
 * Runs the login screen, which offers username/password sign-in and Facebook sign-in, and routes
 * every backend reply through donePHPCallback by the request code it was sent with. Password login
 * sends the typed fields through CallsForPHP.getUserData with GET_USER. A Facebook session,
 * whether already current at startup or created by the login button, first fetches the profile
 * from the Graph API and then calls getUserData with GET_USER_FB. When that lookup returns
 * nothing, a chain runs: create the user, download the Facebook picture, save it to a temporary
 * file, upload it, then relaunch this activity. A valid record stored in the sMyUserData singleton
 * opens Activity_YourScreen, and the remember-password state and typed credentials are mirrored
 * into SharedPreferences.
 */
package dk.pririnex.wishnote;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ServerProtocol;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_LoginScreen extends AppCompatActivity implements WishNoteCallBack {
    private LoginButton gFBLoginButton;
    CallbackManager callbackManager;
    /**
     * Profile values filled by the Graph callbacks and read later in donePHPCallback to create the
     * backend user; gDestFilename is the image name used for the upload.
     */
    String gFB_userID, gFB_firstName, gFB_lastname, gFB_email, gFB_birthday, gFB_imageUrl, gDestFilename, gFB_name;
    /**
     * Passed to downloadFBUserImage while still unset, then replaced by the downloaded bitmap in
     * doneDownloadGiftImages.
     */
    Bitmap gFBUserImageBitmap;

    public static final String PREFS_NAME = "WishNotePrefs";
    SharedPreferences myPrefs;
    SharedPreferences.Editor myPrefsEditor;
    private EditText gUsernameEditText, gPasswordEditText;
    private ImageButton gCheckBoxButton;
    /**
     * Values loaded from preferences in onCreate; gCheckBoxSharedPrefs also serves as the live
     * checkbox state that setCheckBoxImage flips and persists.
     */
    private String gUsernameSharedPrefs, gPasswordSharedPrefs;
    private boolean gCheckBoxSharedPrefs;
    private Button gLoginButton;
    private HelpFunctions HP;
    private CallsForPHP CFP;
    /**
     * Request codes handed to CallsForPHP and echoed back as the type argument of the callbacks,
     * so each must be distinct for the dispatch in donePHPCallback.
     */
    private static final int GET_USER = 0;
    private static final int USER_CREATION_DONE_FB = 101;
    private static final int IMAGE_UPLOAD_DONE_FB = 102;
    private static final int GET_FB_USER_IMAGE_RETURN = 103;
    private static final int GET_USER_FB = 999999;
    WishNoteCallBack wishNoteCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ServerProtocol.getDefaultAPIVersion();

        // Initialize the SDK before executing any other operations,
        // especially, if you're using Facebook UI elements.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity__login_screen);

        // A token left from an earlier Facebook login skips the button and fetches the profile
        // right away.
        if (AccessToken.getCurrentAccessToken() != null) {

            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {
                            Log.v("LoginActivity", response.toString());
                            try {
                                if (object != null) {
                                    // The Facebook id gets an "FB@" prefix, so id 123 becomes
                                    // "FB@123"; this string is the username sent to the backend
                                    // and the stem of the image filename.
                                    gFB_userID = "FB@" + object.getString("id");
                                    gFB_name = object.getString("name");
                                    gFB_firstName = object.getString("first_name");
                                    // The middle name is appended only when present and non-empty,
                                    // so "Ann" with middle name "Marie" gives the first name "Ann
                                    // Marie".
                                    if (!object.isNull("middle_name")) {
                                        if(object.getString("middle_name").length() > 0)
                                            gFB_firstName = object.getString("first_name") + " " + object.getString("middle_name");
                                    }
                                    gFB_lastname = object.getString("last_name");
                                    gFB_imageUrl = "https://graph.facebook.com/" + object.getString("id") + "/picture?height=400&width=400";
                                    // A missing birthday becomes an empty string and a missing
                                    // email a fixed fallback address, so createNewUser never
                                    // receives null for either.
                                    if(object.has("birthday"))
                                        gFB_birthday = object.getString("birthday");
                                    else
                                        gFB_birthday = "";
                                    if(object.has("email"))
                                        gFB_email = object.getString("email");
                                    else
                                        gFB_email = "insertyour@email.com";
                                    // The display name goes in the second argument, where
                                    // loginButtonAction passes the password; the reply comes back
                                    // to donePHPCallback as GET_USER_FB.
                                    CFP.getUserData(gFB_userID, gFB_name, 1, Activity_LoginScreen.this, GET_USER_FB);

                                } else {
                                    // A null profile object means the Graph request produced no
                                    // data, which is reported as a network problem.
                                    HP.noNetworkAlert();
                                }
                            } catch (JSONException e) {
                                // A missing required field such as first_name ends up here and is
                                // only logged, leaving the user on this screen.
                                Log.e("Json ex", e.toString());
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Only id, name, first_name, middle_name, last_name, email and birthday are read back
            // by the callback.
            parameters.putString("fields", "id, name, link, first_name, middle_name, last_name, picture.type(large), email, birthday, location, friends ,hometown");
            request.setParameters(parameters);
            // Runs asynchronously; the callback relies on HP and CFP, which are assigned further
            // down in onCreate.
            request.executeAsync();
        }

        AppEventsLogger.activateApp(this);
        // Must exist before registerCallback, and onActivityResult forwards login results to it.
        callbackManager = CallbackManager.Factory.create();
        gFBLoginButton = (LoginButton) findViewById(R.id.LoginScreen__FB_login_Button);
        // If the email permission is refused, the profile lacks "email" and the fallback address
        // is used.
        gFBLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));


        // Callback registration
        gFBLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Parses the profile the same way as the startup path; the only difference is the
                // third argument to getUserData, 2 instead of 1.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                Log.v("LoginActivity", response.toString());
                                try {
                                    if (object != null) {
                                        gFB_userID = "FB@" + object.getString("id");
                                        gFB_name = object.getString("name");
                                        gFB_firstName = object.getString("first_name");
                                        if (!object.isNull("middle_name")) {
                                            if(object.getString("middle_name").length() > 0)
                                                gFB_firstName = object.getString("first_name") + " " + object.getString("middle_name");
                                        }
                                        gFB_lastname = object.getString("last_name");
                                        gFB_imageUrl = "https://graph.facebook.com/" + object.getString("id") + "/picture?height=400&width=400";
                                        if(object.has("birthday"))
                                            gFB_birthday = object.getString("birthday");
                                        else
                                            gFB_birthday = "";
                                        if(object.has("email"))
                                            gFB_email = object.getString("email");
                                        else
                                            gFB_email = "insertyour@email.com";

                                        CFP.getUserData(gFB_userID, gFB_name, 2, Activity_LoginScreen.this, GET_USER_FB);

                                    } else {
                                        HP.noNetworkAlert();
                                    }
                                } catch (JSONException e) {
                                    Log.e("Json ex", e.toString());
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, name, link, first_name, middle_name, last_name, picture.type(large), email, birthday, location, friends ,hometown");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                // Every Facebook login error is shown as a network alert.
                HP.noNetworkAlert();
            }

        });

        HP = new HelpFunctions(this);
        CFP = new CallsForPHP(this);
        gLoginButton = (Button)findViewById(R.id.LoginScreen__login_Button);
        gUsernameEditText = (EditText)findViewById(R.id.LoginScreen__username_EditText);
        gPasswordEditText = (EditText)findViewById(R.id.LoginScreen__password_EditText);
        gCheckBoxButton = (ImageButton)findViewById(R.id.LoginScreen__rememberPassword_ImageButton);

        // Both fields share one watcher, so the login button is enabled only while both are
        // non-empty.
        gUsernameEditText.addTextChangedListener(tw);
        gPasswordEditText.addTextChangedListener(tw);

        // Get the value from your preferences
        myPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A separate editor is kept for setCheckBoxImage, which writes and commits on every call.
        myPrefsEditor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        gCheckBoxSharedPrefs = myPrefs.getBoolean("rememberPassword", false);
        gUsernameSharedPrefs = myPrefs.getString("username", null);
        gPasswordSharedPrefs = myPrefs.getString("password", null);

        // Prefill only when both values were saved; unchecking the box clears both together, so
        // normally both exist or neither does.
        if(gUsernameSharedPrefs != null && gPasswordSharedPrefs != null)
        {
            gUsernameEditText.setText(gUsernameSharedPrefs, TextView.BufferType.EDITABLE);
            gPasswordEditText.setText(gPasswordSharedPrefs, TextView.BufferType.EDITABLE);
        }

        // false applies the stored state without flipping it, and with the box on it writes the
        // just-prefilled fields back unchanged.
        setCheckBoxImage(false);
    }

    public void helpAction(View v)
    {
        startActivity(new Intent(getApplication(), Activity_HelpLogin.class));
    }

    /**
     * Click handler for the checkbox image; each click flips the state and persists it.
     */
    public void rememberPasswordAction(View v)
    {
        setCheckBoxImage(true);
    }

    /**
     * Flips the state first when toggle is true, then persists it: on stores the flag plus current
     * field texts, off stores false and removes both credential keys, since putString with null
     * removes the key; commit writes synchronously.
     */
    private void setCheckBoxImage(boolean toggle)
    {
        if(toggle)
        {
            gCheckBoxSharedPrefs = !gCheckBoxSharedPrefs;
        }

        if(gCheckBoxSharedPrefs)
        {
            gCheckBoxButton.setImageResource(R.drawable.button__image_checkbox_on);
            myPrefsEditor.putBoolean("rememberPassword", true);
            myPrefsEditor.putString("username", gUsernameEditText.getText().toString());
            myPrefsEditor.putString("password", gPasswordEditText.getText().toString());
            myPrefsEditor.commit();
        }
        else
        {
            gCheckBoxButton.setImageResource(R.drawable.button__image_checkbox_off);
            myPrefsEditor.putBoolean("rememberPassword", false);
            myPrefsEditor.putString("username", null);
            myPrefsEditor.putString("password", null);
            myPrefsEditor.commit();
        }
    }

    public void loginButtonAction(View v)
    {
        // Saves the typed credentials to preferences before the request when the box is on, or
        // clears them when off.
        setCheckBoxImage(false);
        HP.setUserInfo(gUsernameEditText.getText().toString(), gPasswordEditText.getText().toString(), this);
        CFP.getUserData(gUsernameEditText.getText().toString(), gPasswordEditText.getText().toString(), 1, this, GET_USER);
    }

    public void createNewUserAction(View v)
    {
        startActivity(new Intent(getApplication(), Activity_CreateNewUser.class));
    }

    public void forgotPasswordAction(View v)
    {
        startActivity(new Intent(getApplication(), Activity_ForgotPassword.class));
    }

    /**
     * Checks the two fields on every keystroke in either one, including text set programmatically
     * in onCreate.
     */
    private TextWatcher tw = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(!HP.isTextEmpty(gUsernameEditText.getText().toString()) && !HP.isTextEmpty(gPasswordEditText.getText().toString()))
            {
                gLoginButton.setEnabled(true);
            }
            else
            {
                gLoginButton.setEnabled(false);
            }
        }
    };

    @Override
    public void donePHPCallback(JSONObject json, int type) {
        // Dispatches on the request code; any code not listed is ignored.
        if(type == GET_USER)
        {
            // A null reply does nothing in this branch; unlike the Facebook branch, no account is
            // created.
            if(json != null)
            {
                try {
                    // The payload under "message" is stored in the singleton first and then
                    // validated from there.
                    JSONObject messageObject = json.getJSONObject("message");

                    sMyUserData.getInstance().setUserData(messageObject);
                    if(HP.checkJsonValidWithoutLinkLists(sMyUserData.getInstance().getUserData()))
                    {
                        // Finishing before starting the next screen removes this activity from the
                        // back stack, so Back does not return to login.
                        finish();
                        startActivity(new Intent(getApplication(), Activity_YourScreen.class));
                    }
                    else
                    {
                        // Data that fails validation shows an internal-error dialog and keeps the
                        // user here.
                        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle(getResources().getString(R.string.InternalError__alertViewTitle));
                        alertDialog.setMessage(getResources().getString(R.string.InternalError__alertViewMessage));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.InternalError__alertViewOk),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    Log.e("JsonEx", e.toString());
                }
            }
        }
        else
        if(type == GET_USER_FB)
        {
            // For Facebook, a non-null reply means the backend already knows this user.
            if(json != null)
            {
                try {
                    JSONObject messageObject = json.getJSONObject("message");

                    sMyUserData.getInstance().setUserData(messageObject);
                    if(HP.checkJsonValidWithoutLinkLists(sMyUserData.getInstance().getUserData()))
                    {
                        HP.setUserInfo(gFB_userID, gFB_name, this);
                        finish();
                        startActivity(new Intent(getApplication(), Activity_YourScreen.class));
                    }
                    else
                    {
                        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle(getResources().getString(R.string.InternalError__alertViewTitle));
                        alertDialog.setMessage(getResources().getString(R.string.InternalError__alertViewMessage));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.InternalError__alertViewOk),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Logging out of Facebook on dismiss stops onCreate from
                                        // finding a token and repeating the same failing lookup on
                                        // the next launch.
                                        LoginManager.getInstance().logOut();
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }

                } catch (JSONException e) {
                    Log.e("JsonEx", e.toString());
                }
            }
            else
            {
                // No user yet for this Facebook account: create one
                Calendar c = Calendar.getInstance();
                // Registration date formatted as day-month-year with two-digit day and month.
                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                String formattedDate = df.format(c.getTime());
                if(gFB_userID.length() > 0)
                    gDestFilename = gFB_userID + "_profileImage.png";
                else
                    gDestFilename = "";
                CFP.createNewUser(gFB_userID, gFB_name, gFB_firstName, gFB_lastname, gFB_email, gFB_birthday, gDestFilename, formattedDate, this, USER_CREATION_DONE_FB);
            }
        }
        else
        if(type == USER_CREATION_DONE_FB)
        {
            // After the user is created, fetch the Facebook picture; the result arrives in
            // doneDownloadGiftImages as GET_FB_USER_IMAGE_RETURN.
            CFP.downloadFBUserImage(gFB_imageUrl, gFBUserImageBitmap, this, GET_FB_USER_IMAGE_RETURN);
        }
        else
        if(type == IMAGE_UPLOAD_DONE_FB)
        {
            // After the upload, the temporary file is removed and the activity relaunches with its
            // own intent, so onCreate sees the Facebook token and runs GET_USER_FB again, this
            // time finding the created user.
            HP.deleteFileFromInternalStorage("tempFile.png");
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> mArray, int type) {
        if(type == GET_FB_USER_IMAGE_RETURN)
        {
            // Only the first element of the returned list is used as the profile picture.
            gFBUserImageBitmap = mArray.get(0).getGiftImage();

            // Uploads only when a destination name was set and the download produced a bitmap;
            // otherwise the chain stops here with no relaunch.
            if(gDestFilename.length() > 0 && gDestFilename != null && gFBUserImageBitmap != null) {
                // The returned value is treated as a directory and joined with the file name to
                // form the local path to upload.
                String finalURI = HP.saveToInternalStorage(gFBUserImageBitmap, "tempFile.png", 80) + "/tempFile.png";
                CFP.uploadFile(finalURI, gDestFilename, this, IMAGE_UPLOAD_DONE_FB);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what triggers the FacebookCallback registered on the
        // login button.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
