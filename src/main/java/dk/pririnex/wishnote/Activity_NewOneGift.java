/*
 * Lets a signed-in user create one gift: a description, a price, a priority from five toggle
 * buttons, an optional link, and an optional image from the gallery, the camera or a web page.
 * Wherever the image comes from, it is written to tempFile.png in internal storage and shown on
 * the add-image button, and the button's empty text then marks that an image is set. Submitting
 * starts a chain of server calls, and donePHPCallback moves it along by callID: create the gift,
 * upload the image if one is held, update the gift with the rest of its data, then return to the
 * gift list. The web view is opened in two modes, and gIsSnapShot tells onActivityResult which
 * mode answered.
 */
package dk.pririnex.wishnote;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WishNoteCallBack so CallsForPHP can report each finished request back through
 * donePHPCallback.
 */
public class Activity_NewOneGift extends AppCompatActivity implements WishNoteCallBack
{
    /**
     * Request codes for startActivityForResult; onActivityResult handles PICK_IMAGE and
     * CAMERA_RESULT together and splits FROM_WEBVIEW by gIsSnapShot.
     */
    private static final int PICK_IMAGE = 0;
    private static final int CAMERA_RESULT = 1;
    private static final int FROM_WEBVIEW = 2000;

    /**
     * Request codes for the runtime permission prompts; onRequestPermissionsResult resumes the
     * gallery or camera launch that the prompt interrupted.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    private static final int MY_PERMISSIONS_REQUEST_PHOTO = 101;

    /**
     * Call ids passed to CallsForPHP and returned in donePHPCallback, listed in the order the
     * submit chain runs them; IMAGE_UPLOAD_DONE is skipped when no image path is held.
     */
    private static final int GIFT_ADDED_START = 0;
    private static final int IMAGE_UPLOAD_DONE = 1;
    private static final int GIFT_ADDED_WITH_PICTURE = 2;

    CallsForPHP CFP;
    HelpFunctions HP;

    // Variabler med indhold fra vedhæftede billede
    String gTempFilePath;
    /**
     * Its text also serves as a flag: each branch that sets an image clears the text, each branch
     * that drops one restores the title, and donePHPCallback and checkForChanges read it.
     */
    private Button gAddImageButton;
    private EditText gDescriptionEditText;
    private EditText gPriceEditText;
    private Button gAddGiftFromInternet;
    private TextView gLinkAdded;
    private Button gSubmit;

    /**
     * Width of the add-image button in pixels; it sizes the rounded bitmaps and is passed to the
     * web view as imageSize.
     */
    private int gProfileImageSize;
    /**
     * Five buttons shown as a bar; prioAction keeps the checked ones as a prefix, indexes 0 up to
     * gPrioNumber.
     */
    private ToggleButton[] gPrioButtons = new ToggleButton[5];
    /**
     * Index of the highest checked priority button, or -1 once all are cleared; prioAction
     * recomputes it on every click.
     */
    int gPrioNumber = 0;

    /**
     * Set true when the web view is opened to take an image, and false when it is opened for the
     * page's data, so each FROM_WEBVIEW result takes the branch of the way it was opened.
     */
    boolean gIsSnapShot = false;
    /**
     * gSearchLink and gGiftLink come from the web view result, gPHProwID from the create response,
     * and gDestFilename is the server image name or the string null. gFormattedDate is fixed at
     * submit, so the create and update calls send the same date.
     */
    String gSearchLink, gGiftLink, gPHProwID, gFormattedDate, gDestFilename;

