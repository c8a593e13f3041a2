package dk.pririnex.wishnote;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the friend and linked-list screens' tests. */
public abstract class FriendScreensDriver extends ScreenDriver
{
    protected static String id(JSONObject user)
    {
        return user.optString("ID");
    }

    /** A real PNG image, as an uploaded picture on the server. */
    protected static byte[] png() throws Exception
    {
        return Files.readAllBytes(Paths.get("src/main/res/drawable/image__camera.png"));
    }

    protected static ListView list(Activity screen, int listId)
    {
        return (ListView) screen.findViewById(listId);
    }

    protected static int rows(Activity screen, int listId)
    {
        ListAdapter adapter = list(screen, listId).getAdapter();
        return adapter == null ? -1 : adapter.getCount();
    }

    /** The row as the list's adapter draws it now. */
    protected static View row(Activity screen, int listId, int position)
    {
        return list(screen, listId).getAdapter().getView(position, null, list(screen, listId));
    }

    /** A finger's tap on the left of the shown row (on its name, away from its buttons). */
    protected static void tap(Activity screen, int listId, int position)
    {
        ListView list = list(screen, listId);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 4f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Whether the image view shows a picture rather than its placeholder resource. */
    protected static boolean showsPicture(View row, int imageId, int placeholder)
    {
        ImageView image = (ImageView) row.findViewById(imageId);
        return image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != placeholder;
    }

    protected static void back(Activity screen)
    {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Logs in and opens My friends from the home screen, once its table is built. */
    protected Activity_FriendsTable friendsOf(String username)
    {
        Activity_YourScreen home = logIn(username);
        click(home, R.id.YourScreen__myFriends_button);
        Activity_FriendsTable friends = next(home, Activity_FriendsTable.class);
        waitFor(() -> rows(friends, R.id.FriendsTable__table_ListView) >= 0, "the friends table");
        return friends;
    }

    /** Opens the wish list of the friend in the given row of the user's friends table. */
    protected Activity_FriendGiftTable wishesOf(String username, int friendRow, int wishes)
    {
        Activity_FriendsTable friends = friendsOf(username);
        shadowOf(list(friends, R.id.FriendsTable__table_ListView)).performItemClick(friendRow);
        return wishesShown(next(friends, Activity_FriendGiftTable.class), wishes);
    }

    protected static Activity_FriendGiftTable wishesShown(Activity_FriendGiftTable table, int wishes)
    {
        waitFor(() -> rows(table, R.id.MyFriendGiftTable__table_ListView) == wishes, "the friend's wishes");
        return table;
    }
}
