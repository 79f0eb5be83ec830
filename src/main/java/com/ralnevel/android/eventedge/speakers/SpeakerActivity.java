/*
 * Speaker list screen with Featured, All and Favorited tabs in a ViewPager under a search and sort
 * bar. Without a keyword, page changes, sort changes and ACTION_REFRESH broadcasts reload the tab
 * on screen. A non-empty keyword instead puts a separate search fragment over the content on the
 * back stack and hides the pager, and clearing pops it and shows the pager again. featureId comes
 * from the launching intent and feeds analytics, the module name, tab titles, sort options and
 * every bundle sent to the fragments. onCreate must run init first because findAllViews needs the
 * inflated view, and setListenres needs searchView.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.HashMap;

public class SpeakerActivity extends BaseActivity implements CustomSearchView.SearchViewListener {
	public static final int SORT_BY_FNAME = 0;
	public static final int SORT_BY_LNAME = 1;
	public static final int SORT_BY_SPEACKING = 2;

	/**
	 * Static, so it is shared by all instances. setListenres uses it only as the starting sort
	 * position, by default SORT_BY_LNAME (1).
	 */
	public static int SORT_MODE = SORT_BY_LNAME;

	public static final String ACTION_REFRESH = "com.ralnevel.android.eventedge.speakers.REFRESH";

	public static final String TAG = SpeakerActivity.class.getSimpleName();
	private CustomSearchView searchView;
	private ViewPager viewPager;
	private TitlePageIndicator titlePageIndicator;
	private boolean toSearch = false;
	private MyFragmentPagerAdapter viewPagerAdapter;
	private View viewpagerlayout;
	/**
	 * Stays 0 when the intent has no extras, and becomes 4 when extras exist but lack
	 * "extra_feature_id". That value picks the sort array in setListenres.
	 */
	private int featureId = 0;
	private View view;

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		// Reloads the newly selected tab with the current search text and sort.
		public void onPageSelected(int pageNo) {
			if (viewPagerAdapter != null) {
				reLoadSpeakerListFragment(searchView.getText(), searchView.getSortingPosition());
			}
		}
	};

	private TitlePageIndicator.OnCenterItemClickListener onCenterItemClickListener = new TitlePageIndicator.OnCenterItemClickListener() {
		@Override
		public void onCenterItemClick(int position) {
			// nothing
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		findAllViews();
		setListenres();
	}

	private void init() {
		// inflate with a root returns that root, so view is the middle content container and
		// lookups below search it.
		view = LayoutInflater.from(this).inflate(R.layout.speakerlist, getMiddleContent());
		if (getIntent().getExtras() != null) {
			featureId = getIntent().getExtras().getInt("extra_feature_id", 4);
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("feature_id", String.valueOf(featureId));
		// The same event name and feature-id map go to both Flurry and AnalyticsUtil.
		FlurryAgent.logEvent("SpeakerNum", map);
		AnalyticsUtil.logEvent("SpeakerNum", map);

		setModuleNameByFeature(featureId);
	}

	private void findAllViews() {
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		titlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		titlePageIndicator.setFooterColor(ThemeUtil.getInstance().getControllerColor());
		titlePageIndicator.setOnCenterItemClickListener(onCenterItemClickListener);

		titlePageIndicator.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_regular)));

		viewPagerAdapter = new MyFragmentPagerAdapter();
		viewPager.setAdapter(viewPagerAdapter);
		titlePageIndicator.setViewPager(viewPager);
		// A limit of 3 with three pages keeps every tab fragment alive while paging.
		viewPager.setOffscreenPageLimit(3);
		// Starts on the All tab, which is index 1 in the adapter.
		viewPager.setCurrentItem(1);

		// The listener is attached on a later main-loop pass after this setup, so the initial
		// selection of page 1 does not trigger a reload.
		handler.post(new Runnable() {
			@Override
			public void run() {
				titlePageIndicator.setOnPageChangeListener(onPageChangeListener);
			}
		});

		viewpagerlayout = view.findViewById(R.id.viewpagerlayout);
		setHomeButton();
	}

	private void setListenres() {
		// For example, feature 4 gets speakers_sortby, while 0 (no extras) or any other id gets
		// extra_speakers_sortby.
		if (featureId == 4) {
			searchView.setSortArray(getResources().getStringArray(R.array.speakers_sortby));
		} else {
			searchView.setSortArray(getResources().getStringArray(R.array.extra_speakers_sortby));
		}
		searchView.setHint(getString(R.string.search_hint));

		setSortingPosition(SORT_MODE);
		searchView.setSearchListener(this);
	}

	/**
	 * The first search adds a fragment tagged SpeakerListFragment.TAG and later searches reload it
	 * in place. keyword must be non-null because its length is read.
	 */
	public void searchSpeakerListFragment(String keyword, int sortFlag) {
		Bundle bundle = new Bundle();
		bundle.putString("searchtext", keyword);
		bundle.putInt("sortFlag", sortFlag);
		bundle.putInt("extra_feature_id", featureId);

		SpeakerListFragment fragment = (SpeakerListFragment) getSupportFragmentManager().findFragmentByTag(SpeakerListFragment.TAG);
		if (fragment == null) {
			fragment = SpeakerListFragment.getInstance(Constants.ListTab.All, featureId);
			fragment.setArguments(bundle);
			// The back stack entry lets onSearchClear remove this fragment with popBackStack.
			getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, SpeakerListFragment.TAG).addToBackStack(null)
					.commit();
		} else {
			fragment.load(true, bundle);
		}

		if (keyword.length() > 0) {
			viewpagerlayout.setVisibility(View.GONE);
		}
	}

	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so refresh broadcasts sent while paused are not delivered
		// here.
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshSpeakerList, new IntentFilter(ACTION_REFRESH));
	}

	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshSpeakerList);
	}

	private BroadcastReceiver refreshSpeakerList = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (viewPagerAdapter != null) {
				Log.d(TAG, "onReceive: ");
				reLoadSpeakerListFragment(searchView.getText(), searchView.getSortingPosition());
			}
		}
	};

	/**
	 * Builds the same bundle as a search, but reloads the pager's current tab instead of the
	 * search fragment.
	 */
	public void reLoadSpeakerListFragment(String keyword, int sortFlag) {
		Bundle bundle = new Bundle();
		bundle.putString("searchtext", keyword);
		bundle.putInt("sortFlag", sortFlag);
		bundle.putInt("extra_feature_id", featureId);

		// Reloads whichever tab the pager currently shows: instantiateItem gives the instance on
		// screen, which after a recreation is the restored one, not the adapter's new one.
		SpeakerListFragment fragment = (SpeakerListFragment) viewPagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());

		if (fragment != null)
			fragment.load(true, bundle);

		// The pager is hidden only for a non-empty keyword and is never shown again here.
		// onSearchClear does that.
		if (keyword.length() > 0) {
			viewpagerlayout.setVisibility(View.GONE);
		}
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
	public void onRightActionButton2Click() {
		// nothing
	}

	@Override
	public void onSearch(CharSequence keyword, int sortBy) {
		if (!toSearch) {
			toSearch = true;
		}
		// An empty keyword is treated as a clear, which removes the search fragment and shows the
		// pager.
		if (keyword.length() > 0) {
			searchSpeakerListFragment(keyword.toString(), sortBy);
		} else {
			onSearchClear();
		}
	}

	@Override
	public void onSearchClear() {
		SpeakerListFragment fragment = (SpeakerListFragment) getSupportFragmentManager().findFragmentByTag(SpeakerListFragment.TAG);
		// popBackStack runs only when a search fragment exists. The pager is made visible in
		// either case.
		if (fragment != null) {
			getSupportFragmentManager().popBackStack();
		}

		viewpagerlayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int sortBy, long id) {
		// With no search fragment, the sort applies to the current tab. Otherwise the search is
		// run again with the new sort.
		SpeakerListFragment fragment = (SpeakerListFragment) getSupportFragmentManager().findFragmentByTag(SpeakerListFragment.TAG);
		if (fragment == null) {
			reLoadSpeakerListFragment(searchView.getText().toString(), sortBy);
		} else {
			searchSpeakerListFragment(searchView.getText().toString(), sortBy);
		}
	}

	/**
	 * Holds one fixed fragment per tab. getItem returns the same instance on every call; the pager
	 * keeps a restored instance in its place after a recreation.
	 */
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private String[] titles = null;
		/**
		 * Fixed order Featured, All, Favorited. Index 1 is the tab that findAllViews selects
		 * first.
		 */
		private Fragment[] fragments = new Fragment[3];

		public MyFragmentPagerAdapter() {
			super(getSupportFragmentManager());

			fragments[0] = SpeakerListFragment.getInstance(Constants.ListTab.Featured, featureId);
			fragments[1] = SpeakerListFragment.getInstance(Constants.ListTab.All, featureId);
			fragments[2] = SpeakerListFragment.getInstance(Constants.ListTab.Favorited, featureId);

			// Titles follow the fragment order. The All title includes the module name for this
			// feature, and all titles are upper-cased.
			titles = new String[] { getString(R.string.list_tab_featured).toUpperCase(),
					getString(R.string.list_tab_all, CommonsDAO.getModuleNameByFeature(featureId)).toUpperCase(),
					getString(R.string.list_tab_favorites).toUpperCase() };
		}

		/**
		 * Always 3, so pos in getItem and getPageTitle ranges over 0 to 2.
		 */
		public int getCount() {
			return fragments.length;
		}

		public Fragment getItem(int pos) {
			return fragments[pos];
		}

		@Override
		public CharSequence getPageTitle(int pos) {
			return titles[pos];
		}
	}

	public void setSortingPosition(int sortMode) {
		searchView.setSortingPosition(sortMode);
	}

	public CustomSearchView getSearchView() {
		return searchView;
	}

	public void clearSearch() {
		toSearch = false;
		searchView.setText("");
	}

	/**
	 * Passing an empty keyword reloads the current tab without changing the pager's visibility.
	 */
	public void refreshSpeakerFragment() {
		reLoadSpeakerListFragment("", searchView.getSortingPosition());
	}
}
