/*
 * Runs a payment page in a WebView and reports the outcome once the page signals it is done. The
 * start URL comes from the "url" extra; after each page load, injected JavaScript hands the whole
 * document's markup to the HtmlViewer bridge. showHTML looks for marker words in that markup and,
 * when the end marker is present, shows a result dialog whose close finishes the activity.
 */
package com.melrevio.taxi133shaherkord;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class PayActivity extends AppCompatActivity {
    private WebView webview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        webview = findViewById(R.id.webView1);
        webview.getSettings().setJavaScriptEnabled(true);
        // The name given here must match window.HtmlViewer in the script injected below.
        webview.addJavascriptInterface(new MyJavaScriptInterface(PayActivity.this), "HtmlViewer");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, including intermediate pages, so each page's markup
                // gets checked; wrapping innerHTML in html tags hands showHTML the full document
                // as one string.
                webview.loadUrl("javascript:window.HtmlViewer.showHTML(" +
                        "'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
        Bundle extras = getIntent().getExtras();
        webview.loadUrl(extras.getString("url"));

    }
    class MyJavaScriptInterface {

        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showHTML(String html) {
            // The markup begins with the html tag, so a positive index means the marker appears
            // anywhere in the page; pages without it are ignored and stay on screen.
            if(html.indexOf("endpayment")>0){
                // Success and failure both finish the activity when the dialog closes; only the
                // message differs.
                if(html.indexOf("success")>0)
                    DataService.showAlert(PayActivity.this,"پرداخت",
                            "پرداخت با موفقيت انجام و به حساب شما شارژ شد",
                            "تاييد","",new DataService.DialogInterface() {
                                @Override
                                public void onDialogFinished(int result) {
                                    finish();
                                }
                            });
                else
                    DataService.showAlert(PayActivity.this,"پرداخت",
                            "تراکنش بانکی ناموفق بود.",
                            "تاييد","",new DataService.DialogInterface() {
                                @Override
                                public void onDialogFinished(int result) {
                                    finish();
                                }
                            });

            }
        }

    }
}
