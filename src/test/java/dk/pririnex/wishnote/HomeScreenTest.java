/*
 * Tests the home screen shown after login. It covers the friend-request badge, the linked-list
 * button that shows only when the user keeps a linked list, and where each button leads. It also
 * checks which moves finish the home screen and which leave it open under the new screen.
 */
package dk.pririnex.wishnote;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeScreenTest extends ScreenDriver
{
    /** The count of the friend-request badge, "" while none shows. */
    private static String badge(Activity_YourScreen home)
    {
        // The badge has no ID in the layout, so it is searched for among the layout's direct
        // children.
        ViewGroup layout = (ViewGroup) home.findViewById(R.id.YourScreen__activity);
        // The exact-class test matches only plain TextViews, so Buttons, which extend TextView,
        // are skipped, and the first match wins.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i).getClass() == TextView.class)
                return ((TextView) layout.getChildAt(i)).getText().toString();
        return "";
    }

    @Test
    public void badgeCountsPendingRequestsAndLinkedListButtonShowsForLinkedLists() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        server.request(user("bo", "Bo", "Dahl").getString("ID"), anna.getString("ID"));
        server.request(user("cy", "Cy", "Dahl").getString("ID"), anna.getString("ID"));
        // A LinkedUsers ID on the user is what makes the linked-list button show.
        anna.put("LinkedUsers", user("linked9", "Lis", "Berg").getString("ID"));

        Activity_YourScreen home = logIn("anna");

        // The count arrives after the home screen opens, so the test waits until the badge has
        // text.
        waitFor(() -> badge(home).length() > 0, "the friend-request badge");
        // Two pending requests show as "2".
        assertEquals("2", badge(home));
        View linked = home.findViewById(R.id.YourScreen__linkedList_button);
        assertEquals(View.VISIBLE, linked.getVisibility());
        assertTrue(linked.isEnabled());
    }

    @Test
    public void navigationButtonsOpenTheirScreens() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        anna.put("LinkedUsers", user("linked9", "Lis", "Berg").getString("ID"));
        Activity_YourScreen home = logIn("anna");

        click(home, R.id.YourScreen__myWishes_button);
        next(home, Activity_MyGiftTable.class);
        click(home, R.id.YourScreen__linkedList_button);
        // The default of -1 makes a missing extra fail instead of passing as 0.
        assertEquals(0, next(home, Activity_LinkedListUsers.class).getIntent().getIntExtra("whichList", -1));
        // My wishes and the linked lists open on top of home, while Settings and My friends finish
        // it.
        assertFalse(home.isFinishing());

        click(home, R.id.YourScreen__settings_button);
        Activity_Settings settings = next(home, Activity_Settings.class);
        assertTrue(home.isFinishing());
        // Back from Settings starts a new home screen, since the first one was finished.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Activity_YourScreen again = next(settings, Activity_YourScreen.class);

        click(again, R.id.YourScreen__myFriends_button);
        next(again, Activity_FriendsTable.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void withoutLinkedListsTheButtonStaysHiddenAndLogoutByButtonOrBackOpensLogin()
    {
        user("anna", "Anna", "Berg");
        Activity_YourScreen home = logIn("anna");
        View linked = home.findViewById(R.id.YourScreen__linkedList_button);
        // The button is both GONE and disabled, so it can't be seen or clicked.
        assertEquals(View.GONE, linked.getVisibility());
        assertFalse(linked.isEnabled());

        click(home, R.id.YourScreen__logoutText_button);
        next(home, Activity_LoginScreen.class);
        assertTrue(home.isFinishing());

        Activity_YourScreen again = logIn("anna");
        // The back key logs out just as the logout button does.
        again.onBackPressed();
        next(again, Activity_LoginScreen.class);
        assertTrue(again.isFinishing());
    }
}
