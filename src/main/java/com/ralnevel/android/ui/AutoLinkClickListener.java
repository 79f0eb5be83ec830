/*
 * Handles taps on views that carry a link type and a value as tags, and turns each into an intent.
 * Each tap dispatches on the type code: Twitter values become profile or search URLs, phone and
 * email values open the dialer and mail app, and addresses open a map. Type 20 opens the external
 * browser, and the other handled codes open the in-app web view. The label shown in the web view
 * comes from the constructor, or falls back to the module title in openLink.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

public class AutoLinkClickListener implements View.OnClickListener {

    /**
     * type and url are overwritten on every click and then read by the private open methods, so
     * those methods only work after onClick has set them.
     */
    private String type, url,label;
    private Context context;
    private String moduleTitleString = null;

    public AutoLinkClickListener(Context context,int moduleTitleResource) {
        this.context = context;
        this.moduleTitleString= context.getString(moduleTitleResource);
    }

    public AutoLinkClickListener(Context context, String  moduleTitleString) {
        this.context = context;
        this.moduleTitleString = moduleTitleString;

    }

    public AutoLinkClickListener(Context context, String moduleTitleString, String label) {
        this.context = context;
        this.label=label;
        this.moduleTitleString = moduleTitleString;
    }


    @Override
    public void onClick(View v) {
        // Both tags must be set on the clicked view; a missing tag makes toString throw.
        type = v.getTag(R.string.tag_type).toString();
        url = v.getTag(R.string.tag_url).toString();

        if (type.equals("17")) { // Twitter
            // A value starting with "@" is formatted as a handle URL. Any other value loses its
            // first character and is formatted as a search, so "#summit" searches for "summit".
            if (url.startsWith("@")) {
                url = context.getString(R.string.twitter_handle_url, url);
            } else {
                url = context.getString(R.string.twitter_search_url, url.substring(1, url.length()));
            }
            openLink();
        } else if (type.equals("3")) { // Phone No
            openDialer();
        } else if (type.equals("20")) {
            url = CommonUtil.getSecureUrl(url);

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } else if (type.equals("4")) {
            // Type 4 passes label as given, without the module-title fallback that openLink
            // applies.
            context.startActivity(WebViewActivityNew.getIntent(context, url, label, true));
        } else if (type.equals("18") || type.equals("15") || type.equals("16") || type.equals("21")
                || type.equals("22") || type.equals("24") || type.equals("23")) {
            openLink();
        } else if (type.equals("2")) { // Email
            openEmail();
        } else if (type.equals("9")) { // Address
            // The value is placed in a geo URI query; openAddress falls back to a maps web URL if
            // no app handles it.
            openAddress("geo:0,0?q=" + url);
        }

    }

    private void openAddress(String url) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                String s = "https://maps.google.com/maps?q=" + url.substring(url.indexOf("=") + 1);
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openLink() {

        // The fallback writes into the label field, so later clicks through this listener keep the
        // module title as their label.
        if(TextUtils.isEmpty(label)  && !TextUtils.isEmpty(moduleTitleString))
            label=moduleTitleString;
        context.startActivity(WebViewActivityNew.getIntent(context, url, label, true));
    }

    private void openDialer() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + url));
        context.startActivity(callIntent);

    }

    private void openEmail() {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:" + url));
        context.startActivity(i);

    }

}
