/*
 * Shows a list dialog titled with one RSS item and hands the user's choice back to the hosting
 * activity. newInstance stores the item in the fragment arguments, and onAttach keeps the activity
 * as the listener. onCreateDialog reads the item back and builds the list, and each tap calls the
 * listener.
 */
package pr.adcda.bilbaora.rss;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pr.adcda.bilbaora.rss.data.RssItem;

public final class ActionDialog extends DialogFragment {
    private ItemOptionsListener listener;

    /**
     * The arguments are the only place the item is kept, so the dialog must be built through this
     * factory. That way onCreateDialog finds it under the "item" key, also after the fragment is
     * recreated.
     */
    public static ActionDialog newInstance(RssItem item) {
        Bundle bundle = new Bundle();
        ActionDialog dialog = new ActionDialog();
        bundle.putParcelable("item", item);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // This cast is the only check. An activity that does not implement ItemOptionsListener
            // fails here on attach, not later on a tap.
            this.listener = (ItemOptionsListener) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement listener");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final RssItem item = getArguments().getParcelable("item");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(item.title);
        DialogInterface.OnClickListener dialogOptionsListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // which is the position in the choices_rss array: 0 opens, 1 copies the link, 2 shares.
                // Any other position does nothing.
                switch (which) {
                    case 0:
                        listener.openItem(item);
                        return;
                    case 1:
                        listener.copyItemLink(item);
                        return;
                    case 2:
                        listener.shareItem(item);
                        return;
                    default:
                        return;
                }
            }
        };
        builder.setItems(com.apps.tsengine.R.array.choices_rss, dialogOptionsListener);
        return builder.create();
    }

    public interface ItemOptionsListener {
        void openItem(RssItem item);

        void copyItemLink(RssItem item);

        void shareItem(RssItem item);
    }
}
