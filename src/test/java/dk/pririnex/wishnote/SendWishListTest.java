/*
 * Checks sending the wish list. The list screen writes a PDF of the user's wishes under Downloads
 * and offers it to mail apps through a chooser, with a content URI from the app's file provider.
 * ShadowPdfDocument stands in for Android's PDF writer and counts finished pages, so the test
 * reads a page count instead of parsing a real PDF.
 */
package dk.pririnex.wishnote;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = SendWishListTest.ShadowPdfDocument.class)
public class SendWishListTest extends WishScreens
{
    /** Android's PDF writer, which Robolectric lacks: pages draw on bitmaps; the file tells how many were finished. */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument
    {
        /**
         * Counts finishPage calls on this document, starting at zero.
         */
        private int pages;

        /**
         * The constructor does nothing, so pages is the only state set up.
         */
        @Implementation
        protected void __constructor__()
        {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info)
        {
            // Each page draws on a fresh bitmap of the page's size, and the drawing is then
            // dropped.
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            // The Page is built by reflection from the canvas and the page info, in that argument
            // order.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page)
        {
            pages++;
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException
        {
            // Writes a short text marker: two finished pages give "%PDF pages 2".
            out.write(("%PDF pages " + pages).getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void close()
        {
        }
    }

    @Test
    public void theListIsWrittenAsAPdfInDownloadsAndHandedToAMailAppThroughTheFileProvider() throws Exception
    {
        String anna = user("anna", "Anna", "Berg").getString("ID");
        // The single-digit suffix keeps the date string well formed only while i stays below 10.
        for (int i = 1; i <= 5; i++)
            server.createGift(anna, "2024-01-0" + i, "Wish " + i, "1", "null");
        // Writing under Downloads needs the storage permission before the send button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, Downloads lies in the external storage (Robolectric keeps them in different folders).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Activity_MyGiftTable table = myWishes("anna");

        click(table, R.id.MyGiftTable__sendWishList_Button);

        // The file goes in a WishNote folder under Downloads, named from the user's first and last
        // name plus "s wish list.pdf".
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WishNote/Anna Bergs wish list.pdf");
        // With the app's layout, the five wishes finish two pages.
        assertEquals("%PDF pages 2", new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII));
        Intent chooser = shadowOf(table).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant must be set so the chosen mail app can open the content URI.
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The authority is the app's package name plus ".provider".
        assertEquals("dk.pririnex.wishnote.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Anna Bergs wish list.pdf"));
    }
}
