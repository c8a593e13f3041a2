/*
 * Checks searching for users to befriend and sending requests and invites. search walks from the
 * friends screen to the results list. Tests then wait for rows from the local server, tap a
 * result, confirm, and check the request the server recorded. They also press the SMS, Facebook
 * and email invite buttons with and without telephony.
 */
package dk.pririnex.wishnote;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendFriendRequestTest extends FriendScreensDriver
{
    private static final int LIST = R.id.SendFriendRequestList__table_ListView;

    /** From My friends: add friend, type the name, search. */
    private Activity_SendFriendRequestList search(String username, String name)
    {
        // Opens the friends screen for the user, starts a new-friend search by name and returns
        // the results screen.
        Activity_FriendsTable friends = friendsOf(username);
        click(friends, R.id.FriendsTable__addNewFriend_Button);
        Activity_SendFriendRequest searchScreen = next(friends, Activity_SendFriendRequest.class);
        type(searchScreen, R.id.SendFriendRequest__name_EditText, name);
        click(searchScreen, R.id.SendFriendRequest__sendName_Button);
        return next(searchScreen, Activity_SendFriendRequestList.class);
    }

    @Test
    public void aFoundUserGetsTheRequestAndTheSearchOpensAgain() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        // Carl matches "berg" but is already Anna's friend, Finn does not match, and Anna is the
        // searcher, so only Dora and Erik are expected, in that order.
        server.befriend(anna, user("carl", "Carl", "Berg"));
        user("erik", "Erik", "Bergman");
        user("dora", "Dora", "Berg");
        user("finn", "Finn", "Holm");

        Activity_SendFriendRequestList found = search("anna", "berg");

        // The results come back from the server, so the row count is polled.
        waitFor(() -> rows(found, LIST) == 2, "the users found");
        assertEquals("Dora Berg", text(row(found, LIST, 0), R.id.ListItemFriend__friendNameLabel));
        assertEquals("Erik Bergman", text(row(found, LIST, 1), R.id.ListItemFriend__friendNameLabel));

        // Row 1 is Erik; the confirm dialog's message is his full name.
        shadowOf(list(found, LIST)).performItemClick(1);
        assertEquals("Erik Bergman", dialogMessage());
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        dialogSaying("A friend request has been sent to erik");
        assertEquals(1, server.requests().size());
        // The request is stored as a pair: sender ID first, then receiver ID.
        assertArrayEquals(new String[]{id(anna), id(server.user("erik"))}, server.requests().get(0));

        // Advancing the looper clock by three seconds runs the delayed task that reopens the
        // search screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity_SendFriendRequest again = next(found, Activity_SendFriendRequest.class);
        // The reopened search keeps the typed "berg", and its search button is enabled again.
        assertEquals("berg", ((EditText) again.findViewById(R.id.SendFriendRequest__name_EditText)).getText().toString());
        assertTrue(again.findViewById(R.id.SendFriendRequest__sendName_Button).isEnabled());
    }

    @Test
    public void invitesGoBySmsWhereTheDeviceHasTelephonyOrByEmailAndFacebookOnlyInforms()
    {
        user("anna", "Anna", "Berg");
        // "nobody" matches no one, and the invite buttons are used on that empty results screen.
        Activity_SendFriendRequestList found = search("anna", "nobody");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();

        // With telephony, the SMS button starts an sms: view intent whose body holds the app link.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        click(found, R.id.SendFriendRequestList__sms_Button);
        Intent sms = shadowOf(found).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("http://bit.ly/2eyVkQd"));

        // Without telephony, an alert is shown instead of a started activity.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        click(found, R.id.SendFriendRequestList__sms_Button);
        dialogSaying(found.getString(R.string.sendRequestSMS__ALERT_NATST_MESSAGE));

        // With no access token set (startServer clears it), the Facebook button only shows a
        // notice.
        click(found, R.id.SendFriendRequestList__facebook_Button);
        dialogSaying(found.getString(R.string.sendFB__ALERT_NOFB_MESSAGE));

        click(found, R.id.SendFriendRequestList__email_Button);
        Intent email = shadowOf(found).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        // The email subject starts with the sender's full name followed by the title string.
        assertEquals("Anna Berg " + found.getString(R.string.sendRequestEmail__title), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Anna Berg"));
    }
}
