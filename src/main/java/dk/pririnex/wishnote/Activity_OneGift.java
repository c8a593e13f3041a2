/*
 * Edits one existing wish. It fills the form from the gift's JSON in the sMyUserData singleton and
 * lets the user change the description, the price, a five-step priority and the image, then saves
 * or deletes through CallsForPHP. New images arrive in onActivityResult from the gallery, the
 * camera or Activity_WebView, where the page HTML can also supply text, a price and a link; a
 * shown new image ends up as tempFile.png in internal storage, with gFilename pointing at its
 * directory. Server work is chained: each CFP call carries a request code, and donePHPCallback
 * starts the next call or returns to Activity_MyGiftTable. A non-null gFilename means a new image
 * is waiting to upload, and empty image-button text means an image is shown.
 */
package dk.pririnex.wishnote;

import android.Manifest;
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
 * donePHPCallback, together with the request code it was given.
 */
public class Activity_OneGift extends AppCompatActivity implements WishNoteCallBack {

    /**
     * Request codes for runtime permission prompts; onRequestPermissionsResult matches them to
     * open the camera or the gallery once access is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    private static final int MY_PERMISSIONS_REQUEST_PHOTO = 101;

    /**
     * Request codes passed to CallsForPHP and echoed to donePHPCallback, which uses them to pick
     * the next step of a save or delete chain. Some share values with the activity result codes
     * below, but they travel through a different callback.
     */
    private static final int UPDATE_GIFT_DONE = 0;
    private static final int IMAGE_UPLOAD_DONE = 1;
    private static final int IMAGE_DELETED = 10;
    private static final int GIFT_DELETED = 11;
    private static final int ONLY_IMAGE_DELETED = 50000;
    private static final int GET_USER = 60000;

    private Button gAddImageButton;
    private TextView gLinkAdded;
    private Button gAddGiftFromInternet;
    private Button gDelete;
    private Button gSubmit;
    /**
     * Five priority toggles, index 0 lowest. A priority p is shown by checking indices 0 to p, and
     * setPrioButtons and prioAction keep the checked toggles as one run starting at index 0.
     */
    private ToggleButton[] gPrioButtons = new ToggleButton[5];

    private EditText gDescriptionEditText;
    private EditText gPriceEditText;

    Dialog gImagePickerDialog;

    JSONObject gOneGiftData;

    /**
     * Zero-based priority: 0 means only the first toggle is checked and 4 means all five are.
     * prioAction can also leave it at -1, meaning none is checked.
     */
    int gPrioNumber = 0;

    /**
     * Form values captured at the end of onCreate; checkForChanges compares the current form
     * against them to decide whether leaving needs confirmation.
     */
    String gDescriptionTemp;
    String gPriceTemp;
    String gAddImageTemp;

    /**
     * Today's date, formatted once in onCreate as a four-digit year, month and day joined by
     * hyphens, and sent with every updateGift call.
     */
    String gFormattedDate;
    String gGiftID;

    HelpFunctions HP;
    CallsForPHP CFP;

    /**
     * Width of the image button in pixels, read in onWindowFocusChanged, so it is 0 until the
     * window first gains focus. It sizes the bitmaps built from gallery, camera and web images and
     * is passed to the web view as imageSize.
     */
    private int gProfileImageSize;
    String gUrlLink;
    String gImageLink;

    /**
     * Directory of the pending tempFile.png, because donePHPCallback appends /tempFile.png to it.
     * A non-null value makes a save upload that file after the gift update.
     */
    String gFilename;

    /**
     * True when Activity_WebView was opened to take a page snapshot rather than to pick a wish; it
     * selects the branch onActivityResult takes for FROM_WEBVIEW.
     */
    boolean gIsSnapShot = false;

    /**
     * Link the web view returned for the wish; noImagesFound also uses it as the page to snapshot.
     */
    String gGiftLink;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int PICK_IMAGE = 0;
    private static final int CAMERA_RESULT = 1;
    private static final int FROM_WEBVIEW = 2000;

