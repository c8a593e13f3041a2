/*
 * Tests the login screen: password login into the home screen, the login button's enabled state,
 * remembered credentials, and login with a Facebook access token. Remembered fields are checked by
 * opening a fresh login screen, which reads what the previous one stored. The Facebook test checks
 * that the first login creates a server user from the token's profile and that a later start goes
 * straight to the home screen.
 */
package dk.pririnex.wishnote;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreenTest extends ScreenDriver
{
    private static String text(Activity_LoginScreen login, int id)
    {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    private static int checkBoxImage(Activity_LoginScreen login)
    {
        // Returns the resource ID the checkbox drawable was made from, which tells its on and off
        // images apart.
        return shadowOf(((ImageButton) login.findViewById(R.id.LoginScreen__rememberPassword_ImageButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void logInOpensHomeScreenAndLoadsTheUser()
    {
        user("anna", "Anna", "Berg");

        logIn("anna");

        // Login fills sMyUserData with the server's record for the user.
        assertEquals("Anna", sMyUserData.getInstance().getUserData().optString("Firstname"));
    }

    @Test
    public void loginButtonIsDisabledWhileAFieldIsEmptyAndAWrongPasswordIsRefused()
    {
        user("anna", "Anna", "Berg");
        Activity_LoginScreen login = open(Activity_LoginScreen.class);
        Button loginButton = (Button) login.findViewById(R.id.LoginScreen__login_Button);

        type(login, R.id.LoginScreen__username_EditText, "anna");
        // The button is enabled only while both fields are non-empty: the checks go empty
        // password, both filled, then empty username.
        assertFalse(loginButton.isEnabled());
        type(login, R.id.LoginScreen__password_EditText, "wrong");
        assertTrue(loginButton.isEnabled());
        type(login, R.id.LoginScreen__username_EditText, "");
        assertFalse(loginButton.isEnabled());

        type(login, R.id.LoginScreen__username_EditText, "anna");
        click(login, R.id.LoginScreen__login_Button);

        // A wrong password brings an error dialog and no new screen, and the login screen stays
        // open.
        dialogSaying("Wrong username or password");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberedCredentialsFillTheFieldsAtTheNextStartUntilTurnedOff()
    {
        // No user is created, since remembering is checked without any login.
        Activity_LoginScreen login = open(Activity_LoginScreen.class);
        assertEquals(R.drawable.button__image_checkbox_off, checkBoxImage(login));
        type(login, R.id.LoginScreen__username_EditText, "anna");
        type(login, R.id.LoginScreen__password_EditText, "secret");
        // Turning the checkbox on is enough for the next screen to find the typed fields.
        click(login, R.id.LoginScreen__rememberPassword_ImageButton);
        assertEquals(R.drawable.button__image_checkbox_on, checkBoxImage(login));

        Activity_LoginScreen again = open(Activity_LoginScreen.class);
        assertEquals("anna", text(again, R.id.LoginScreen__username_EditText));
        assertEquals("secret", text(again, R.id.LoginScreen__password_EditText));
        // Prefilled fields enable the button just as typed ones do.
        assertTrue(again.findViewById(R.id.LoginScreen__login_Button).isEnabled());

        click(again, R.id.LoginScreen__rememberPassword_ImageButton);
        assertEquals(R.drawable.button__image_checkbox_off, checkBoxImage(again));
        // Turning the checkbox off clears what was stored, so a fresh screen starts empty.
        assertEquals("", text(open(Activity_LoginScreen.class), R.id.LoginScreen__username_EditText));
    }

    @Test
    public void facebookLoginCreatesTheUserFirstAndOpensTheHomeScreenNextTime() throws Exception
    {
        Activity_LoginScreen login = open(Activity_LoginScreen.class);
        // The current token carries the id and the profile fields that the created user is built
        // from, as the asserts below show.
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject()
                .put("id", "1001").put("name", "Fie Berg").put("first_name", "Fie").put("last_name", "Berg")
                .put("email", "fie@mail.example").put("birthday", "05/06/1990")));

        click(login, R.id.LoginScreen__FB_login_Button);

        // The new user's name is "FB@" plus the token's id, and it is saved after the click
        // returns, so the test waits for it.
        waitFor(() -> server.user("FB@1001") != null, "the Facebook user on the server");
        // dialogMessage() is expected to be empty here.
        assertEquals("", dialogMessage());
        JSONObject created = server.user("FB@1001");
        assertEquals("Fie", created.getString("Firstname"));
        // The stored password is the token's full name.
        assertEquals("Fie Berg", created.getString("Password"));
        assertEquals("fie@mail.example", created.getString("MailAddress"));

        // With the token still current, a new login screen moves on to home by itself and loads
        // the created user.
        Activity_LoginScreen again = open(Activity_LoginScreen.class);
        assertNotNull(next(again, Activity_YourScreen.class));
        assertEquals("FB@1001", sMyUserData.getInstance().getUserData().getString("Username"));
    }
}
