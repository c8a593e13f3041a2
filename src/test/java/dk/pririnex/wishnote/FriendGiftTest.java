/*
 * Tests the screen for one of a friend's wishes, opened by an item click in the friend's wish
 * table. Each test stores the wishes on the fake server and opens them as the signed-in user. It
 * then reads the detail screen: the shown fields and the link it starts, and the buy and cancel
 * buttons with the BoughtByID they write back. It also checks the read-only state when another
 * user bought the wish. Buy, cancel and back each lead to a new wish table, so the tests pick up
 * that new screen before tapping again.
 */
package dk.pririnex.wishnote;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendGiftTest extends FriendScreensDriver
{
    private static final int LIST = R.id.MyFriendGiftTable__table_ListView;

    /**
     * Uses the list's item click rather than a touch, and returns the detail screen the click
     * started.
     */
    private static Activity_FriendGift tap(Activity_FriendGiftTable wishes, int position)
    {
        shadowOf(list(wishes, LIST)).performItemClick(position);
        return next(wishes, Activity_FriendGift.class);
    }

    private static String shown(Activity_FriendGift gift, int id)
    {
        return ((TextView) gift.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity_FriendGift gift, int id)
    {
        return gift.findViewById(id).getVisibility();
    }

    /**
     * Returns the data address of the intent the link button started, so the test sees the link as
     * it is handed to another app.
     */
    private static String linkOpened(Activity_FriendGift gift)
    {
        click(gift, R.id.FriendGift__gotoLink_Button);
        return shadowOf(gift).getNextStartedActivity().getDataString();
    }

    /**
     * Makes the signed-in user's only friend with one unbought wish without a picture. It returns
     * the gift's server record, so a test can add fields to it with put.
     */
    private JSONObject carlsWish(String description, String prio) throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        JSONObject carl = user("carl", "Carl", "Dam");
        server.befriend(anna, carl);
        return server.createGift(id(carl), "2024-01-01", description, prio, "null");
    }

    @Test
    public void aWishShowsItsDetailsAndOpensItsLinkWithTheReferenceOnPricerunner() throws Exception
    {
        // Fields are added after the gift is created, so the screens are expected to read this
        // same record.
        carlsWish("Watch", "2").put("UrlLink", "https://www.pricerunner.dk/pl/12-34/watch").put("PriceLabel", "999 kr").put("ImageLink", "watch.png");
        server.putFile("watch.png", png());
        server.createGift(id(server.user("carl")), "2024-01-01", "Lamp", "1", "null").put("UrlLink", "https://shop.example/pricerunner/lamp");
        Activity_FriendGiftTable wishes = wishesOf("anna", 0, 2);
        // Waits for the row's picture so its loading is over before the wish opens.
        waitFor(() -> showsPicture(row(wishes, LIST, 0), R.id.ListItem__giftImage, R.drawable.image__add_gift), "the watch's image");

        Activity_FriendGift watch = tap(wishes, 0);

        // The title is the friend's full name with "s" appended, followed by the wish string.
        assertEquals("Carl Dams " + watch.getString(R.string.myFriendGift__wish), shown(watch, R.id.FriendGift__titleText_textView));
        assertEquals("Watch", shown(watch, R.id.FriendGift__descriptionEditText));
        assertEquals("999 kr", shown(watch, R.id.FriendGift__priceEditText));
        assertTrue(showsPicture(watch.getWindow().getDecorView(), R.id.FriendGift__addImage_button, R.drawable.image__add_gift));
        assertEquals(View.VISIBLE, visibility(watch, R.id.FriendGift__gotoLink_Button));
        // The link gets "ref-site=wishnote/" inserted right after the host, with "/pl/12-34/watch"
        // following unchanged.
        assertEquals("https://www.pricerunner.dk/ref-site=wishnote/pl/12-34/watch", linkOpened(watch));

        back(watch);
        // Back starts a fresh wish table, which must list both wishes again, with the prio "1"
        // lamp below the prio "2" watch.
        Activity_FriendGift lamp = tap(wishesShown(next(watch, Activity_FriendGiftTable.class), 2), 1);
        // Only the host triggers the rewrite, so the same word in the lamp's path leaves its link
        // as stored.
        assertEquals("https://shop.example/pricerunner/lamp", linkOpened(lamp));
    }

    @Test
    public void buyingMarksTheWishAsMineAndCancellingUnmarksIt() throws Exception
    {
        JSONObject wish = carlsWish("Book", "1");
        String anna = id(server.user("anna"));
        Activity_FriendGift book = tap(wishesOf("anna", 0, 1), 0);
        assertEquals(View.VISIBLE, visibility(book, R.id.FriendGift__buyPresent_Button));
        // For an unbought wish, cancel is INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, visibility(book, R.id.FriendGift__cancelBuyPresent_Button));

        // Buying leaves the detail screen for a new wish table.
        click(book, R.id.FriendGift__buyPresent_Button);

        Activity_FriendGift bought = tap(wishesShown(next(book, Activity_FriendGiftTable.class), 1), 0);
        // The wish now holds the viewer's ID as buyer and keeps its description.
        assertEquals(anna, wish.getString("BoughtByID"));
        assertEquals("Book", wish.getString("Description"));
        assertEquals(View.INVISIBLE, visibility(bought, R.id.FriendGift__buyPresent_Button));
        assertEquals(View.VISIBLE, visibility(bought, R.id.FriendGift__cancelBuyPresent_Button));

        click(bought, R.id.FriendGift__cancelBuyPresent_Button);

        next(bought, Activity_FriendGiftTable.class);
        // Cancelling sets BoughtByID to the string "0".
        assertEquals("0", wish.getString("BoughtByID"));
    }

    @Test
    public void aWishBoughtBySomeoneElseNamesTheBuyerAndCannotBeBoughtOrCancelled() throws Exception
    {
        carlsWish("Book", "1").put("BoughtByID", id(user("dora", "Dora", "Eng")));

        Activity_FriendGift book = tap(wishesOf("anna", 0, 1), 0);

        // The buyer's name is filled in after the screen opens, so the test waits for it.
        waitFor(() -> shown(book, R.id.FriendGift__boughtByName).equals("Dora Eng"), "the buyer's name");
        assertEquals(View.VISIBLE, visibility(book, R.id.FriendGift__boughtByLabel));
        // Both buttons are GONE here, unlike the INVISIBLE cancel button on a wish the viewer can
        // still buy.
        assertEquals(View.GONE, visibility(book, R.id.FriendGift__buyPresent_Button));
        assertEquals(View.GONE, visibility(book, R.id.FriendGift__cancelBuyPresent_Button));
    }
}
