/*
 * Checks the own-wishes list screen against gifts stored on the local server. Rows come back
 * ordered by priority, then by newest date. Each row shows either a stored image or the add-gift
 * placeholder, the help text shows only when the list is empty, and tapping a row opens that gift.
 * The helpers row and imageRes pull a row view straight from the list adapter and read which
 * drawable resource its image was made from.
 */
package dk.pririnex.wishnote;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyGiftTableTest extends WishScreens
{
    private static View row(Activity_MyGiftTable table, int position)
    {
        // The row is built by asking the adapter directly, with no recycled view, so it works for
        // any position below the adapter's count, whether laid out on screen or not.
        ListView list = (ListView) table.findViewById(R.id.MyGiftTable__table_ListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static int imageRes(View row)
    {
        // Robolectric's shadow drawable remembers the resource id it was created from, which tells
        // the add-gift placeholder apart from a picture loaded from a server file.
        return shadowOf(((ImageView) row.findViewById(R.id.ListItem__giftImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ownGiftsAreSortedByPriorityThenNewestDateWithTheirImagesAndATapOpensTheGift() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        // The two priority "1" books differ only by date, so their order shows the tie-break: the
        // newer one must come first. Bike has priority "3" and the oldest date yet leads the list,
        // so priority outweighs date.
        server.createGift(anna, "2024-01-01", "Old book", "1", "null");
        String newBook = server.createGift(anna, "2024-06-01", "New book", "1", "null").getString("ID");
        server.createGift(anna, "2023-05-05", "Bike", "3", "bike.png");
        // Only the bike has an image file, so row 0 shows a loaded picture while "New book", whose
        // link is "null", keeps the placeholder.
        server.putFile("bike.png", png(0xff0000));

        Activity_MyGiftTable table = myWishes("anna");

        assertEquals(3, ((ListView) table.findViewById(R.id.MyGiftTable__table_ListView)).getAdapter().getCount());
        assertEquals("Bike", text(row(table, 0), R.id.ListItem__giftLabel));
        assertEquals("New book", text(row(table, 1), R.id.ListItem__giftLabel));
        assertEquals("Old book", text(row(table, 2), R.id.ListItem__giftLabel));
        assertNotEquals(R.drawable.image__add_gift, imageRes(row(table, 0)));
        assertEquals(R.drawable.image__add_gift, imageRes(row(table, 1)));
        assertEquals(View.INVISIBLE, table.findViewById(R.id.MyGiftTable__helpText).getVisibility());

        // The tapped row's gift ID travels in the "giftID" extra, and the gift screen fills its
        // description from that gift.
        Activity_OneGift gift = tapGift(table, 1);
        assertEquals(newBook, gift.getIntent().getStringExtra("giftID"));
        assertEquals("New book", text(gift, R.id.OneGift__descriptionEditText));
    }

    @Test
    public void anEmptyListShowsTheHelpText()
    {
        // The user exists but has no gifts, so the list is empty.
        user("anna", "Anna", "Berg");

        Activity_MyGiftTable table = myWishes("anna");

        assertEquals(View.VISIBLE, table.findViewById(R.id.MyGiftTable__helpText).getVisibility());
    }

    @Test
    public void tappingGiftOneOpensGiftOneWhenGift21ComesFirstInTheServersList() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        JSONObject first = server.createGift(anna, "2024-01-01", "Gift twenty-one", "2", "null");
        JSONObject second = server.createGift(anna, "2024-01-01", "Gift one", "0", "null");
        // The IDs are set on the returned objects after creation. With equal dates, the priority
        // "2" gift sorts above the priority "0" one, so Gift one sits in row 1.
        first.put("ID", "21");
        second.put("ID", "1");

        Activity_MyGiftTable table = myWishes("anna");
        assertEquals("Gift one", text(row(table, 1), R.id.ListItem__giftLabel));

        // Tapping row 1 must open Gift one, even though ID "21" also contains "1" and comes first
        // in the server's list.
        assertEquals("Gift one", text(tapGift(table, 1), R.id.OneGift__descriptionEditText));
    }
}
