/*
 * Robolectric tests of account creation, starting from the login screen. They fill in the form and
 * check three things: that the field checks enable and disable the create button, that the
 * birthday picker and a camera image work, and what ends up in the test server's users and files.
 * A successful create shows a message and closes the screen about three seconds later. A taken
 * username keeps the screen open and leaves the existing user and its image untouched.
 */
package dk.pririnex.wishnote;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateNewUserTest extends ScreenDriver
{
    private static Activity_CreateNewUser createUserScreen()
    {
        Activity_LoginScreen login = open(Activity_LoginScreen.class);
        click(login, R.id.LoginScreen__createNewUser_Button);
        return next(login, Activity_CreateNewUser.class);
    }

    /**
     * Every field except the birthday is filled here, so each test sets the birthday in its own
     * way. The password is always "secret".
     */
    private static void fill(Activity_CreateNewUser create, String username, String email)
    {
        type(create, R.id.CreateNewUser__username_EditText, username);
        type(create, R.id.CreateNewUser__password_EditText, "secret");
        type(create, R.id.CreateNewUser__firstname_EditText, "Anna");
        type(create, R.id.CreateNewUser__lastname_EditText, "Berg");
        type(create, R.id.CreateNewUser__emailAddress_EditText, email);
    }

    /** Adds a profile image taken with the camera, the user granting the camera. */
    private static void takePhoto(Activity_CreateNewUser create)
    {
        click(create, R.id.CreateNewUser__addImage_button);
        // The permission is granted after the image chooser opens but before the camera button is
        // tapped, so the camera intent is started straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        dialog().findViewById(R.id.alertdialog__cameraButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 40×30 blue bitmap is handed back in the "data" extra, the form in which
        // ACTION_IMAGE_CAPTURE results carry a small picture.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        shadowOf(create).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    /** Taps the birthday field and returns the date picker it opens. */
    private static DatePickerDialog birthdayPicker(EditText birthday)
    {
        // A single ACTION_UP at (1, 1) stands in for the tap. idle lets the dialog appear before
        // dialog fetches it.
        birthday.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        return (DatePickerDialog) dialog();
    }

    private static void later()
    {
        // Moving the main looper's clock on by three seconds runs posts delayed that long, such as
        // the screen closing after its message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void newUserWithBirthdayAndCameraImageIsCreatedWithTheImageUploaded() throws Exception
    {
        Activity_CreateNewUser create = createUserScreen();
        View createButton = create.findViewById(R.id.CreateNewUser__create_Button);
        View usernameDeny = create.findViewById(R.id.CreateNewUser_username_DenyImage);
        fill(create, "an na", "anna@mail.example");

        EditText birthday = (EditText) create.findViewById(R.id.CreateNewUser__birthday_EditText);
        DatePickerDialog picker = birthdayPicker(birthday);
        // With the field empty, the picker starts 15 years before the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 15, picker.getDatePicker().getYear());
        // DatePicker months count from 0, so 2 is March, which the field shows as "2001 Mar 05".
        picker.updateDate(2001, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2001 Mar 05", birthday.getText().toString());
        // When the picker opens again, it starts at the date already in the field.
        assertEquals(2001, birthdayPicker(birthday).getDatePicker().getYear());
        dialog().dismiss();

        // "an na" contains a space, so the username is refused and create stays disabled until
        // "anna" is typed.
        assertEquals(View.VISIBLE, usernameDeny.getVisibility());
        assertFalse(createButton.isEnabled());
        type(create, R.id.CreateNewUser__username_EditText, "anna");
        assertEquals(View.INVISIBLE, usernameDeny.getVisibility());
        assertTrue(createButton.isEnabled());

        takePhoto(create);
        click(create, R.id.CreateNewUser__create_Button);

        dialogSaying("Your user anna has been created");
        JSONObject created = server.user("anna");
        assertNotNull(created);
        assertEquals("Berg", created.getString("Lastname"));
        assertEquals("2001 Mar 05", created.getString("Birthday"));
        // The uploaded image is named after the username followed by "_profileImage.png".
        assertEquals("anna_profileImage.png", created.getString("ImageLink"));
        assertNotNull(server.file("anna_profileImage.png"));
        // Right after success the screen is still open. It only finishes once later has let the
        // delay pass.
        assertFalse(create.isFinishing());
        later();
        assertTrue(create.isFinishing());
    }

    @Test
    public void emailNeedsADotAfterTheAtAndEmptyingAFieldDisablesCreate()
    {
        Activity_CreateNewUser create = createUserScreen();
        View createButton = create.findViewById(R.id.CreateNewUser__create_Button);
        View emailDeny = create.findViewById(R.id.CreateNewUser_emailAddress_DenyImage);
        // The birthday is typed directly, so every field is filled without going through the
        // picker.
        type(create, R.id.CreateNewUser__birthday_EditText, "2001 Mar 05");
        fill(create, "anna", "anna.berg@mail");

        // "anna.berg@mail" has a dot only before the @, so it is refused.
        assertEquals(View.VISIBLE, emailDeny.getVisibility());
        assertFalse(createButton.isEnabled());
        type(create, R.id.CreateNewUser__emailAddress_EditText, "anna.berg@mail.example");
        assertEquals(View.INVISIBLE, emailDeny.getVisibility());
        assertTrue(createButton.isEnabled());

        // Emptying any one field, here the password, shows its deny icon and disables create
        // again.
        type(create, R.id.CreateNewUser__password_EditText, "");
        assertEquals(View.VISIBLE, create.findViewById(R.id.CreateNewUser_password_DenyImage).getVisibility());
        assertFalse(createButton.isEnabled());
    }

    @Test
    public void aTakenUsernameIsRefusedWithoutReplacingThatUsersImage() throws Exception
    {
        // The existing anna has a stored image with known bytes, so the test can tell whether it
        // gets overwritten.
        server.createUser("anna", "secret", "Ann", "Old", "ann@mail.example", "1970 Jan 01", "anna_profileImage.png");
        byte[] image = {1, 2, 3};
        server.putFile("anna_profileImage.png", image);
        Activity_CreateNewUser create = createUserScreen();
        type(create, R.id.CreateNewUser__birthday_EditText, "2001 Mar 05");
        fill(create, "anna", "anna@mail.example");
        takePhoto(create);

        click(create, R.id.CreateNewUser__create_Button);

        dialogSaying("The username anna is taken");
        later();
        assertFalse(create.isFinishing());
        assertEquals("Old", server.user("anna").getString("Lastname"));
        // The bytes are still {1, 2, 3}, so the new photo never replaced the existing user's file.
        assertArrayEquals(image, server.file("anna_profileImage.png"));
    }
}
