/*
 * Checks HelpFunctions' page parsing on HTML snippets passed in with a fixed page URL, its two
 * rounded-corner bitmap helpers, the new-wish screen's five star toggles, and the stars
 * GiftAdapter shows per list row. The parsing tests call HelpFunctions directly, while the star
 * toggle test goes through the screens from WishScreens. The expected strings pin the present
 * results, including the text "null" for a missing description and the empty string for a missing
 * price or image.
 */
package dk.pririnex.wishnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The rules the wish jobs rest on: reading a shop's page, the priority stars, and rounded images. */
public class WishRulesTest extends WishScreens
{
    private final HelpFunctions HP = new HelpFunctions(RuntimeEnvironment.getApplication());
    private static final String URL = "https://shop.example/bike";

    @Test
    public void theDescriptionIsThePagesTitleElseTheTextAfterTitleElseNull()
    {
        // The title's &amp; comes back decoded as &.
        assertEquals("Red & Blue Bike", HP.getHtmlDescription("<head><title>Red &amp; Blue Bike</title></head>", URL));
        // With no title element, the result is the text after the word title, up to the closing
        // "/>": after og:title that is `" content="Red Bike"`.
        assertEquals("\" content=\"Red Bike\"", HP.getHtmlDescription("<meta property=\"og:title\" content=\"Red Bike\"/>", URL));
        assertEquals("null", HP.getHtmlDescription("<body>no heading</body>", URL));
        // A title that is never closed counts as no title, giving the text "null" as well.
        assertEquals("null", HP.getHtmlDescription("<head><title>Red Bike</head>", URL));
    }

    @Test
    public void thePriceIsTheItempropPriceMetaTagElseEmpty()
    {
        // Only the itemprop price meta counts; the later <b>99</b> is ignored.
        assertEquals("1299.00", HP.getHtmlPrice("<meta itemprop=\"price\" content=\"1299.00\"><b>99</b>", URL));
        // A price written only as page text is not found.
        assertEquals("", HP.getHtmlPrice("<b>Price: 1299.00</b>", URL));
    }

    @Test
    public void theImageIsTheOgImageOrAProtocolRelativeLinkTakingThePagesSchemeElseEmpty()
    {
        // The entities &#47; and &amp; are decoded, giving slashes and a plain &.
        assertEquals("http://cdn.example/bike.png?w=1&h=2",
                HP.getHtmlImageLink("<meta property=\"og:image\" content=\"http:&#47;&#47;cdn.example/bike.png?w=1&amp;h=2\">", URL));
        // A protocol-relative data-src link takes https from URL, the page's address.
        assertEquals("https://cdn.example/bike.jpg", HP.getHtmlImageLink("<img data-src=\"//cdn.example/bike.jpg\">", URL));
        assertEquals("", HP.getHtmlImageLink("<p>no picture</p>", URL));
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, so getPixel reads what the rounding
     * produced.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedCornersLeaveTheCornersOfAnOpaqueImageClear()
    {
        Bitmap blue = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // Both helpers get the same 100×100 opaque blue image. The corner pixel (0,0) must come
        // back fully transparent and the centre (50,50) unchanged.
        for (Bitmap rounded : Arrays.asList(HP.getRoundedCorners(blue, 100), HP.getRoundedCornersDef(blue, 100, 5)))
        {
            assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
            assertEquals(Color.BLUE, rounded.getPixel(50, 50));
        }
    }

    private static String stars(Activity_NewOneGift wish)
    {
        StringBuilder checked = new StringBuilder();
        // Each checked toggle adds '*' and each unchecked one adds '-', in order from prio1 to
        // prio5; stars 1 to 3 checked give "***--".
        for (int id : new int[]{R.id.NewOneGift__prio1, R.id.NewOneGift__prio2, R.id.NewOneGift__prio3, R.id.NewOneGift__prio4, R.id.NewOneGift__prio5})
            checked.append(((ToggleButton) wish.findViewById(id)).isChecked() ? '*' : '-');
        return checked.toString();
    }

    @Test
    public void aStarFillsTheStarsUpToItAndTheTopStarTappedAgainStepsDownOne()
    {
        user("anna", "Anna", "Berg");
        Activity_NewOneGift wish = newWish("anna");

        // Trace: star 3 gives three stars; tapping 3 again drops to two. Star 1 then leaves one,
        // and tapping it again clears all. Star 5 fills all five, and tapping it again leaves
        // four.
        click(wish, R.id.NewOneGift__prio3);
        assertEquals("***--", stars(wish));
        click(wish, R.id.NewOneGift__prio3);
        assertEquals("**---", stars(wish));
        click(wish, R.id.NewOneGift__prio1);
        assertEquals("*----", stars(wish));
        click(wish, R.id.NewOneGift__prio1);
        assertEquals("-----", stars(wish));
        click(wish, R.id.NewOneGift__prio5);
        assertEquals("*****", stars(wish));
        click(wish, R.id.NewOneGift__prio5);
        assertEquals("****-", stars(wish));
    }

    @Test
    public void aListRowShowsOneStarMoreThanThePriorityAndNoneBelowZero()
    {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<sSingleGiftData> gifts = new ArrayList<>();
        for (String prio : Arrays.asList("0", "2", "4", "-1"))
            gifts.add(new sSingleGiftData("1", "1", "2024-01-01", "notUsed", "Bike", "null", "0", prio, "", "", null, false));
        GiftAdapter adapter = new GiftAdapter(app, gifts);
        int[] shown = new int[gifts.size()];
        for (int row = 0; row < gifts.size(); row++)
        {
            // A null convertView makes the adapter build each row fresh, so no row reuses
            // another's stars.
            View view = adapter.getView(row, null, new ListView(app));
            for (int id : new int[]{R.id.ListItem__prio1, R.id.ListItem__prio2, R.id.ListItem__prio3, R.id.ListItem__prio4, R.id.ListItem__prio5})
                shown[row] += view.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // Priorities 0, 2, 4 and -1 show 1, 3, 5 and 0 stars.
        assertEquals("[1, 3, 5, 0]", Arrays.toString(shown));
    }
}
