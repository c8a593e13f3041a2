/*
 * Settings menu whose buttons open the website, a feedback email, the linked-list, user-edit and
 * help screens, or delete the profile. onCreate keeps the stored user data in gUserData and gives
 * all six buttons a font loaded from the assets. Deleting runs in order: a confirm dialog sends
 * CFP.deleteUser with USER_DELETED_RETURN, and donePHPCallback receives the reply. goHome then
 * shows a message for three seconds before it logs out of Facebook if signed in, finishes this
 * screen and opens Activity_LoginScreen.
 */
package dk.pririnex.wishnote;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Settings extends AppCompatActivity implements WishNoteCallBack {
    HelpFunctions HP;
    CallsForPHP CFP;
    /**
     * Snapshot of the user data taken in onCreate. The delete dialog reads its name, token and ID
     * from here rather than from sMyUserData.
     */
    JSONObject gUserData;

    private Button gWebsiteButton;
    private Button gSendEmailButton;
    private Button gLinkListsButton;
    private Button gEditUserButton;
    private Button gWatchMovieButton;
    private Button gDeleteProfileButton;

/**
 * USER_DELETED_RETURN marks the delete reply in donePHPCallback; EMAIL_SEND_RETURN is the request
 * code for the feedback email.
 */
private static final int USER_DELETED_RETURN    = 50000;
private static final int EMAIL_SEND_RETURN      = 50001;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__settings);

        CFP = new CallsForPHP(this);
        HP  = new HelpFunctions(this);

        gUserData = sMyUserData.getInstance().getUserData();

        // One font asset is loaded once and shared by all six buttons; if the asset file is
        // missing, createFromAsset throws here.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed_bold.ttf");
        gWebsiteButton          = (Button) findViewById(R.id.Settings__gotoWebSiteButton);
        gSendEmailButton        = (Button) findViewById(R.id.Settings__sendEmail);
        gLinkListsButton        = (Button) findViewById(R.id.Settings__linkedList);
        gEditUserButton         = (Button) findViewById(R.id.Settings__editUser);
        gWatchMovieButton       = (Button) findViewById(R.id.Settings__watchMovie);
        gDeleteProfileButton    = (Button) findViewById(R.id.Settings__deleteProfile);

        gWebsiteButton.setTypeface(font);
        gSendEmailButton.setTypeface(font);
        gLinkListsButton.setTypeface(font);
        gEditUserButton.setTypeface(font);
        gWatchMovieButton.setTypeface(font);
        gDeleteProfileButton.setTypeface(font);
    }

  @Override
  public void doneDownloadGiftImages(ArrayList<sSingleGiftData> gifts, int calNR) {

  }

  @Override
  public void donePHPCallback(JSONObject jsonGift, int calNR) {
    // Only a reply the server accepted is a completed deletion; a null one leaves the user here.
    if (calNR == USER_DELETED_RETURN && jsonGift != null) {
      goHome(getResources().getString(R.string.settings__settingsDeleteUserAlertMessageDone));
    }
  }

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Back opens Activity_YourScreen and finishes this screen whatever screen came before, and
    // returning true consumes the key.
    switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:{
            startActivity(new Intent(getApplication(), Activity_YourScreen.class));
            finish();
            return true;
        }
    }
    return super.onKeyDown(keyCode, event);
}

  public void gotoWebSiteButtonAction(View v) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse("http://www.app.example"));
    startActivity(i);
  }

public void sendEmailButtonAction(View v) {
    String subject;
    String emailBody;

    // The "language" string resource picks the Danish subject and placeholder text when it is
    // "da", and English otherwise.
    if (getString(R.string.language).equals("da")) {
        subject = "Tilbagemelding til Wish Note";
        emailBody = "[Skriv venligst her]";
    } else {
        subject = "Feedback Wish Note";
        emailBody = "[English please]";
    }
    // ACTION_SENDTO with a mailto URI limits the choice to email apps and fills in the support
    // recipient.
    Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "support@app.example"));
    Email.putExtra(Intent.EXTRA_SUBJECT, subject);
    Email.putExtra(Intent.EXTRA_TEXT, emailBody);
    startActivityForResult(Email, EMAIL_SEND_RETURN);
}

  public void linkedListsButtonAction(View v) {
    startActivity(new Intent(getApplication(), Activity_SettingsLinkedList.class));
  }

public void editUserButtonAction(View v) {
    startActivity(new Intent(getApplication(), Activity_SettingsEditUser.class));
  }

public void watchMovieButtonAction(View v) {
    startActivity(new Intent(getApplication(), Activity_HelpLogin.class));
  }

public void deleteProfileButtonAction(View v) {

    // Starts empty so that a missing name field still gives a dialog, only without the text.
    String message = "";
    try {
      message = getResources().getString(R.string.settings__settingsDeleteUserAlertMessageMessage) + "\n" +  gUserData.getString("Firstname") + " " + gUserData.getString("Lastname");

    } catch (JSONException e) {
      Log.e("Json ex", e.toString());
    }

    AlertDialog alertDialog = new AlertDialog.Builder(Activity_Settings.this).create();
    alertDialog.setTitle(getResources().getString(R.string.settings__settingsDeleteUserAlertMessageTitle));
    alertDialog.setMessage(message);
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.oneGift__delete_cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.oneGift__delete_ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            try {
              // The reply arrives in donePHPCallback as USER_DELETED_RETURN. If the token or ID is
              // missing, nothing is sent and the dialog just closes.
              CFP.deleteUser(
                  gUserData.getString("TokenKey"),
                  gUserData.getString("ID"),
                  Activity_Settings.this,
                  USER_DELETED_RETURN);
            } catch (JSONException e) {
              Log.d("Json ex", e.toString());
            }
            dialog.dismiss();
          }
        });
    alertDialog.show();
  }


public void goHome(String alertMessage) {
    // Reuses the no-connection alert title for the deletion message.
    String alertTitle = getString(R.string.alert__noConnectionToInternet_title);
    final AlertDialog alertDialog = new AlertDialog.Builder(Activity_Settings.this).create();
    alertDialog.setTitle(alertTitle);
    alertDialog.setMessage(alertMessage);
    // The user is deleted already, so the message can't be closed before the logout.
    alertDialog.setCancelable(false);
    alertDialog.show();

    // handler with runnable for dismiss alertview after 3 sec
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The dialog can't be closed by hand, so it still shows here unless the screen has gone.
        if (alertDialog != null && alertDialog.isShowing()) {
          // Facebook logout runs only when a Facebook session exists, so users who signed in
          // another way skip it.
          if (AccessToken.getCurrentAccessToken() != null) {
              LoginManager.getInstance().logOut();
          }
          alertDialog.dismiss();
          // Finishing first means this settings screen is not left on the back stack behind the
          // login screen.
          finish();

            Intent gotoHome = new Intent(Activity_Settings.this.getApplication(),  Activity_LoginScreen.class);
            startActivity(gotoHome);

        }
      }
    }, 3000);
  }
}
