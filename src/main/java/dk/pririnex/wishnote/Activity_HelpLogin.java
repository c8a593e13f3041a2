package dk.pririnex.wishnote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Shows two help videos as thumbnail buttons. Index 0 is the intro film and index 1 is the
 * add-gift film, and the button actions use the same indexes.
 */
public class Activity_HelpLogin extends AppCompatActivity {

    /**
     *  Help login activity. Used for watching movie.
     */

    ImageButton gIntroFilm, gAddGiftFilm;
    String[] gYoutubeCode = new String[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__help_login);

        gIntroFilm = (ImageButton) findViewById(R.id.Settings__watchMovieIntroFilm_Button);
        gAddGiftFilm = (ImageButton) findViewById(R.id.Settings__watchMovieAddGiftFilm_Button);

        // Get youtube video code.

        if (getResources().getString(R.string.language).equals("da")) {
            gYoutubeCode[0] = "W7NbhJQwE7A"; // Danish.
            gYoutubeCode[1] = "_xjUMHAMqyk"; // Danish.
            Ion.with(this)
                    .load("http://img.youtube.com/vi/" + gYoutubeCode[0] + "/0.jpg") // Add image code (variable located, upper this line. This is dynamic.
                    .withBitmap()
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            gIntroFilm.setImageBitmap(result);
                        }
                    });
            Ion.with(this)
                    .load("http://img.youtube.com/vi/" + gYoutubeCode[1] + "/0.jpg") // Add image code (variable located, upper this line. This is dynamic.
                    .withBitmap()
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            gAddGiftFilm.setImageBitmap(result);
                        }
                    });
        } else {
            gYoutubeCode[0] = "h9FbqQyybws"; // All languages which is not danish.
            gYoutubeCode[1] = "l-dgbQSfsDU"; // All languages which is not danish.
            Ion.with(this)
                    .load("http://img.youtube.com/vi/" + gYoutubeCode[0] + "/0.jpg") // Add image code (variable located, upper this line. This is dynamic.
                    .withBitmap()
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            gIntroFilm.setImageBitmap(result);
                        }
                    });
            Ion.with(this)
                    .load("http://img.youtube.com/vi/" + gYoutubeCode[1] + "/0.jpg") // Add image code (variable located, upper this line. This is dynamic.
                    .withBitmap()
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            gAddGiftFilm.setImageBitmap(result);
                        }
                    });
        }

    }

    /**
     * Button actions
     */

    // Start watching add gift film on youtube.
    public void addGiftAction(View view) {
        // gYoutubeCode is filled in onCreate, so it is always set before a button can be pressed.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + gYoutubeCode[1])));
    }

    // Start watching intro film on youtube.
    public void introAction(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + gYoutubeCode[0])));
    }
}
