/*
 * Shows a themed two-entry dialog for one HistoryEntry passed in the arguments, offering to search
 * again or to delete it. The host activity must implement ItemActionListener; onAttach casts it
 * and throws a ClassCastException with a message if it does not. Tapping entry 0 passes the
 * entry's name to onSearchAgain, and entry 1 passes its id to onDelete.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.apps.tsengine.R;

import pr.adcda.bilbaora.db2.HistoryEntry;
import pr.adcda.bilbaora.settings.ThemeUtils;

public final class ItemActionDialogFragment extends DialogFragment {

    /**
     * The entry is stored as a Serializable under "item" so onCreateDialog can read it back,
     * including after recreation.
     */
    public static ItemActionDialogFragment newInstance(HistoryEntry item) {
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        ItemActionDialogFragment fragment = new ItemActionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public interface ItemActionListener {
        void onSearchAgain(String query);

        void onDelete(int id);
    }

    /**
     * Assigned in onAttach. The click handler calls it without a null check and relies on onAttach
     * having thrown for an activity that does not implement the interface.
     */
    ItemActionListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ItemActionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement listener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final HistoryEntry item = (HistoryEntry) getArguments().getSerializable("item");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                ThemeUtils.getAlertDialogStyleResId(
                        getActivity()));

        // The order matters: the click handler maps index 0 to search again and index 1 to delete.
        String[] choices = new String[]{
                getString(R.string.search_again),
                getString(R.string.delete)
        };
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        ItemActionDialogFragment.this.listener.onSearchAgain(item.name);
                        break;
                    case 1:
                        ItemActionDialogFragment.this.listener.onDelete(item.id);
                        break;
                }
            }
        };
        builder.setItems(choices, listener);
        return builder.create();
    }
}
