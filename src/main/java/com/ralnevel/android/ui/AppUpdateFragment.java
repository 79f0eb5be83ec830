/*
 * Shows a one-time prompt to update the app from the store when the stored server config allows
 * version checks and the stored latest version code is higher than the installed one. Once the
 * fragment's activity exists, onActivityCreated calls checkAndShowUpdateDialog, then
 * checkForUpdate, which may call showUpdateDialog. The single alertDialog field is shared by all
 * of these and by dismissAlertDialog. Choosing "next time" stores today's date under
 * "updateDialogLastShown", which holds the prompt back for more than a day. Choosing update opens
 * the store page. Any failure during the check is caught and only printed.
 */
package com.ralnevel.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateFragment extends Fragment {
    public static final String TAG = AppUpdateFragment.class.getSimpleName();
    private AlertDialog alertDialog;

    /**
     * Replaces whatever is in the container layoutId with a fresh fragment tagged TAG, so repeated
     * calls leave one instance. A commit failure, such as after state has been saved, is printed,
     * not thrown.
     */
    public static synchronized void newInstance(FragmentManager fm, final int layoutId) {

        try {
            fm.beginTransaction().replace(layoutId, new AppUpdateFragment(), TAG).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkAndShowUpdateDialog();
    }

    /**
     * If the update dialog isn't already shown, check whether an update is available.
     */
    private void checkAndShowUpdateDialog() {
        if (alertDialog == null || !alertDialog.isShowing()) {
            checkForUpdate();
        }
    }

    /**
     * Shows a dialog to ask the user whether to update the app
     *
     * @param url url path to the app to be downloaded
     * @return dialog
     */
    protected AlertDialog showUpdateDialog(final String url) {

        // Drops any earlier dialog first, so at most one update prompt is held and shown.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(ErrorsDAO.getErrorMessage(getActivity(), 2059,
                getString(R.string.default_app_update_message)));
        // Listeners are passed as null here and set in onShow instead; a listener set this way
        // replaces the builder's auto-dismiss, so each button decides itself when to dismiss.
        builder.setPositiveButton(R.string.alert_update, null);
        builder.setNegativeButton(R.string.alert_next_time, null);
        alertDialog = builder.create();
        // The dialog can't be cancelled by touching outside it or pressing back, so it only closes
        // through one of the two buttons or onDestroy.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton returns the buttons only after the dialog is shown, which is why they
                // are wired in onShow.
                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtil.getSecureUrl(url)));
                        startActivity(intent);
                        dismissAlertDialog();
                    }
                });

                Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only this branch records the date; choosing update records nothing, so
                        // the check in checkForUpdate runs again on the next launch.
                        SharedPreferenceUtil.putValue("updateDialogLastShown", DateUtil.getDBDate(new Date()));
                        SharedPreferenceUtil.save();

                        dismissAlertDialog();
                    }
                });
            }
        });

        alertDialog.show();
        return alertDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still on screen so it is not left attached to a destroyed activity;
        // alertDialog itself is not cleared.
        dismissAlertDialog();
    }

    /**
     * If alert dialog is currently shown then dismiss.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    private void checkForUpdate() {

        try {
            // The whole check runs only if the server config's "check_app_version_android" value
            // converts to true; a missing config yields "" from getPreferenceFromEEObject.
            if (CommonUtil.toBoolean(getPreferenceFromEEObject("check_app_version_android"))) {
                String versionObject = SharedPreferenceUtil.getString("version_check", "");

                if (!versionObject.isEmpty()) {
                    JSONObject obj = new JSONObject(versionObject);
                    PackageInfo pInfo = Objects.requireNonNull(getActivity()).getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

                    int currentVersionCode = pInfo.versionCode;
                    // optInt gives 0 when "version_code" is missing, so a stored object without it
                    // never triggers the prompt.
                    int latestVersionCode = obj.optInt("version_code");

                    if (latestVersionCode > currentVersionCode) {
                        String lastShownTime = SharedPreferenceUtil.getString("updateDialogLastShown", "");
                        String currentTime = DateUtil.getDBDate(new Date());

                        long timeInterval = DateUtils.DAY_IN_MILLIS;
                        // Shows when no date is stored, or when now minus the stored date is
                        // strictly more than DAY_IN_MILLIS (86,400,000 ms). Both times go through
                        // the DB date format first, so they are compared at whatever precision
                        // that format keeps. With a stored time of 10:00 today, 10:00 tomorrow
                        // gives exactly 86,400,000, which is not greater, so the prompt waits
                        // until later.
                        if (lastShownTime.isEmpty() || (DateUtil.getDBDate(currentTime).getTime() - DateUtil.getDBDate(lastShownTime).getTime() > timeInterval)) {
                            showUpdateDialog("https://play.google.com/store/apps/details?id=" + pInfo.packageName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one key from the JSON stored under "server-config-data". If that text can't be parsed,
     * or the key is absent, it returns "".
     */
    private String getPreferenceFromEEObject(String prefName) {
        String prefValue = "";

        try {

            JSONObject configJsonObject = new JSONObject(SharedPreferenceUtil.getString("server-config-data", ""));
            if (configJsonObject != null && configJsonObject.has(prefName)) {
                prefValue = configJsonObject.optString(prefName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return prefValue;
    }
}