    Dialog gImagePickerDialog;
    boolean gResultChanges = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__new_one_gift);

        HP = new HelpFunctions(this);
        CFP = new CallsForPHP(this);
        gIsSnapShot = false;

        JSONObject UserJson = sMyUserData.getInstance().getUserData();

        if (HP.checkJsonValid(UserJson))
        {
            gAddImageButton = (Button) findViewById(R.id.NewOneGift__addImage_button);
            gDescriptionEditText = (EditText) findViewById(R.id.NewOneGift__descriptionEditText);
            gDescriptionEditText.addTextChangedListener(tw);
            gPriceEditText = (EditText) findViewById(R.id.NewOneGift__priceEditText);
            gPriceEditText.addTextChangedListener(tw);
            gLinkAdded = (TextView) findViewById(R.id.NewOneGift__linkAddedTextView);
            gSubmit = (Button) findViewById(R.id.NewOneGift__submit_Button);
            gLinkAdded.setVisibility(View.GONE);

            gPrioButtons[0] = (ToggleButton) findViewById(R.id.NewOneGift__prio1);
            gPrioButtons[1] = (ToggleButton) findViewById(R.id.NewOneGift__prio2);
            gPrioButtons[2] = (ToggleButton) findViewById(R.id.NewOneGift__prio3);
            gPrioButtons[3] = (ToggleButton) findViewById(R.id.NewOneGift__prio4);
            gPrioButtons[4] = (ToggleButton) findViewById(R.id.NewOneGift__prio5);

            gSubmit.setEnabled(false);
        }
        else
        {
            HP.goHome(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Read here rather than in onCreate because views have no width before layout; it is read
        // again on every focus change.
        gProfileImageSize = gAddImageButton.getWidth();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // With unsaved changes, checkForChanges shows a confirm dialog whose OK button does the
        // navigation. In both cases the key is consumed, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Ved klik på 'Tilbage'-knappen, gå 'hjem' i appen
            if (!checkForChanges())
            {
                startActivity(new Intent(getApplication(), Activity_MyGiftTable.class));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void addImageAction(View view)
    {
        // Tilføj billede

        gImagePickerDialog = new Dialog(this);
        // The no-title feature must be requested before setContentView, or the window throws.
        gImagePickerDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // alertDialogListener tells this layout's buttons apart by their view ids.
        View view2 = getLayoutInflater().inflate(R.layout.alert_dialog__add_user_photo, null);
        gImagePickerDialog.setContentView(view2);
        gImagePickerDialog.show();
    }

    public void addWishFromInternetButtonAction(View view)
    {
        // Process, der åbner en indbygget browser, hvor brugeren kan søge gaver og bruge det til at udfylde beskrivelse mm.
        gIsSnapShot = false;
        // Opened without the isSnapShot extra; because gIsSnapShot was cleared above,
        // onActivityResult reads the result as page data.
        Intent lNewWish = new Intent(getApplication(), Activity_WebView.class);
        startActivityForResult(lNewWish, FROM_WEBVIEW);
    }

    public void submitButtonAction(View view)
    {
        // Adder gaven til PHP-serveren
        Calendar calendar = Calendar.getInstance();
        // Year, month and day only, in the device's default time zone.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        gFormattedDate = simpleDate.format(calendar.getTime());

        try
        {
            JSONObject UserJson = sMyUserData.getInstance().getUserData();

            // The create call carries only the date, description and priority besides fixed
            // strings; price, link and image name follow in updateGift once the server returns the
            // row id. If getString("ID") throws, nothing is sent and the error is only logged.
            CFP.createNewGift(HP.getTokenKey(UserJson), sMyUserData.getInstance().getUserData().getString("ID"), gFormattedDate, "notUsed",
                              gDescriptionEditText.getText().toString(), "null", "0", getPriority(), Activity_NewOneGift.this, GIFT_ADDED_START);
        }
        catch (JSONException ex)
        {
            Log.e("createNewGift ex", ex.toString());
        }
    }

    public void prioAction(View view)
    {
        // Definer prioritet
        gSubmit.setEnabled(true);

        // Any priority click enables submit, even one that clears every button. The clicked id is
        // first mapped to its index, 0 to 4.
        switch (view.getId())
        {
            case R.id.NewOneGift__prio1:
                gPrioNumber = 0;
                break;
            case R.id.NewOneGift__prio2:
                gPrioNumber = 1;
                break;
            case R.id.NewOneGift__prio3:
                gPrioNumber = 2;
                break;
            case R.id.NewOneGift__prio4:
                gPrioNumber = 3;
                break;
            case R.id.NewOneGift__prio5:
                gPrioNumber = 4;
                break;
            default:
                gPrioNumber = 0;
        }

        // Hvis vi går "frem", skal der ske nødvendig justering til ToggleButtons
        if (gPrioNumber < 4)
        {
            // When onClick runs, the ToggleButton has already flipped itself, so an unchecked
            // clicked button was checked before the click. If the next button is also unchecked,
            // the click hit the top of the bar and the level drops by one: with 0–2 checked,
            // clicking 2 gives 1. If the next button is still checked, the level becomes the
            // clicked index: clicking 0 with 0–2 checked gives 0.
            if (!gPrioButtons[gPrioNumber].isChecked() && !gPrioButtons[gPrioNumber + 1].isChecked())
            {
                gPrioNumber = gPrioNumber - 1;
            }
        }
        else if (!gPrioButtons[gPrioNumber].isChecked())
        {
            // The last button has no neighbour, so unchecking it drops the level to 3.
            gPrioNumber = gPrioNumber - 1;
        }

        // Rewrites all five buttons so that exactly indexes 0 to gPrioNumber are checked. At -1
        // none stays checked, as when the user clicks button 0 while it is the only one checked.
        for (int i = 0; i < gPrioButtons.length; i++)
        {
            if (i <= gPrioNumber)
            {
                gPrioButtons[i].setChecked(true);
            }
            else
            {
                gPrioButtons[i].setChecked(false);
            }
        }
    }

    public void alertDialogListener(View view)
    {
        // The dialog exists only after addImageAction has run at least once.
        if (gImagePickerDialog != null)
        {
            switch (view.getId())
            {
                case R.id.alertdialog__photoButton:
                    // Without the permission, only the prompt is shown and the dialog stays open;
                    // onRequestPermissionsResult then opens the gallery and dismisses the dialog.
                    if (ContextCompat.checkSelfPermission(Activity_NewOneGift.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(Activity_NewOneGift.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_PHOTO);
                    }
                    else
                    {
                        // Start "Choose picture" activity
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(galleryIntent, PICK_IMAGE);
                        gImagePickerDialog.dismiss();
                    }
                    break;

                case R.id.alertdialog__cameraButton:
                    // Same pattern as the photo button: the camera starts now or after the
                    // permission result.
                    if (ContextCompat.checkSelfPermission(Activity_NewOneGift.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(Activity_NewOneGift.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                    else
                    {
                        // Start camera-Activity
                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, CAMERA_RESULT);
                        gImagePickerDialog.dismiss();
                    }
                    break;

                case R.id.alertdialog__internetButton:
                    // Start webpage-Activity i snapshot-tilstand
                    gIsSnapShot = true;
                    // Snapshot mode: the web view gets the button size, and onActivityResult's
                    // snapshot branch then loads tempFile.png from internal storage.
                    Intent lNewWish = new Intent(getApplication(), Activity_WebView.class);
                    lNewWish.putExtra("isSnapShot", gIsSnapShot);
                    lNewWish.putExtra("imageSize", gProfileImageSize);
                    startActivityForResult(lNewWish, FROM_WEBVIEW);
                    gImagePickerDialog.dismiss();
                    break;

                case R.id.alertdialog__cancelButton:
                    gImagePickerDialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Whether the permission is granted or denied, the dialog is closed; on denial nothing
            // opens and the user can reopen the picker from the add-image button.
            case MY_PERMISSIONS_REQUEST_CAMERA:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_RESULT);
                    gImagePickerDialog.dismiss();
                }
                else
                {
                    // Deny
                    gImagePickerDialog.dismiss();
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_PHOTO:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, PICK_IMAGE);
                    gImagePickerDialog.dismiss();
                }
                else
                {
                    // Deny
                    gImagePickerDialog.dismiss();
                }
                break;
            }

            default: break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Callbacks fra ovenstående 'listens'
        super.onActivityResult(requestCode, resultCode, resultData);

        // Which mode returned is known from gIsSnapShot, not from the result intent.
        if (requestCode == FROM_WEBVIEW)
        {
            // A cancelled data request matches neither branch and changes nothing.
            if (resultCode == Activity.RESULT_OK && !gIsSnapShot)
            {
                // Ingen snapshot, men der er kommet en eller flere data fra hjemmesiden

                gSubmit.setEnabled(true);
                // Page address and gift link as returned in the web view's extras.
                gSearchLink = resultData.getStringExtra("urlLink");
                gGiftLink = resultData.getStringExtra("giftLink");

                // The page source is not carried in the result intent; it is read from the
                // sMyUserData singleton.
                final String lHTMLSourceCode = sMyUserData.getInstance().getHtmlCode();

                // Find beskrivelse
                String lHTMLDescription = HP.getHtmlDescription(lHTMLSourceCode, gSearchLink);
                // setText fires the text watcher, so the enable above is recomputed after this
                // line and after the price line. Submit ends up enabled only if the description or
                // the price has text.
                gDescriptionEditText.setText(lHTMLDescription);

                // Pris
                String lHTMLPrice = HP.getHtmlPrice(lHTMLSourceCode, gSearchLink);
                gPriceEditText.setText(lHTMLPrice);

                // Download billedet
                String url = HP.getHtmlImageLink(lHTMLSourceCode, gSearchLink);

                // An empty link means the page gave no image; that case and a failed download both
                // reset the button and offer a snapshot through noImagesFound.
                if (url.length() > 0)
                {
                    // Ion loads the image asynchronously, so the link handling below runs before
                    // the image arrives.
                    Ion.with(this)
                            .load(url)
                            .withBitmap()
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>()
                            {
                                @Override
                                public void onCompleted(Exception e, Bitmap source)
                                {
                                    if (source != null)
                                    {
                                        // Create rounded corner images
                                        // Save rounded corner image to file so it can be saved in the server later on
                                        Bitmap roundedBitmap = HP.getRoundedCornersWidthHeight(source, 1000, gProfileImageSize, gProfileImageSize, false);
                                        gTempFilePath = HP.saveToInternalStorage(roundedBitmap, "tempFile.png", 80);

                                        // Create rounded corner bitmap
                                        Bitmap resizedBitmap = HP.getRoundedCornersWidthHeight(source, 5, gProfileImageSize, gProfileImageSize, true);
                                        // The displayed copy differs from the saved one only in
                                        // the radius and last flag passed to HP. Both use
                                        // gProfileImageSize, so a focus change must already have
                                        // set it.
                                        BitmapDrawable ob = new BitmapDrawable(getResources(), resizedBitmap);

                                        // Recycle the images to save memory
                                        if (source != null && !source.isRecycled())
                                        {
                                            // The source is recycled only after both copies have
                                            // been made from it.
                                            source.recycle();
                                        }

                                        // setBackground exists only from API 16 (Jelly Bean);
                                        // older versions use the deprecated setBackgroundDrawable.
                                        // The same split recurs below.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                        {
                                            gAddImageButton.setBackground(ob);
                                        }
                                        else
                                        {
                                            gAddImageButton.setBackgroundDrawable(ob);
                                        }
                                        // Empty text marks the image as set for donePHPCallback
                                        // and checkForChanges.
                                        gAddImageButton.setText("");
                                    }
                                    else
                                    {
                                        // Clearing the path means submit sends no upload from an
                                        // earlier tempFile.png.
                                        gTempFilePath = null;
                                        gAddImageButton.setBackgroundResource(R.drawable.selector__add_new_wish_button);
                                        gAddImageButton.setText(getResources().getString(R.string.newOneGift__imageButtonTitle));
                                        noImagesFound();
                                    }
                                }
                            });
                }
                else
                {
                    gTempFilePath = null;
                    gAddImageButton.setBackgroundResource(R.drawable.selector__add_new_wish_button);
                    gAddImageButton.setText(this.getResources().getString(R.string.newOneGift__imageButtonTitle));
                    noImagesFound();
                }

                // Custom URL-link
                if (gGiftLink.length() > 0)
                {
                    // The link is kept in sMyUserData rather than in a field, and both updateGift
                    // calls read it back from there.
                    gLinkAdded.setVisibility(View.VISIBLE);
                    sMyUserData.getInstance().setLinkTemp(gGiftLink);
                }
            }
            else if (gIsSnapShot)
            {
                // Hent fil fra telefonen
                File dir = getDir("imageDir", Context.MODE_PRIVATE);
                // This branch runs whatever the result code, so it shows any tempFile.png found in
                // storage; a null bitmap leaves the button as it was.
                Bitmap lOriginalBitmap = HP.loadFromInternalStorage("tempFile.png");

                if (lOriginalBitmap != null)
                {
                    // Stores the directory, not the file: donePHPCallback appends /tempFile.png
                    // when it uploads.
                    gTempFilePath = dir.getAbsolutePath();
                    // Billedknappens størrelse
                    float lImageButtonSize = getResources().getDimension(R.dimen.newOneGift__imageButtonSize);

                    // Sized here from a dimension resource rather than from gProfileImageSize.
                    Bitmap lBitmap = HP.getRoundedCornersWidthHeight(lOriginalBitmap, 5, lImageButtonSize, lImageButtonSize, true);
                    BitmapDrawable lBackground = new BitmapDrawable(getResources(), lBitmap);

                    // Recycle the images to save memory
                    if (lOriginalBitmap != null && !lOriginalBitmap.isRecycled())
                    {
                        lOriginalBitmap.recycle();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        gAddImageButton.setBackground(lBackground);
                    }
                    else
                    {
                        gAddImageButton.setBackgroundDrawable(lBackground);
                    }
                    gAddImageButton.setText("");
                }
            }
        }
        else if (requestCode == PICK_IMAGE || requestCode == CAMERA_RESULT)
        {
            // Der er valgt et billede, som sammen med andre data (pris mm) skal gemmes na en gave senere

            if (resultCode == Activity.RESULT_OK)
            {
                Bitmap resizedBitmap;
                // A picked or captured image alone makes the gift submittable.
                gSubmit.setEnabled(true);
                int lAPIVersion = Build.VERSION.SDK_INT;

                // A gallery pick returns a content Uri. ACTION_IMAGE_CAPTURE without an output Uri
                // usually returns none and puts a small bitmap in the data extra, which the else
                // branch handles.
                Uri selectedImage = resultData.getData();

                if (selectedImage != null)
                {
                    try
                    {
                        // An IOException here ends the whole method, skipping the camera cleanup
                        // below.
                        Bitmap bm = HP.getThumbnail(selectedImage);

                        // Save the image to file so it can be saved in the server later on
                        gTempFilePath = HP.saveToInternalStorage(bm, "tempFile.png", 80);

                        // Create rounded corner bitmap
                        resizedBitmap = HP.getRoundedCornersWidthHeight(bm, 5, gProfileImageSize, gProfileImageSize, true);
                        BitmapDrawable ob = new BitmapDrawable(getResources(), resizedBitmap);

                        // Recycle the images to save memory
                        if (bm != null && !bm.isRecycled())
                        {
                            bm.recycle();
                        }

                        if (lAPIVersion >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            gAddImageButton.setBackground(ob);
                        }
                        else
                        {
                            gAddImageButton.setBackgroundDrawable(ob);
                        }
                        gAddImageButton.setText("");
                    }
                    catch (IOException ex)
                    {
                        Log.e("Uri exception", ex.toString());
                        // An image that could not be read stays in the gallery
                        return;
                    }

                    // Her slettes det indtastede billede, hvis kilden er en kamera
                    if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK)
                    {
                        // The camera's gallery entry is removed only after the image has been
                        // copied to tempFile.png.
                        HP.deleteFileFromGallery(selectedImage);
                    }
                }
                else
                {
                    // With no Uri, the bitmap comes from the intent's data extra and goes through
                    // the same save-and-show steps.
                    Bitmap photo = (Bitmap) resultData.getExtras().get("data");

                    // Save the image to file so it can be saved in the server later on
                    gTempFilePath = HP.saveToInternalStorage(photo, "tempFile.png", 80);

                    // Create rounded corner bitmap
                    resizedBitmap = HP.getRoundedCornersWidthHeight(photo, 5, gProfileImageSize, gProfileImageSize, true);
                    BitmapDrawable ob = new BitmapDrawable(getResources(), resizedBitmap);

                    // Recycle the images to save memory
                    if (photo != null && !photo.isRecycled())
                    {
                        photo.recycle();
                    }

                    if (lAPIVersion >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        gAddImageButton.setBackground(ob);
                    }
                    else
                    {
                        gAddImageButton.setBackgroundDrawable(ob);
                    }
                    gAddImageButton.setText("");
                }
            }
        }
    }

    /**
     * donePHPCallback benyttes af flere kald til forskellige PHP-filer.
     * Den benyttes til tilføje gaven til listen. Efterfølgende resten af informationerne
     *
     * @param inputData svar fra serveren
     * @param callID angiver hvilket kald der er afsluttet
     */

    @Override
    public void donePHPCallback(JSONObject inputData, int callID)
    {
        // Each getString below can throw JSONException, which stops the chain at that step and is
        // only logged.
        try
        {
            switch (callID)
            {
                // A null response ends the chain here and leaves the screen open.
                case GIFT_ADDED_START:
                {
                    // Det er muligt at gemme selve gaven, og der er returneret i 'rowID'
                    if (inputData != null)
                    {
                        // The row id names the uploaded image and identifies the gift in the
                        // update call.
                        gPHProwID = inputData.getString("rowID");

                        String imageButtonText = gAddImageButton.getText().toString();

                        // Empty button text means an image was set. For example, row id 42 gives
                        // 42_itemImage.png; otherwise the string null is sent as the image name.
                        if (imageButtonText.length() == 0)
                        {
                            // Brugeren har ændret billedet, og der skal derfor ske upload
                            // Billedet ligger allerede klar i 'tempFile'
                            gDestFilename = gPHProwID + "_itemImage.png";
                        }
                        else
                        {
                            gDestFilename = "null";
                        }

                        // gTempFilePath is treated as the directory holding tempFile.png.
                        if (gTempFilePath != null)
                        {
                            // Der er valgt et billede, som skal uploades
                            String fileToUpload = gTempFilePath + "/tempFile.png";
                            // The upload finishes in IMAGE_UPLOAD_DONE, which sends the same
                            // update as the else branch.
                            CFP.uploadFile(fileToUpload, gDestFilename, this, IMAGE_UPLOAD_DONE);
                        }
                        else
                        {
                            // Ellers skal resten af informationerne gemmes
                            CFP.updateGift(HP.getTokenKey(sMyUserData.getInstance().getUserData()), sMyUserData.getInstance().getUserData().getString("ID"), gFormattedDate,
                                           "notUsed", gDescriptionEditText.getText().toString(), gDestFilename, "0", getPriority(), sMyUserData.getInstance().getLinkTemp(),
                                           gPriceEditText.getText().toString(), gPHProwID, Activity_NewOneGift.this, GIFT_ADDED_WITH_PICTURE);
                        }
                    }
                }
                break;

                case IMAGE_UPLOAD_DONE:
                {
                    // Uses the gDestFilename chosen in GIFT_ADDED_START, so the gift record names
                    // the uploaded file.
                    CFP.updateGift(HP.getTokenKey(sMyUserData.getInstance().getUserData()), sMyUserData.getInstance().getUserData().getString("ID"), gFormattedDate, "notUsed",
                                   gDescriptionEditText.getText().toString(), gDestFilename, "0", getPriority(), sMyUserData.getInstance().getLinkTemp(), gPriceEditText.getText().toString(),
                                   gPHProwID, Activity_NewOneGift.this, GIFT_ADDED_WITH_PICTURE);
                }
                break;

                case GIFT_ADDED_WITH_PICTURE:
                {
                    // Gaven er gemt; tilbage til listen med gaver
                    startActivity(new Intent(getApplication(), Activity_MyGiftTable.class));
                    // finish removes the form, so back from the list does not return to a gift
                    // that has already been submitted.
                    finish();
                }
                break;

                default: break;
            }
        }
        catch (JSONException ex)
        {
            Log.e("Json ex", ex.toString());
        }
    }

    /**
     * Required by WishNoteCallBack; this screen starts no gift-image download, so there is nothing
     * to handle.
     */
    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> inputArray, int callID)
    {
        // Do nothing
    }

    String getPriority()
    {
        // Counts the checked buttons and subtracts one. Because prioAction keeps them a prefix,
        // three checked gives "2", matching gPrioNumber, and none gives "-1".
        int lReturn = -1;
        for (int i = 0; i < gPrioButtons.length; i++)
        {
            if (gPrioButtons[i].isChecked())
            {
                lReturn++;
            }
        }

        return String.valueOf(lReturn);
    }

    boolean checkForChanges()
    {
        // The form counts as unchanged only if both fields are empty, the button still shows its
        // title (so no image is set) and submit is disabled. A priority click alone enables submit
        // and so counts as a change.
        if (gDescriptionEditText.getText().toString().length() <= 0 && gPriceEditText.getText().toString().length() <= 0 &&
                gAddImageButton.getText().toString().length() != 0 && !gSubmit.isEnabled())
        {
            // Der findes ikke nogen ændring, og der skal ikke ske nogen gemmen
            return false;
        }
        else
        {
            // Returns true once the dialog is shown; navigation waits for the user's choice.
            AlertDialog lAlertDialog = new AlertDialog.Builder(this).create();
            lAlertDialog.setTitle(getResources().getString(R.string.alertDialog__unsavedChanges_title));
            lAlertDialog.setMessage(getResources().getString(R.string.alertDialog__unsavedChanges_message));

            lAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.alertDialog__unsavedChanges_cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            // OK leaves for the gift list without saving; Cancel only closes the dialog and keeps
            // the form.
            lAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.alertDialog__unsavedChanges_ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    // Go back to the list of gifts without saving
                    Intent lNewWish = new Intent(getApplication(), Activity_MyGiftTable.class);
                    startActivity(lNewWish);
                    finish();
                }
            });
            lAlertDialog.show();

            // Der findes en ændring, der ikke er gemt
            return true;
        }
    }

    /**
     * Shown when a page yields no usable image. Yes reopens the web view in snapshot mode on
     * gGiftLink so the user can capture one; No keeps the gift without an image.
     */
    void noImagesFound()
    {
        AlertDialog lAlertDialog = new AlertDialog.Builder(this).create();
        lAlertDialog.setTitle(getResources().getString(R.string.newOneGift__noImageFound_title));
        lAlertDialog.setMessage(getResources().getString(R.string.newOneGift__noImageFound_message));

        lAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.newOneGift__noImageFound_no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        lAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.newOneGift__noImageFound_yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                gIsSnapShot = true;
                Intent lNewWish = new Intent(getApplication(), Activity_WebView.class);
                lNewWish.putExtra("isSnapShot", gIsSnapShot);
                lNewWish.putExtra("imageSize", gProfileImageSize);
                // Lets snapshot mode open the gift's page instead of a default one.
                lNewWish.putExtra("customURL", gGiftLink);
                startActivityForResult(lNewWish, FROM_WEBVIEW);
            }
        });
        lAlertDialog.show();
    }

    /**
     * One watcher is shared by the description and price fields.
     */
    private TextWatcher tw = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {

        }

        public void beforeTextChanged (CharSequence s,int start, int count, int after)
        {

        }
        // Runs on every edit, including setText from the web result, and checks both fields.
        // Emptying both disables submit even after a priority click or an image enabled it.
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Aktiver 'submit'-knap, hvis der er tekst i beskrivelse eller pris
            if (HP.isTextEmpty(gDescriptionEditText.getText().toString()) && HP.isTextEmpty(gPriceEditText.getText().toString()))
            {
                gSubmit.setEnabled(false);
            }
            else
            {
                gSubmit.setEnabled(true);
            }
        }
    };
}
