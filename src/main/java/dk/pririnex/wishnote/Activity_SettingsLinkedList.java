/*
 * Entry to the linked-list screens: both buttons open Activity_LinkedListUsers and differ only in
 * the "whichList" extra, 1 for a new linked list and 2 for an existing one.
 */
package dk.pririnex.wishnote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class Activity_SettingsLinkedList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__settings_linked_list);
    }
    /**
     * This screen is not finished, so back from the users screen returns here.
     */
    public void newLinkedListAction(View v) {
        Intent gotoUsers = new Intent(getApplication(),  Activity_LinkedListUsers.class);
        gotoUsers.putExtra("whichList", 1);
        startActivity(gotoUsers);
    }

    public void existLinkedListAction(View v) {
        Intent gotoUsers = new Intent(getApplication(),  Activity_LinkedListUsers.class);
        gotoUsers.putExtra("whichList", 2);
        startActivity(gotoUsers);
    }
}
