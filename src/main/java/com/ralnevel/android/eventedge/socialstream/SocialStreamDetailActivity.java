/*
 * Shows one social feed item in a detail fragment and passes reply or edit requests from it to the
 * post screen. Local broadcasts drive the flow: feedActionReceiver starts the post screen for a
 * result, and a successful result is broadcast back as a refresh. Favorite and report broadcasts
 * are gathered into the shared result Intent for the caller. All three receivers are registered
 * only between onResume and onPause.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.ArrayList;

public class SocialStreamDetailActivity extends BaseActivity implements CustomSearchView.SearchViewListener {
	/**
	 * Request code given to the post screen in feedActionReceiver, so onActivityResult can tell
	 * its results from others.
	 */
	private static final int REQUEST_POST_DIALOG = 1002;
	/**
	 * Read from the "row_id" extra and copied into every bundle sent to the post screen. It stays
	 * null if the extra is absent.
	 */
	private String topicId;
	private String groupType;
	/**
	 * Grows with each favorite and report broadcast for the life of the activity and is never
	 * cleared. The whole list is put again under "intents" each time.
	 */
	private ArrayList<Intent> intents = new ArrayList<Intent>();
	/**
	 * The one result of this screen: the favorite/report list and the last replied bundle.
	 */
	private Intent result = new Intent();
	private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// setResult replaces the previous result, so the full list is put again on each
			// broadcast, beside any replied bundle.
			intents.add(intent);
			result.putExtra("intents", intents);
			SocialStreamDetailActivity.this.setResult(RESULT_OK, result);
		}
	};

	/**
	 * Shares the list with favoriteReceiver, so the result holds both kinds of broadcast in the
	 * order they arrived.
	 */
	private BroadcastReceiver reportReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intents.add(intent);
			result.putExtra("intents", intents);
			SocialStreamDetailActivity.this.setResult(RESULT_OK, result);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater.inflate(R.layout.social_feed_detail, getMiddleContent());
		// The launching intent must carry extras, since containsKey is called on them without a
		// null check.
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("row_id")) {
			topicId = bundle.getString("row_id");
		}
		if (bundle.containsKey("group_type")) {
			groupType = bundle.getString("group_type");
		}
		setBackButton();
		setDetailModuleName();

		String feedData = bundle.getString(SocialStreamAdapter.EXTRA_FEED);
		SocialStreamFragment fragment = SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.Detail, feedData);
		// Tagged with SocialStreamFragment.TAG so it can be found by tag, and replace keeps a
		// single fragment in R.id.content.
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, SocialStreamFragment.TAG).commit();
	}

	@Override
	public void onLeftActionButton1Click() {
		// nothing
	}

	@Override
	public void onLeftActionButton2Click() {
		// nothing
	}

	@Override
	public void onRightActionButton1Click() {
		// nothing
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results from the post screen are handled. A cancel or any other request
		// code leaves the result as it is.
		if (requestCode == REQUEST_POST_DIALOG && resultCode == RESULT_OK) {
			final Bundle bundle = data.getExtras();
			if (bundle != null) {
				SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle.getSerializable(SocialStreamAdapter.EXTRA_ACTION);
				// Any action other than Reply or Edit leaves both the refresh and the result
				// untouched.
				if (action == SocialStreamAdapter.Action.Reply || action == SocialStreamAdapter.Action.Edit) {
					// Posted to the handler, so the refresh broadcast goes out on a later
					// main-loop pass rather than inside onActivityResult.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(SocialStreamFragment.BROADCAST_REFRESH_ACTION);
							intent.putExtras(bundle);
							LocalBroadcastManager.getInstance(SocialStreamDetailActivity.this).sendBroadcast(intent);
						}
					});
					// Kept beside any favorite/report list set earlier as the result.
					result.putExtra("replied_bundle", bundle);
					setResult(RESULT_OK, result);
				}
			}
		}
	}

	@Override
	public void onRightActionButton2Click() {
		// nothing
	}

	@Override
	public void onSearch(CharSequence keyword, int sortBy) {
		// not implemented
	}

	@Override
	public void onSearchClear() {
		// not implemented
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int sortBy, long id) {
		// not implemented
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Broadcasts sent while paused, such as while the post screen is in front, are not
		// delivered here.
		LocalBroadcastManager.getInstance(this).registerReceiver(favoriteReceiver, new IntentFilter(SocialStreamFragment.BROADCAST_FAVORITE));
		LocalBroadcastManager.getInstance(this).registerReceiver(reportReceiver, new IntentFilter(SocialStreamFragment.BROADCAST_REPORT));
		LocalBroadcastManager.getInstance(this).registerReceiver(feedActionReceiver, new IntentFilter(SocialStreamActivity.BROADCAST_FEED_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(favoriteReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reportReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(feedActionReceiver);
	}

	private BroadcastReceiver feedActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle.getSerializable(SocialStreamAdapter.EXTRA_ACTION);
				// These overwrite any group_type or row_id the sender put, so the post screen
				// always gets this screen's topic.
				bundle.putString("group_type", groupType);
				bundle.putString("row_id", topicId);
				// A missing action extra yields null here and is ignored, like every action other
				// than Reply and Edit.
				if (action != null) {
					switch (action) {
						case Reply:
						case Edit:
							Intent i = new Intent(SocialStreamDetailActivity.this, SocialStreamPostActivity.class);
							i.putExtras(bundle);
							startActivityForResult(i, REQUEST_POST_DIALOG);
							break;
						default:
							break;
					}
				}
			}
		}
	};
}
