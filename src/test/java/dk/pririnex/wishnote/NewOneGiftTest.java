/*
 * Drives the new-wish screen. Tests type the text and price, pick a priority, add an image from
 * the camera or gallery through the add-image dialog, and save to the local server. They also
 * leave with unsaved changes. Each flow ends by checking that the wish list screen opened and what
 * the server stored, if anything.
 */
package dk.pririnex.wishnote;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewOneGiftTest extends WishScreens
{
    @Test
    public void aWishIsSavedWithPricePriorityAndCameraImageAndTheListOpens() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        Activity_NewOneGift wish = newWish("anna");

        type(wish, R.id.NewOneGift__descriptionEditText, "Red bike");
        type(wish, R.id.NewOneGift__priceEditText, "1200 kr");
        // The third priority button is stored as Prio "2", so the buttons map to zero-based
        // values.
        click(wish, R.id.NewOneGift__prio3);
        click(wish, R.id.NewOneGift__addImage_button);
        // The camera permission is granted while the add-image dialog is up, so the camera button
        // finds it granted when pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        dialog().findViewById(R.id.alertdialog__cameraButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(wish).getNextStartedActivityForResult();
        // The camera start is also recorded as a plain started activity; draining it here leaves
        // only the list screen for the check at the end.
        shadowOf(wish).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries a small bitmap in the "data" extra, as a thumbnail capture
        // does.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        shadowOf(wish).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // Once an image is set, the add-image button loses its label.
        assertEquals("", text(wish, R.id.NewOneGift__addImage_button));

        click(wish, R.id.NewOneGift__submit_Button);

        listOpenedBy(wish);
        JSONObject gift = server.giftsOf(anna).get(0);
        assertEquals("Red bike", gift.getString("Description"));
        assertEquals("1200 kr", gift.getString("PriceLabel"));
        assertEquals("2", gift.getString("Prio"));
        // The image is uploaded under the new gift's server ID plus "_itemImage.png", and that
        // file must exist on the server.
        assertEquals(gift.getString("ID") + "_itemImage.png", gift.getString("ImageLink"));
        assertNotNull(server.file(gift.getString("ImageLink")));
    }

    @Test
    public void aGalleryImageGivenAsAFileBecomesTheWishsImage() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        Activity_NewOneGift wish = newWish("anna");
        type(wish, R.id.NewOneGift__descriptionEditText, "Lamp");
        click(wish, R.id.NewOneGift__addImage_button);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        dialog().findViewById(R.id.alertdialog__photoButton).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(wish).getNextStartedActivityForResult();
        shadowOf(wish).getNextStartedActivity();
        // The gallery answer is a file: URI in the cache folder rather than a content URI, so that
        // path of image loading is covered.
        File picked = new File(wish.getCacheDir(), "lamp.png");
        Files.write(picked.toPath(), png(0x00ff00));

        shadowOf(wish).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals("", text(wish, R.id.NewOneGift__addImage_button));
        click(wish, R.id.NewOneGift__submit_Button);
        listOpenedBy(wish);
        assertNotNull(server.file(server.giftsOf(anna).get(0).getString("ImageLink")));
    }

    @Test
    public void backWithUnsavedChangesAsksAndOkLeavesWithoutSaving() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        Activity_NewOneGift wish = newWish("anna");
        type(wish, R.id.NewOneGift__descriptionEditText, "Red bike");

        // Back is sent through onKeyDown directly, as the hardware key would arrive.
        wish.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        dialogSaying(wish.getString(R.string.alertDialog__unsavedChanges_message));
        // The screen stays open while the dialog asks.
        assertFalse(wish.isFinishing());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        listOpenedBy(wish);
        assertTrue(wish.isFinishing());
        // Confirming leaves without sending anything, so the server holds no gift for the user.
        assertTrue(server.giftsOf(anna).isEmpty());
    }
}
