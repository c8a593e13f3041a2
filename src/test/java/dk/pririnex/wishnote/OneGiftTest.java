/*
 * Drives the single-gift screen, opened by tapping the first row of the own-wishes list. It covers
 * saving edited fields, the web view used both for snapshots and for pages from the internet, and
 * deleting a gift after confirmation. snapshotView reaches the web view through the add-image
 * dialog's internet button. Each web view visit ends with returnFrom before the gift screen is
 * used again.
 */
package dk.pririnex.wishnote;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OneGiftTest extends WishScreens
{
    /** Opens the web view in snapshot mode through the image picker. */
    private static Activity_WebView snapshotView(Activity_OneGift gift)
    {
        click(gift, R.id.OneGift__addImage_button);
        dialog().findViewById(R.id.alertdialog__internetButton).performClick();
        // next fails the test unless the screen started is Activity_WebView.
        return next(gift, Activity_WebView.class);
    }

    @Test
    public void changedTextPriceAndPriorityAreSavedOnTheServer() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        server.createGift(anna, "2024-01-01", "Old bike", "1", "null");
        Activity_OneGift gift = tapGift(myWishes("anna"), 0);

        type(gift, R.id.OneGift__descriptionEditText, "New bike");
        type(gift, R.id.OneGift__priceEditText, "999 kr");
        // The fourth priority button is stored as Prio "3".
        click(gift, R.id.OneGift__prio4);
        click(gift, R.id.OneGift__submit_Button);

        listOpenedBy(gift);
        JSONObject saved = server.giftsOf(anna).get(0);
        assertEquals("New bike", saved.getString("Description"));
        assertEquals("999 kr", saved.getString("PriceLabel"));
        assertEquals("3", saved.getString("Prio"));
    }

    @Test
    public void aSnapshotViewClosedWithoutASnapshotKeepsTheWishsImage() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        // The image link already names a stored file; cancelling the snapshot view must leave that
        // file byte for byte as it was after the later save.
        server.createGift(anna, "2024-01-01", "Bike", "1", "1_itemImage.png");
        byte[] image = png(0x00ff00);
        server.putFile("1_itemImage.png", image);
        Activity_OneGift gift = tapGift(myWishes("anna"), 0);
        Activity_WebView web = snapshotView(gift);
        click(web, R.id.WebView__cancelButton);
        returnFrom(web, gift);

        type(gift, R.id.OneGift__descriptionEditText, "Red bike");
        click(gift, R.id.OneGift__submit_Button);

        listOpenedBy(gift);
        assertEquals("Red bike", server.giftsOf(anna).get(0).getString("Description"));
        assertArrayEquals(image, server.file("1_itemImage.png"));
    }

    @Test
    public void aPageAddedAfterASnapshotFillsInTheWish() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        server.createGift(anna, "2024-01-01", "Bike", "1", "null");
        // The page's title is "Lamp", and adding the page must copy that title into the
        // description.
        server.putFile("lamp.html", "<html><head><title>Lamp</title></head></html>".getBytes(StandardCharsets.UTF_8));
        Activity_OneGift gift = tapGift(myWishes("anna"), 0);
        Activity_WebView snapshot = snapshotView(gift);
        // A snapshot is taken and added first; the test checks that a later add through the
        // internet button still fills the description.
        click(snapshot, R.id.WebView__addButton);
        returnFrom(snapshot, gift);

        click(gift, R.id.OneGift__addFromInternet_Button);
        Activity_WebView web = next(gift, Activity_WebView.class);
        // The typed URL is the app's server_url plus images/lamp.html, where the file stored above
        // is expected to be served.
        type(web, R.id.WebView__Url_EditText, gift.getString(R.string.server_url) + "images/lamp.html");
        click(web, R.id.WebView__addButton);
        returnFrom(web, gift);

        assertEquals("Lamp", text(gift, R.id.OneGift__descriptionEditText));
    }

    @Test
    public void aConfirmedDeleteRemovesTheGiftAndItsImageFromTheServer() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        server.createGift(anna, "2024-01-01", "Bike", "1", "1_itemImage.png");
        server.putFile("1_itemImage.png", png(0x00ff00));
        Activity_OneGift gift = tapGift(myWishes("anna"), 0);

        click(gift, R.id.OneGift__delete_Button);
        ((AlertDialog) dialogSaying(gift.getString(R.string.oneGift__delete_message))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A confirmed delete removes the gift, and its image file goes with it.
        listOpenedBy(gift);
        assertTrue(server.giftsOf(anna).isEmpty());
        assertNull(server.file("1_itemImage.png"));
    }
}
