/*
 * Shows a dialog for choosing which network downloads may use, starting from the value stored in
 * SystemUpdateCenterPreferences. The chosen index goes to the registered listener only when OK is
 * pressed, and the dialog itself does not save it. When nothing is stored (-1), only a
 * not-available message is shown.
 */
package com.drametix.genericupdate.a12_to_a14;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class DownloadPreferenceDialog extends DialogFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "DownloadPreferenceDialog";

    private DownloadPreferenceDialogListener mListener;
    /**
     * Index of the selected list item, seeded from the stored preference and updated on each tap,
     * so it holds the pending choice until OK is pressed.
     */
    private int mNetworkType;

    public interface DownloadPreferenceDialogListener {

        void onSetNetworkType(int preferNetworkType);
    }

    public static DownloadPreferenceDialog newInstance() {
        DownloadPreferenceDialog fragment = new DownloadPreferenceDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null listener is ignored, which keeps any listener set earlier.
     */
    public void setListener(DownloadPreferenceDialogListener listener) {
        if (listener != null) {
            this.mListener = listener;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.download_preference);
        builder.setPositiveButton(android.R.string.ok, null);
        final SystemUpdateCenterPreferences preferences =
                new SystemUpdateCenterPreferences(getContext().getApplicationContext());
        mNetworkType = preferences.getDownloadNetworkType();
        final String[] items = getResources().getStringArray(R.array.download_preference_items);
        // -1 is what getDownloadNetworkType returns when no type has been stored, so a fresh
        // install shows the message instead of a choice list.
        if (mNetworkType == -1) {
            builder.setMessage(R.string.function_not_available);
        } else {
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setSingleChoiceItems(items, mNetworkType,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mNetworkType = which;
                        }
                    });
        }
        final AlertDialog dialog = builder.create();
        if (mNetworkType != -1) {
            // The OK handler is attached in onShow because the dialog's button exists only once
            // the dialog is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInt) {
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (mNetworkType != -1 && mListener != null) {
                                // Only indexes 0 and 1 (NETWORK_TYPE_ANY and NETWORK_TYPE_WIFI)
                                // are reported; any other index just closes the dialog.
                                switch (mNetworkType) {
                                    case 0:
                                    case 1:
                                        mListener.onSetNetworkType(mNetworkType);
                                        break;
                                }
                            }
                        }
                    });
                }
            });
        }
        return dialog;
    }
}
