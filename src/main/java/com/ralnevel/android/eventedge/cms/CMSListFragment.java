/*
 * Shows one level of a content hierarchy for a feature and decides where a chosen entry leads: to
 * a deeper CMSListActivity when the entry has subcategories, or else to a detail screen picked by
 * the entry's type id. init reads the arguments from newInstance, then onActivityCreated loads
 * either a single end-child entry or the section list from CMSDAO. When there is only one entry to
 * show, it is opened at once and finishCurrentActivity is set, so each launch path then finishes
 * the hosting activity and the skipped list does not stay on the back stack. The adapter draws
 * titles and icons, using bundled drawables or server images.
 */
package com.ralnevel.android.eventedge.cms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutSponsorsActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CMSListFragment extends BaseCustomListFragment {

    private CMSListActivity aboutListActivity;

    private AboutAdapter adapter;

    private String sectionId;
    /**
     * Fallback until init copies the value from the arguments.
     */
    private int featureId = 24;

    /**
     * True for the screen opened through the one-argument getIntent; together with
     * finishCurrentActivity it decides whether the next screen shows a back button.
     */
    private boolean isRoot;

    private boolean isEndChild;

    /**
     * Set just before an entry is opened on its own; each launch path then finishes the hosting
     * activity, and a sub-list keeps the parent module title instead of the entry title.
     */
    private boolean finishCurrentActivity = false;

    public static CMSListFragment newInstance(int featureId, String itemId, boolean isRoot, boolean isEndChild) {
        Bundle args = new Bundle();
        args.putInt("extra_feature_id", featureId);
        args.putBoolean("ARG_FROM_SPASH_SCREEN", isRoot);
        args.putBoolean("endChild", isEndChild);
        // A non-empty itemId must parse as an integer, or parseInt throws; only positive ids are
        // logged, so the root section "0" is not.
        if (!TextUtils.isEmpty(itemId)) {
            args.putString("extra_id", itemId);

            if (Integer.parseInt(itemId) > 0) {
                HashMap<String, String> params = new HashMap<>();
                params.put("cms_sub_id", itemId);
                FlurryAgent.logEvent("SubNum", params);
                AnalyticsUtil.logEvent("SubNum", params);
            }
        }
        CMSListFragment fragment = new CMSListFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();

        // An end child shows a single entry: it opens at once, or when none exists the list is
        // shown with its empty view.
        if (isEndChild) {
            CMSVO cmsVo = CMSDAO.getCMSVO(featureId, sectionId);

            if (cmsVo == null) {
                setListShown(true);
                // A null list makes the adapter report zero rows, so the empty view appears.
                adapter.setList(null);
                adapter.notifyDataSetChanged();
            } else {
                finishCurrentActivity = true;
                handleClick(cmsVo);
            }

        } else {
            ArrayList<CMSVO> listCMSVO = CMSDAO.getList(getActivity(), featureId, sectionId);

            // a single entry is opened directly instead of showing a one-item list
            if ((listCMSVO != null) && (listCMSVO.size() == 1)) {
                finishCurrentActivity = true;

                handleClick(listCMSVO.get(0));
            } else {
                setListShown(true);
                adapter.setList(listCMSVO);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void init() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            featureId = arguments.getInt("extra_feature_id");
            sectionId = arguments.getString("extra_id");
            isRoot = arguments.getBoolean("ARG_FROM_SPASH_SCREEN");
            isEndChild = arguments.getBoolean("endChild");
        }

        aboutListActivity = (CMSListActivity) getActivity();

        adapter = new AboutAdapter(getActivity());

        // The list stays hidden until onActivityCreated decides what to show.
        setListShown(false);

        // The empty text can be set per feature, falling back to the generic no-entries string.
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId, getString(R.string.no_entries)), R.drawable.blank_about_indicator);

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        CMSVO aboutVO = adapter.getItem(position);
        handleClick(aboutVO);
    }

    private void handleClick(CMSVO aboutVO) {
        // Entries with subcategories open another list level; all other entries go to a detail
        // screen.
        if (CMSDAO.getCMSsubCategory(String.valueOf(aboutVO.getAbout_section_id()), String.valueOf(featureId))) {
            Intent i = new Intent(getActivity(), CMSListActivity.class);
            i.putExtra("extra_feature_id", featureId);
            i.putExtra("extra_id", "" + aboutVO.getAbout_section_id());
            // When an entry opens on its own, the next screen keeps the current module name
            // because the one-item list was never shown.
            i.putExtra("extra_title", finishCurrentActivity ? aboutListActivity.getModuleName() : aboutVO.getAbout_title());
            i.putExtra("extra_shareVisible", CommonsDAO.isHasSharing(featureId));
            if (!finishCurrentActivity) {
                i.putExtra("showBack", true);
            }
            // The root flag is passed down only when the child list will also open its single
            // entry, so a chain of single-entry levels keeps hiding the back button.
            if (isRoot && finishCurrentActivity) {
                ArrayList<CMSVO> listCMSVO = CMSDAO.getList(getActivity(), featureId, "" + aboutVO.getAbout_section_id());

                if ((listCMSVO != null) && (listCMSVO.size() == 1)) {
                    i.putExtra("ARG_FROM_SPASH_SCREEN", true);
                }
            }

            startActivity(i);

            // Finishing after startActivity replaces this screen with the new one instead of
            // stacking them.
            if (finishCurrentActivity && (aboutListActivity != null)) {
                aboutListActivity.finish();
            }
        } else {
            // The sharing flag comes from the activity intent, where getIntent stored it from
            // CommonsDAO.isHasSharing.
            goToDetail(aboutVO, getActivity().getIntent().getExtras().getBoolean("extra_shareVisible"));
        }
    }

    private void goToDetail(CMSVO aboutVO, boolean shareVisible) {
        try {
            // The description holds JSON; if it fails to parse, the JSONException is caught and
            // nothing opens.
            JSONObject cms = new JSONObject(aboutVO.getDescription());
            // The back button is hidden only when a root screen opens its single entry on its own;
            // e.g. isRoot true and finishCurrentActivity true gives false, while a tapped item
            // always gives true.
            boolean showBackButton = !(isRoot && finishCurrentActivity);
            // Type -1 opens the sponsors screen; types 1 to 4 open HTML, a map, an in-app link or
            // an external link; other positive values open nothing; zero and other negatives load
            // an empty web view.
            if (aboutVO.getAbout_type_id() == -1) {
                Intent intent = new Intent(getActivity(), AboutSponsorsActivity.class);

                if (!finishCurrentActivity) {
                    intent.putExtra("showBack", true);
                }
                startActivity(intent);

                if (finishCurrentActivity && (aboutListActivity != null)) {
                    aboutListActivity.finish();
                }
            } else if (aboutVO.getAbout_type_id() > 0) {

                switch (aboutVO.getAbout_type_id()) {
                    case 1:
                        String data = cms.optString("description");
                        // An empty description opens nothing.
                        if (!TextUtils.isEmpty(data))
                            callWebView(aboutVO.getAbout_type_id(), aboutVO.getAbout_title(), data, showBackButton, shareVisible);
                        break;
                    case 2:
                        openMap(cms.toString(), aboutVO.getAbout_title(), showBackButton);
                        break;
                    case 3:
                        String url = cms.optString("web_link");
                        if (url != null && url.length() > 0) {
                            // CommonUtil adds the app's parameters to in-app links before they
                            // load.
                            openInternal(aboutVO.getAbout_type_id(), aboutVO.getAbout_title(), CommonUtil.appendEEParams(url), showBackButton, shareVisible);
                        }
                        break;
                    case 4:
                        String link = cms.optString("web_link");
                        // CommonUtil.getSecureUrl processes the link, which then goes to whatever
                        // app handles ACTION_VIEW.
                        openExternal(link);
                        break;
                }
            } else {
                callWebView(aboutVO.getAbout_section_id(), aboutVO.getAbout_title(), "", showBackButton, shareVisible);
            }

        } catch (JSONException e) {
        }

    }

    private void openMap(String data, String title, boolean showBackButton) {
        try {
            JSONObject mapJson = new JSONObject(data);

            // The address is URL-encoded into a maps search query and shown in the in-app web
            // view; a missing address gives an empty query.
            String mapAddr = "https://www.google.com/maps?q=" + Uri.encode(mapJson.optString("location_address"));

            startActivity(WebViewActivityNew.getIntent(getActivity(), mapAddr, title, showBackButton));

            if (finishCurrentActivity && (aboutListActivity != null)) {
                aboutListActivity.finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void openInternal(int typeId, String title, String url, boolean showBackButton, boolean shareVisible) {
        startActivity(WebViewActivityNew.getIntent(getActivity(), url, title, showBackButton, shareVisible));

        if (finishCurrentActivity && (aboutListActivity != null)) {
            aboutListActivity.finish();
        }
    }

    private void openExternal(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtil.getSecureUrl(link)));
        startActivity(intent);

        if (finishCurrentActivity && (aboutListActivity != null)) {
            aboutListActivity.finish();
        }
    }

    private void callWebView(int about_section_id, String title, String data, boolean showBackButton, boolean shareVisible) {
        // The HTML data loads with EE_BASE_URL as its base address.
        startActivity(WebViewActivityNew.getIntent(getActivity(), UrlUtil.EE_BASE_URL, data, title, showBackButton, shareVisible, null));

        if (finishCurrentActivity && (aboutListActivity != null)) {
            aboutListActivity.finish();
        }
    }

    private class AboutAdapter extends BaseAdapter {

        ArrayList<CMSVO> list = new ArrayList<>();

        LayoutInflater inflater;

        Context context;

        AboutAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {

            // setList can store null, so the count treats that as zero rows.
            return (list != null) ? list.size() : 0;
        }

        private void setList(ArrayList<CMSVO> list) {
            this.list = list;
        }

        @Override
        public CMSVO getItem(int position) {
            // Relies on the ListView passing only positions below getCount.
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Row ids are list positions, not section ids.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            // When a row is recycled, its stored holder replaces this one.
            ViewHolder holder = new ViewHolder();

            CMSVO aboutVO = getItem(position);
            if (view == null) {
                view = inflater.inflate(R.layout.cms_listitem, null);

                holder.icon = (NetworkImageView) view.findViewById(R.id.img_icon);
                holder.title = (TextView) view.findViewById(R.id.txt_title);

                // Shown while a server icon loads, or if loading fails.
                holder.icon.setDefaultImageResId(R.drawable.generalinfo);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // negative section ids are local entries with a bundled icon
            if (aboutVO.getAbout_section_id() < 0) {
                if (aboutVO.getIcon_image() != 0) {
                    holder.icon.setImageResource(aboutVO.getIcon_image());
                } else {
                    holder.icon.setImageResource(R.drawable.generalinfo);
                }
            } else {
                // The server icon address joins the base URL, the icon path resource and the
                // entry's image name.
                String url = UrlUtil.EE_BASE_URL + getString(R.string.iconimageurl) + aboutVO.getImage_url();
                holder.icon.setImageUrl(url, EventEdgeApplication.mImageLoader);
            }

            holder.title.setText(aboutVO.getAbout_title());

            return view;
        }

        class ViewHolder {
            NetworkImageView icon;
            TextView title;
        }

    }

}
