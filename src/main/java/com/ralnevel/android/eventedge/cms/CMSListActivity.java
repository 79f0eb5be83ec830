/*
 * Hosts a content list screen for one feature and one section, placing a CMSListFragment inside
 * the base activity's middle content area. The static getIntent overloads pack the extras that
 * onCreate and the fragment read back: feature id, section id, whether the section is an end
 * child, the sharing flag and, for the entry point, a root marker. onCreate chooses back or home
 * navigation, logs the feature id to two analytics services, then attaches the fragment and sets
 * the title.
 */
package com.ralnevel.android.eventedge.cms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.ErrorView;

import java.util.HashMap;

public class CMSListActivity extends BaseActivity {

    private CMSListFragment aboutListFragment;

    private View view;

    /**
     * Fallback feature id when the intent carries none; every read of extra_feature_id in this
     * class uses the same fallback.
     */
    private int featureID = 24;

    public static Intent getIntent(Context mContext, int featureId, String about_section_id, boolean isEndChild) {
        Intent i = new Intent(mContext, CMSListActivity.class);
        i.putExtra("extra_feature_id", featureId);
        i.putExtra("extra_id", about_section_id);
        i.putExtra("endChild", isEndChild);
        // The fragment later reads this flag from the activity's intent to decide whether detail
        // screens offer sharing.
        i.putExtra("extra_shareVisible", CommonsDAO.isHasSharing(featureId));

        return i;
    }

    public static Intent getIntent(Context mContext, int featureId, String about_section_id) {
        return getIntent(mContext, featureId, about_section_id, false);
    }

    public static Intent getIntent(Context mContext, int featureId) {
        // Entry point: section "0" plus the root flag, which the fragment uses to hide the back
        // button when it opens a single entry on its own.
        Intent i = getIntent(mContext, featureId, "0");
        i.putExtra("ARG_FROM_SPASH_SCREEN", true);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        // inflate with a non-null root attaches the layout and returns that root, so view is the
        // middle content container itself.
        view = inflater.inflate(R.layout.about_list, getMiddleContent());

        Bundle gotData = getIntent().getExtras();

        if (gotData != null) {
            // Only screens launched from a tapped list item carry showBack; all others get the
            // home button.
            if (gotData.containsKey("showBack")) {
                setBackButton();
            } else {
                setHomeButton();
            }
            if (gotData.containsKey("extra_feature_id")) {
                featureID = gotData.getInt("extra_feature_id", 24);
            }
        } else {
            setHomeButton();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("feature_id", String.valueOf(featureID));

        FlurryAgent.logEvent("CMSNum", params);
        AnalyticsUtil.logEvent("CMSNum", params);

        startFlipping();

        // Built from the same extras, again falling back to feature 24.
        aboutListFragment = CMSListFragment.newInstance(gotData.getInt("extra_feature_id", 24),
                gotData.getString("extra_id"), gotData.getBoolean("ARG_FROM_SPASH_SCREEN"), gotData.getBoolean("endChild"));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A recreated activity gets its list fragment back from the saved state.
        if (savedInstanceState == null) {
            ft.add(R.id.about_content, aboutListFragment).commit();
        }

        setModuleTitle();
    }

    private void setModuleTitle() {
        Bundle gotData = getIntent().getExtras();

        // A title passed in by the previous list takes priority; otherwise the name comes from the
        // feature id.
        if (gotData.containsKey("extra_title")) {
            setModuleName(gotData.getString("extra_title"));
        } else {
            int moduleId = getIntent().getIntExtra("extra_feature_id", 24);
            setModuleNameByFeature(moduleId);
        }
    }

    public void setErrorView() {
        if (view != null) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Clears the whole middle content container and shows the error view in its place.
            viewGroup.removeAllViews();
            viewGroup.addView(new ErrorView(this));
        }

    }

    /**
     * This screen handles none of the left or right action buttons.
     */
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
