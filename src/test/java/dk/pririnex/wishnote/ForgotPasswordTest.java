/*
 * Robolectric tests of the forgot-password screen, opened from the login screen with one user,
 * anna, on the test server. A known email gets a confirmation, exactly one recorded mail, and the
 * screen closes about three seconds later. An unknown email gets a refusal, no mail is sent, and
 * the screen stays open.
 */
package dk.pririnex.wishnote;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForgotPasswordTest extends ScreenDriver
{
    private Activity_ForgotPassword forgotPasswordScreen()
    {
        // The test server's user anna is the account both tests' email lookups are checked
        // against.
        user("anna", "Anna", "Berg");
        Activity_LoginScreen login = open(Activity_LoginScreen.class);
        click(login, R.id.LoginScreen__forgotPassword_Button);
        return next(login, Activity_ForgotPassword.class);
    }

    @Test
    public void theServerMailsTheLoginAndTheScreenClosesAfterTheMessage()
    {
        Activity_ForgotPassword forgot = forgotPasswordScreen();

        type(forgot, R.id.ForgotPassword__email_EditText, "anna@mail.example");
        click(forgot, R.id.ForgotPassword__sendEmail_Button);

        dialogSaying("An email with your login has been sent to anna@mail.example");
        // The first element of the recorded mail is the address it went to.
        assertEquals(1, server.sentEmails.size());
        assertEquals("anna@mail.example", server.sentEmails.get(0)[0]);
        assertFalse(forgot.isFinishing());
        // The screen is still open until three seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void anUnknownEmailIsRefusedAndTheScreenStays()
    {
        Activity_ForgotPassword forgot = forgotPasswordScreen();

        type(forgot, R.id.ForgotPassword__email_EditText, "bo@mail.example");
        click(forgot, R.id.ForgotPassword__sendEmail_Button);

        dialogSaying("No user has the email address bo@mail.example");
        // The same three seconds pass here, to show that a refusal never closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(forgot.isFinishing());
        assertTrue(server.sentEmails.isEmpty());
    }
}
