/*
 * Scans its text with three patterns, web links first, then #tags, then @mentions, and records
 * each non-overlapping match as a Hyperlink with its range and a click span. gatherLinksForText
 * applies the spans to a copy of the text and sets it back, and clearLinks removes them. Clicks go
 * through InternalURLSpan to whichever listener is set at tap time, passing the matched text.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that turns the #tags, @mentions and web links in its text into clickable spans.
 * A tap reports the tapped text to the TextLinkClickListener. The caller sets a
 * LinkMovementMethod so the spans get the touches.
 */
public class LinkEnabledTextView extends AppCompatTextView {

    // A tag or mention starts at the beginning or after a non-word character, so the "@" of
    // an e-mail address is not taken for a mention.
    private static final Pattern TAG_PATTERN = Pattern.compile("(?<![\\w@#])#[\\w-]+");
    private static final Pattern MENTION_PATTERN = Pattern.compile("(?<![\\w@#])@[\\w-]+");

    private TextLinkClickListener listener;
    /**
     * Rebuilt on every gatherLinksForText call; the order in which entries are added decides which
     * overlapping match wins.
     */
    private final ArrayList<Hyperlink> listOfLinks = new ArrayList<Hyperlink>();

    public LinkEnabledTextView(Context context) {
        super(context);
    }

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextLinkClickListener(TextLinkClickListener listener) {
        this.listener = listener;
    }

    /**
     * Finds the links in the current text and sets the text again with a span on each.
     * Web links win over tags and mentions that overlap them.
     */
    public void gatherLinksForText() {
        CharSequence text = getText();
        listOfLinks.clear();
        // Web links go first so that overlaps() rejects a #fragment inside a URL instead of
        // splitting it.
        gatherLinks(text, Patterns.WEB_URL);
        gatherLinks(text, TAG_PATTERN);
        gatherLinks(text, MENTION_PATTERN);

        if (listOfLinks.isEmpty()) {
            // With no match, the text and any spans it already has are left untouched.
            return;
        }
        SpannableString linkableText = new SpannableString(text);
        for (Hyperlink link : listOfLinks) {
            // Exclusive at both ends: text typed at a link's edge stays outside it.
            linkableText.setSpan(link.span, link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(linkableText);
    }

    /**
     * Forgets the gathered links and takes their spans off the current text.
     */
    public void clearLinks() {
        CharSequence text = getText();
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            // Only this view's own spans are removed; other styling spans stay.
            for (InternalURLSpan span : spannable.getSpans(0, spannable.length(), InternalURLSpan.class)) {
                spannable.removeSpan(span);
            }
        }
        listOfLinks.clear();
    }

    private void gatherLinks(CharSequence text, Pattern pattern) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            // Zero-length matches would give empty spans, and overlapping ones would nest
            // clickable areas.
            if (start == end || overlaps(start, end)) {
                continue;
            }
            Hyperlink link = new Hyperlink();
            link.start = start;
            link.end = end;
            // The span carries the matched text as shown, e.g. "#summit" with its hash sign.
            link.span = new InternalURLSpan(text.subSequence(start, end).toString());
            listOfLinks.add(link);
        }
    }

    private boolean overlaps(int start, int end) {
        for (Hyperlink link : listOfLinks) {
            // Half-open ranges: [0,5) and [5,9) touch but do not overlap, so adjacent links are
            // both kept.
            if (start < link.end && end > link.start) {
                return true;
            }
        }
        return false;
    }

    private class InternalURLSpan extends ClickableSpan {
        private final String clickedText;

        InternalURLSpan(String clickedText) {
            this.clickedText = clickedText;
        }

        @Override
        public void onClick(View textView) {
            if (listener != null) {
                // Without a listener, a tap does nothing.
                listener.onTextLinkClick(textView, clickedText);
            }
        }
    }

    private class Hyperlink {
        int start;
        int end;
        InternalURLSpan span;
    }
}
