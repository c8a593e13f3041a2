/*
 * Collects a name to search for among friends and passes it as the searchCriteria extra to
 * Activity_SendFriendRequestList, finishing itself so that screen takes its place. The field can
 * be prefilled from the same extra when this screen opens, and the send button follows whether the
 * field has text. Back returns to Activity_FriendsTable.
 */
package dk.pririnex.wishnote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class Activity_SendFriendRequest extends AppCompatActivity
{
    EditText gNameEditText;
    Button gSendNameButton;
    HelpFunctions HP;

    /**
     * Holds the searchCriteria extra this screen was opened with, or null when it had none.
     */
    String gSearchCriteria;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__send_friend_request);

        HP = new HelpFunctions(this);
        gSendNameButton = (Button)findViewById(R.id.SendFriendRequest__sendName_Button);
        gNameEditText = (EditText)findViewById(R.id.SendFriendRequest__name_EditText);
        // The listener is added before the prefill below, so setText fires it and a prefilled name
        // enables the send button.
        gNameEditText.addTextChangedListener(tw);

        // Evt. søgekriterie fra den kaldende aktivitet
        gSearchCriteria = getIntent().getStringExtra("searchCriteria");

        if (gSearchCriteria != null)
        {
            gNameEditText.setText(gSearchCriteria);
        }

        // The views are set up before this check, so goHome runs after any prefill has been
        // applied.
        JSONObject UserJson = sMyUserData.getInstance().getUserData();
        if (!HP.checkJsonValid(UserJson))
        {
            HP.goHome(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back always goes to the friends table and is consumed, so the default back handling
        // never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            // Ved klik på 'Tilbage'-knappen, gå 'hjem' i appen
            startActivity(new Intent(getApplication(), Activity_FriendsTable.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void sendNameButtonAction(View view)
    {
        // Alt data sendes videre direkte til den aktivitet, som skal til at bruge det
        Intent lNewWish = new Intent(getApplication(), Activity_SendFriendRequestList.class);
        // The text is passed on exactly as typed, under the same key this screen reads on open.
        lNewWish.putExtra("searchCriteria", gNameEditText.getText().toString());
        startActivity(lNewWish);
        finish();
    }

    private TextWatcher tw = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        // Runs on every edit, including the prefill, and enables send only while the field has
        // text.
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Aktiver 'send'-knap, hvis der er indskrevet noget tekst
            if (HP.isTextEmpty(gNameEditText.getText().toString()))
            {
                gSendNameButton.setEnabled(false);
            }
            else
            {
                gSendNameButton.setEnabled(true);
            }
        }
    };
}
