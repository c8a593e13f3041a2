/*
 * Receives a page's HTML from WebView JavaScript and stores it in sMyUserData's shared instance.
 */
package dk.pririnex.wishnote;

import android.webkit.JavascriptInterface;

class MyJavaScriptInterface {

    @JavascriptInterface
    public void processHTML(String sHtmlCode)
    {
        sMyUserData.getInstance().setHtmlCode(sHtmlCode);
    }
}
