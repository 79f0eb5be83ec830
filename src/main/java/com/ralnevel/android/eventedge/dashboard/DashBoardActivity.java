/*
 * Builds the current event's home screen: the header takes the theme color and event name, the
 * grid lists the modules from DashBoardDAO, and a tap on one goes through getModuleIntent to its
 * screen. A logout intent, whether at creation or through onNewIntent, skips all of this and
 * restarts the event list. switchEvent is a static step that must run after
 * EventEdgeApplication.EVENT_ID has been set to the new event, because it reloads state from that
 * id.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.cityguide.CityGuideActivity;
import com.ralnevel.android.eventedge.cms.CMSListActivity;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.groupchat.UserGroupListActivity;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.speakers.SpeakerActivity;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.AppUpdateFragment;

import java.util.ArrayList;

/**
 * Home of the current event: its modules in their order, each opening its screen, a search action
 * and a switch-event action. Opened with key_logout it goes back to the event list instead.
 */
public class DashBoardActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Boolean extra; when true the dashboard only forwards to the event list and closes.
     */
    public static final String KEY_LOGOUT = "key_logout";
    public static final String ARG_FROM_SPASH_SCREEN = "ARG_FROM_SPASH_SCREEN";

    private ArrayList<ModuleVO> modules;

    /**
     * Clears what belongs to the previous event before the dashboard of the event now in
     * EventEdgeApplication.EVENT_ID opens.
     */
    public static void switchEvent() {
        // Cached profile names and the chosen language code belong to the old event, so they are
        // cleared before the new one loads.
        SocialStreamAdapter.clearProfileNameArray();
        LanguagesDAO.resetCurrentLanguageCode();
        // Reloads the registration values (device key, profile) of the new event.
        EventEdgeApplication.setCurrentEvent(EventEdgeApplication.EVENT_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated with the event's language.
        LanguagesDAO.updateResources(getBaseContext(), null);
        super.onCreate(savedInstanceState);
        // Checked after super.onCreate but before setContentView, so a logout never inflates the
        // layout or queries anything.
        if (getIntent().getBooleanExtra(KEY_LOGOUT, false)) {
            goToEventList();
            return;
        }
        setContentView(R.layout.dashboard_main);

        View topLayout = findViewById(R.id.dashboard_toplayout);
        TextView txtTitle = (TextView) findViewById(R.id.dashboard_title);
        topLayout.setBackgroundColor(ThemeUtil.appColor);
        GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);
        // The title turns black on a light theme color and white otherwise, keeping it readable.
        txtTitle.setTextColor(ThemeUtil.isColorTooLight(ThemeUtil.appColor) ? Color.BLACK : Color.WHITE);
        txtTitle.setText(EventDAO.getEventName(this, EventEdgeApplication.EVENT_ID));

        findViewById(R.id.dashboard_btn_switch_event).setOnClickListener(this);
        findViewById(R.id.dashboard_btn_search).setOnClickListener(this);

        // The field is kept so onItemClick can map a grid position back to its module.
        modules = DashBoardDAO.getDashboardIcons();
        GridView gridView = (GridView) findViewById(R.id.dashboard_modules);
        gridView.setEmptyView(findViewById(R.id.dashboard_empty));
        // ArrayAdapter labels each cell with ModuleVO.toString, which is the module's menu title.
        gridView.setAdapter(new ArrayAdapter<>(this, R.layout.dashboard_module_item, R.id.txt_module_name, modules));
        gridView.setOnItemClickListener(this);

        // Only on a first creation: after recreation the fragment manager restores the update
        // fragment itself, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            AppUpdateFragment.newInstance(getSupportFragmentManager(), R.id.dashboard_update_container);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers a dashboard that is already running and receives a logout intent instead of being
        // created anew.
        if (intent.getBooleanExtra(KEY_LOGOUT, false)) {
            goToEventList();
        }
    }

    /**
     * After a logout the user starts again from the event list.
     */
    private void goToEventList() {
        Intent intent = new Intent(this, EventListActivity.class);
        // CLEAR_TOP removes activities above an existing event list instance, and finish drops
        // this dashboard too.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The screen of a module by its main feature, or null when the app has none for it.
     */
    public static Intent getModuleIntent(Context context, ModuleVO module) {
        int featureId = module.getFk_feature_id();
        Intent intent = null;
        // The switch uses the main feature id, but the extra carries the module's own featureId;
        // e.g. a module whose main feature is 4 opens SpeakerActivity with its own id, and an id
        // matching no case returns null.
        switch (CommonsDAO.getMainFeatureId(featureId)) {
            case 24:
                intent = CMSListActivity.getIntent(context, featureId);
                break;
            case 4:
                intent = new Intent(context, SpeakerActivity.class);
                intent.putExtra("extra_feature_id", featureId);
                break;
            case 39:
                intent = new Intent(context, SocialStreamActivity.class);
                intent.putExtra("extra_feature_id", featureId);
                break;
            case 46:
                intent = new Intent(context, UserGroupListActivity.class);
                intent.putExtra("extra_feature_id", featureId);
                break;
            case 52:
                // This screen gets no feature id extra.
                intent = new Intent(context, CityGuideActivity.class);
                break;
            default:
                break;
        }
        return intent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null intent means no screen exists for the module, so a toast is shown instead of
        // calling startActivity.
        Intent intent = getModuleIntent(this, modules.get(position));
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.dashboard_module_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dashboard_btn_switch_event:
                Intent intent = new Intent(this, EventListActivity.class);
                // The dashboard stays on the back stack; IS_FROM_DASHBOARD marks the event list as
                // opened from here.
                intent.putExtra(EventListActivity.IS_FROM_DASHBOARD, true);
                startActivity(intent);
                break;
            case R.id.dashboard_btn_search:
                startActivity(new Intent(this, UniversalSearchActivity.class));
                break;
        }
    }
}
