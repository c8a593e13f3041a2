/*
 * Drives the settings screen, reached from the home screen after logging in. It covers the links
 * to the website, the feedback email and the linked lists. It also covers deleting the profile
 * when the server accepts or refuses, and editing the last name, which changes the user's token.
 * confirmDeletion and editLastName hold the shared steps. Tests check both the server's records
 * and the cached user data in sMyUserData.
 */
package dk.pririnex.wishnote;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dk.pririnex.wishnote.server.WishNoteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ScreenDriver
{
    private Activity_Settings settingsOf(String username)
    {
        // Logs in as the user and opens Settings from the home screen's settings button.
        Activity_YourScreen home = logIn(username);
        click(home, R.id.YourScreen__settings_button);
        return next(home, Activity_Settings.class);
    }

    /** Confirms the deletion in its dialog and waits for the dialog that answers it. */
    private static void confirmDeletion(Activity_Settings settings, String name)
    {
        click(settings, R.id.Settings__deleteProfile);
        // The confirmation dialog shows the user's full name, which is how it is found.
        Dialog confirmation = dialogSaying(name);
        ((AlertDialog) confirmation).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's answer is a different dialog, so the wait compares identity with the
        // confirmation and also requires the answer to be showing.
        waitFor(() -> dialog() != confirmation && dialog().isShowing(), "the answer to the deletion");
    }

    @Test
    public void websiteFeedbackEmailAndLinkedListsOpenTheirScreens()
    {
        user("anna", "Anna", "Berg");
        Activity_Settings settings = settingsOf("anna");

        click(settings, R.id.Settings__gotoWebSiteButton);
        Intent website = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://www.app.example", website.getDataString());

        click(settings, R.id.Settings__sendEmail);
        ShadowActivity.IntentForResult email = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, email.intent.getAction());
        assertEquals("mailto:support@app.example", email.intent.getDataString());
        assertEquals("Feedback Wish Note", email.intent.getStringExtra(Intent.EXTRA_SUBJECT));

        click(settings, R.id.Settings__linkedList);
        next(settings, Activity_SettingsLinkedList.class);
    }

    @Test
    public void deletingTheProfileRemovesTheUserAndLogsOutEvenWhenBackIsPressedOnTheMessage()
    {
        user("anna", "Anna", "Berg");
        Activity_Settings settings = settingsOf("anna");

        // The full name "Anna Berg" comes from the user created above.
        confirmDeletion(settings, "Anna Berg");

        assertEquals("The profile has been deleted.", dialogMessage());
        assertNull(server.user("anna"));
        // Back on the answer dialog must still lead to logout; three seconds of looper time run
        // the delayed close.
        dialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(settings.isFinishing());
        next(settings, Activity_LoginScreen.class);
    }

    @Test
    public void aRefusedDeletionKeepsTheUserOnSettings() throws Exception
    {
        user("anna", "Anna", "Berg");
        Activity_Settings settings = settingsOf("anna");
        // Changing the stored token leaves the app holding a stale one, so the server refuses the
        // deletion with "Access denied".
        server.user("anna").put("TokenKey", "changed elsewhere");

        confirmDeletion(settings, "Anna Berg");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("Settings closed after a refused deletion", settings.isFinishing());
        // After a refusal, Settings stays open and no screen is started.
        assertNull("a screen opened after a refused deletion", shadowOf(settings).getNextStartedActivity());
        assertEquals("Access denied", dialogMessage());
        assertNotNull(server.user("anna"));
    }

    private static void editLastName(Activity_Settings settings, String lastname)
    {
        // Opens the edit screen, checks it shows the current last name "Berg", saves the new one
        // and waits for the edit screen to finish.
        click(settings, R.id.Settings__editUser);
        Activity_SettingsEditUser edit = next(settings, Activity_SettingsEditUser.class);
        assertEquals("Berg", ((EditText) edit.findViewById(R.id.SettingsEditUser__lastname_EditText)).getText().toString());
        type(edit, R.id.SettingsEditUser__lastname_EditText, lastname);
        click(edit, R.id.SettingsEditUser__save_Button);
        waitFor(edit::isFinishing, "the edit screen to close");
    }

    @Test
    public void afterEditingTheNameSettingsDeletesWithTheNewToken()
    {
        user("anna", "Anna", "Berg");
        Activity_Settings settings = settingsOf("anna");
        editLastName(settings, "Holm");

        // Deletion after the edit names the new full name and must be accepted, so Settings sends
        // the new token.
        confirmDeletion(settings, "Anna Holm");

        assertEquals("The profile has been deleted.", dialogMessage());
        assertNull(server.user("anna"));
    }

    @Test
    public void editedNameIsSavedWithItsNewTokenAndTheWishListStillLoads() throws Exception
    {
        JSONObject anna = user("anna", "Anna", "Berg");
        server.createGift(anna.getString("ID"), "2024-01-01", "A red bike", "3", "null");
        Activity_Settings settings = settingsOf("anna");
        editLastName(settings, "Holm");

        // The server derives the token from the first and last name, so a name change changes it;
        // the server and the cached user data must both hold the new value.
        String token = WishNoteServer.tokenKey("Anna", "Holm");
        assertEquals("Holm", server.user("anna").getString("Lastname"));
        assertEquals(token, server.user("anna").getString("TokenKey"));
        JSONObject mine = sMyUserData.getInstance().getUserData();
        assertEquals("Holm", mine.getString("Lastname"));
        assertEquals(token, mine.getString("TokenKey"));
        // The cached data still holds the linked lists after the edit.
        assertTrue(mine.has("linkedUsers"));

        // Back from Settings opens the home screen. From there the wish list must still load with
        // the new token, shown by its single row.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Activity_YourScreen home = next(settings, Activity_YourScreen.class);
        click(home, R.id.YourScreen__myWishes_button);
        Activity_MyGiftTable wishes = next(home, Activity_MyGiftTable.class);
        ListView list = (ListView) wishes.findViewById(R.id.MyGiftTable__table_ListView);
        // The adapter can be null until the data arrives, so the poll checks for it before
        // counting.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, "the wish list");
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ListItem__giftLabel);
        assertEquals("A red bike", row.getText().toString());
    }
}
