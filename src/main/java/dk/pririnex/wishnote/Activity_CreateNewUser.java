/*
 * Runs the sign-up screen: a shared text watcher re-checks each edited field, keeps one bit per
 * valid field in allOK and enables the create button only when all six bits are set. A profile
 * picture can come from the gallery or the camera; it is shrunk, saved as a temporary PNG for
 * upload and shown as the add-image button's background, whose emptied label later signals that a
 * picture exists. Creating the user is a two-step exchange with the server through
 * donePHPCallback: first the account, then the upload, but only if a picture was chosen, after
 * which the temporary file is removed. The server's message is shown for three seconds before the
 * screen closes.
 */
package dk.pririnex.wishnote;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_CreateNewUser extends AppCompatActivity  implements WishNoteCallBack {

    HelpFunctions HP;
    /**
     * Server-call wrapper; each call is given this activity and a request code, and the reply
     * arrives in donePHPCallback.
     */
    CallsForPHP CFP;
    /**
     * Directory path returned when the temporary picture is saved; donePHPCallback appends the
     * same file name to it to build the upload path.
     */
    String tempFilePath;
    /**
     * Server-side name for the profile picture; it stays empty when no picture was chosen, and an
     * empty value makes donePHPCallback skip the upload.
     */
    private String gDestFilename         = "";
    /**
     * Message from the user-creation reply, kept so it can still be shown after the later
     * image-upload reply arrives.
     */
    private String gPHPMessage;

    private EditText  gFirstname,gLastname,gUsername,gPassword,gEmailAddress,gBirthday;
    private Button gAddImage, gCreateWishNote;
    private ImageView gUsernameDenyImage,gPasswordDenyImage,gFirstnameDenyImage,gLastnameDenyImage,gEmailAddressDenyImage;

    /**
     * Bit mask of valid fields: 1 username, 2 password, 4 first name, 8 last name, 16 email, 32
     * birthday; 63 means every field is valid.
     */
    private int allOK = 0;

    /**
     * Each pattern must match the whole string and the trailing + needs at least one character, so
     * an empty field never passes; usernames allow no space, while the text pattern below adds a
     * space and the email pattern adds '.' and '@'.
     */
    String acceptedCharsetUsername = "[abcdefghijklmnopqrstuvwxyzæøåABCDEFGHIJKLKMNOPQRSTUVWXYZÆØÅ0123456789_öäüÖÄÜß-]+";
    String acceptedCharsetText = "[abcdefghijklmnopqrstuvwxyzæøåABCDEFGHIJKLKMNOPQRSTUVWXYZÆØÅ0123456789_öäüÖÄÜß -]+";
    String acceptedCharsetEmail = "[abcdefghijklmnopqrstuvwxyzæøåABCDEFGHIJKLKMNOPQRSTUVWXYZÆØÅ0123456789_öäüÖÄÜß.@-]+";

    // image
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    /**
     * Request codes passed to requestPermissions and handed back to onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHOTO = 101;

    /**
     * Request codes for startActivityForResult; onActivityResult only tests for CAMERA_RESULT, to
     * decide whether to delete the picked image from the gallery.
     */
    private static final int PICK_IMAGE = 0;
    Dialog imagePickerDialog;
    private static final int CAMERA_RESULT = 1;
    /**
     * Width of the add-image button in pixels, used as both sides of the rounded profile
     * thumbnail.
     */
    private int gProfileImageSize;

    // fetch data from server
    private static final int USER_CREATION_DONE = 44;
    /**
     * Request codes given to the server calls and returned in donePHPCallback to tell the two
     * replies apart.
     */
    private static final int IMAGE_UPLOAD_DONE = 33;

    DatePickerDialog.OnDateSetListener date;


    @Override
    protected void onResume() {
        super.onResume();

    }

    /***** listens for text changes in the edittexts and enables the create button when every field is valid *****/
    private TextWatcher generalTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // All six fields share this watcher, so the changed text is matched to its field by
            // comparing hash codes, and only a matching field's bit is recomputed: a valid value
            // ORs its bit in, an invalid one ANDs with 63 minus that bit.
            if (gUsername.getText().hashCode() == s.hashCode()) {
                 if(setDenyImageText(gUsernameDenyImage, gUsername.getText().toString(), acceptedCharsetUsername)) {
                    allOK = allOK | 1;
                }
                else
                {
                    // 62 is 63 without bit 1, so only the username bit is cleared; the masks 61,
                    // 59, 55 and 47 below clear their own bits the same way.
                    allOK = allOK & 62;
                }
            }
            if (gPassword.getText().hashCode() == s.hashCode()) {
                // The password only has to be non-empty; no character set applies to it.
                if(gPassword.getText().toString().length()>0) {
                    gPasswordDenyImage.setVisibility(View.INVISIBLE);
                    allOK = allOK |2;
                }
                else
                {
                    gPasswordDenyImage.setVisibility(View.VISIBLE);
                    allOK = allOK & 61;
                }
            }
            if (gFirstname.getText().hashCode() == s.hashCode()) {
                if(setDenyImageText(gFirstnameDenyImage, gFirstname.getText().toString(), acceptedCharsetText)) {
                    allOK = allOK | 4;
                }
                else
                {
                    allOK = allOK & 59;
                }
            }
            if (gLastname.getText().hashCode() == s.hashCode()) {
                if(setDenyImageText(gLastnameDenyImage, gLastname.getText().toString(), acceptedCharsetText)) {
                    allOK = allOK | 8;
                }
                else
                {
                    allOK = allOK & 55;
                }
            }
            if (gEmailAddress.getText().hashCode() == s.hashCode()) {
                if(setDenyImageEmail(gEmailAddressDenyImage, gEmailAddress.getText().toString())) {
                    allOK = allOK | 16;
                }
                else
                {
                    allOK = allOK & 47;
                }
            }
            // The birthday bit is recomputed on every change of any field, not only the birthday
            // field; any text sets it, and updateLabel is what fills that field.
            if (gBirthday.getText().toString().length()>0) {
                    allOK = allOK | 32;
                }
            else
                {
                    allOK = allOK & 31;
                }

            // Example: valid username, password and first name give 1|2|4 = 7; adding last name,
            // email and birthday gives 63 and enables the button, while a later invalid email
            // drops it to 47 and disables it again.
            if(allOK == 63)
            {
                gCreateWishNote.setEnabled(true);
            }
            else
            {
                gCreateWishNote.setEnabled(false);
            }
        }

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };


    /***** standard onCreate method with layout setup *****/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__create_new_user);

        HP = new HelpFunctions(this);
        CFP = new CallsForPHP(this);

        // get custom font for the buttons
        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/helvetica_neue_condensed_bold.ttf");
        gAddImage         = (Button) findViewById(R.id.CreateNewUser__addImage_button);
        gCreateWishNote   = (Button) findViewById(R.id.CreateNewUser__create_Button);
        gAddImage.setTypeface(tf);
        gCreateWishNote.setTypeface(tf);

        /***** get the textfields and set callback to textwatcher *****/
        gUsername       = (EditText) findViewById(R.id.CreateNewUser__username_EditText);
        gPassword       = (EditText) findViewById(R.id.CreateNewUser__password_EditText);
        gFirstname      = (EditText) findViewById(R.id.CreateNewUser__firstname_EditText);
        gLastname       = (EditText) findViewById(R.id.CreateNewUser__lastname_EditText);
        gEmailAddress   = (EditText) findViewById(R.id.CreateNewUser__emailAddress_EditText);
        gBirthday       = (EditText) findViewById(R.id.CreateNewUser__birthday_EditText);

        gUsernameDenyImage     = (ImageView) findViewById(R.id.CreateNewUser_username_DenyImage);
        gPasswordDenyImage     = (ImageView) findViewById(R.id.CreateNewUser_password_DenyImage);
        gFirstnameDenyImage    = (ImageView) findViewById(R.id.CreateNewUser_firstname_DenyImage);
        gLastnameDenyImage     = (ImageView) findViewById(R.id.CreateNewUser_lastname_DenyImage);
        gEmailAddressDenyImage = (ImageView) findViewById(R.id.CreateNewUser_emailAddress_DenyImage);

        // Holds the last picked birthday; the picker is seeded from it, 15 years before today
        // until a date is picked.
        myCalendar = Calendar.getInstance();
        myCalendar.add(Calendar.YEAR, -15);
        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };
        // Returning false lets the EditText go on handling the touch as usual after the picker is
        // opened.
        gBirthday.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each finger release opens the picker at myCalendar.
                if (MotionEvent.ACTION_UP== motionEvent.getAction())
                {
                    new DatePickerDialog(Activity_CreateNewUser.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
                return false;
            }
        });

        gUsername.addTextChangedListener(generalTextWatcher);
        gPassword.addTextChangedListener(generalTextWatcher);
        gFirstname.addTextChangedListener(generalTextWatcher);
        gLastname.addTextChangedListener(generalTextWatcher);
        gEmailAddress.addTextChangedListener(generalTextWatcher);
        gBirthday.addTextChangedListener( generalTextWatcher);

        // Client for App Indexing; it is connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    Calendar myCalendar;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The width is read here because a view reports zero until layout has measured it; it is
        // refreshed on each focus change.
        gProfileImageSize = gAddImage.getWidth();
    }

    private void updateLabel() {
        SimpleDateFormat sdf;
        // The format follows the app's language string: "en" gives year, abbreviated month and
        // two-digit day in US form, any other value gives day, abbreviated month and year in
        // German form.
        if (this.getResources().getString(R.string.language).equals("en")) {
            sdf = new SimpleDateFormat("yyyy MMM dd", Locale.US);
        }else{
            sdf = new SimpleDateFormat("dd MMM yyyy", Locale.GERMAN);
        }

        // Setting the text fires the shared watcher, which then sets the birthday bit.
        gBirthday.setText(sdf.format(myCalendar.getTime()));
    }

    /***** when add/change image button is clicked *****/
    public void addImageAction(View v) {

        // custom dialog

        /**** set image for profile ****/
        imagePickerDialog = new Dialog(this);

        // requestFeature has to be called before setContentView, or Android throws when the
        // feature is requested.
        imagePickerDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        imagePickerDialog.setContentView(getLayoutInflater().inflate(R.layout.alert_dialog__add_user_photo, null));

        // the internet source is not offered
        Button internetButton  = (Button) imagePickerDialog.findViewById(R.id.alertdialog__internetButton);
        internetButton.setEnabled(false);
        internetButton.setVisibility(View.GONE);

        // A new dialog is built on every click; alertDialogListener reaches its buttons through
        // imagePickerDialog.
        imagePickerDialog.show();
    }


    /***** buttons in the dialog defined in the xml file *****/
    public void alertDialogListener(View v) {

        // The guard skips clicks that arrive before addImageAction has created a dialog.
        if(imagePickerDialog!=null) {
            switch (v.getId()) {

                /***** photo button pressed *****/
                case R.id.alertdialog__photoButton:

                    // Without read permission the request is made and the dialog stays open;
                    // onRequestPermissionsResult opens the gallery and dismisses it once the user
                    // answers.
                    if (ContextCompat.checkSelfPermission(Activity_CreateNewUser.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_PHOTO);
                    }
                    else {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, PICK_IMAGE);
                        imagePickerDialog.dismiss();
                    }
                    break;

                /***** camera button pressed *****/
                case R.id.alertdialog__cameraButton:

                    // As with the gallery, a missing camera permission is requested first and the
                    // camera is started from onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(Activity_CreateNewUser.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                    else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, CAMERA_RESULT);
                        imagePickerDialog.dismiss();
                    }
                    break;

                /***** cancel button pressed *****/
                case R.id.alertdialog__cancelButton:
                    imagePickerDialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    }

    /***** called from the accept dialog if user drops dialog or accepts dialog *****/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial; in either case the picker dialog is closed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, CAMERA_RESULT);
                    imagePickerDialog.dismiss();
                }
                else{
                    imagePickerDialog.dismiss();
                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_PHOTO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, PICK_IMAGE);
                    imagePickerDialog.dismiss();
                }
                else{
                    imagePickerDialog.dismiss();
                }
                return;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the button and the temporary file unchanged; gallery and camera
        // results both arrive here.
        if (resultCode == RESULT_OK) {
            int sdkVersion = Build.VERSION.SDK_INT;
            // A result with a content Uri is decoded through HP.getThumbnail; a camera result
            // without one carries a small bitmap in the "data" extra, handled in the else branch.
            Uri selectedImage = data.getData();
            if(selectedImage!=null) {
                try {
                    /**** we should resize the profile image for displaying and save a copy of this in the internal storage for later upload ****/
                    Bitmap bm = HP.getThumbnail(selectedImage);
                    // The picture is written as tempFile.png at quality 80; the returned path is
                    // what donePHPCallback later uploads.
                    tempFilePath = HP.saveToInternalStorage(bm, "tempFile.png", 80);
                    gAddImage = (Button) findViewById(R.id.CreateNewUser__addImage_button);
                    Bitmap rounder = HP.getRoundedCornersWidthHeight(bm, 5f, gProfileImageSize, gProfileImageSize, true);
                    BitmapDrawable ob = new BitmapDrawable(getResources(), rounder);
                    // The source bitmap is recycled only after both the saved file and the rounded
                    // version have been made from it.
                    if (bm!=null && !bm.isRecycled()) {
                        bm.recycle();
                    }
                    // setBackground exists from API 16 (Jelly Bean); older devices use
                    // setBackgroundDrawable instead.
                    if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                        gAddImage.setBackground(ob);
                    } else {
                        gAddImage.setBackgroundDrawable(ob);
                    }
                    // The empty label is what createButtonAction reads as a picture having been
                    // chosen.
                    gAddImage.setText("");
                } catch (IOException e) {
                    // On a read failure the method returns before the gallery deletion, and the
                    // button keeps its old look.
                    Log.e("Uri exception", e.toString());
                    // an image that could not be read stays in the gallery
                    return;
                }

                /**** delete image from gallery if captured from camera ****/
                if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK) {
                    // A camera picture returned as a gallery Uri is removed from the gallery once
                    // its copy is saved internally.
                    HP.deleteFileFromGallery(selectedImage);
                }
            }
            else {
                /**** we should resize the profile image for displaying and save a copy of this in the internal storage for later upload ****/
                Bitmap bm = (Bitmap) data.getExtras().get("data");
                // Same steps as the Uri branch, applied to the camera's bitmap extra; there is no
                // gallery entry to delete here.
                tempFilePath = HP.saveToInternalStorage(bm, "tempFile.png", 80);
                gAddImage = (Button) findViewById(R.id.CreateNewUser__addImage_button);
                Bitmap rounder = HP.getRoundedCornersWidthHeight(bm, 5f, gProfileImageSize, gProfileImageSize, true);
                BitmapDrawable ob = new BitmapDrawable(getResources(), rounder);
                if (bm!=null && !bm.isRecycled()) {
                    bm.recycle();
                }
                if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    gAddImage.setBackground(ob);
                } else {
                    gAddImage.setBackgroundDrawable(ob);
                }
                gAddImage.setText("");
            }
        }
    }



    /***** when create button is clicked *****/
    public void createButtonAction(View v){

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // Today's date as two-digit day and month and four-digit year separated by dashes, sent
        // along with the new user.
        String formattedDate = sdf.format(c.getTime());

        // An empty button label means onActivityResult set a picture, so the server file name is
        // built from the username, e.g. user1 becomes user1_profileImage.png; otherwise the name
        // is left empty and no upload follows.
        if(gAddImage.getText().toString().length()==0){
             gDestFilename = gUsername.getText().toString()+"_profileImage.png";
            }
        else{
            gDestFilename =  "";
            }

        // The reply comes back in donePHPCallback with USER_CREATION_DONE, where the upload, if
        // any, is started.
        CFP.createNewUser(gUsername.getText().toString(),
                gPassword.getText().toString(),
                gFirstname.getText().toString(),
                gLastname.getText().toString(),
                gEmailAddress.getText().toString(),
                gBirthday.getText().toString(),
                gDestFilename,
                formattedDate,
                this,
                USER_CREATION_DONE);
    }


   /* show status for each text field to user when textwatcher catches text changing */
   private boolean setDenyImageText(ImageView iv, String textString, String acceptedCharset) {

        boolean returnValue = false;

        // String.matches needs the whole text to match, so "a b" passes the text pattern but fails
        // the username pattern because of the space, and an empty string fails both.
        if(!textString.matches(acceptedCharset)) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
            returnValue = true;
        }
        return returnValue;
    }

    /* variant of setDenyImageText that checks for email correctness */
    private boolean setDenyImageEmail(ImageView iv, String textString) {

        boolean returnValue = false;
        if (textString.toLowerCase().contains("@".toLowerCase())) {
            String atPlusString = textString.substring(textString.indexOf("@"));
            if (atPlusString.toLowerCase().contains(".".toLowerCase())) {
                iv.setVisibility(View.INVISIBLE);
                // The final visibility and result come from setDenyImageText, which replaces the
                // INVISIBLE set just above.
                returnValue = setDenyImageText(iv,textString, acceptedCharsetEmail);
            }
            else
                {
                iv.setVisibility(View.VISIBLE);
                }
            }
        else
            {
             iv.setVisibility(View.VISIBLE);
            }
        return returnValue;
    }

    @Override
    public void donePHPCallback(JSONObject result_json,int requestCode) {
        // A null reply is ignored, leaving the screen open with the create button as it was.
        if (result_json != null) {

                if (requestCode ==  USER_CREATION_DONE){

                    try {
                        // If "message" is missing, the exception is logged and gPHPMessage keeps
                        // its previous value, which starts out null.
                        gPHPMessage = result_json.getString("message");

                    } catch (JSONException e) {
                        Log.e("JsonEx", e.toString());
                    }

                    // A non-empty destination name means a picture was chosen; the upload runs
                    // first and the message is shown only after its reply.
                    if(gDestFilename.length()>0 && gDestFilename != null) {

                        // The path joins the directory returned by saveToInternalStorage with the
                        // file name used when saving.
                        String uploadFilePath = tempFilePath + "/" + "tempFile.png";

                        CFP.uploadFile(uploadFilePath, gDestFilename, this, IMAGE_UPLOAD_DONE);
                        }
                    else
                        {
                         goHome(gPHPMessage);
                        }
                    }
                    else if (requestCode == IMAGE_UPLOAD_DONE) {

                            // After the upload reply the temporary file is removed and the stored
                            // creation message is shown.
                            HP.deleteFileFromInternalStorage("tempFile.png");
                            goHome(gPHPMessage);

                            }
        }
    }


    /***** displays message from php server and closes the activity *****/
    public void goHome( String message){

        // define the title for the alertdialog
        String title = getString(R.string.alert__noConnectionToInternet_title);
        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this).create();

        // fill the alertdialog with title and message
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // the user is created already, so the message stays until the screen closes
        alertDialog.setCancelable(false);

        // show the alertdialog
        alertDialog.show();

        // fire an autoDismissAlert handler that should fire after 3 sec.
        Handler dismissAlertHandler = new Handler();
        dismissAlertHandler.postDelayed(new Runnable() {
            public void run() {
                // The screen closes only if the dialog is still showing when the 3000 ms delay
                // ends; the user cannot cancel it.
                if (alertDialog != null && alertDialog.isShowing()) {

                    alertDialog.dismiss();
                    finish();
                }
            }
        }, 3000);
    }

    /**
     * Required by WishNoteCallBack; this screen downloads no gift images, so it does nothing.
     */
    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> marrayGiftData, int requestCode) {

    }
    /**
     * Client for the App Indexing API.
     */
    private GoogleApiClient client;

    /**
     * Builds the App Indexing action for this page.
     */
    public Action getIndexApiAction() {
        // The action is rebuilt on each call with the same name and URL, so the start in onStart
        // and the end in onStop describe the same page.
        Thing object = new Thing.Builder()
                .setName("Activity_CreateNewUser Page") // TODO: Define a title for the content shown.
                // TODO: Make sure this auto-generated URL is correct.
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    public void onStart() {
        super.onStart();

        client.connect();
        // The client is told to connect before the page view is started.
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    public void onStop() {
        super.onStop();

        // The view is ended before the client is disconnected, the reverse of the order in
        // onStart.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
