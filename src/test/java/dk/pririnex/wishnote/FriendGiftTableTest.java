/*
 * Tests the screen listing a friend's wishes. Users, a friendship, gifts and pictures go on the
 * fake server first; then the user logs in and opens the friend from the friends table. One test
 * checks the row order, the bought mark and its wording, and that a stored picture replaces the
 * placeholder. The other deletes the friend through a confirm dialog and follows the app back to a
 * shorter friends table.
 */
package dk.pririnex.wishnote;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FriendGiftTableTest extends FriendScreensDriver
{
    private static final int LIST = R.id.MyFriendGiftTable__table_ListView;

    /**
     * Reads the visibility of the row's bought overlay, which the test expects VISIBLE on a bought
     * wish and GONE otherwise.
     */
    private static int boughtMark(View row)
    {
        return row.findViewById(R.id.ListItem__boughtGiftLayout).getVisibility();
    }

    @Test
    public void theFriendsWishesAreSortedWithImagesAndBoughtMarks() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        JSONObject carl = user("carl", "Carl", "Dam");
        server.befriend(anna, carl);
        server.createGift(id(carl), "2024-01-01", "Book", "1", "book.png");
        server.putFile("book.png", png());
        // The third user exists only to be the buyer, so this wish counts as bought by someone
        // other than the viewer.
        server.createGift(id(carl), "2024-02-01", "Cup", "1", "null").put("BoughtByID", id(user("dora", "Dora", "Eng")));
        server.createGift(id(carl), "2023-05-01", "Bike", "3", "null").put("BoughtByID", id(anna));

        // Friend row 0 is the only friend, and the call waits until all three wishes are listed.
        Activity_FriendGiftTable wishes = wishesOf("anna", 0, 3);

        // Expected order is Bike (prio "3", 2023-05-01), Cup (prio "1", 2024-02-01), then Book
        // (prio "1", 2024-01-01), so the later date leads when priorities are equal.
        View bike = row(wishes, LIST, 0), cup = row(wishes, LIST, 1);
        assertEquals("Bike", text(bike, R.id.ListItem__giftLabel));
        assertEquals(View.VISIBLE, boughtMark(bike));
        // A wish the viewer bought carries the "me" text, while one bought by another user carries
        // the plain bought text.
        assertEquals(wishes.getString(R.string.friendGiftTable__boughtTextMe), text(bike, R.id.ListItem__boughtCrossText));
        assertEquals("Cup", text(cup, R.id.ListItem__giftLabel));
        assertEquals(View.VISIBLE, boughtMark(cup));
        assertEquals(wishes.getString(R.string.friendGiftTable__boughtTextBought), text(cup, R.id.ListItem__boughtCrossText));
        assertEquals("Book", text(row(wishes, LIST, 2), R.id.ListItem__giftLabel));
        assertEquals(View.GONE, boughtMark(row(wishes, LIST, 2)));
        // The picture arrives after the row is first drawn, so the check is retried on freshly
        // built rows until the placeholder is replaced.
        waitFor(() -> showsPicture(row(wishes, LIST, 2), R.id.ListItem__giftImage, R.drawable.image__add_gift), "the book's image");
        // The image name "null" leaves this wish without a picture.
        assertFalse(showsPicture(cup, R.id.ListItem__giftImage, R.drawable.image__add_gift));
    }

    @Test
    public void deletingTheFriendEndsTheFriendshipOnBothSidesAndReturnsToTheFriends() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        JSONObject carl = user("carl", "Carl", "Dam");
        server.befriend(anna, carl);
        server.befriend(anna, user("bo", "Bo", "Lund"));
        server.createGift(id(carl), "2024-01-01", "Book", "1", "null");
        // The two friends sort as "Bo Lund" then "Carl Dam", so friend row 1 is the one with the
        // single wish.
        Activity_FriendGiftTable wishes = wishesOf("anna", 1, 1);

        // Deleting asks first, and only the dialog's positive button goes on with it.
        click(wishes, R.id.MyFriendGiftTable__deleteFriend_Button);
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        dialogSaying(wishes.getString(R.string.FriendGiftTable__alertViewFriendDeleteSuccessful));
        // The user's Friends string now holds only the remaining friend's ID, and the deleted
        // friend's own list is empty, so the friendship is gone on both sides.
        assertEquals(id(server.user("bo")), server.user("anna").getString("Friends"));
        assertEquals("", server.user("carl").getString("Friends"));

        // Moves the main looper's clock three seconds on, so a delayed return to the friends table
        // can run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity_FriendsTable friends = next(wishes, Activity_FriendsTable.class);
        waitFor(() -> rows(friends, R.id.FriendsTable__table_ListView) == 1, "the friends left");
    }
}
