/*
 * Lets a user ask the server to email them about a forgotten password: the send button is enabled
 * only while the email field is not empty, a click sends the address through CFP, and the reply
 * arrives in donePHPCallback. A reply with success "1" shows its message for three seconds and
 * then closes the screen; any other reply leaves the screen as it is.
 */
package dk.pririnex.wishnote;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ForgotPassword extends AppCompatActivity implements WishNoteCallBack {

    private HelpFunctions HP;
    private CallsForPHP   CFP;

    private EditText gEmailAddress;
    private Button gSendEmailButton;

    /**
     * Request code returned in donePHPCallback; this screen makes only this one server call.
     */
    private static final int SEND_EMAIL_FORGOT_PASSWORD = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__forgot_password);

        HP  = new HelpFunctions(this);
        CFP = new CallsForPHP(this);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed_bold.ttf");

        gSendEmailButton = (Button) findViewById(R.id.ForgotPassword__sendEmail_Button);
        gEmailAddress = (EditText) findViewById(R.id.ForgotPassword__email_EditText);

        gSendEmailButton.setTypeface(tf);

        // The watcher updates the button on every edit; before the first edit its state is
        // whatever the layout sets.
        gEmailAddress.addTextChangedListener(tw);
    }

    private TextWatcher tw = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The enabled state follows HP.isTextEmpty on the current text, so the address form
            // itself is not checked here.
            if (HP.isTextEmpty(gEmailAddress.getText().toString())) {
                gSendEmailButton.setEnabled(false);
                }
            else {
                gSendEmailButton.setEnabled(true);
                }

            }

        public void afterTextChanged(Editable s) {
            }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
    };

    @Override
    public void donePHPCallback(JSONObject result_json, int requestCode) {

        if (result_json != null) {

            try {
                // Only success "1" gives feedback; other values, a null reply or a missing key
                // (logged as a JSON error) leave the screen open with no message.
                if (result_json.getString("success").equals("1")) {

                    String title = getString(R.string.alert__noConnectionToInternet_title);
                    final AlertDialog alertDialog;
                    // This dialog stays cancelable, so if the user dismisses it within 3000 ms the
                    // check below finds it hidden and the screen stays open.
                    alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(result_json.getString("message"));
                    alertDialog.show();
                    // fire an autoDismissAlert handler that should fire after 3 sec.
                    Handler dismissAlertHandler = new Handler();
                    dismissAlertHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (alertDialog != null && alertDialog.isShowing()) {

                                alertDialog.dismiss();
                                finish();
                            }
                        }
                    }, 3000);
                }
            } catch (JSONException e) {
                Log.e("JsonEx", e.toString());
            }
        }
    }

    /***** when sendEmailButton is clicked *****/
    public void sendEmailButtonAction(View v){

        // The reply comes back in donePHPCallback with SEND_EMAIL_FORGOT_PASSWORD.
        CFP.sendEmailForgotPassword(gEmailAddress.getText().toString(), this, SEND_EMAIL_FORGOT_PASSWORD);

    }

    @Override
    public void doneDownloadGiftImages(ArrayList<sSingleGiftData> marrayGiftData, int requestCode) {

        /* NOT USED */

    }
}
