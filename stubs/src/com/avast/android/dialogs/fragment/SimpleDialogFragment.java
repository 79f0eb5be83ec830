/*
 * Stand-in for com.avast.android.dialogs.fragment.SimpleDialogFragment (library not served).
 * Written for this project from its callers: a support DialogFragment showing an AlertDialog
 * built from a title, a message and button texts; a button press calls back the host activity
 * when it implements ISimpleDialogListener, passing the request code.
 */
package com.avast.android.dialogs.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.avast.android.dialogs.iface.ISimpleDialogListener;

public class SimpleDialogFragment extends DialogFragment {

    private static final String TAG = "simple_dialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive_button";
    private static final String ARG_NEGATIVE = "negative_button";
    private static final String ARG_REQUEST_CODE = "request_code";

    /**
     * Request code passed back when the builder was given none.
     */
    private static final int DEFAULT_REQUEST_CODE = -1;

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final int requestCode = args.getInt(ARG_REQUEST_CODE, DEFAULT_REQUEST_CODE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getCharSequence(ARG_TITLE) != null) {
            builder.setTitle(args.getCharSequence(ARG_TITLE));
        }
        if (args.getCharSequence(ARG_MESSAGE) != null) {
            builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        }
        if (args.getCharSequence(ARG_POSITIVE) != null) {
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ISimpleDialogListener listener = getListener();
                    if (listener != null) {
                        listener.onPositiveButtonClicked(requestCode);
                    }
                }
            });
        }
        if (args.getCharSequence(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ISimpleDialogListener listener = getListener();
                    if (listener != null) {
                        listener.onNegativeButtonClicked(requestCode);
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * Only the host activity is asked for a listener here, while the library's dialog fragment
     * also passes button presses to its target fragment.
     */
    private ISimpleDialogListener getListener() {
        if (getActivity() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getActivity();
        }
        return null;
    }

    /**
     * Collects the texts (resolved with the builder's context) and the request code, then shows
     * the dialog in the given fragment manager.
     */
    public static class SimpleDialogBuilder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setTitle(int titleResId) {
            args.putCharSequence(ARG_TITLE, context.getText(titleResId));
            return this;
        }

        public SimpleDialogBuilder setMessage(int messageResId) {
            args.putCharSequence(ARG_MESSAGE, context.getText(messageResId));
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResId) {
            args.putCharSequence(ARG_POSITIVE, context.getText(textResId));
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textResId) {
            args.putCharSequence(ARG_NEGATIVE, context.getText(textResId));
            return this;
        }

        public SimpleDialogBuilder setRequestCode(int requestCode) {
            args.putInt(ARG_REQUEST_CODE, requestCode);
            return this;
        }

        public DialogFragment show() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            fragment.show(fragmentManager, TAG);
            return fragment;
        }
    }
}
