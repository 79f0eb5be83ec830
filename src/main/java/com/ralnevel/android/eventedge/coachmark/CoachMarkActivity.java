/*
 * Walks through the coach-mark image names from CoachMarkDAO: position indexes the list, showImage
 * renders the current entry and its page label, and each tap on the root view advances or
 * finishes. position survives recreation through the saved state bundle, so the user resumes on
 * the same image.
 */
package com.ralnevel.android.eventedge.coachmark;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

/**
 * Shows the event's coach-mark images one screen at a time. A tap moves to the next image; the tap
 * on the last one finishes with RESULT_OK.
 */
public class CoachMarkActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String STATE_POSITION = "coachmark_position";

    private ArrayList<String> images;
    private int position;
    private ImageView imageView;
    private TextView txtPage;
    private Drawable placeholder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coachmark_main);

        // The list is reloaded from the database on every creation; the restored position indexes
        // into this new list.
        images = CoachMarkDAO.getCoachMarkImages();
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION, 0);
        }
        imageView = (ImageView) findViewById(R.id.coachmark_image);
        txtPage = (TextView) findViewById(R.id.coachmark_page);
        placeholder = ContextCompat.getDrawable(this, R.drawable.coachmark_placeholder);
        findViewById(R.id.coachmark_root).setOnClickListener(this);

        // With no images the screen closes at once with RESULT_OK, as if all of them had been
        // seen.
        if (images.isEmpty()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        showImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, position);
    }

    private void showImage() {
        // The image name is appended to the base URL and the icon path; without an image loader
        // only the placeholder is shown.
        String url = UrlUtil.EE_BASE_URL + getString(R.string.iconimageurl) + images.get(position);
        if (EventEdgeApplication.mImageLoader != null) {
            EventEdgeApplication.mImageLoader.get(url, imageView, placeholder);
        } else {
            imageView.setImageDrawable(placeholder);
        }
        // Shows a one-based page number, e.g. position 1 of 3 images formats 2 and 3.
        txtPage.setText(getString(R.string.coach_mark_page, position + 1, images.size()));
    }

    @Override
    public void onClick(View v) {
        // With 3 images, taps move position 0 to 1 to 2; the tap at 2 finishes.
        if (position < images.size() - 1) {
            position++;
            showImage();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }
}
