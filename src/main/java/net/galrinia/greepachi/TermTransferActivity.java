/*
 * After the inherited onCreate runs, the newUserWebView view loads the URL stored in string
 * resource url_termtransfer; findViewById must find that view or loadUrl fails.
 */
package net.galrinia.greepachi;

import android.os.Bundle;
import android.webkit.WebView;

public class TermTransferActivity extends CSGPWebViewBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //HTMLを読ませる
        WebView webview = findViewById(R.id.newUserWebView);
        webview.loadUrl(getString(R.string.url_termtransfer));
    }

}
