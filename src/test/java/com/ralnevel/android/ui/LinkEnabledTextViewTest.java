/*
 * Drives LinkEnabledTextView under Robolectric without any touch input. It sets a listener and the
 * text, then calls gatherLinksForText. It then reads the ClickableSpans back from the view's
 * Spanned text and calls their onClick directly, as a tap would.
 */
package com.ralnevel.android.ui;

import android.text.Spanned;
import android.text.style.ClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Links of a feed text: #tags, @mentions and web links become spans (a web link wins over a tag
 * inside it, an e-mail's "@" is no mention) and a tap reports the tapped text.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LinkEnabledTextViewTest {

    @Test
    public void gathersTagsMentionsAndLinksAndReportsTheTappedOne() {
        LinkEnabledTextView view = new LinkEnabledTextView(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda keep the last reported text, because a local
        // captured by a lambda must be effectively final.
        String[] tapped = new String[1];
        view.setOnTextLinkClickListener((textView, clicked) -> {
            assertSame(view, textView);
            tapped[0] = clicked;
        });
        view.setText("Hi @ann_b, see #summit-18 at https://example.org/p/#top or write ann@home");
        view.gatherLinksForText();

        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The spans are sorted by start offset, so the list below and the picks spans[1] and
        // spans[2] follow the text's reading order.
        Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        List<String> links = new ArrayList<>();
        for (ClickableSpan span : spans) {
            links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(Arrays.asList("@ann_b", "#summit-18", "https://example.org/p/#top"), links);

        // Each span reports its own covered text to the listener, so tapping two spans in a row
        // checks that the second report replaces the first.
        spans[1].onClick(view);
        assertEquals("#summit-18", tapped[0]);
        spans[2].onClick(view);
        assertEquals("https://example.org/p/#top", tapped[0]);
    }
}
