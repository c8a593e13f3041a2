/*
 * Tests that the login help screen's thumbnails open their videos, reaching that screen both from
 * the login screen and from Settings after logging in.
 */
package dk.pririnex.wishnote;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HelpVideosTest extends ScreenDriver
{
    /** Clicks a thumbnail and returns the address of the video it opened. */
    private static String video(Activity_HelpLogin help, int thumbnail)
    {
        click(help, thumbnail);
        Intent intent = shadowOf(help).getNextStartedActivity();
        // A thumbnail that starts an intent with another action fails here, before its address is
        // compared.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void eachThumbnailOnTheLoginHelpOpensItsVideo()
    {
        Activity_LoginScreen login = open(Activity_LoginScreen.class);
        click(login, R.id.LoginScreen__help_Button);
        Activity_HelpLogin help = next(login, Activity_HelpLogin.class);

        assertEquals("http://www.youtube.com/watch?v=h9FbqQyybws", video(help, R.id.Settings__watchMovieIntroFilm_Button));
        assertEquals("http://www.youtube.com/watch?v=l-dgbQSfsDU", video(help, R.id.Settings__watchMovieAddGiftFilm_Button));
    }

    @Test
    public void watchMovieInSettingsOpensTheHelpVideos()
    {
        // Settings is only reached from the home screen, so a user must exist to log in.
        user("anna", "Anna", "Berg");
        Activity_YourScreen home = logIn("anna");
        click(home, R.id.YourScreen__settings_button);
        Activity_Settings settings = next(home, Activity_Settings.class);

        click(settings, R.id.Settings__watchMovie);
        Activity_HelpLogin help = next(settings, Activity_HelpLogin.class);

        // The Settings path lands on the same help screen, checked by its first video.
        assertEquals("http://www.youtube.com/watch?v=h9FbqQyybws", video(help, R.id.Settings__watchMovieIntroFilm_Button));
    }
}
