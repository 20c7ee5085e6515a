/*
 * Shows a themed dialog reporting a connection problem during app start, with Retry and Cancel
 * buttons. The host activity must implement RetryListener; onAttach casts it and rethrows a
 * ClassCastException with a message otherwise. Retry calls onRetry and Cancel calls onCancel on
 * that activity.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.apps.tsengine.R;

import pr.adcda.bilbaora.settings.ThemeUtils;

public final class RetryDialogFragment extends DialogFragment {

    public interface RetryListener {
        void onRetry();

        void onCancel();
    }

    /**
     * Assigned in onAttach, and both button handlers call it without a null check.
     */
    public RetryListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (RetryListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement listener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                ThemeUtils.getAlertDialogStyleResId(
                        getActivity()));
        // Only the two buttons are wired to the listener, so closing the dialog with back or an
        // outside touch calls neither onRetry nor onCancel.
        builder.setTitle(R.string.connection_problem)
                .setMessage(R.string.connection_problem_initializing_app_be_sure_to_have_connection)
                .setPositiveButton(getString(R.string.retry),
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                listener.onRetry();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                listener.onCancel();
                            }
                        });
        return builder.create();
    }
}
