/*
 * Builds an alert dialog with one positive button whose click is passed to a
 * SingleButtonDialogListener. Both factories put the title, message, button label and cancel flag
 * in the arguments bundle, either as string resource ids or as literal strings. isStringContent
 * records which kind was used, and onCreateDialog reads them back the same way. An optional custom
 * view is shown under the message.
 */
package com.drametix.genericupdate.a12_to_a14;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SingleButtonDialog extends DialogFragment {
    private static final String TAG = "SingleButtonDialog";

    /**
     * The view, the listener and isStringContent live only in fields, so a fragment the system
     * recreates has lost them; a click then only logs an error.
     */
    protected View mContentView;
    protected SingleButtonDialogListener mListener;
    protected boolean isStringContent = false;
    /**
     * onCreateDialog overwrites this from the "cancelable" argument, and onCreateView, which
     * DialogFragment calls after it, applies the value.
     */
    protected boolean mCancelable = true;

    public interface SingleButtonDialogListener {
        void onDialogPositiveClick(DialogInterface dialog, int which);
    }

    /**
     * Resource-id variant: title and content are always stored, so pass -1 to leave either one
     * out.
     */
    public static SingleButtonDialog newInstance(int title, int content, int positive,
                                                 boolean cancelable, View contentView,
                                                 SingleButtonDialogListener listener) {
        SingleButtonDialog fragment = new SingleButtonDialog();

        if (listener != null) {
            fragment.mListener = listener;
        }

        if (contentView != null) {
            fragment.mContentView = contentView;
        }

        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("content", content);
        args.putInt("pos", positive);
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Literal-string variant: a null title or content is not stored and so is skipped.
     */
    public static SingleButtonDialog newInstance(String title, String content, String positive,
                                                 boolean cancelable, View contentView,
                                                 SingleButtonDialogListener listener) {
        SingleButtonDialog fragment = new SingleButtonDialog();

        if (listener != null) {
            fragment.mListener = listener;
        }

        if (contentView != null) {
            fragment.mContentView = contentView;
        }

        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }

        if (content != null) {
            args.putString("content", content);
        }

        args.putString("pos", positive);
        args.putBoolean("cancelable", cancelable);

        fragment.setArguments(args);
        fragment.isStringContent = true;
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setCancelable(mCancelable);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String positive;
        mCancelable = getArguments().getBoolean("cancelable", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (isStringContent) {
            // A null or missing label falls back to the platform OK text, because getString with a
            // default also returns the default for a stored null.
            positive = getArguments().getString("pos", getString(android.R.string.ok));
            String title = getArguments().getString("title", null);
            String content = getArguments().getString("content", null);
            if (title != null) {
                builder.setTitle(title);
            }

            if (content != null) {
                builder.setMessage(content);
            }
        } else {
            int title = getArguments().getInt("title", -1);
            int content = getArguments().getInt("content", -1);
            int pos = getArguments().getInt("pos", android.R.string.ok);

            // -1 marks a missing title or message; for example, newInstance(-1, msgId, ...) gives
            // a dialog with only a message.
            if (title != -1) {
                builder.setTitle(title);
            }

            if (content != -1) {
                builder.setMessage(content);
            }
            positive = getString(pos);
        }

        if (mContentView != null) {
            builder.setView(mContentView);
        }

        // Forwards the dialog and button id; with no listener it only logs an error, and the
        // dialog still closes as usual.
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    mListener.onDialogPositiveClick(dialog, id);
                } else {
                    Log.e(TAG, "Listener be null!!");
                }
            }
        });
        return builder.create();
    }
}
