/*
 * Activity that renders either an HTML string or a URL in a WebView inside BaseActivity's middle
 * area. The static getIntent builders put everything into extras, and onCreate reads them back,
 * sets up the title bar and buttons, and loads the content, with HTML taking precedence over a
 * URL. The first right action button, when shown, runs share, which sends getShareText through the
 * system chooser. Back walks the page history before leaving the screen.
 */
package com.ralnevel.android.eventedge.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;

/**
 * Shows a web page (a URL) or HTML text inside the app. The title, the back or home button and
 * a share action come from the intent built by getIntent.
 */
public class WebViewActivityNew extends BaseActivity {

    static final String EXTRA_URL = "extra_url";
    static final String EXTRA_BASE_URL = "extra_base_url";
    static final String EXTRA_HTML = "extra_html";
    static final String EXTRA_TITLE = "extra_title";
    static final String EXTRA_SHOW_BACK = "showBack";
    static final String EXTRA_SHARE_VISIBLE = "extra_shareVisible";
    static final String EXTRA_SHARE_URL = "extra_share_url";

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * These fields hold the extras so that share and getShareText can use them after onCreate.
     */
    private String url;
    private String htmlData;
    private String shareUrl;
    private String title;

    /**
     * Opens a URL without the share action. A null title is replaced by the page's own title.
     */
    public static Intent getIntent(Context context, String url, String title, boolean showBack) {
        return getIntent(context, url, title, showBack, false);
    }

    /**
     * The URL builder: EXTRA_HTML stays unset, so onCreate loads the URL.
     */
    public static Intent getIntent(Context context, String url, String title, boolean showBack, boolean shareVisible) {
        Intent intent = new Intent(context, WebViewActivityNew.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SHOW_BACK, showBack);
        intent.putExtra(EXTRA_SHARE_VISIBLE, shareVisible);
        return intent;
    }

    /**
     * Shows HTML text; relative links resolve against baseUrl. shareUrl (may be null) is what
     * the share action sends; without it the text of the page is shared.
     */
    public static Intent getIntent(Context context, String baseUrl, String htmlData, String title, boolean showBack,
                                   boolean shareVisible, String shareUrl) {
        Intent intent = new Intent(context, WebViewActivityNew.class);
        intent.putExtra(EXTRA_BASE_URL, baseUrl);
        intent.putExtra(EXTRA_HTML, htmlData);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SHOW_BACK, showBack);
        intent.putExtra(EXTRA_SHARE_VISIBLE, shareVisible);
        intent.putExtra(EXTRA_SHARE_URL, shareUrl);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated straight into the container that BaseActivity's getMiddleContent returns.
        View view = LayoutInflater.from(this).inflate(R.layout.webview_main, getMiddleContent());
        webView = (WebView) view.findViewById(R.id.webview_web);
        progressBar = (ProgressBar) view.findViewById(R.id.webview_progress);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // An intent with no extras then yields null strings and false flags: no share button,
            // a home button and an empty page.
            extras = new Bundle();
        }
        url = extras.getString(EXTRA_URL);
        htmlData = extras.getString(EXTRA_HTML);
        shareUrl = extras.getString(EXTRA_SHARE_URL);
        title = extras.getString(EXTRA_TITLE);

        // showBack chooses between BaseActivity's back and home buttons in the title bar.
        if (extras.getBoolean(EXTRA_SHOW_BACK)) {
            setBackButton();
        } else {
            setHomeButton();
        }
        // An empty title stays until onReceivedTitle fills it from the page.
        setModuleName(title == null ? "" : title);

        boolean shareVisible = extras.getBoolean(EXTRA_SHARE_VISIBLE);
        setRightActionBtn1Visible(shareVisible);
        if (shareVisible) {
            setRightActionBtn1Resource(R.drawable.webview_share_white, R.drawable.webview_share_black);
        }

        // JavaScript and DOM storage are turned on so that script-driven pages render as they
        // would in a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar stays up until loading reports 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Only a screen opened without a title takes the page's own.
                if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle)) {
                    setModuleName(pageTitle);
                }
            }
        });

        // A non-null HTML string wins even if a URL is also present; the base URL may be null.
        if (htmlData != null) {
            webView.loadDataWithBaseURL(extras.getString(EXTRA_BASE_URL), htmlData, "text/html", "UTF-8", null);
        } else if (!TextUtils.isEmpty(url)) {
            // Links taken from text may come without a scheme, e.g. "www.example.org".
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }
    }

    /**
     * The text sent by the share action: the URL, or the page's text for HTML content.
     */
    String getShareText() {
        // Order of preference: the explicit share URL, then the loaded URL, then the page text
        // with the title on its own first line. Example: title "Agenda" and HTML "<p>Day 1</p>"
        // give "Agenda\nDay 1".
        if (!TextUtils.isEmpty(shareUrl)) {
            return shareUrl;
        }
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        // fromHtml strips the markup, and trim drops the line breaks that paragraphs leave at the
        // ends.
        String text = htmlData == null ? "" : Html.fromHtml(htmlData).toString().trim();
        return TextUtils.isEmpty(title) ? text : title + "\n" + text;
    }

    private void share() {
        // A plain-text send; the chooser lets the user pick the target app every time instead of
        // using a remembered default.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, getShareText());
        startActivity(Intent.createChooser(intent, getString(R.string.webview_share_via)));
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages opened inside the WebView, and closes the screen only
        // when there is no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        share();
    }

    @Override
    public void onRightActionButton2Click() {

    }
}
