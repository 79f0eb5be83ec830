/*
 * Stand-in for com.avast.android.dialogs.iface.ISimpleDialogListener (library not served).
 * Written for this project from its callers: the host activity of a SimpleDialogFragment
 * implements it to hear which button was pressed, with the dialog's request code.
 */
package com.avast.android.dialogs.iface;

public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
