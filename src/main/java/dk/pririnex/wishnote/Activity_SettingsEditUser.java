/*
 * Edits the signed-in user's name, email and birthday, starting from the values in the stored user
 * data. onCreate fills the fields from that data, or leaves for home if it is invalid. Save posts
 * the fields together with the token and ID. A successful reply is merged into the stored object
 * before the screen closes, while a failed one leaves the screen open with the typed values.
 */
package dk.pririnex.wishnote;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user change first name, last name, email address and birthday. The server stores
 * them and answers with the user, whose TokenKey follows the new names.
 */
public class Activity_SettingsEditUser extends AppCompatActivity implements WishNoteCallBack {
    HelpFunctions HP;
    CallsForPHP CFP;

    private EditText gFirstname, gLastname, gEmailAddress, gBirthday;

    /**
     * This is the only call number the screen makes, so donePHPCallback also checks for it.
     */
    private static final int USER_UPDATED_RETURN = 50000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__settings_edit_user);

        HP = new HelpFunctions(this);
        CFP = new CallsForPHP(this);

        // createFromAsset throws if the font file is missing from the assets.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed_bold.ttf");
        ((Button) findViewById(R.id.SettingsEditUser__save_Button)).setTypeface(font);

        gFirstname = (EditText) findViewById(R.id.SettingsEditUser__firstname_EditText);
        gLastname = (EditText) findViewById(R.id.SettingsEditUser__lastname_EditText);
        gEmailAddress = (EditText) findViewById(R.id.SettingsEditUser__emailAddress_EditText);
        gBirthday = (EditText) findViewById(R.id.SettingsEditUser__birthday_EditText);

        JSONObject userData = sMyUserData.getInstance().getUserData();
        // If the data is invalid, the fields are left empty and the screen goes home.
        if (HP.checkJsonValid(userData)) {
            try {
                gFirstname.setText(userData.getString("Firstname"));
                gLastname.setText(userData.getString("Lastname"));
                gEmailAddress.setText(userData.getString("MailAddress"));
                gBirthday.setText(userData.getString("Birthday"));
            } catch (JSONException e) {
                Log.e("Json ex", e.toString());
            }
        } else {
            HP.goHome(this);
        }
    }

    public void saveButtonAction(View v) {
        JSONObject userData = sMyUserData.getInstance().getUserData();
        try {
            // The values are sent as typed, with no check made here. Any rejection comes back as a
            // null result.
            CFP.updateUser(userData.getString("TokenKey"), userData.getString("ID"),
                    gFirstname.getText().toString(),
                    gLastname.getText().toString(),
                    gEmailAddress.getText().toString(),
                    gBirthday.getText().toString(),
                    this, USER_UPDATED_RETURN);
        } catch (JSONException e) {
            Log.e("Json ex", e.toString());
        }
    }

    @Override
    public void donePHPCallback(JSONObject result, int calNR) {
        // A null result keeps the screen open with the edits, so the user can press save again.
        if (result != null && calNR == USER_UPDATED_RETURN) {
            try {
                // The reply is copied into the stored user data, so its "linkedUsers" stays and
                // Settings, which holds that object, sees the new names and token too.
                JSONObject userData = sMyUserData.getInstance().getUserData();
                JSONObject user = result.getJSONObject("message");
                Iterator<String> keys = user.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // put overwrites keys that are already there and leaves other keys alone. Any
                    // key in the reply that the stored object lacks is added.
                    userData.put(key, user.get(key));
                }
                // finish only runs once every key has been copied. A JSONException partway through
                // leaves the object partly updated and the screen still open.
                finish();
            } catch (JSONException e) {
                Log.e("Json ex", e.toString());
            }
        }
    }

    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> gifts, int calNR) {

    }
}
