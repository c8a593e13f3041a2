package dk.pririnex.wishnote;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** The way to the own wish list and its screens, shared by the wish-list tests. */
public abstract class WishScreens extends ScreenDriver
{
    protected Activity_MyGiftTable myWishes(String username)
    {
        Activity_YourScreen home = logIn(username);
        click(home, R.id.YourScreen__myWishes_button);
        return listOpenedBy(home);
    }

    /**
     * Waits for the screen to open the wish list and for the list to load its images. (A load left
     * running when a test ends can hold up a load of the same image in a later test.)
     */
    protected static Activity_MyGiftTable listOpenedBy(Activity from)
    {
        Activity_MyGiftTable table = next(from, Activity_MyGiftTable.class);
        waitFor(() -> table.findViewById(R.id.MyGiftTable__sendWishList_Button).isEnabled(), "the wish list and its images");
        return table;
    }

    protected Activity_NewOneGift newWish(String username)
    {
        Activity_MyGiftTable table = myWishes(username);
        click(table, R.id.MyGiftTable__addNewWish_Button);
        return next(table, Activity_NewOneGift.class);
    }

    /** Taps the gift in this row of the list and shows the gift screen. */
    protected static Activity_OneGift tapGift(Activity_MyGiftTable table, int row)
    {
        shadowOf((ListView) table.findViewById(R.id.MyGiftTable__table_ListView)).performItemClick(row);
        return next(table, Activity_OneGift.class);
    }

    /** Waits for the screen started for a result to close and hands its result to the screen that started it. */
    protected static void returnFrom(Activity started, Activity starter)
    {
        waitFor(started::isFinishing, "the screen to close");
        shadowOf(starter).receiveResult(shadowOf(starter).getNextStartedActivityForResult().intent,
                shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    protected static String text(Activity screen, int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static byte[] png(int rgb) throws IOException
    {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
