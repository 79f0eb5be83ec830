/*
 * Base fragment with one lazily created progress dialog, shown through showProgressDialog and
 * hidden through stopProgressDialog, plus a Handler for posting work.
 */
package com.ralnevel.android.eventedge;

import android.app.ProgressDialog;
import android.os.Handler;
import android.support.v4.app.Fragment;

/**
 * Fragment with a main-thread handler and one reusable progress dialog.
 */
public class BaseFragment extends Fragment {

    /**
     * Bound to the looper of the thread that constructs the fragment.
     */
    protected Handler handler = new Handler();
    private ProgressDialog progressDialog;

    public void showProgressDialog(String msg) {
        // Without an attached, live activity there is no window for the dialog, so the call is
        // ignored.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
