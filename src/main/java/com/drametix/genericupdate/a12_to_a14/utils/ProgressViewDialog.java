/*
 * A non-cancelable dialog fragment that shows the progress_dialog layout. Its factory methods pack
 * an optional title and message into the fragment arguments, which the framework keeps when the
 * fragment is recreated.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drametix.genericupdate.a12_to_a14.R;

public class ProgressViewDialog extends DialogFragment {

    private static final String TAG = "ProgressViewDialog";

    /**
     * Only a non-null message is stored under "content". Arguments are always set here, so
     * instances from these factories have non-null arguments in onCreateDialog.
     */
    public static ProgressViewDialog newInstance(String message) {
        ProgressViewDialog progressViewDialog = new ProgressViewDialog();
        Bundle args = new Bundle();
        if(message != null) {
            args.putString("content", message);
        }
        progressViewDialog.setArguments(args);
        return progressViewDialog;
    }

    public static ProgressViewDialog newInstance(String title, String message) {
        ProgressViewDialog progressViewDialog = new ProgressViewDialog();
        Bundle args = new Bundle();
        if(title != null) {
            args.putString("title", title);
        }
        if(message != null) {
            args.putString("content", message);
        }
        progressViewDialog.setArguments(args);
        return progressViewDialog;
    }

    private int mProgress = 0;

    public void setProgress(int progress) {
        mProgress = progress;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        builder.setView(inflater.inflate(R.layout.progress_dialog, null));
        // Set on the fragment rather than the dialog, so back presses and outside touches do not
        // dismiss it.
        setCancelable(false);

        builder.setTitle(getArguments().getString("title", null));

        // The progressing string is the fallback when no message was passed.
        builder.setMessage(getArguments().getString("content", getString(R.string.progressing)));

        return builder.create();
    }
}
