/*
 * Shows one image with an optional description by hosting PhotoStreamImageFragment in the middle
 * layout. Callers build the launching Intent with the getIntent factories. These write the two
 * extras that onCreate reads back and hands to the fragment.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.photostream.PhotoStreamImageFragment;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;

public class ImageViewActivity extends BaseActivity {
	/**
	 * The keys are private, so only the factories below can set these extras.
	 */
	private static final String ARG_IMAGE_NAME = "arg_image_name";
	private static final String ARG_IMAGE_TEXT = "arg_image_text";


	public static Intent getIntent(Context context, String imageName, String imageDescription) {
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(ARG_IMAGE_NAME, imageName);
		intent.putExtra(ARG_IMAGE_TEXT, imageDescription);

		return intent;
	}

	/**
	 * With no description the extra is null, and onCreate then passes null to the fragment.
	 */
	public static Intent getIntent(Context context, String imageName) {
		return getIntent(context, imageName, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setModuleName(getString(R.string.module_detail));
		setBackButton();

		String imageName = getIntent().getStringExtra(ARG_IMAGE_NAME);
		String imageDescription = getIntent().getStringExtra(ARG_IMAGE_TEXT);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.middlelayout, PhotoStreamImageFragment.newInstance(imageName, imageDescription))
				.commit();
	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}
}
