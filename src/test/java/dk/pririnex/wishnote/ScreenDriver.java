/*
 * Base for the screen tests. Before each test it starts a fresh local server at the app's
 * server_url, clears cached app state and clears the Facebook access token. Screens are then
 * driven through Robolectric by opening, typing, clicking and waiting. open, click and waitFor run
 * the main looper, so queued UI work has happened before asserts; later replies are waited for by
 * waitFor, which polls a condition while idling. next matches a started intent to the expected
 * screen and opens it.
 */
package dk.pririnex.wishnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;

import dk.pririnex.wishnote.server.WishNoteServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens as a user does, against the replacement server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenDriver
{
    /**
     * Set in startServer before each test and stopped after it, so no server data carries between
     * tests.
     */
    protected WishNoteServer server;

    @Before
    public void startServer() throws Exception
    {
        // The server listens at the URL the app reads from its server_url string, so the app's
        // requests reach it.
        server = WishNoteServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        // The singleton is static state that would survive between tests in one process, so every
        // cached field is reset before each test.
        sMyUserData data = sMyUserData.getInstance();
        data.setUserData(null);
        data.setUserDataTemp(null);
        data.setFriendDataTemp(null);
        data.setGiftData(null);
        data.setLinkTemp("");
        data.setHtmlCode("");
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    protected static <T extends Activity> T open(Class<T> screen)
    {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Shows the screen as the system does: created, resumed, visible, with window focus. */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent)
    {
        T activity = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
        // Work posted during creation runs before the screen is handed back.
        idle();
        return activity;
    }

    /** Waits for the screen to start another, then shows that one. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected)
    {
        // Polls until the screen records a started activity, then takes it off the queue so a
        // later call sees the one after it. waitFor fails the test on timeout, so the null branch
        // only feeds the assert.
        Intent intent = waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, from)
                ? shadowOf(from).getNextStartedActivity() : null;
        assertNotNull("no screen was started", intent);
        // Class names are compared, so a screen of another class fails with both names in the
        // message.
        if (!expected.getName().equals(intent.getComponent().getClassName()))
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        return open(expected, intent);
    }

    protected static boolean waitFor(BooleanSupplier condition, Object what)
    {
        // Up to 500 rounds with a 20 ms sleep gives about 500 × 20 ms = 10 s plus idling time.
        // fail throws, so the final return false is not reached.
        for (int i = 0; i < 500; i++)
        {
            idle();
            if (condition.getAsBoolean())
                return true;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored and polling goes on.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting on " + what);
        return false;
    }

    protected static void idle()
    {
        // Runs the main looper tasks that are due now; delayed tasks need idleFor, as some tests
        // use.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity screen, int id, String text)
    {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id)
    {
        screen.findViewById(id).performClick();
        idle();
    }

    protected static Dialog dialog()
    {
        // The latest dialog may already be dismissed, which is why dialogMessage checks isShowing.
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog on top, "" when none shows. */
    protected static String dialogMessage()
    {
        if (dialog() == null || !dialog().isShowing())
            return "";
        // The message view sits under android.R.id.message; a dialog without one reads as "".
        TextView message = (TextView) dialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits for a dialog whose message holds this text. */
    protected static Dialog dialogSaying(String text)
    {
        // Returns the latest dialog once its message matches; on timeout the test fails instead.
        waitFor(() -> dialogMessage().contains(text), "a dialog saying " + text);
        return dialog();
    }

    /** Creates a user on the server, as the create-user screen does. */
    protected JSONObject user(String username, String firstname, String lastname)
    {
        // Every user gets the password "secret", which logIn types, and an email made from the
        // username.
        return server.createUser(username, "secret", firstname, lastname, username + "@mail.example", "1990 Jan 01", "null");
    }

    /** Logs in on the login screen and returns the home screen once it has loaded the user. */
    protected Activity_YourScreen logIn(String username)
    {
        Activity_LoginScreen login = open(Activity_LoginScreen.class);
        type(login, R.id.LoginScreen__username_EditText, username);
        type(login, R.id.LoginScreen__password_EditText, "secret");
        click(login, R.id.LoginScreen__login_Button);
        Activity_YourScreen home = next(login, Activity_YourScreen.class);
        // The home screen opens before the linked lists arrive, so the helper waits until the
        // cached user data holds "linkedUsers".
        waitFor(() -> sMyUserData.getInstance().getUserData().has("linkedUsers"), "the home screen's linked lists");
        return home;
    }
}
