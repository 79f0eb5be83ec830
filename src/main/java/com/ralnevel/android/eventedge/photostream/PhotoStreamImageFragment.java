/*
 * Builds one zoomable image page from two string arguments stored by newInstance. onCreateView
 * reads them back, passes the URL to the application's image loader with a placeholder drawable,
 * and shows the description or hides it when it is empty.
 */
package com.ralnevel.android.eventedge.photostream;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.ui.CustomTextView;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows one image that can be pinched and double-tapped to zoom, with its description below.
 * The image is loaded by URL through the application's image loader.
 */
public class PhotoStreamImageFragment extends Fragment {

    /**
     * The data lives in the arguments bundle, so a fragment that the system recreates still has
     * its URL and description.
     */
    private static final String ARG_IMAGE_URL = "arg_image_url";
    private static final String ARG_IMAGE_DESCRIPTION = "arg_image_description";

    /**
     * @param imageUrl    full URL of the image
     * @param description text shown under the image; null or empty hides the text
     */
    public static PhotoStreamImageFragment newInstance(String imageUrl, String description) {
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, imageUrl);
        args.putString(ARG_IMAGE_DESCRIPTION, description);
        PhotoStreamImageFragment fragment = new PhotoStreamImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false attaches nothing yet; the view is added to container by the fragment
        // manager once it is returned.
        View view = inflater.inflate(R.layout.photo_stream_image, container, false);

        PhotoView photoView = (PhotoView) view.findViewById(R.id.photoStreamImage);
        CustomTextView txtDescription = (CustomTextView) view.findViewById(R.id.photoStreamDescription);

        // Both stay null when the fragment has no arguments, and the empty checks below treat that
        // like a missing URL or description.
        String imageUrl = null;
        String description = null;
        Bundle args = getArguments();
        if (args != null) {
            imageUrl = args.getString(ARG_IMAGE_URL);
            description = args.getString(ARG_IMAGE_DESCRIPTION);
        }

        // The placeholder stays in place while the image loads and when the URL is empty.
        EventEdgeApplication.mImageLoader.get(TextUtils.isEmpty(imageUrl) ? null : imageUrl, photoView,
                ContextCompat.getDrawable(getActivity(), R.drawable.photo_stream_placeholder));

        // GONE rather than INVISIBLE, so the missing description takes no space in the layout.
        if (TextUtils.isEmpty(description)) {
            txtDescription.setVisibility(View.GONE);
        } else {
            txtDescription.setText(description);
            // The text is limited to a few lines in the layout; a longer description scrolls.
            txtDescription.setMovementMethod(new ScrollingMovementMethod());
            txtDescription.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
