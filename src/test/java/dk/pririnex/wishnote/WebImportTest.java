package dk.pririnex.wishnote;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebImportTest extends WishScreens
{
    private HttpServer shop;
    private String page;

    @Before
    public void startShop() throws Exception
    {
        // Port 0 lets the system pick a free port, so the base URL is built from the port read
        // back after binding. A backlog of 0 means the system default.
        shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + shop.getAddress().getPort() + "/";
        page = base + "bike.html";
        // The page holds the three things the import reads: the title "Red Bike", the itemprop
        // price "1299.00", and an og:image pointing back at this shop's bike.png.
        byte[] html = ("<html><head><title>Red Bike</title><meta itemprop=\"price\" content=\"1299.00\">"
                + "<meta property=\"og:image\" content=\"" + base + "bike.png\"></head><body>A red bike</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        byte[] image = png(0xff0000);
        shop.createContext("/", exchange ->
        {
            // Any path ending in .png gets the red image and every other path gets the page; for
            // example, /bike.png gives the image and /bike.html gives the page.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? image : html;
            // The body length is known before sending, so the response goes out with a fixed
            // length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        shop.start();
    }

    @After
    public void stopShop()
    {
        // A delay of 0 stops the shop without waiting for open exchanges, so each test gets a
        // fresh port.
        shop.stop(0);
    }

    /** Opens the web view from the new-wish screen, goes to the page and presses add. */
    private void addFromPage(Activity_NewOneGift wish)
    {
        // The add button is expected to close the web view with a result, which returnFrom then
        // hands back to the new-wish screen.
        click(wish, R.id.NewOneGift__addFromInternet_Button);
        Activity_WebView web = next(wish, Activity_WebView.class);
        type(web, R.id.WebView__Url_EditText, page);
        click(web, R.id.WebView__addButton);
        returnFrom(web, wish);
    }

    /** Opens the web view in snapshot mode through the image picker. */
    private static Activity_WebView snapshotView(Activity_NewOneGift wish)
    {
        click(wish, R.id.NewOneGift__addImage_button);
        dialog().findViewById(R.id.alertdialog__internetButton).performClick();
        Activity_WebView web = next(wish, Activity_WebView.class);
        assertTrue(web.getIntent().getBooleanExtra("isSnapShot", false));
        return web;
    }

    private JSONObject saved(Activity_NewOneGift wish, String userID)
    {
        // Submitting opens the wish list. listOpenedBy waits for it and its images, so the gift is
        // saved before the server is read.
        click(wish, R.id.NewOneGift__submit_Button);
        listOpenedBy(wish);
        // Index 0 is only the new gift because each test's user starts with no gifts.
        return server.giftsOf(userID).get(0);
    }

    @Test
    public void addingAPageFillsInTheWishAndSavesItsLinkPriceAndImage() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        Activity_NewOneGift wish = newWish("anna");

        addFromPage(wish);

        assertEquals("Red Bike", text(wish, R.id.NewOneGift__descriptionEditText));
        assertEquals("1299.00", text(wish, R.id.NewOneGift__priceEditText));
        assertEquals(View.VISIBLE, wish.findViewById(R.id.NewOneGift__linkAddedTextView).getVisibility());
        // The image is fetched after addFromPage returns, so the test polls until the image
        // button's text is gone, which is how the button shows that it holds a picture.
        waitFor(() -> text(wish, R.id.NewOneGift__addImage_button).isEmpty(), "the page's image on the image button");
        JSONObject gift = saved(wish, anna);
        assertEquals(page, gift.getString("UrlLink"));
        assertEquals("1299.00", gift.getString("PriceLabel"));
        // The stored name is the gift's ID plus "_itemImage.png"; gift ID 1 gives
        // "1_itemImage.png".
        assertEquals(gift.getString("ID") + "_itemImage.png", gift.getString("ImageLink"));
        assertNotNull(server.file(gift.getString("ImageLink")));
    }

    @Test
    public void aSnapshotOfTheWebViewBecomesTheWishsImage() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        Activity_NewOneGift wish = newWish("anna");
        Activity_WebView web = snapshotView(wish);

        // No address is typed, so no og:image is downloaded. The saved file can only come from the
        // web view's own snapshot.
        click(web, R.id.WebView__addButton);
        returnFrom(web, wish);

        assertEquals("", text(wish, R.id.NewOneGift__addImage_button));
        JSONObject gift = saved(wish, anna);
        assertNotNull(server.file(gift.getString("ImageLink")));
    }

    @Test
    public void aWishSavedAfterAClosedSnapshotViewHasNoImage() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        Activity_NewOneGift wish = newWish("anna");
        Activity_WebView web = snapshotView(wish);
        click(web, R.id.WebView__cancelButton);
        returnFrom(web, wish);

        type(wish, R.id.NewOneGift__descriptionEditText, "Lamp");
        click(wish, R.id.NewOneGift__prio3);

        // With no image, ImageLink holds the text "null", not a JSON null, and dialogMessage must
        // be empty.
        assertEquals("null", saved(wish, anna).getString("ImageLink"));
        assertEquals("", dialogMessage());
    }

    @Test
    public void aPageThatFinishesLoadingAfterTheScreenIsTurnedIsIgnored()
    {
        // Built straight from Robolectric with no intent extras, so it is neither snapshot mode
        // nor opened for a wish.
        ActivityController<Activity_WebView> screen = Robolectric.buildActivity(Activity_WebView.class).setup();
        WebView view = (WebView) screen.get().findViewById(R.id.WebView__webView);
        WebViewClient browser = shadowOf(view).getWebViewClient();

        // recreate replaces the activity, but the client taken beforehand still belongs to the
        // first instance. Calling it afterwards copies a page that finishes loading late, and the
        // shared HTML in sMyUserData must stay empty.
        screen.recreate();
        browser.onPageFinished(view, "about:blank");

        assertEquals("", sMyUserData.getInstance().getHtmlCode());
    }

    @Test
    public void anAddressTypedWithHttpsLoadsAsTyped()
    {
        user("anna", "Anna", "Berg");
        Activity_NewOneGift wish = newWish("anna");
        click(wish, R.id.NewOneGift__addFromInternet_Button);
        Activity_WebView web = next(wish, Activity_WebView.class);

        type(web, R.id.WebView__Url_EditText, "https://www.example-shop.dk/lamp");
        ((EditText) web.findViewById(R.id.WebView__Url_EditText)).onEditorAction(EditorInfo.IME_ACTION_GO);

        // The last loaded URL must equal the typed text exactly, so an address that already has a
        // scheme is loaded without being changed or prefixed.
        assertEquals("https://www.example-shop.dk/lamp", shadowOf((WebView) web.findViewById(R.id.WebView__webView)).getLastLoadedUrl());
    }

    @Test
    public void aPageAddedAfterAClosedSnapshotViewStillFillsInTheWish() throws Exception
    {
        user("anna", "Anna", "Berg");
        Activity_NewOneGift wish = newWish("anna");
        Activity_WebView web = snapshotView(wish);
        click(web, R.id.WebView__cancelButton);
        returnFrom(web, wish);

        // After a cancelled snapshot view, the web view opened from the internet button must fill
        // in the description and price again, as in the first test.
        addFromPage(wish);

        assertEquals("Red Bike", text(wish, R.id.NewOneGift__descriptionEditText));
        assertEquals("1299.00", text(wish, R.id.NewOneGift__priceEditText));
    }
}
