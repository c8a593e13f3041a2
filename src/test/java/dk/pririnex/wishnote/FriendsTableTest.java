/*
 * Tests the friends table: requests above friends, friends ordered by name, and profile pictures.
 * It also covers taps on rows and the accept and deny buttons. Rows are read through the adapter,
 * while a tap is a real touch on the row's left side, so a test sees both what a row shows and how
 * the list reacts. Accepting and denying are checked against the fake server's users and requests
 * and against the signed-in user's data in sMyUserData.
 */
package dk.pririnex.wishnote;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTableTest extends FriendScreensDriver
{
    private static final int LIST = R.id.FriendsTable__table_ListView;

    /**
     * Full name as the row shows it.
     */
    private static String name(Activity_FriendsTable friends, int position)
    {
        return text(row(friends, LIST, position), R.id.ListItemFriend__friendNameLabel);
    }

    /**
     * A request row shows its accept and deny buttons, while a friend row keeps them hidden.
     */
    private static boolean requestRow(Activity_FriendsTable friends, int position)
    {
        return row(friends, LIST, position).findViewById(R.id.ListItemFriend__acceptDenyLinearLayout).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks a button on a row freshly built by the adapter.
     */
    private static void press(Activity_FriendsTable friends, int position, int button)
    {
        row(friends, LIST, position).findViewById(button).performClick();
    }

    @Test
    public void friendsAreSortedByNameWithImagesUnderTheRequestsAndAFriendOpensTheirWishes() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        // Only this friend has a picture, stored under the file name given at creation.
        JSONObject carl = server.createUser("carl", "secret", "Carl", "Dam", "carl@mail.example", "1990 Jan 01", "carl.png");
        server.putFile("carl.png", png());
        server.befriend(anna, carl);
        // In plain code-point order "C" (67) comes before "b" (98), so expecting this friend first
        // checks an order that ignores letter case.
        server.befriend(anna, user("bo", "bo", "Lund"));
        // This user only sends a request, so it appears as a request row, not as a friend.
        server.request(id(user("dora", "Dora", "Eng")), id(anna));

        Activity_FriendsTable friends = friendsOf("anna");

        // Two friends plus one request give three rows, with the request first.
        assertEquals(3, rows(friends, LIST));
        assertEquals("Dora Eng", name(friends, 0));
        assertTrue(requestRow(friends, 0));
        assertEquals("bo Lund", name(friends, 1));
        assertEquals("Carl Dam", name(friends, 2));
        assertFalse(requestRow(friends, 2));
        // The items behind the rows are sSingleFriendData, and request rows and friend rows both
        // carry a first name.
        assertEquals("Dora", ((sSingleFriendData) list(friends, LIST).getItemAtPosition(0)).getFirstname());
        assertEquals("Carl", ((sSingleFriendData) list(friends, LIST).getItemAtPosition(2)).getFirstname());
        waitFor(() -> showsPicture(row(friends, LIST, 2), R.id.ListItemFriend__friendImage, R.drawable.image__no_profile_picture), "Carl's image");
        // This friend has no picture, so the row keeps the no-profile placeholder.
        assertFalse(showsPicture(row(friends, LIST, 1), R.id.ListItemFriend__friendImage, R.drawable.image__no_profile_picture));

        // A touch rather than an item click, aimed at the name so the row's buttons aren't hit.
        tap(friends, LIST, 2);

        Activity_FriendGiftTable wishes = next(friends, Activity_FriendGiftTable.class);
        assertEquals("Carl Dam", ((TextView) wishes.findViewById(R.id.MyFriendGiftTable__titleText_textView)).getText().toString());
    }

    @Test
    public void tappingARequestsRowOpensNothing() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        server.request(id(user("dora", "Dora", "Eng")), id(anna));
        Activity_FriendsTable friends = friendsOf("anna");

        tap(friends, LIST, 0);

        // A tap on a request row starts no screen and leaves the row as a request.
        assertNull(shadowOf(friends).getNextStartedActivity());
        assertTrue(requestRow(friends, 0));
    }

    @Test
    public void acceptingARequestMakesAFriendAndDenyingOneAddsNobody() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        JSONObject dora = user("dora", "Dora", "Eng");
        JSONObject erik = user("erik", "Erik", "Fisk");
        server.request(id(dora), id(anna));
        server.request(id(erik), id(anna));
        Activity_FriendsTable friends = friendsOf("anna");
        assertEquals(2, rows(friends, LIST));
        View helpText = friends.findViewById(R.id.FriendsTable__helpText);
        // The help text is up while the list holds only requests, and it goes once a friend is
        // added.
        assertEquals(View.VISIBLE, helpText.getVisibility());

        // Row 0 holds the first of the two requesters by name.
        press(friends, 0, R.id.ListItemFriend__requesterAcceptButton);

        dialogSaying(friends.getString(R.string.friendsTable__alertViewMessage));
        assertNotEquals(View.VISIBLE, helpText.getVisibility());
        // The accepted ID lands in the local user data and on both users on the server, leaving
        // one request.
        assertEquals(id(dora), sMyUserData.getInstance().getUserData().getString("Friends"));
        assertEquals(id(dora), server.user("anna").getString("Friends"));
        assertEquals(id(anna), server.user("dora").getString("Friends"));
        assertEquals(1, server.requests().size());
        // The remaining request moves above the new friend.
        assertEquals("Erik Fisk", name(friends, 0));
        assertTrue(requestRow(friends, 0));
        assertEquals("Dora Eng", name(friends, 1));
        assertFalse(requestRow(friends, 1));

        press(friends, 0, R.id.ListItemFriend__requesterDenyButton);

        // The denied row only goes after the server call, so the test waits for the count.
        waitFor(() -> rows(friends, LIST) == 1, "the denied request's row to go");
        assertTrue(server.requests().isEmpty());
        assertEquals(id(dora), server.user("anna").getString("Friends"));
        // Denying adds the requester to nobody's friends.
        assertEquals("", server.user("erik").getString("Friends"));
        assertEquals("Dora Eng", name(friends, 0));
    }
}