    /**
     * URL the web view returned as urlLink; the HTML helpers read it together with the stored page
     * source.
     */
    String gSearchLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__one_gift);

        // The helpers must exist before the watchers are attached, because the setText calls below
        // fire tw, which calls HP.
        HP = new HelpFunctions(this);
        CFP = new CallsForPHP(this);

        gIsSnapShot = false;

        gAddImageButton = (Button) findViewById(R.id.OneGift__addImage_button);

        gDescriptionEditText = (EditText) findViewById(R.id.OneGift__descriptionEditText);
        gDescriptionEditText.addTextChangedListener(tw);

        gPriceEditText = (EditText) findViewById(R.id.OneGift__priceEditText);
        gPriceEditText.addTextChangedListener(tw);

        gPrioButtons[0] = (ToggleButton) findViewById(R.id.OneGift__prio1);
        gPrioButtons[1] = (ToggleButton) findViewById(R.id.OneGift__prio2);
        gPrioButtons[2] = (ToggleButton) findViewById(R.id.OneGift__prio3);
        gPrioButtons[3] = (ToggleButton) findViewById(R.id.OneGift__prio4);
        gPrioButtons[4] = (ToggleButton) findViewById(R.id.OneGift__prio5);

        gLinkAdded = (TextView) findViewById(R.id.OneGift__linkAddedTextView);

        gSubmit = (Button) findViewById(R.id.OneGift__submit_Button);

        Intent intent = getIntent();
        // giftID selects the gift inside the cached user data and is parsed as an int;
        // giftLocalFilename names an internal-storage file holding the gift's image, which is
        // loaded below.
        gGiftID = intent.getStringExtra("giftID");
        gFilename = intent.getStringExtra("giftLocalFilename");


        // Without valid cached user data the form cannot be filled, so the user is sent home
        // instead.
        if (HP.checkJsonValid(sMyUserData.getInstance().getUserData())) {
            gOneGiftData = sMyUserData.getInstance().getOneGiftData(Integer.parseInt(gGiftID));


            //Data for this specific image
            if (gOneGiftData != null) {
                try {
                    gDescriptionEditText.setText(gOneGiftData.getString("Description"));
                    gPriceEditText.setText(gOneGiftData.getString("PriceLabel"));
                    gUrlLink = gOneGiftData.getString("UrlLink");
                    gImageLink = gOneGiftData.getString("ImageLink");
                    // Prio is stored as a string holding the zero-based index, so "2" checks the
                    // first three toggles.
                    gPrioNumber = Integer.valueOf(gOneGiftData.getString("Prio"));
                    setPrioButtons();

                    //if there is a "link" it is not empty. Show indicator that there is a link
                    if (gOneGiftData.getString("UrlLink").length() > 0) {
                        gLinkAdded.setVisibility(View.VISIBLE);

                    } else {
                        gLinkAdded.setVisibility(View.GONE);

                    }

                } catch (JSONException e) {
                    Log.e("Json ex", e.toString());
                }

            }

            //Use tempFile to set image
            Bitmap bitmap = HP.loadFromInternalStorage(gFilename);
            // The launch file is read once and deleted right away. Clearing gFilename afterwards
            // means a save uploads nothing unless a new image is chosen later.
            HP.deleteFileFromInternalStorage(gFilename);
            gFilename = null;

            if (bitmap != null) {

                // Sized from the dimension resource instead of gProfileImageSize, because the
                // button has not been measured during onCreate and that field is still 0.
                Bitmap iconBitmap = HP.getRoundedCornersWidthHeight(bitmap, 5f, getResources().getDimension(R.dimen.newOneGift__imageButtonSize), getResources().getDimension(R.dimen.newOneGift__imageButtonSize), true);

                BitmapDrawable buttonDrawable = new BitmapDrawable(getResources(), iconBitmap);

                // Only iconBitmap is kept, through the drawable, so the source bitmap is recycled
                // once the icon has been derived from it.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                // setBackground exists only from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gAddImageButton.setBackground(buttonDrawable);
                } else {
                    gAddImageButton.setBackgroundDrawable(buttonDrawable);
                }
                // Empty button text marks that an image is shown; updateWishButtonAction and
                // checkForChanges read the text as that flag.
                gAddImageButton.setText("");
            }

            //Get textViews and edittexts for checking changes before leaving the page
            gDescriptionTemp = gDescriptionEditText.getText().toString();
            gPriceTemp = gPriceEditText.getText().toString();
            gAddImageTemp = gAddImageButton.getText().toString();

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Gives a value such as a four-digit year, then month, then day, each separated by a
            // hyphen.
            gFormattedDate = sdf.format(calendar.getTime());

            // Disabled after the fields are filled, because the setText calls above ran the
            // watcher and enabled it. Submit turns on again only after a real edit, a priority
            // click or a new image.
            gSubmit.setEnabled(false);

            //Setting the template for a new url link
            sMyUserData.getInstance().setLinkTemp(gUrlLink);
        } else {
            HP.goHome(this);
        }


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // getWidth returns 0 before layout, so the width is read here, once the window has focus
        // and the button has been measured.
        gProfileImageSize = gAddImageButton.getWidth();
    }

    /**
     * Advances the server chains. Saving with a new image goes UPDATE_GIFT_DONE, then an upload,
     * then IMAGE_UPLOAD_DONE, which returns to the list. Saving after removing the image goes
     * ONLY_IMAGE_DELETED, then updateGift. Deleting goes IMAGE_DELETED, then deleteGift, then
     * GIFT_DELETED. A null response stops the chain, and the user stays on this screen.
     */
    @Override
    public void donePHPCallback(JSONObject aJSONObject, int requestCode) {
        if (aJSONObject != null) {
            if (requestCode == UPDATE_GIFT_DONE) {
                // The upload starts only after the gift row has been updated, and the file is sent
                // under gImageLink, the image name stored with the gift.
                if (gFilename != null) {
                    String fileName = gFilename + "/tempFile.png";
                    CFP.uploadFile(fileName, gImageLink, this, IMAGE_UPLOAD_DONE);
                } else {
                    HP.deleteFileFromInternalStorage(gFilename + "/tempFile.png");

                    //Go to MyGiftTable
                    Intent intent = new Intent(getApplication(), Activity_MyGiftTable.class);
                    startActivity(intent);
                    finish();

                }

            } else if (requestCode == IMAGE_UPLOAD_DONE) {
                // The local temp copy is removed once the upload has reported back.
                HP.deleteFileFromInternalStorage(gFilename + "/tempFile.png");

                //Go to MyGiftTable
                Intent intent = new Intent(getApplication(), Activity_MyGiftTable.class);
                startActivity(intent);
                finish();

            } else if (requestCode == IMAGE_DELETED) {
                // The image file is already gone on the server, so the gift itself is now deleted;
                // its GIFT_DELETED reply leaves the screen.
                try {
                    CFP.deleteGift(HP.getTokenKey(sMyUserData.getInstance().getUserData()),
                            sMyUserData.getInstance().getUserData().getString("ID"),
                            gGiftID, this, GIFT_DELETED);
                } catch (JSONException e) {
                    Log.e("Json ex", e.toString());
                }
            } else if (requestCode == GIFT_DELETED) {
                //Go to MyGiftTable
                Intent intent = new Intent(getApplication(), Activity_MyGiftTable.class);
                startActivity(intent);
                finish();

            } else if (requestCode == ONLY_IMAGE_DELETED) {
                try {
                    // The string "null" is sent as the image link because the server image was
                    // just deleted; the rest of the form is sent as it stands.
                    CFP.updateGift(HP.getTokenKey(sMyUserData.getInstance().getUserData()),
                            sMyUserData.getInstance().getUserData().getString("ID"),
                            gFormattedDate,
                            "notUsed",
                            gDescriptionEditText.getText().toString(),
                            "null",
                            "0",
                            getPriority(),
                            sMyUserData.getInstance().getLinkTemp(),
                            gPriceEditText.getText().toString(),
                            gGiftID, this,
                            UPDATE_GIFT_DONE);
                } catch (JSONException e) {
                    Log.e("Json ex", e.toString());
                }
            }
        }
    }

    /**
     * Left empty; this screen acts only on donePHPCallback results.
     */
    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> anArrayList, int aResultCode) {

    }

    /**
     * Back is always consumed. With no unsaved changes it returns to the gift list; otherwise
     * checkForChanges has already shown the confirm dialog, and that dialog decides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!checkForChanges()) {
                //Go back to MyGiftTable
                Intent intent = new Intent(getApplication(), Activity_MyGiftTable.class);
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles three kinds of result: a wish picked in the web view, which fills the form and
     * fetches its image; a page snapshot, which loads tempFile.png; and a gallery or camera image.
     * A path that shows a new image leaves it as tempFile.png in internal storage, with gFilename
     * pointing at its directory.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        //Result after using the WebView, selecting photo from gallery or taking a new photo
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (requestCode == FROM_WEBVIEW) {
            // A picked wish counts only when the web view was not opened for a snapshot; a
            // cancelled pick changes nothing.
            if (resultCode == Activity_WebView.RESULT_OK && gIsSnapShot == false) {
                gSubmit.setEnabled(true);
                gSearchLink = imageReturnedIntent.getStringExtra("urlLink");
                gGiftLink = imageReturnedIntent.getStringExtra("giftLink");
                String htmlCodeFromUser = sMyUserData.getInstance().getHtmlCode();

                //Get description from internet or get empty
                String description = HP.getHtmlDescription(htmlCodeFromUser, gSearchLink);
                // Replacing the text fires the watcher, which may switch submit again depending on
                // whether both fields end up empty.
                gDescriptionEditText.setText(description);

                //Get price from internet or get empty
                String price = HP.getHtmlPrice(htmlCodeFromUser, gSearchLink);
                gPriceEditText.setText(price);

                // An empty result means no image link was found on the page, which the length
                // check below relies on.
                final String imageLink = HP.getHtmlImageLink(htmlCodeFromUser, gSearchLink);

                //If imageLink is found
                if (imageLink.length() > 0) {
                    // The image is fetched asynchronously, so the new text and link can appear
                    // before the picture does.
                    Ion.with(this)
                            .load(imageLink)
                            .withBitmap()
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    // One download gives two bitmaps: a version with radius 1000f
                                    // saved for upload and a version with radius 5f for the
                                    // button, both sized by gProfileImageSize.
                                    if (result != null) {
                                        //Create round bitmap for upload
                                        Bitmap bitmap = HP.getRoundedCornersWidthHeight(result, 1000f, gProfileImageSize, gProfileImageSize, false);

                                        //temp file for upload
                                        gFilename = HP.saveToInternalStorage(bitmap, "tempFile.png", 80);

                                        //Create bitmap for the addImageButton - second parameter is the roundedCorner and it is set to 5f
                                        Bitmap iconBitmap = HP.getRoundedCornersWidthHeight(result, 5f, gProfileImageSize, gProfileImageSize, true);
                                        BitmapDrawable buttonDrawable = new BitmapDrawable(getResources(), iconBitmap);
                                        if (result != null && !result.isRecycled()) {
                                            result.recycle();
                                        }

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            gAddImageButton.setBackground(buttonDrawable);
                                        } else {
                                            gAddImageButton.setBackgroundDrawable(buttonDrawable);
                                        }
                                        gAddImageButton.setText("");
                                    } else {
                                        //Image failed to load. Reset the button and offer a snapshot instead
                                        gFilename = null;
                                        gAddImageButton.setBackgroundResource(R.drawable.selector__add_new_wish_button);
                                        gAddImageButton.setText(getResources().getString(R.string.newOneGift__imageButtonTitle));
                                        noImagesFound();
                                    }
                                }
                            });
                } else {
                    // The same reset as a failed download: the placeholder background and title
                    // return, so the button text again marks that no image is shown.
                    gFilename = null;
                    gAddImageButton.setBackgroundResource(R.drawable.selector__add_new_wish_button);
                    gAddImageButton.setText(getResources().getString(R.string.newOneGift__imageButtonTitle));
                    noImagesFound();
                }

                // A non-empty link replaces the link template, so the next updateGift sends it; an
                // empty one keeps the link stored with the gift.
                if (gGiftLink.length() > 0) {
                    gLinkAdded.setVisibility(View.VISIBLE);
                    sMyUserData.getInstance().setLinkTemp(gGiftLink);
                }
                //Creation of snapshot image from webview
            } else if (gIsSnapShot == true) {
                // If this file is absent (no snapshot was taken), the wish keeps its image.
                Bitmap bitmap = HP.loadFromInternalStorage("tempFile.png");

                // gFilename is set to the imageDir directory so that donePHPCallback finds
                // tempFile.png there for upload.
                if (bitmap != null) {
                    gSubmit.setEnabled(true);
                    //New name for a temporary image
                    File directory = getDir("imageDir", Context.MODE_PRIVATE);
                    gFilename = directory.getAbsolutePath();
                    Bitmap iconBitmap = HP.getRoundedCornersWidthHeight(bitmap, 5f, getResources().getDimension(R.dimen.newOneGift__imageButtonSize), getResources().getDimension(R.dimen.newOneGift__imageButtonSize), true);
                    BitmapDrawable buttonDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        gAddImageButton.setBackground(buttonDrawable);
                    } else {
                        gAddImageButton.setBackgroundDrawable(buttonDrawable);
                    }
                    gAddImageButton.setText("");
                }
            }
        } else if ((requestCode == PICK_IMAGE || requestCode == CAMERA_RESULT) && resultCode == RESULT_OK) {
            // Only successful gallery or camera results reach this branch; cancelled ones are
            // ignored.
            gSubmit.setEnabled(true);
            int sdkVersion = Build.VERSION.SDK_INT;
            BitmapDrawable buttonDrawable;

            //Image from Gallery
            Uri selectedImage = imageReturnedIntent.getData();
            //Image taken from camera to public photo folder. Delete image from Gallery after handling the image.
            if (selectedImage != null) {
                // getThumbnail may throw IOException, in which case no temp file is written, the
                // button keeps its state and the early return skips the gallery deletion below.
                try {
                    //Get a scaled bitmap
                    Bitmap bitmap = HP.getThumbnail(selectedImage);

                    //Save a temp file to disc for first uploading and secondly for caching at device
                    gFilename = HP.saveToInternalStorage(bitmap, "tempFile.png", 80);

                    //Add a new bitmap, which doesnt have edges, but with a rounded cornerbutton to the addImageButton
                    Bitmap roundedCornersBitmap = HP.getRoundedCornersWidthHeight(bitmap, 5f, gProfileImageSize, gProfileImageSize, true);
                    buttonDrawable = new BitmapDrawable(getResources(), roundedCornersBitmap);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                        gAddImageButton.setBackground(buttonDrawable);
                    } else {
                        gAddImageButton.setBackgroundDrawable(buttonDrawable);
                    }
                    gAddImageButton.setText("");

                } catch (IOException e) {
                    Log.e("Uri exception", e.toString());
                    //An image that could not be read stays in the gallery
                    return;
                }
                //Delete the camera image from gallery
                if (requestCode == CAMERA_RESULT) {
                    // Only camera results delete their Uri from the gallery, since the camera
                    // wrote that image there; a picked gallery image is left alone.
                    if ((resultCode == RESULT_OK)) {
                        HP.deleteFileFromGallery(selectedImage);
                    }
                }
                //Camera image returned as extra
            } else {
                // Without a Uri, the camera returns its image as the "data" extra, a small
                // thumbnail bitmap, which is saved and shown the same way.
                Bitmap bitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");

                //Save a temp file to disc for first uploading and secondly for caching
                gFilename = HP.saveToInternalStorage(bitmap, "tempFile.png", 80);

                //Add a new bitmap, which doesnt have edges, but with a rounded cornerbutton to the addImageButton
                Bitmap roundedCornersBitmap = HP.getRoundedCornersWidthHeight(bitmap, 5f, gProfileImageSize, gProfileImageSize, true);
                buttonDrawable = new BitmapDrawable(getResources(), roundedCornersBitmap);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    gAddImageButton.setBackground(buttonDrawable);
                } else {
                    gAddImageButton.setBackgroundDrawable(buttonDrawable);
                }
                gAddImageButton.setText("");
            }
        }
    }

    /**
     * Opens the title-less picker. alertDialogListener acts on the picker's buttons only while
     * gImagePickerDialog is set, so this method must run first.
     */
    public void addImageAction(View view) {
        gImagePickerDialog = new Dialog(this);
        gImagePickerDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        gImagePickerDialog.setContentView(getLayoutInflater().inflate(R.layout.alert_dialog__add_user_photo, null));
        gImagePickerDialog.show();
    }

    /**
     * Clearing gIsSnapShot makes the FROM_WEBVIEW result be treated as a picked wish rather than a
     * snapshot.
     */
    public void addWishFromInternetButtonAction(View view) {
        //Open WebView with a urlLink to find important information for this gift. Image, Description, Price and linkURL
        gIsSnapShot = false;

        Intent intent = new Intent(getApplication(), Activity_WebView.class);
        startActivityForResult(intent, FROM_WEBVIEW);

    }

    /**
     * A ToggleButton flips its checked state before its click handler runs, so this method reads
     * the clicked toggle after the flip. Example at priority 2: clicking the third toggle unchecks
     * it and the fourth is off too, so the level drops to 1. Clicking the second toggle instead
     * unchecks it while the third stays checked, so the level also becomes 1. Clicking the fourth
     * checks it and the level becomes 3.
     */
    public void prioAction(View view) {
        gSubmit.setEnabled(true);
        switch (view.getId()) {
            case R.id.OneGift__prio1:
                gPrioNumber = 0;
                break;
            case R.id.OneGift__prio2:
                gPrioNumber = 1;
                break;
            case R.id.OneGift__prio3:
                gPrioNumber = 2;
                break;
            case R.id.OneGift__prio4:
                gPrioNumber = 3;
                break;
            case R.id.OneGift__prio5:
                gPrioNumber = 4;
                break;
            default:
                gPrioNumber = 0;
        }

        // The neighbour check reads index gPrioNumber + 1, so the top level is handled separately
        // to stay inside the five-element array. Unchecking a first toggle that was the only one
        // checked gives -1, which clears every toggle.
        if (gPrioNumber < 4) {
            if (gPrioButtons[gPrioNumber].isChecked() || gPrioButtons[gPrioNumber + 1].isChecked()) {
                //do nothing
            } else {
                gPrioNumber--;
            }
        } else {
            if (gPrioButtons[gPrioNumber].isChecked()) {
                //do nothing
            } else {
                gPrioNumber--;
            }
        }

        // Redraws the toggles as one run from index 0 up to the new level.
        for (int i = 0; i < gPrioButtons.length; i++) {
            if (i <= gPrioNumber) {
                gPrioButtons[i].setChecked(true);
            } else {
                gPrioButtons[i].setChecked(false);
            }
        }
    }

    /**
     * Saves the form. If the stored image link is the string "null" and an image is shown, a name
     * is built from the gift id, so id 42 gives 42_itemImage.png; the upload after
     * UPDATE_GIFT_DONE then has a target.
     */
    public void updateWishButtonAction(View view) {
        try {
            if (gImageLink.equals("null")&&gAddImageButton.getText().toString().length() == 0) {
                gImageLink = gGiftID + "_itemImage.png";
            }
            //If the ImageButton shows no image, delete the image on the server before updating the gift
            if(gImageLink.length()>=0&&gAddImageButton.getText().toString().length() > 0) {
                // Deleting the server image first hands the update to donePHPCallback, which sends
                // it with "null" as the image link when ONLY_IMAGE_DELETED arrives.
                CFP.deleteFile(gImageLink, this, ONLY_IMAGE_DELETED);
            }else{
                // The gift is updated directly, and any pending gFilename is uploaded afterwards
                // from donePHPCallback.
                CFP.updateGift(HP.getTokenKey(sMyUserData.getInstance().getUserData()),
                        sMyUserData.getInstance().getUserData().getString("ID"),
                        gFormattedDate,
                        "notUsed",
                        gDescriptionEditText.getText().toString(),
                        gImageLink,
                        "0",
                        getPriority(),
                        sMyUserData.getInstance().getLinkTemp(),
                        gPriceEditText.getText().toString(),
                        gGiftID, this,
                        UPDATE_GIFT_DONE);
            }
        } catch (JSONException e) {
            Log.e("Json ex", e.toString());
        }
    }

    /**
     * Asks for confirmation first. Confirming removes the server image, and donePHPCallback then
     * deletes the gift.
     */
    public void deleteWishButtonAction(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(Activity_OneGift.this).create();
        alertDialog.setTitle(getResources().getString(R.string.oneGift__delete_title));
        alertDialog.setMessage(getResources().getString(R.string.oneGift__delete_message));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.oneGift__delete_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.oneGift__delete_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CFP.deleteFile(gImageLink, Activity_OneGift.this, IMAGE_DELETED);
            }
        });
        alertDialog.show();
    }

    /**
     * Returns true and shows a leave-or-stay dialog when the text fields or the image-button text
     * differ from the values captured in onCreate, or when submit is enabled. Submit also turns on
     * for priority and image changes, which the text comparisons alone would miss. Returns false,
     * with no dialog, otherwise.
     */
    boolean checkForChanges() {

        if (!gDescriptionEditText.getText().toString().equals(gDescriptionTemp) ||
                !gPriceEditText.getText().toString().equals(gPriceTemp) ||
                !gAddImageButton.getText().toString().equals(gAddImageTemp) || gSubmit.isEnabled()) {
            AlertDialog alertDialog = new AlertDialog.Builder(Activity_OneGift.this).create();
            alertDialog.setTitle(getResources().getString(R.string.alertDialog__unsavedChanges_title));
            alertDialog.setMessage(getResources().getString(R.string.alertDialog__unsavedChanges_message));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.alertDialog__unsavedChanges_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Leaving from here discards the edits and returns to the gift list without saving.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.alertDialog__unsavedChanges_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(getApplication(), Activity_MyGiftTable.class);
                    startActivity(intent);
                    finish();
                }
            });
            alertDialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts the checked toggles minus one, which equals the zero-based level because the checked
     * toggles form a run from the left: three checked gives "2", none gives "-1".
     */
    String getPriority() {
        int prio = -1;
        for (int i = 0; i < gPrioButtons.length; i++) {
            if (gPrioButtons[i].isChecked()) {
                prio++;
            }
        }


        return String.valueOf(prio);
    }

    /**
     * Checks toggles 0 through gPrioNumber, so 2 checks the first three and -1 clears them all.
     */
    public void setPrioButtons() {
        for (int i = 0; i < gPrioButtons.length; i++) {
            if (i <= gPrioNumber) {
                gPrioButtons[i].setChecked(true);
            } else {
                gPrioButtons[i].setChecked(false);
            }
        }
    }

    /**
     * Runs the picker choice. The camera and the gallery need their runtime permission first;
     * without it a request starts, and the dialog stays open until onRequestPermissionsResult
     * closes it.
     */
    public void alertDialogListener(View view) {
        if (gImagePickerDialog != null) {
            switch (view.getId()) {

                case R.id.alertdialog__cameraButton: {
                    //Here Marshmallow cameraPermission is checked
                    boolean mHasCameraPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

                    if (!mHasCameraPermission) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    } else {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, CAMERA_RESULT);
                        gImagePickerDialog.dismiss();
                    }
                    break;
                }

                case R.id.alertdialog__photoButton: {
                    //Here Marshmallow photoPermission is checked
                    boolean mHasPhotoPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                    if (!mHasPhotoPermission) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_PHOTO);
                    } else {
                        Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoIntent, PICK_IMAGE);
                        gImagePickerDialog.dismiss();
                    }
                    break;
                }

                // Opens the web view in snapshot mode, passing the button width as imageSize; the
                // result returns through the snapshot branch of onActivityResult.
                case R.id.alertdialog__internetButton: {
                    gIsSnapShot = true;
                    //Open WebView with an urlLink to download a snapShot of the webPage
                    Intent intent = new Intent(getApplication(), Activity_WebView.class);
                    intent.putExtra("isSnapShot", gIsSnapShot);
                    intent.putExtra("imageSize", gProfileImageSize);
                    startActivityForResult(intent, FROM_WEBVIEW);
                    gImagePickerDialog.dismiss();
                    break;
                }

                case R.id.alertdialog__cancelButton: {
                    gImagePickerDialog.dismiss();
                    break;
                }
            }
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The picker dialog is closed whatever the answer. On a grant, the camera or gallery opens
        // right away, so the user does not have to choose again.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, open the camera
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_RESULT);
                    gImagePickerDialog.dismiss();
                } else {
                    // permission denied... close dialog
                    gImagePickerDialog.dismiss();
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_PHOTO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, open the gallery
                    Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoIntent, PICK_IMAGE);
                    gImagePickerDialog.dismiss();
                } else {
                    // permission denied... close dialog
                    gImagePickerDialog.dismiss();
                }
                break;
            }
        }
    }

    private TextWatcher tw = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //Do nothing
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit of either field: submit is enabled unless both description and
            // price count as empty for HP.isTextEmpty.
            if (HP.isTextEmpty(gDescriptionEditText.getText().toString()) && HP.isTextEmpty(gPriceEditText.getText().toString())) {
                gSubmit.setEnabled(false);
            } else {
                gSubmit.setEnabled(true);
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Shown when the web page yields no usable image, after the button has been reset to its
     * placeholder.
     */
    void noImagesFound() {
        AlertDialog alertDialog = new AlertDialog.Builder(Activity_OneGift.this).create();
        alertDialog.setTitle(getResources().getString(R.string.newOneGift__noImageFound_title));
        alertDialog.setMessage(getResources().getString(R.string.newOneGift__noImageFound_message));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.newOneGift__noImageFound_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.newOneGift__noImageFound_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Accepting reopens the web view on gGiftLink in snapshot mode, so its result
                // comes back through the snapshot branch of onActivityResult.
                gIsSnapShot = true;
                Intent intent = new Intent(getApplication(), Activity_WebView.class);
                intent.putExtra("isSnapShot", gIsSnapShot);
                intent.putExtra("imageSize", gProfileImageSize);
                intent.putExtra("customURL", gGiftLink);
                startActivityForResult(intent, FROM_WEBVIEW);
            }
        });
        alertDialog.show();
    }

}
