/*
 * Tests linked lists: users kept by the signed-in user, stored on the server with a Parent ID and
 * named in the owner's LinkedUsers. They are created and deleted through Settings. From the home
 * screen a linked list's wishes open, so a wish can be added on its behalf. The test checks that
 * the wish lands with the linked user and that the signed-in user's data is back once the flow
 * returns to the picker.
 */
package dk.pririnex.wishnote;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinkedListsTest extends FriendScreensDriver
{
    private static final int LIST = R.id.LinkedListUsers__table_ListView;

    /** A linked list the owner keeps, as the server stores one. */
    private JSONObject linkedList(JSONObject owner, String firstname, String lastname) throws Exception
    {
        // The username is "linked" plus the first name, with the password "dummy", no mail or
        // birthday, and "null" for no picture.
        JSONObject linked = server.createUser("linked" + firstname, "dummy", firstname, lastname, "", "", "null");
        linked.put("Parent", id(owner));
        // put replaces any earlier value, so the owner keeps just this one linked list.
        owner.put("LinkedUsers", id(linked));
        return linked;
    }

    /** Home, Settings, linked lists, then the new or existing button. */
    private Activity_LinkedListUsers fromSettings(String username, int button)
    {
        Activity_YourScreen home = logIn(username);
        click(home, R.id.YourScreen__settings_button);
        Activity_Settings settings = next(home, Activity_Settings.class);
        click(settings, R.id.Settings__linkedList);
        Activity_SettingsLinkedList linkedLists = next(settings, Activity_SettingsLinkedList.class);
        // The button picks the mode: the new button starts an empty list for creating, and the
        // existing button lists the kept ones.
        click(linkedLists, button);
        return next(linkedLists, Activity_LinkedListUsers.class);
    }

    @Test
    public void aNewLinkedListIsAUserKeptByTheSignedInUser() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        Activity_LinkedListUsers screen = fromSettings("anna", R.id.SettingsLinkedList__new_Button);
        // An empty list means zero rows, whereas -1 would mean no adapter yet.
        waitFor(() -> rows(screen, LIST) == 0, "the empty list");

        type(screen, R.id.LinkedListUsers__firstname_EditText, "Lily");
        type(screen, R.id.LinkedListUsers__lastname_EditText, "Holm");
        click(screen, R.id.LinkedListUsers__create_Button);

        waitFor(() -> rows(screen, LIST) == 1, "the new linked list in the list");
        // The owner's LinkedUsers now holds the new user's ID, which leads to its record.
        String lilyID = server.user("anna").getString("LinkedUsers");
        JSONObject lily = server.userByID(lilyID);
        // A created linked list gets the password "dummy" and the owner as Parent.
        assertEquals("dummy", lily.getString("Password"));
        assertEquals(id(anna), lily.getString("Parent"));
        assertEquals("Lily Holm", lily.getString("Firstname") + " " + lily.getString("Lastname"));
        assertEquals("Lily Holm", text(row(screen, LIST, 0), R.id.ListItemFriend__friendNameLabel));
        // The local copy keeps the ID under "linkedUsers", with a lowercase first letter, unlike
        // the server's "LinkedUsers".
        assertEquals(lilyID, sMyUserData.getInstance().getUserData().getString("linkedUsers"));
    }

    @Test
    public void anExistingLinkedListsDenyButtonDeletesItWithItsWishes() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        JSONObject lily = linkedList(anna, "Lily", "Holm");
        server.createGift(id(lily), "2024-01-01", "Kite", "2", "null");
        Activity_LinkedListUsers screen = fromSettings("anna", R.id.SettingsLinkedList__existing_Button);
        waitFor(() -> rows(screen, LIST) == 1, "the linked lists");
        View row = row(screen, LIST, 0);
        // A kept list's row shows only the deny button, which is used here to delete.
        assertEquals(View.GONE, row.findViewById(R.id.ListItemFriend__requesterAcceptButton).getVisibility());

        row.findViewById(R.id.ListItemFriend__requesterDenyButton).performClick();

        waitFor(() -> rows(screen, LIST) == 0, "the deleted linked list to leave the list");
        // Deleting removes the user, its wishes and the owner's reference, both on the server and
        // in the local copy.
        assertEquals(null, server.userByID(id(lily)));
        assertTrue(server.giftsOf(id(lily)).isEmpty());
        assertEquals("", server.user("anna").getString("LinkedUsers"));
        assertEquals("", sMyUserData.getInstance().getUserData().getString("linkedUsers"));
    }

    @Test
    public void aWishAddedInALinkedListFromHomeBelongsToTheLinkedUser() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        JSONObject lily = linkedList(anna, "Lily", "Holm");
        Activity_YourScreen home = logIn("anna");
        assertEquals(View.VISIBLE, home.findViewById(R.id.YourScreen__linkedList_button).getVisibility());

        click(home, R.id.YourScreen__linkedList_button);
        // The picker is built from the intent home started and kept as a controller. That way it
        // can be paused and stopped while the wish screens are up, and restarted later.
        ActivityController<Activity_LinkedListUsers> picker = Robolectric.buildActivity(Activity_LinkedListUsers.class,
                shadowOf(home).getNextStartedActivity()).setup().windowFocusChanged(true);
        Activity_LinkedListUsers screen = picker.get();
        waitFor(() -> rows(screen, LIST) == 1, "the linked lists");
        // Opened from home, rows carry no accept or deny buttons, so the touch reaches the list
        // itself.
        assertEquals(View.GONE, row(screen, LIST, 0).findViewById(R.id.ListItemFriend__acceptDenyLinearLayout).getVisibility());
        tap(screen, LIST, 0);
        Activity_MyGiftTable wishes = next(screen, Activity_MyGiftTable.class);
        // Stopping the picker matches it going behind the wish table.
        picker.pause().stop();
        // The wish table is titled with the linked user's name, not the signed-in user's.
        assertEquals("Lily Holm", ((TextView) wishes.findViewById(R.id.MyGiftTable__titleText_textView)).getText().toString());

        click(wishes, R.id.MyGiftTable__addNewWish_Button);
        Activity_NewOneGift newWish = next(wishes, Activity_NewOneGift.class);
        type(newWish, R.id.NewOneGift__descriptionEditText, "Kite");
        // The third priority button is expected to save Prio "2".
        click(newWish, R.id.NewOneGift__prio3);
        click(newWish, R.id.NewOneGift__submit_Button);
        Activity back = next(newWish, Activity_MyGiftTable.class);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        // Going back restarts and resumes the picker, after which the signed-in user's data is
        // expected back in place.
        picker.restart().resume();
        idle();

        List<JSONObject> lilysWishes = server.giftsOf(id(lily));
        assertEquals(1, lilysWishes.size());
        assertEquals("Kite", lilysWishes.get(0).getString("Description"));
        assertEquals("2", lilysWishes.get(0).getString("Prio"));
        // The new wish belongs only to the linked user.
        assertTrue(server.giftsOf(id(anna)).isEmpty());
        // After the round trip, sMyUserData names the signed-in user again.
        assertEquals("anna", sMyUserData.getInstance().getUserData().getString("Username"));
    }
}
