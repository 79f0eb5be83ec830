/*
 * Base for the app's screens. onCreate picks a light or dark theme from ThemeUtil.appColor,
 * inflates base_activity, wires the six top-bar buttons to onClick and colours the bar, status
 * bar, title and icons. onClick handles back and home itself and hands the four action buttons to
 * the subclass's abstract handlers. Every view field is set only in onCreate, so subclasses call
 * super.onCreate first, then inflate into getMiddleContent and use the setters. The title flipper
 * and the single progress dialog are stopped in onDestroy.
 */
package com.ralnevel.android.eventedge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;

/**
 * Screen with the app's top bar (back, home, title, two action buttons on each side and a text
 * button) above a middle area that subclasses fill through getMiddleContent(). The bar takes the
 * app colour, with dark icons and text when that colour is light.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Milliseconds each title view stays before the flipper moves on, so 3 seconds per view.
     */
    private static final int FLIP_INTERVAL = 3000;

    protected Handler handler;
    protected LayoutInflater inflater;
    protected TextView txtRightText;

    private ImageButton btnBack, btnHome, btnLeftAction1, btnLeftAction2, btnRightAction1, btnRightAction2;
    private TextView txtModuleName;
    private ViewFlipper titleFlipper;
    private ViewGroup middleContent;
    private ProgressDialog progressDialog;
    /**
     * Decided once in onCreate from the app colour; every later icon choice reads it, so icons
     * stay dark on a light bar.
     */
    private boolean lightBar;
    /**
     * Last value given to setModuleName and returned by getModuleName; null until set.
     */
    private String moduleName;

    /**
     * Each handler is called from onClick for its own button; a screen without that action leaves
     * it empty.
     */
    public abstract void onLeftActionButton1Click();

    public abstract void onLeftActionButton2Click();

    public abstract void onRightActionButton1Click();

    public abstract void onRightActionButton2Click();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // the theme must be set before any view is inflated
        lightBar = ThemeUtil.isColorTooLight(ThemeUtil.appColor);
        // A light app colour gets AppBaseTheme and any other colour gets AppBaseThemeDark.
        setTheme(lightBar ? R.style.AppBaseTheme : R.style.AppBaseThemeDark);
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it posts to the main thread; subclasses use it for UI work.
        handler = new Handler();
        inflater = LayoutInflater.from(this);
        setContentView(R.layout.base_activity);

        btnBack = (ImageButton) findViewById(R.id.base_btn_back);
        btnHome = (ImageButton) findViewById(R.id.base_btn_home);
        btnLeftAction1 = (ImageButton) findViewById(R.id.base_btn_left_action1);
        btnLeftAction2 = (ImageButton) findViewById(R.id.base_btn_left_action2);
        btnRightAction1 = (ImageButton) findViewById(R.id.base_btn_right_action1);
        btnRightAction2 = (ImageButton) findViewById(R.id.base_btn_right_action2);
        txtRightText = (TextView) findViewById(R.id.txtRightText);
        txtModuleName = (TextView) findViewById(R.id.base_txt_module_name);
        titleFlipper = (ViewFlipper) findViewById(R.id.base_title_flipper);
        middleContent = (ViewGroup) findViewById(R.id.middlelayout);

        // All six buttons share this activity as listener; onClick tells them apart by reference.
        for (View button : new View[]{btnBack, btnHome, btnLeftAction1, btnLeftAction2, btnRightAction1, btnRightAction2}) {
            button.setOnClickListener(this);
        }
        findViewById(R.id.base_toplayout).setBackgroundColor(ThemeUtil.appColor);
        GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);
        // Black on a light bar and white otherwise; for example a pale yellow app colour gives a
        // black title and black back and home icons.
        int textColor = lightBar ? Color.BLACK : Color.WHITE;
        txtModuleName.setTextColor(textColor);
        txtRightText.setTextColor(textColor);
        btnBack.setImageResource(lightBar ? R.drawable.base_back_black : R.drawable.base_back_white);
        btnHome.setImageResource(lightBar ? R.drawable.base_home_black : R.drawable.base_home_white);
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            finish();
        } else if (v == btnHome) {
            Intent intent = new Intent(this, DashBoardActivity.class);
            // CLEAR_TOP with SINGLE_TOP returns to an existing dashboard and drops the screens
            // above it instead of stacking a new one; finish() then also closes this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else if (v == btnLeftAction1) {
            onLeftActionButton1Click();
        } else if (v == btnLeftAction2) {
            onLeftActionButton2Click();
        } else if (v == btnRightAction1) {
            onRightActionButton1Click();
        } else if (v == btnRightAction2) {
            onRightActionButton2Click();
        }
    }

    /**
     * The middle area (R.id.middlelayout) under the top bar; subclasses inflate into it.
     */
    public ViewGroup getMiddleContent() {
        return middleContent;
    }

    public void setBackButton() {
        btnBack.setVisibility(View.VISIBLE);
    }

    public void setHomeButton() {
        btnHome.setVisibility(View.VISIBLE);
    }

    public void setModuleName(String name) {
        moduleName = name;
        txtModuleName.setText(name);
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * The title of the current event's module for featureId.
     */
    public void setModuleNameByFeature(int featureId) {
        // The title is whatever CommonsDAO returns for the feature, passed on unchanged.
        setModuleName(CommonsDAO.getModuleNameByFeature(featureId));
    }

    public void setDetailModuleName() {
        setModuleName(getString(R.string.module_detail));
    }

    /**
     * Alternates the title with the app logo.
     */
    public void startFlipping() {
        titleFlipper.setFlipInterval(FLIP_INTERVAL);
        titleFlipper.setInAnimation(this, android.R.anim.fade_in);
        titleFlipper.setOutAnimation(this, android.R.anim.fade_out);
        titleFlipper.startFlipping();
    }

    public void setRightActionBtn1Visible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button takes no room in the bar.
        btnRightAction1.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * @param drawableLight icon for the dark (app colour) bar, e.g. a white one
     * @param drawableDark  icon for a light bar, e.g. a black one
     */
    public void setRightActionBtn1Resource(int drawableLight, int drawableDark) {
        // The light-bar case picks drawableDark, giving a dark icon on a light bar and the light
        // icon on the app-colour bar.
        btnRightAction1.setImageResource(lightBar ? drawableDark : drawableLight);
    }

    /**
     * Icon from a theme attribute, so that each theme gives its own drawable.
     *
     * @param attrRes theme attribute holding a drawable reference, e.g. R.attr.add_user_group
     * @param animate fade the button in
     * @param visible show or hide the button
     */
    public void setRightActionBtn1Resource(int attrRes, boolean animate, boolean visible) {
        TypedValue value = new TypedValue();
        // The icon changes only when the attribute resolves to a real resource; otherwise the
        // current icon stays while visibility below still changes.
        if (getTheme().resolveAttribute(attrRes, value, true) && value.resourceId != 0) {
            btnRightAction1.setImageResource(value.resourceId);
        }
        setRightActionBtn1Visible(visible);
        // Only a button that ends up visible fades in; hiding is never animated.
        if (visible && animate) {
            btnRightAction1.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        }
    }

    public void showMessage(Context context, int msgRes) {
        Toast.makeText(context, msgRes, Toast.LENGTH_SHORT).show();
    }

    public void hideKeyBoard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both are checked because the service or the window token may be missing; then the call
        // does nothing.
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public void showProgressDialog(String msg) {
        // A finishing activity has no window to show a dialog in, so the call is dropped.
        if (isFinishing()) {
            return;
        }
        // One dialog is created lazily and reused; later calls only replace its message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(msg);
        // Calling again while it is showing just swaps the text without reopening it.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The flipper's timer is stopped and the dialog dismissed before the window goes, so
        // neither outlives the activity.
        titleFlipper.stopFlipping();
        stopProgressDialog();
        super.onDestroy();
    }
}
