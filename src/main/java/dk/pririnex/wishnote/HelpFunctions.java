/*
 * Gathers helpers used across the app's screens: SHA-1 token keys, alert dialogs, overlay
 * spinners, thumbnails and rounded-corner bitmaps, JPEG files in private storage, scraping a page
 * title, image link and price from HTML, checks on user and friend data, and SharedPreferences
 * storage for login, gift recipient and one temporary friend. Instance methods share the Context
 * given to the constructor, though several preference methods take their own Context instead.
 * Token keys pass from getTokenKey or getTokenKeyName into getSHA1, which URL-decodes the text and
 * then hashes it. Thumbnails are built in order: decode bounds, decode a sample, rotate, then crop
 * to a square. Spinners come in pairs: addSpinner returns a bar that the caller later hands to
 * stopSpinner.
 */
package dk.pririnex.wishnote;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpFunctions
{
    /**
     * Used for resources, dialogs, the content resolver, private storage and preferences; dialogs
     * and goHome need it to be an Activity context.
     */
    private Context context;

    public HelpFunctions(Context pContext)
    { this.context = pContext; }

    /**
     * Only the exact empty string counts as empty, so whitespace-only text gives false; a null
     * argument throws NullPointerException.
     */
    public boolean isTextEmpty(String checkTxt)
    {
        boolean isEmpty = false;

        if(checkTxt.equals(""))
            isEmpty = true;

        return isEmpty;
    }

    /**
     * Returns 40 lowercase hex characters, or null after logging if SHA-1 or UTF-8 is unavailable.
     */
    public String getSHA1(String text)
    {
        String SHA1 = null;

        try
        { SHA1 = SHA1(text); }
        catch (NoSuchAlgorithmException e)
        { Log.e("SHA1_algo", e.toString()); }
        catch (UnsupportedEncodingException e)
        { Log.e("SHA1_encoding", e.toString()); }

        return SHA1;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so a 20-byte digest becomes
     * 40 characters.
     */
    private static String convertToHex(byte[] data)
    {
        StringBuilder buf = new StringBuilder();

        for (byte aData : data)
        {
            // The mask after the unsigned shift undoes sign extension: byte 0xA3 (-93) becomes int
            // 0xFFFFFFA3, >>>4 gives 0x0FFFFFFA, and & 0x0F leaves 10, written as 'a'.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;

            // Runs twice, since two_halfs is checked at 0 and then 1: first the high nibble, then
            // the low nibble loaded at the end of the first pass.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    private static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        String SHA1 = null;
        // Decoding first makes "a%20b" and "a b" hash the same, and any '+' turns into a space
        // before hashing.
        String unescapeString = URLDecoder.decode(text, "UTF-8");

        MessageDigest md = MessageDigest.getInstance("SHA-1");

        byte[] sha1hash;
        byte[] textBytes = unescapeString.getBytes("UTF-8");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();

        SHA1 = convertToHex(sha1hash);

        return SHA1;
    }

    /**
     * Joins Firstname, Lastname and "WishNote" and hashes them, so a user's JSON record gives the
     * same key as getTokenKeyName with the same two names.
     */
    String getTokenKey(JSONObject jObj)
    {
        String jsonData = null;

        try
        {
            jsonData = jObj.getString("Firstname");
            jsonData += jObj.getString("Lastname");
            jsonData += "WishNote";
        }
        catch (JSONException j)
        {
            Log.e("Json ex getTokenKey", j.toString());
            jsonData = null;
        }

        return getSHA1(jsonData);
    }

    /**
     * Hashes the same firstname + lastname + "WishNote" string as getTokenKey; null parts become
     * the text "null" through string concatenation.
     */
    String getTokenKeyName(String firstname, String lastname)
    {
        String jsonData = firstname + lastname + "WishNote";

        return getSHA1(jsonData);
    }

    /**
     * Builds a one-button dialog from string resources; the neutral button only dismisses it.
     */
    public void noNetworkAlert()
    {
        String head = context.getString(R.string.alert__noConnectionToInternet_title);
        String mes = context.getString(R.string.alert__noConnectionToInternet_message);
        String ok = context.getString(R.string.alert__ok);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(head);
        alertDialog.setMessage(mes);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            { dialog.dismiss(); }
        });

        alertDialog.show();
    }

    /**
     * Uses the same title resource as noNetworkAlert, but shows the caller's message instead.
     */
    public void showAlertView(String alert)
    {
        String head = context.getString(R.string.alert__noConnectionToInternet_title);
        String ok = context.getString(R.string.alert__ok);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(head);
        alertDialog.setMessage(alert);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            { dialog.dismiss(); }
        });

        alertDialog.show();
    }

    /**
     * The bar is a square half as wide as view, placed over it inside layout; offset moves it
     * down. A view that has not been laid out yet has width 0, which gives a 0-sized bar.
     */
    public ProgressBar addSpinner(RelativeLayout layout, ProgressBar spinner, View view, int style, int offset)
    {
        // The previous spinner is only hidden and stays in the layout.
        if(spinner != null)
            spinner.setVisibility(View.INVISIBLE);

        int width = view.getWidth();
        int view_location[] = new int[2];
        int layout_location[] = new int[2];
        view.getLocationInWindow(view_location);
        layout.getLocationInWindow(layout_location);

        ProgressBar progressBar = new ProgressBar(layout.getContext(), null, android.R.attr.progressBarStyleLarge);

        // Example: a view 200 px wide gives a 100 px bar, and width/4 (50) in each margin centres
        // it within the view's width.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / 2, width / 2);

        // Style 0 centres the bar across the whole layout; any other style lines it up with the
        // view using window coordinates relative to the layout.
        if(style == 0)
        { params.addRule(RelativeLayout.CENTER_HORIZONTAL); }
        else
        { params.leftMargin = view_location[0] - layout_location[0] + width / 4; }

        // Example: view at window y 300, layout at y 100, width 200: topMargin = 300 - 100 + 50 +
        // offset = 250 + offset.
        params.topMargin = view_location[1] - layout_location[1] + width / 4 + offset;

        layout.addView(progressBar, params);
        progressBar.bringToFront();
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorGrey), android.graphics.PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);

        return  progressBar;
    }

    /**
     * Returns null so a caller can write spinner = stopSpinner(spinner) and drop its reference;
     * the bar stays in its layout, hidden.
     */
    public ProgressBar stopSpinner(ProgressBar spinner)
    {
        if(spinner != null)
            spinner.setVisibility(View.INVISIBLE);

        return null;
    }

    /**
     * Size threshold in pixels for the longer side; only images larger than this are sampled down.
     */
    private int THUMBNAIL_SIZE = 300;

    /**
     * Opens the uri twice, because the bounds-only decode uses up the first stream. Returns null
     * when the bounds cannot be read.
     */
    public Bitmap getThumbnail(Uri fileUri) throws FileNotFoundException, IOException
    {
        InputStream input = context.getContentResolver().openInputStream(fileUri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        // BitmapFactory reports -1 sizes when the stream cannot be decoded as an image.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // Integer division comes before the widening to double: a 4000 px side gives 4000/300 =
        // 13, so 13.0.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // For a ratio of 13.0 this gives 8, so a 4000x3000 image decodes at about 500x375.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = context.getContentResolver().openInputStream(fileUri);

        Bitmap original = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();

        //Korriger billedet til at have samme retning som det originale
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        // Reads the rotation in degrees from the MediaStore column; uris without that column or
        // row leave it at -1.
        Cursor cur = context.getContentResolver().query(fileUri, orientationColumn, null, null, null);
        int orientation = -1;
        if (cur != null && cur.moveToFirst())
        {
            orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
        }
        if (cur != null)
            cur.close();

        // Without an orientation row it stays -1, and the image is not turned.
        if(orientation > 0)
            original = rotateBitmap(original, orientation);

        // Centre crop to a square of the shorter side. Example: 500x375 gives offsetWidth
        // (500-375)/2 = 62 and a 375x375 result.
        int width = original.getWidth();
        int height = original.getHeight();
        int newWidth;
        int newHeight;
        int offsetWidth = 0;
        int offsetHeight = 0;
        //To make it a square
        if (width >= height)
        {
            offsetWidth = (width - height) / 2;
            newWidth = height;
            newHeight = height;
        }
        else
        {
            offsetHeight = (height - width) / 2;
            newWidth = width;
            newHeight = width;
        }
        Bitmap square = Bitmap.createBitmap(original, offsetWidth, offsetHeight, newWidth, newHeight);
        return square;
    }

    /**
     * Rounds the ratio down to a power of two for inSampleSize: 13.0 gives 8, 3.0 gives 2, and
     * values below 1 give 0, which becomes 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio)
    {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    /**
     * Recycles original once the rotated copy exists, so callers must use only the return value.
     * On OutOfMemoryError it prints the trace and returns null.
     */
    private static Bitmap rotateBitmap(Bitmap original, int rotation)
    {
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        try
        {
            Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            if (original != null && !original.isRecycled())
            {
                original.recycle();
            }
            return rotatedBitmap;
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Radius is pixels/5, so 100 gives a 20 px corner. The result has the bitmap's size, with
     * transparent corners.
     */
    public Bitmap getRoundedCorners(Bitmap bitmap, float pixels)
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Unlike getRoundedCornersDef, the divisor is fixed at 5.
        final float roundPx = pixels / 5;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps bitmap pixels only where the white rounded rectangle was drawn, which clips
        // the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Same as getRoundedCorners but with radius pixels/value, so pixels 100 and value 4 give 25
     * px; a value of 0 gives an infinite float radius.
     */
    public Bitmap getRoundedCornersDef(Bitmap bitmap, float pixels, float value)
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels/value;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Scales the image to the target width, centres it vertically in a width x height canvas and
     * rounds the corners by width/pixels. Example: 400x800 into 200x200 scales by 0.5 to 200x400,
     * so dy = -100 and 100 px are cut from top and bottom.
     */
    public Bitmap getRoundedCornersWidthHeight(Bitmap bitmap, float pixels, float width, float height, boolean srcIn)
    {
        Bitmap output = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);

        float imageWidth = bitmap.getWidth();
        float imageheight = bitmap.getHeight();
        int canvasWidth = (int)width;
        int canvasHeight = (int)height;

        Canvas canvas = null;
        final float roundPx;
        final Paint paint;
        final RectF rectF;
        float dy = 0;

        canvas = new Canvas(output);

        Matrix m = new Matrix();
        // Scale the image to the target width and center it vertically
        float imageScale = width/imageWidth;
        dy = (height - imageheight * imageScale) * 0.5f;
        // Post-translate followed by pre-scale applies the scale first, so dy is measured in
        // output pixels.
        m.postTranslate(0, dy);

        m.preScale(imageScale, imageScale);

        paint = new Paint();
        paint.setFilterBitmap(true);
        rectF = new RectF(0, 0, canvasWidth, canvasHeight);

        // Radius is width divided by pixels, so width 300 and pixels 10 give 30 px: a larger
        // pixels value gives smaller corners.
        roundPx = width / pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // Without SRC_IN the image is drawn over the white shape unclipped, so areas the image
        // does not cover show white inside and stay transparent outside the corners.
        if(srcIn)
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, m, paint);

        return output;
    }

    /**
     * Writes a JPEG, with quality 0-100 as Bitmap.compress takes it, into the app-private
     * "imageDir" folder, replacing any file of that name. It returns the folder's path, not the
     * file's, and still returns it after a failed write, which is only printed.
     */
    public String saveToInternalStorage(Bitmap bitmapImage, String name, int quality)
    {
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory,name);

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (fos != null)
                    fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return directory.getAbsolutePath();
    }

    /**
     * Reads name from the same "imageDir" folder saveToInternalStorage uses; returns null if the
     * file is missing or cannot be decoded.
     */
    public Bitmap loadFromInternalStorage(String name)
    {
        Bitmap bitmap = null;
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory,name);

        try
        {
            FileInputStream fis = new FileInputStream(mypath);
            try
            {
                bitmap = BitmapFactory.decodeStream(fis);
            }
            finally
            {
                fis.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns false when the file does not exist or cannot be deleted.
     */
    public boolean deleteFileFromInternalStorage(String name)
    {
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File mypath = new File(directory, name);
        boolean isDeleted = mypath.delete();

        return isDeleted;
    }

    /**
     * Looks up the file path in the uri's DATA column, deletes the file, and then removes its
     * MediaStore row. The query must return a row with that column.
     */
    public void deleteFileFromGallery(Uri uri)
    {
        String[] theData = { MediaStore.Images.Media.DATA };
        Cursor imageCursor = context.getContentResolver().query(uri, theData, null, null, null);

        int columnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        imageCursor.moveToFirst();

        String imageFilePath = imageCursor.getString(columnIndex);
        imageCursor.close();

        if (imageFilePath != null)
        {
            File imageFile = new File(imageFilePath);

            if (imageFile.delete())
            {
                // Determine the real path, if possible.
                String filePath;
                try
                {
                    filePath = imageFile.getCanonicalPath();

                }
                catch (IOException e)
                {
                    filePath = imageFile.getAbsolutePath();
                }
                // Remove the deleted file from the media store.
                Uri ContentUri = MediaStore.Files.getContentUri("external");
                // The row is matched first by canonical path, which resolves symlinks; zero
                // deleted rows leads to the absolute-path try below.
                if (context.getContentResolver().delete(ContentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ filePath}) == 0)
                {
                    //the file wasn't in the media store to begin with, so remove more generally by its absolute path
                    String absolutePath = imageFile.getAbsolutePath();

                    // When the two paths are the same, a second delete would match nothing more,
                    // so it is skipped.
                    if (!absolutePath.equals(filePath))
                    {
                        context.getContentResolver().delete(ContentUri,MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});
                    }
                }
            }
        }
    }

    /**
     * Fits the image within a maxImageSize square and keeps its aspect ratio. Example: 1000x500
     * with max 200 uses ratio 0.2, giving 200x100; a smaller 100x50 is enlarged by 2 to 200x100.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter)
    {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());

        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
        return newBitmap;
    }

    /**
     * Returns the page title with entities decoded and tags stripped, for example "<title>Red
     * &amp; Blue</title>" gives "Red & Blue". When nothing matches, or the input is null, the
     * result is the four-letter string "null".
     */
    public String getHtmlDescription(String jsonHtmlCode, String url)
    {
        String htmlReturning = "null";
        String htmlKey1 = "<title>";
        String htmlKey2 = "</title>";
        int pos1 = 0;
        int pos2 = 0;

        // Pairs are tried in order: a real <title> element first, then any "title" text up to the
        // next "/>", such as a meta tag.
        String[][] htmlKey =
                {
                        {htmlKey1, htmlKey2},
                        {"title", "/>"}
                };

        if(jsonHtmlCode != null)
        {
            for(int i = 0; i < htmlKey.length; i++)
            {
                pos1 = jsonHtmlCode.indexOf(htmlKey[i][0]);
                if (pos1 >= 0)
                {
                    pos2 = jsonHtmlCode.indexOf(htmlKey[i][1], pos1);
                }

                if (pos1 >= 0 && pos2 >= 0)
                {
                    htmlReturning = jsonHtmlCode.substring(pos1 + htmlKey[i][0].length(), pos2);
                    break;
                }
                else
                {
                    htmlReturning = "null";
                }
            }
        }

        // Html.fromHtml decodes entities and strips markup; the flagged overload is needed from
        // API 24 (N), where the old one is deprecated.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            htmlReturning = Html.fromHtml(htmlReturning, Html.FROM_HTML_MODE_LEGACY).toString();
        else
            htmlReturning = Html.fromHtml(htmlReturning).toString();

        return htmlReturning;
    }

    /**
     * Returns the first image URL found behind one of several markers, or "" when none is usable.
     * The url argument supplies only its scheme, for links that start with "//".
     */
    public String getHtmlImageLink(String input, String url)
    {
        String result = "";

        if(input != null)
        {
            String product = input.replace("&#47;", "/");
            product = product.replace("&amp;", "&");

            // Each row holds a marker, the start of the URL after it, and the character that ends
            // the URL.
            String[][] htmlKey =
                    {
                            {"og:image", "http", "\""},
                            {"image_src", "http", "\""},
                            {"img data-src", "//", "\""},
                            {"prodImg", "http", "'"},
                            {"img alt", "http", "\""},
                            {"srcset", "http", "\""},
                            {"product-information", "//", "\""}
                    };

            for(int i = 0; i < htmlKey.length; i++)
            {
                int pos1 = product.indexOf(htmlKey[i][0]);
                if (pos1 >= 0)
                {
                    // Cuts product in place, so each later marker is searched only in the text
                    // from an earlier marker onward.
                    product = product.substring(pos1);
                    int pos2 = product.indexOf(htmlKey[i][1]);

                    if (pos2 >= 0)
                    {
                        product = product.substring(pos2);
                        int pos3 = product.indexOf(htmlKey[i][2]);

                        if (pos3 >= 0)
                        {
                            result = product.substring(0, pos3);
                            if(result.substring(0, 2).contains("//"))
                                result = url.substring(0, url.indexOf(":") + 1) + result;

                            // Candidates containing script braces, line breaks or "<!" are
                            // rejected, and the loop moves on to the next marker.
                            if(result.contains("{") || result.contains("\r") || result.contains("\n") || result.contains("<!"))
                                result = "";
                            else
                                break;
                        }
                    }
                }
                else
                    result = "";
            }
        }

        return result;
    }

    /**
     * Reads the price from a schema.org price meta tag, for example content="199.95" returns
     * "199.95". Returns "" for null input or when the tag or its opening quote is missing.
     */
    public String getHtmlPrice(String jsonHtmlCode, String url)
    {
        String htmlReturning = "";
        String htmlKey1 = "<meta itemprop=\"price\" content=";
        String htmlKey1Value2 = "\"";
        String htmlKey1Value3 = "\"";
        int pos1 = 0;
        int pos2 = 0;

        String[][] htmlKey =
                {
                        {htmlKey1, htmlKey1Value2, htmlKey1Value3},
                        {"Key", "StartOfLink", "EndOfLink"},
                        {"Key", "StartOfLink", "EndOfLink"}
                };

        if(jsonHtmlCode != null)
        {
            String product = jsonHtmlCode.replace("&#47;", "/");
            String product1 = "";

            String metaKey1 = htmlKey[0][0];
            String metaKey1Value2 = htmlKey[0][1];
            String metaKey1Value3 = htmlKey[0][2];

            // Only the first htmlKey row is read; the search starts after the meta prefix, then
            // skips past the opening quote.
            pos1 = product.indexOf(metaKey1);
            if (pos1 >= 0)
            {
                pos1 = pos1 + metaKey1.length();
                product1 = product.substring(pos1);
                pos1 = product1.indexOf(metaKey1Value2);
                if (pos1 >= 0)
                {
                    pos1 = pos1 + 1;
                    product1 = product1.substring(pos1);
                    pos2 = product1.indexOf(metaKey1Value3);

                    htmlReturning = product1.substring(0, pos2);
                }
                else
                {
                    htmlReturning = "";
                }

            }
            else
            {
                htmlReturning = "";
            }
        }
        return htmlReturning;
    }

    //Funktion som tjekker om et JSON-objekt med brugerdata er gyldigt.
    public boolean checkJsonValidWithoutLinkLists(JSONObject result)
    {
        // True only if the object is non-null and all eleven keys exist; the first missing key
        // throws JSONException, which is logged and gives false.
        boolean dataReceived = false;
        try
        {
            if(result != null)
            {
                result.getString("ID");
                result.getString("Parent");
                result.getString("Username");
                result.getString("Password");
                result.getString("Firstname");
                result.getString("Lastname");
                result.getString("MailAddress");
                result.getString("Birthday");
                result.getString("ImageLink");
                result.getString("TimeStampActivity");
                result.getString("TokenKey");
                dataReceived = true;
            }
        }
        catch (JSONException j)
        { Log.d("Json ex", j.toString()); }

        return dataReceived;
    }

    //Funktion som tjekker om et JSON-objekt med brugerdata er gyldigt.
    public boolean checkJsonValid(JSONObject result)
    {
        boolean dataReceived = false;
        try
        {
            if(result != null)
            {
                result.getString("ID");
                result.getString("Parent");
                result.getString("Username");
                result.getString("Password");
                result.getString("Firstname");
                result.getString("Lastname");
                result.getString("MailAddress");
                result.getString("Birthday");
                result.getString("ImageLink");
                result.getString("TimeStampActivity");
                result.getString("TokenKey");
                // Same check as checkJsonValidWithoutLinkLists, plus a required "linkedUsers" key.
                result.getString("linkedUsers");
                dataReceived = true;
            }
        }
        catch (JSONException j)
        { Log.d("Json ex", j.toString()); }

        return dataReceived;
    }

    //Funktion som tjekker om et objekt af frienddata er gyldigt.
    public boolean checkFriendDataValid(sSingleFriendData friendData)
    {
        // Returns false at the first null field among the nine checked; the loading flag is not
        // checked.
        boolean dataReceived = false;
        if(friendData != null)
        {
            if(friendData.getID() == null)
                return dataReceived;
            if(friendData.getParent() == null)
                return dataReceived;
            if(friendData.getUsername() == null)
                return dataReceived;
            if(friendData.getFirstname() == null)
                return dataReceived;
            if(friendData.getLastname() == null)
                return dataReceived;
            if(friendData.getEmailAddress() == null)
                return dataReceived;
            if(friendData.getBirthday() == null)
                return dataReceived;
            if(friendData.getImageLink() == null)
                return dataReceived;
            if(friendData.getTokenKey() == null)
                return dataReceived;

            dataReceived = true;
        }

        return dataReceived;
    }

    //Does local data exist for username
    public String[] getUserInfo(Context context)
    {
        // Returns {username, password} only when both are stored in the "userInfo" preferences;
        // otherwise null.
        String[] userData = null;

        SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String username = sp.getString("username", null);
        String password = sp.getString("password", null);

        if(username != null && password != null)
        {
            userData = new String[2];
            userData[0] = username;
            userData[1] = password;
        }

        return userData;
    }

    //gem data for username
    public void setUserInfo(String username, String password, Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sped = sp.edit();
        sped.putString("username", username);
        sped.putString("password", password);
        // commit writes synchronously, so getUserInfo sees the values at once.
        sped.commit();
    }

    //Does local data exist for recipient
    public String[] getUserGift(Context context)
    {
        // Returns {firstname, lastname, tokenKey, ID} in that order, or null if any of the four is
        // missing.
        String[] userData = null;

        SharedPreferences sp = context.getSharedPreferences("userGift", Context.MODE_PRIVATE);
        String firstname = sp.getString("firstname", null);
        String lastname = sp.getString("lastname", null);
        String tokenKey = sp.getString("tokenKey", null);
        String ID = sp.getString("id", null);

        if(firstname != null && lastname != null && tokenKey != null && ID != null)
        {
            userData = new String[4];
            userData[0] = firstname;
            userData[1] = lastname;
            userData[2] = tokenKey;
            userData[3] = ID;
        }

        return userData;
    }

    //gem data for recipient
    public void setUserGift(String firstname, String lastname, String tokenKey, String ID)
    {
        // Unlike setUserInfo, this uses the constructor's Context.
        SharedPreferences sp = context.getSharedPreferences("userGift", Context.MODE_PRIVATE);
        SharedPreferences.Editor sped = sp.edit();
        sped.putString("firstname", firstname);
        sped.putString("lastname", lastname);
        sped.putString("tokenKey", tokenKey);
        sped.putString("id", ID);
        sped.commit();
    }

    //lokal gem friend data
    public void spSetFriendInfo(sSingleFriendData friendData)
    {
        // "userFriendTemp" holds a single friend, so each call overwrites the previous one;
        // friendData must not be null.
        SharedPreferences sp = context.getSharedPreferences("userFriendTemp", Context.MODE_PRIVATE);
        SharedPreferences.Editor sped = sp.edit();
        sped.putString("ID", friendData.getID());
        sped.putString("parent", friendData.getParent());
        sped.putString("username", friendData.getUsername());
        sped.putString("firstname", friendData.getFirstname());
        sped.putString("lastname", friendData.getLastname());
        sped.putString("emailAddress", friendData.getEmailAddress());
        sped.putString("birthday", friendData.getBirthday());
        sped.putString("imageLink", friendData.getImageLink());
        sped.putString("tokenKey", friendData.getTokenKey());
        sped.putBoolean("loading", friendData.getLoading());
        sped.commit();
    }

    //hent lokalt gemt friend data
    public sSingleFriendData spGetFriendInfo(Context context)
    {
        // The blank object is filled field by field from "userFriendTemp"; keys never stored come
        // back null, and loading comes back false.
        sSingleFriendData friendData = new sSingleFriendData("", "", "", "", "", "", "", "", "", null, false);

        SharedPreferences sp = context.getSharedPreferences("userFriendTemp", Context.MODE_PRIVATE);
        friendData.ID = sp.getString("ID", null);
        friendData.parent = sp.getString("parent", null);
        friendData.username = sp.getString("username", null);
        friendData.firstname = sp.getString("firstname", null);
        friendData.lastname = sp.getString("lastname", null);
        friendData.emailAddress = sp.getString("emailAddress", null);
        friendData.birthday = sp.getString("birthday", null);
        friendData.imageLink = sp.getString("imageLink", null);
        friendData.tokenKey = sp.getString("tokenKey", null);
        friendData.loading = sp.getBoolean("loading", false);

        return friendData;
    }

    /**
     * An inner, non-static class, so it is created from an instance: helpFunctions.new
     * GiftComparator().
     */
    public class GiftComparator implements Comparator<sSingleGiftData>
    {
        @Override
        public int compare(sSingleGiftData lhs, sSingleGiftData rhs)
        {
            int sortPrio = 0;
            // Sorts by priority ascending, and gifts with equal priority by date ascending.
            sortPrio = lhs.getGiftPrio().compareTo(rhs.getGiftPrio());
            if(sortPrio == 0)
            {
                sortPrio = lhs.getGiftDate().compareTo(rhs.getGiftDate());
            }
            return sortPrio;
        }
    }

    public void goHome(Context context)
    {
        // The cast throws ClassCastException unless context is an Activity; the current screen is
        // finished after Activity_YourScreen starts.
        Activity act = (Activity) context;

        Intent intentWelcome = new Intent(act.getApplication(), Activity_YourScreen.class);
        act.startActivity(intentWelcome);
        act.finish();
    }

    public String trimString(String text)
    {
        String trimmed;

        // Strips trailing and then leading whitespace, then turns each inner run into one space,
        // so "  a \n\t b  " becomes "a b".
        trimmed = text.replaceFirst("\\s++$", "");
        trimmed = trimmed.replaceFirst("^\\s++", "");
        trimmed = trimmed.replaceAll("\\s++", " ");

        return trimmed;
    }
}
