/*
 * Hosts an in-app browser where the user navigates to a page and then either returns the page's
 * address and HTML to the calling activity or, in snapshot mode, crops a square from the screen
 * and saves it as an image. Intent extras choose the mode, the start URL and the output image
 * size. MyBrowser toggles the add and navigation buttons as pages start and finish, keeps the URL
 * field in step with the loaded page, and remembers in gUrlOld the last URL seen on the default
 * start site. In snapshot mode a one-shot layout listener draws a tinted frame marking the capture
 * area, and addButtonAction later crops with the same rectangle formulas, so the two must change
 * together. Setting gClosed before finishing stops further HTML injection, and onDestroy releases
 * the WebView.
 */
package dk.pririnex.wishnote;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class Activity_WebView extends AppCompatActivity
{
    RelativeLayout gMyRL;
    WebView gMyWebView;
    EditText gUrlEditText;
    Button gBackButton, gForwardButton, gRefreshButton, gCancelButton, gAddButton;
    /**
     * Set to true just before each finish() so onPageFinished stops injecting the HTML-export
     * script into a page that loads while the activity is closing.
     */
    public boolean gClosed = false;
    private HelpFunctions HP;
    /**
     * Comes from the isSnapShot extra; true makes the layout listener draw the capture frame and
     * turns the add button into a crop-and-save action.
     */
    boolean gIsSnapShot = false;
    //Used by the snapshare function
    int gImageSize;
    /**
     * gOverlayImageView is only created by the snapshot layout listener; the snapshot branch of
     * addButtonAction hides it and so relies on that listener having run.
     */
    ImageView gCameraImageView, gOverlayImageView;
    /**
     * gUrlOld holds the last URL on the default site seen at a page start and is returned as
     * giftLink; gUrl is the customURL extra, null when none was passed.
     */
    String gUrlOld,gUrl,gTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__web_view);

        //Extract it from intent
        gIsSnapShot = getIntent().getBooleanExtra("isSnapShot", false);
        // 0 means the saved image keeps the cropped square's own size; any other value becomes
        // both width and height of the saved image.
        gImageSize =  getIntent().getIntExtra("imageSize", 0);
        gUrl= getIntent().getStringExtra("customURL");

        HP = new HelpFunctions (this);
        gMyRL = (RelativeLayout)findViewById(R.id.WebView__activity);
        gMyWebView = (WebView)findViewById( R.id.WebView__webView );
        gUrlEditText = (EditText)findViewById( R.id.WebView__Url_EditText );
        gBackButton = (Button)findViewById(R.id.WebView__backButton);
        gForwardButton = (Button)findViewById(R.id.WebView__forwardButton);
        gRefreshButton = (Button)findViewById(R.id.WebView__refreshButton);
        gCancelButton = (Button)findViewById(R.id.WebView__cancelButton);
        gAddButton = (Button)findViewById(R.id.WebView__addButton);

        gUrlEditText.setImeActionLabel("Custom text", KeyEvent.KEYCODE_ENTER);
        //Link translations based on language
        if (gUrl == null)
        {
            // With no customURL extra the start page comes from the language string resource; any
            // language other than the four listed falls through to the international address.
            if(getString(R.string.language).equals("da"))
            {
                gUrlEditText.setText("http://www.pricerunner.dk/ref-site=wishnoteDK/");
            } else if (getString(R.string.language).equals("de")) {
                gUrlEditText.setText("http://www.pricerunner.de/ref-site=wishnote/");
            } else if (getString(R.string.language).equals("fr")) {
                gUrlEditText.setText("http://www.pricerunner.fr/ref-site=wishnote/");
            } else if (getString(R.string.language).equals("sv")) {
                gUrlEditText.setText("http://www.pricerunner.se/ref-site=wishnoteSE/");
            } else {
                gUrlEditText.setText("http://www.pricerunner.com/ref-site=wishnote/");
            }
        } else {
            gUrlEditText.setText(gUrl);
        }



        gUrlEditText.setOnEditorActionListener(editorActionListener);

        //Exposes the page HTML to the app as HTMLOUT. Before API 17 a page's script could reach
        //every public method through it, so there the add button's own fetch gives the HTML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            gMyWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        // MyBrowser is set before the first load so that page also updates the buttons and the URL
        // field; JavaScript must be on for the HTML-export script injected in onPageFinished.
        gMyWebView.setWebViewClient( new MyBrowser());
        WebSettings webSettings = gMyWebView.getSettings();
        webSettings.setJavaScriptEnabled( true );
        webSettings.setDomStorageEnabled(true);

        gBackButton.setEnabled( false );
        gForwardButton.setEnabled( false );

        // Loads whatever the field now holds, either the customURL extra or the language default
        // chosen above.
        gMyWebView.loadUrl(gUrlEditText.getText().toString());

        // The page load has already started; if HP.checkJsonValid rejects the shared user data,
        // HP.goHome is called instead of staying on this screen.
        if (!HP.checkJsonValid (sMyUserData.getInstance().getUserData()))
        {
            HP.goHome (Activity_WebView.this);
        }
        //SnapShare
        if (gIsSnapShot)
        {
          // Layout sizes are 0 until the first layout pass, so the overlay is built in a global
          // layout listener, which removes itself on its first call so the drawing happens only
          // once.
          final ViewTreeObserver viewTreeObserver = gMyRL.getViewTreeObserver();
          if (viewTreeObserver.isAlive())
          {
              viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                //This is only run when the layout has been done
                {
                    // removeGlobalOnLayoutListener is the pre-API-16 name of the same removal
                    // call.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        gMyRL.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else
                    {
                        gMyRL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }


                    //Put an overlay on the image and the topbar
                    int gTempWidth = gMyRL.getWidth();
                    int gTempHeight = gMyRL.getHeight();
                    RectF gTempRect;
                    //Lets creat a base which is all red to initalize overlay
                    Bitmap bitmapColor = Bitmap.createBitmap(gTempWidth ,gTempHeight, Bitmap.Config.ARGB_8888);

                    // The full-screen bitmap is filled red and copied onto a mutable canvas; the
                    // paint is then switched to XOR, where opaque red drawn over opaque red clears
                    // the pixels, so the rounded rectangle becomes a see-through window in the
                    // tint.
                    Bitmap bitmapMutable = Bitmap.createBitmap(bitmapColor.getWidth(), bitmapColor.getHeight(), bitmapColor.getConfig());
                    Canvas canvas = new Canvas(bitmapMutable);
                    bitmapColor.eraseColor(Color.RED);
                    Paint redPaint = new Paint();
                    redPaint.setColor(Color.RED);
                    canvas.drawBitmap(bitmapColor, 0, 0, redPaint);
                    redPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
                    //Creat box on top box
                    float gDemantionVertical =  (150f*gTempHeight/1080f);//Demantion is used to defien x anf y position (Based on exa demation i 1080pix )
                    float gDemantionHorisontal =  (100f*gTempWidth/1080f);//Demantion is used to defien x anf y position (Based on exa demation i 1080pix )
                    float gTempDemantionVert = (80f*gTempWidth/1080f);//Define demantion of sikr,s bit smaller
                    // Height of the back button, added to the bottom edge of the frame.
                    float gHeightOfElement = findViewById(R.id.WebView__backButton).getHeight();

                    // The bottom term simplifies to (width - 2 * side margin) + button height.
                    // With 1080 x 1920 and a 120-pixel button the frame spans left 100, top 266.7,
                    // right 980, bottom 880 + 120 = 1000. addButtonAction crops with this same
                    // formula.
                    gTempRect = new RectF(  gDemantionHorisontal,     gDemantionVertical, gTempWidth-gDemantionHorisontal, gTempHeight-gDemantionVertical-(gTempHeight-gDemantionVertical-(gTempWidth-gDemantionHorisontal-gDemantionHorisontal)) + gHeightOfElement );

                    canvas.drawRoundRect(gTempRect, gTempDemantionVert, gTempDemantionVert, redPaint);

                    //Bitmap
                    gOverlayImageView = new ImageView(Activity_WebView.this);
                    gOverlayImageView.setImageBitmap(bitmapMutable);
                    // At 30 % opacity the red tints everything outside the window while the page
                    // underneath stays visible.
                    gOverlayImageView.setAlpha(0.3f);
                    gMyRL.addView(gOverlayImageView);


                    //Dealing with animation
                    final RelativeLayout rl = new RelativeLayout(Activity_WebView.this);
                    RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    rlLp.alignWithParent = true;
                    rl.setLayoutParams(rlLp);
                    // The padding places the camera icon inside the frame: on a 1080 x 1920 layout
                    // 1.8 * 100 = 180 from the left and 1.2 * 266.7 = 320 from the top.
                    rl.setPadding((int)(gDemantionHorisontal*1.8), (int)(gDemantionVertical*1.2), 0, 0);

                    gMyRL.addView(rl);

                    gCameraImageView = new ImageView(Activity_WebView.this);
                    gCameraImageView.setBackgroundResource(R.drawable.image__camera);
                    // The icon is 80 % of the frame width, for example 0.8 * 880 = 704 pixels
                    // square.
                    int gTempCameraSize = (int) ((gTempWidth-gDemantionHorisontal-gDemantionHorisontal)*0.8);
                    RelativeLayout.LayoutParams gTempParams = new RelativeLayout.LayoutParams(
                            gTempCameraSize, gTempCameraSize);
                    gCameraImageView.setLayoutParams(gTempParams);

                    rl.addView(gCameraImageView);



                    // The icon container fades from opaque to invisible over 2 seconds, speeding
                    // up towards the end, and is then set to GONE so it is no longer drawn,
                    // including in the drawing cache that addButtonAction captures.
                    Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation
                    fadeOut.setInterpolator(new AccelerateInterpolator());
                    fadeOut.setDuration(2000);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rl.setVisibility(View.GONE);
                        }
                    });
                    rl.startAnimation(fadeOut);

                    // Asks the window to keep the soft keyboard hidden once the frame has been
                    // drawn.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                }
            });

          }
        }


    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Runs after super.onDestroy so the WebView is cleared and destroyed however the activity
        // was closed.
        destroyWebView();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    ///////////// Manage WebView
    private EditText.OnEditorActionListener editorActionListener = new EditText.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            ///In this method I should find out if I should put http or www in the beginning

            String gUrl = gUrlEditText.getText().toString();
            //Otherwise search on google
            if (Patterns.WEB_URL.matcher(gUrl).matches())
            {
                if (!(gUrl.startsWith("www.")) && !(gUrl.startsWith("http://")) && !(gUrl.startsWith("https://"))) {
                    gUrl = "www." + gUrl;
                }
                if (!(gUrl.startsWith("http://")) && !(gUrl.startsWith("https://"))) {
                    gUrl = "http://" + gUrl;
                }
            } else {
                gUrl = "https://www.google.com/search?q=" + Uri.encode(gUrl);
            }
            gMyWebView.loadUrl(gUrl);

            return false;
        }
    };

    /**
     * Drives the toolbar from WebView page events: each page start disables the add button and
     * each page finish re-enables it and refreshes the navigation buttons.
     */
    private class MyBrowser extends WebViewClient
    {
        boolean gWebViewLoadedCorrect = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // At page start the field still shows the previous page's URL, since only
            // onPageFinished rewrites it; if that URL is on the default site and lacks the word
            // transition, it is stored in gUrlOld.
            if(!gUrlEditText.getText().toString().contains("transition"))
            {
                if ((gUrlEditText.getText().toString().contains("m.pricerunner.")) || (gUrlEditText.getText().toString().contains(".pricerunner.")))
                {
                    gUrlOld =gUrlEditText.getText().toString();
                }

            }
            gWebViewLoadedCorrect=false;
            // The add button stays disabled with the loading label until onPageFinished re-enables
            // it.
            gAddButton.setEnabled(false);
            gAddButton.setText(getResources().getString(R.string.webView__loadingButton));

        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            gWebViewLoadedCorrect=true;
            gAddButton.setText(getResources().getString(R.string.webView__addButton));
            gAddButton.setEnabled(true);

            // gMyWebView is null once destroyWebView has run, so the history is only read while
            // the view still exists.
            if (gMyWebView != null)
            {
                // Back and forward mirror the WebView history after every finished page; both
                // start disabled in onCreate.
                if (gMyWebView.canGoBack())
                {
                    gBackButton.setEnabled(true);

                } else
                {
                    gBackButton.setEnabled(false);
                }

                if (gMyWebView.canGoForward())
                {
                    gForwardButton.setEnabled(true);
                } else
                {
                    gForwardButton.setEnabled(false);
                }

                // Replaces the typed text with the URL that actually finished loading, after any
                // redirects, which is what refresh and add read later.
                gUrlEditText.setText(url);
            }
            // Runs a script in the page that passes the inner HTML of the html element, wrapped in
            // a head tag string, to the object registered as HTMLOUT; skipped once gClosed is set
            // or the view is destroyed.
            if(!gClosed && gMyWebView != null)
            {
                gMyWebView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

        }
    }

    /////////////




    ///////////// Manage Button
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // The hardware back key walks the page history first and closes the activity only when
            // none is left; returning true consumes the key so the default back handling does not
            // also run.
            if (gMyWebView.canGoBack())
            {
                gMyWebView.goBack();
            } else {
                // No web page history left, so close the activity
                gClosed = true;
                Activity_WebView.this.finish();

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void backButtonAction (View v)
    {
        gMyWebView.goBack();
    }

    public void forwardButtonAction (View v)
    {
        gMyWebView.goForward();
    }

    /**
     * Reloads the address in the field, normally the last finished page, or whatever the user has
     * typed there since.
     */
    public void refreshButtonAction (View v)
    {
        gMyWebView.loadUrl(gUrlEditText.getText().toString());
    }

    public void cancelButtonAction (View v)
    {
        // gClosed is set before finish() so a page finishing afterwards gets no HTML script; no
        // result is set, so the caller receives the default cancelled result.
        gClosed = true;
        Activity_WebView.this.finish();
    }

    /**
     * In snapshot mode crops the framed area from a capture of the whole layout and saves it;
     * otherwise rejects pages on the default site and, for any other page, fetches its HTML and
     * returns it with the URL.
     */
    public void addButtonAction (View v)
    {
        //It s important to understand that gAddButton is disabled currently during loading gAddButton is disabled
        final String urlString = gUrlEditText.getText().toString();
        //This branch is used if we share or try to add a picture
        if (gIsSnapShot)
        {
            //Save bitmap and quit the screen directly since it is ready for everything!

            //Get size of the whole shebang
            int gTempWidth = gMyRL.getWidth();
            int gTempHeight = gMyRL.getHeight();

            //Create rect for shoveling to save image
            float gDemantionVertical =  (150f*gTempHeight/1080f);//Demantion is used to defien x anf y position (Based on exa demation i 1080pix )
            float gDemantionHorisontal =  (100f*gTempWidth/1080f);//Demantion is used to defien x anf y position (Based on exa demation i 1080pix )
            float gHeightOfElement = findViewById(R.id.WebView__backButton).getHeight();
            // The crop repeats the frame formulas from onCreate; gSize is the frame width, for
            // example 1080 - 2 * 100 = 880.
            int gSize = (int)(gTempWidth-gDemantionHorisontal-gDemantionHorisontal); //It is the size of the rect to collect image


            //Lets handle it
            gOverlayImageView.setVisibility(View.GONE);
            gMyRL.setDrawingCacheEnabled(true);
            Bitmap bitmapMemoryIs=  Bitmap.createBitmap( gMyRL.getDrawingCache() );
            Bitmap bitmap = Bitmap.createBitmap(gSize, gSize, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            //Rect(left, top, right, bottom)
            Rect myRect = new Rect((int)(gDemantionHorisontal),   (int)(gDemantionVertical), (int)(gTempWidth-gDemantionHorisontal), (int)(gTempHeight-gDemantionVertical-(gTempHeight-gDemantionVertical-(gTempWidth-gDemantionHorisontal-gDemantionHorisontal)) + gHeightOfElement) );
            // The source is the frame rectangle and the destination the whole gSize square, so the
            // area is scaled to fit: in the 1080 x 1920 example with a 120-pixel button, 880 x 734
            // source pixels are stretched into 880 x 880.
            canvas.drawBitmap(bitmapMemoryIs, myRect, new Rect(0,0,gSize, gSize), null);

            Bitmap gBitmap;
            // An imageSize extra of 0 keeps the crop size; any other value produces an imageSize
            // by imageSize image.
            if (gImageSize==0)
            {
                gBitmap = HP.getRoundedCornersWidthHeight (bitmap, 1000f, gSize, gSize, false);
            } else
            {
                gBitmap = HP.getRoundedCornersWidthHeight (bitmap, 1000f, gImageSize, gImageSize, false);
            }

            //Write save image to intern file
            HP.saveToInternalStorage(gBitmap,"tempFile.png", 60);

            // No result intent is set in this branch; the image has been written under the name
            // tempFile.png before the activity closes.
            gClosed = true;
            Activity_WebView.this.finish();

        }else {
            //Add
            if (urlString.indexOf("m.pricerunner.") >= 0 || urlString.indexOf(".pricerunner.") >= 0) //double test: m.pricerunner. or .pricerunner.
            {
                // URLs containing m.pricerunner. or .pricerunner. (matched as substrings) are not
                // added; the alert only informs the user, and the activity stays open.
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                AlertDialog alert = alertbox.create();
                alert.setTitle(getResources().getString(R.string.webView__alertViewTitle));
                alert.setMessage(getResources().getString(R.string.webView__alertViewMessage));
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.webView__alertViewOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                alert.show();

            } else {

                // Fetches the current URL's body as a string asynchronously; the callback receives
                // either the text or an exception.
                Ion.with(getApplicationContext())
                        .load(gUrlEditText.getText().toString())
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                // gUrlOld keeps its stored value only when the lowercased current
                                // URL contains the site name and that stored value contains /pl/;
                                // otherwise giftLink becomes the current URL, the same as urlLink.
                                if (!gUrlEditText.getText().toString().toLowerCase().contains("pricerunner") || !gUrlOld.contains("/pl/")) {
                                    gUrlOld = gUrlEditText.getText().toString();
                                }


                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("urlLink", gUrlEditText.getText().toString());
                                returnIntent.putExtra("giftLink", gUrlOld);
                                //Hand the page HTML over through the shared user data
                                if(result!=null)
                                {
                                    // On a failed fetch result is null, the shared HTML is left as
                                    // it was, and RESULT_OK is still returned with both links.
                                    sMyUserData.getInstance().setHtmlCode(result);
                                }

                                setResult(RESULT_OK,returnIntent);
                                gClosed = true;
                                Activity_WebView.this.finish();


                            }
                        });
            }

        }

    }

    //This is repsonsible of destrying the whole
    public void destroyWebView() {

        // The null check makes a second call harmless, and the nulled field is what the null
        // checks in onPageFinished rely on.
        if (this.gMyWebView != null) {

            this.gMyWebView.clearHistory();
            // Passing true also clears the disk cache
            this.gMyWebView.clearCache(true);

            // Loading a blank page stops whatever the WebView is doing
            this.gMyWebView.loadUrl("about:blank");
            // destroy() comes last, after the blank page load, and the view must not be used
            // afterwards.
            this.gMyWebView.destroy();

            // NULL out the reference so that you don't end up re-using it.
            this.gMyWebView = null;

        }
    }

    /////////////


}
